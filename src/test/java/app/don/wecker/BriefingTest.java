/*
 * Robolectric tests that ring a briefing alarm, dismiss it on the ring screen, and check the
 * briefing page and the spoken text. A StandInServer process lives for the whole class, and
 * calendar queries go to CalendarStandIn. Expected numbers are read from the same CSV rows that
 * place() parses, so the tests follow any change to that data.
 */
package app.don.wecker;

import static app.don.wecker.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.speech.tts.TextToSpeech;
import android.view.View;
import app.don.wecker.stubs.CalendarStandIn;
import app.don.wecker.stubs.StandInServer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 11: the morning briefing after dismissing an alarm, weather from the HTTPS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BriefingTest {
    /**
     * Static because one process serves every test. The no-server test stops it and starts a new
     * one.
     */
    private static Process server;
    private Application app;

    @BeforeClass public static void up() throws Exception { server = StandInServer.launch(); }

    @AfterClass public static void down() throws Exception { server.destroy(); server.waitFor(); }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered again for each test so that the Instances query in Briefing.build reaches
        // CalendarStandIn.
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
        resetRing();
    }

    @Test public void briefingShowsWeatherOfDietzenbachEventsInOrderAndSpeaksThem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        long nine = dayAt(0, 9, 0), two = dayAt(0, 14, 0);
        // The later event is inserted first, so the index check below proves sorting by begin time
        // rather than insert order.
        addEvent("Zahnarzt", two);
        addEvent("Teamrunde", nine);
        View page = ringAndDismiss();
        String[] d = place("Dietzenbach");
        // Row fields 4, 6 and 7 are the current, maximum and minimum temperature, rounded as
        // Briefing does.
        String now = deg(d[4]), hi = deg(d[6]), lo = deg(d[7]);
        assertNotNull(find(page, now));
        assertNotNull(find(page, app.getString(R.string.wx_cloudy))); // weather_code 3
        assertNotNull(find(page, app.getString(R.string.br_hilo, hi, lo)));
        List<String> texts = texts(page);
        int a = texts.indexOf(Fmt.time(app, nine) + "  Teamrunde"), b = texts.indexOf(Fmt.time(app, two) + "  Zahnarzt");
        assertTrue(texts.toString(), a >= 0 && b > a);
        String speech = spoken();
        // The no-place wording is expected: the reverse geocode finds no locality here, so
        // placeName returns an empty string.
        assertTrue(speech, speech.contains(app.getString(R.string.br_wx_noplace, now, app.getString(R.string.wx_cloudy))));
        // tip_cool requires the row's current temperature to be at least 8 and below 15.
        assertTrue(speech, speech.contains(app.getString(R.string.br_wx_day, hi, lo, app.getString(R.string.tip_cool))));
        // Count 2 both picks the plural form and is the first argument, and the titles are joined
        // in begin order.
        assertTrue(speech, speech.contains(app.getResources().getQuantityString(R.plurals.br_events, 2, 2, "Teamrunde, Zahnarzt")));
        assertFalse(speech, speech.contains(app.getString(R.string.br_no_wx)));
    }

    @Test public void weatherFollowsTheDeviceLocationUnlessTheFixedPlaceIsChosen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Store.prefs(app).edit().putBoolean("fixedDzb", false).commit();
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(53.56); l.setLongitude(10.0); // nearest stand-in place: Hamburg
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
        View page = ringAndDismiss();
        String[] h = place("Hamburg");
        assertNotNull(find(page, deg(h[4])));
        assertNotNull(find(page, app.getString(R.string.wx_fog))); // weather_code 45
        assertNotNull(find(page, app.getString(R.string.br_hilo, deg(h[6]), deg(h[7]))));
        // The switch "weather at my location" off: the fixed place again (a new fetch, cache reset).
        Store.prefs(app).edit().putBoolean("fixedDzb", true).putLong("wxTs", 0).commit();
        // build() is called straight away, without another ring.
        assertEquals(deg(place("Dietzenbach")[4]), Briefing.build(app).now);
    }

    @Test public void withoutServerAndCalendarAccessNoWeatherCardAndAHint() throws Exception {
        // With the process gone every weather GET fails, and READ_CALENDAR is not granted in this
        // test, so both fallback texts must appear.
        server.destroy();
        server.waitFor();
        try {
            View page = ringAndDismiss();
            assertNotNull(find(page, app.getString(R.string.brief_cal_hint)));
            assertNull(find(page, app.getString(R.string.wx_cloudy)));
            for (String t : texts(page)) assertFalse(t, t.matches("-?\\d+°"));
            String speech = spoken();
            assertTrue(speech, speech.contains(app.getString(R.string.br_no_wx)));
            assertTrue(speech, speech.contains(app.getString(R.string.br_no_events)));
        } finally {
            // Restarted in finally so the following tests and the class teardown find a live
            // process.
            server = StandInServer.launch();
        }
    }

    // --- helpers ---

    /** FIRE → RingService → RingActivity, click "dismiss", wait for the briefing page. */
    private View ringAndDismiss() throws Exception {
        Alarm a = new Alarm();
        // days 127 sets all seven weekday bits, so the alarm repeats and stays enabled after
        // firing.
        a.hour = 7; a.days = 127; a.briefing = true;
        Store.put(app, a);
        // The receiver is called directly with FIRE and the current instant, skipping
        // AlarmManager.
        new AlarmReceiver().onReceive(app, new Intent(Scheduler.FIRE).putExtra("id", a.id)
                .putExtra("at", System.currentTimeMillis()));
        Activity act = ringScreen();
        View root = act.getWindow().getDecorView();
        click(root, act.getString(R.string.dismiss));
        // Polls for up to 300 × 50 ms = 15 s, idling the main looper so work posted back to it
        // runs and reaches the page.
        for (int i = 0; i < 300 && find(root, act.getString(R.string.read_again)) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("briefing page", find(root, act.getString(R.string.read_again)));
        // The weather prefetch started at the ring may still be loading; it must not write the
        // cache after a test has reset it.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals(Briefing.class.getName())) { t.join(); break; }
        return root;
    }

    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech st = shadowOf(tts);
        // If nothing was spoken yet, the init callback has not run, and calling it with SUCCESS
        // lets the page speak.
        if (st.getLastSpokenText() == null) st.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNotNull(st.getLastSpokenText());
        return st.getLastSpokenText();
    }

    private void addEvent(String title, long start) {
        ContentValues v = new ContentValues();
        // allDay 0 makes the event timed, so the page shows it with its time. It lasts one hour.
        v.put("title", title); v.put("dtstart", start); v.put("dtend", start + 3_600_000L); v.put("allDay", 0);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
    }

    /** The stand-in's data row of a place: name,lat,lon,timezone,temp,code,max,min,rain. */
    private static String[] place(String name) throws Exception {
        // The path is relative to the working directory of the test run, and the first row whose
        // name matches wins.
        for (String line : Files.readAllLines(Paths.get("stubs/data/weather-places.csv")))
            if (line.startsWith(name + ",")) return line.split(",");
        throw new AssertionError(name);
    }

    /**
     * Mirrors Briefing.deg so that expected and shown text round alike.
     */
    private static String deg(String t) { return Math.round(Double.parseDouble(t)) + "°"; }
}
