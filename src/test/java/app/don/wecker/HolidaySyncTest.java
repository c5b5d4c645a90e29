package app.don.wecker;

import static app.don.wecker.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import app.don.wecker.stubs.StandInServer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 16 (holiday download, source line, next holidays) and 19 (skip-holidays alarms). */
@RunWith(RobolectricTestRunner.class)
public class HolidaySyncTest {
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marks the guided setup as already seen before any screen is built.
        Store.prefs(app).edit().putBoolean("setupSeen", true).commit();
    }

    @Test public void choosingAStateDownloadsItsHolidaysAndAlarmsSkipThem() throws Exception {
        Process server = StandInServer.launch();
        try {
            ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
            // Picking BB starts a download in the background, so its timestamp is polled rather
            // than read at once.
            chooseState(sc, "BB");
            // Up to 300 × 50 ms, about 15 s.
            for (int i = 0; i < 300 && ts() == 0; i++) Thread.sleep(50);
            long got = ts();
            assertTrue("holTs_BB stored", got > 0);
            // The downloaded data is kept per state as JSON keyed by day.
            JSONObject api = new JSONObject(Store.prefs(app).getString("holApi_BB", "{}"));
            assertTrue(api.length() > 0);
            // Pause and resume refresh the settings content, so the source line reflects the new
            // timestamp.
            sc.pause().resume();
            View root = sc.get().getWindow().getDecorView();
            assertNotNull(find(root, app.getString(R.string.hol_source_api, Fmt.pattern(app, "dMMM", got))));
            String today = Rules.key(Calendar.getInstance());
            // At most five upcoming holidays from today on are checked: n reaches 5 only at the
            // sixth upcoming entry, which breaks before it is checked.
            int n = 0;
            for (Map.Entry<String, String> e : Store.holidayMap(app).entrySet()) {
                if (e.getKey().compareTo(today) < 0) continue;
                if (n++ == 5) break;
                assertNotNull(e.getValue(), find(root, e.getValue()));
                assertNotNull(find(root, Fmt.pattern(app, "EEEdMMMyyyy", Rules.parseDay(e.getKey()).getTimeInMillis())));
            }
            // A downloaded day the built-in list lacks (Brandenburg: Easter/Whit Sunday).
            String key = null;
            // Finds the earliest key after today that the download has but the built-in list for
            // its year lacks.
            for (Iterator<String> it = api.keys(); it.hasNext(); ) {
                String k = it.next();
                if (k.compareTo(today) > 0 && !Holidays.forYear(Integer.parseInt(k.substring(0, 4)), "BB").containsKey(k)
                        && (key == null || k.compareTo(key) < 0)) key = k;
            }
            assertNotNull("stand-in data has an upcoming BB-only holiday", key);
            Calendar day = Rules.parseDay(key);
            Alarm a = new Alarm();
            // The alarm rings only on that holiday's weekday, so counting from the eve the holiday
            // is its next candidate; skipping it must land exactly seven days later.
            a.hour = 7; a.days = 1 << Rules.dayIndex(day); a.skipHolidays = true;
            day.add(Calendar.DAY_OF_YEAR, -1);
            long next = Rules.next(a, day.getTimeInMillis(), Store.ctx(app));
            Calendar week = Rules.parseDay(key);
            week.add(Calendar.DAY_OF_YEAR, 7);
            assertEquals(Rules.key(week), Rules.key(MainActivity.cal(next)));
            // The card on the main screen tells which day is skipped, and why.
            // As if it last rang the week before, so that day is its next occurrence.
            Store.put(app, a);
            Store.setFired(app, a.id, at(key, 7) - 7 * 86_400_000L);
            MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The expected card text is built from the holiday's date at 07:00 and the name the
            // download gave it.
            String info = m.getString(R.string.skipped_info, Fmt.pattern(m, "EEEdMMM", at(key, 7)), api.getString(key));
            assertTrue(info, texts(m).stream().anyMatch(t -> t.contains(info)));
        } finally {
            // Waiting for the process makes sure it has ended before another test launches a
            // server.
            server.destroy();
            server.waitFor();
        }
    }

    @Test public void offlineKeepsTheBuiltInListAndALaterCallRetries() throws Exception {
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        chooseState(sc, "BB");
        // With no server running, a direct sync reports failure.
        assertFalse(Sync.holidays(app, "BB"));
        Thread.sleep(500); // holidaysIfOld's own attempt fails as well
        sc.pause().resume();
        assertNotNull(find(sc.get().getWindow().getDecorView(), app.getString(R.string.hol_source_offline)));
        // A failed download stores no timestamp, so the built-in list stays in use.
        assertEquals(0, ts());
        // Built-in holidays still count: a daily alarm skips the next one.
        String today = Rules.key(Calendar.getInstance());
        String key = null;
        int y = Calendar.getInstance().get(Calendar.YEAR);
        // Takes the first built-in holiday strictly after today this year, or else the first entry
        // of next year's list.
        for (String k : Holidays.forYear(y, "BB").keySet()) if (key == null && k.compareTo(today) > 0) key = k;
        if (key == null) key = Holidays.forYear(y + 1, "BB").keySet().iterator().next();
        Alarm a = new Alarm();
        // Only hour and days are set, so the expected skip depends on the other fields as Alarm's
        // constructor leaves them.
        a.hour = 7; a.days = 127;
        Calendar eve = Rules.parseDay(key);
        eve.add(Calendar.DAY_OF_YEAR, -1);
        String got = Rules.key(MainActivity.cal(Rules.next(a, eve.getTimeInMillis(), Store.ctx(app))));
        // Starting from the holiday's eve, the next ring must fall on a later day than the
        // holiday.
        assertTrue(got, got.compareTo(key) > 0);
        Process server = StandInServer.launch();
        try {
            // The failed attempts left no timestamp, and this call must start a new download now
            // that the server answers.
            Sync.holidaysIfOld(app);
            for (int i = 0; i < 300 && ts() == 0; i++) Thread.sleep(50);
            assertTrue("retried once the server is back", ts() > 0);
            assertTrue(Sync.holidays(app, "BB"));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    private void chooseState(ActivityController<SettingsActivity> sc, String code) {
        click(sc.get().getWindow().getDecorView(), app.getString(R.string.state));
        // The state is picked by its code's index in Holidays.STATES, so the dialog's order must
        // match that array.
        shadowOf(dialog()).clickOnItem(Arrays.asList(Holidays.STATES).indexOf(code));
        // Idling runs the posted selection work before the stored state is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(code, Store.state(app));
    }

    /**
     * Reads 0 while nothing has been downloaded for BB.
     */
    private long ts() { return Store.prefs(app).getLong("holTs_BB", 0); }

    private static long at(String key, int hour) {
        Calendar c = Rules.parseDay(key);
        // Only the hour is set; the other fields stay as parseDay leaves them.
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTimeInMillis();
    }
}
