/*
 * Walks the main screen's tabs under Robolectric: first-launch seeding, the alarm list with its
 * switch, tap and long-press menu, quick alarms, the timer, the stopwatch and the world clock.
 * Each test opens MainActivity on a tab through launch(), which drains started activities such as
 * the guided setup. It then acts through the views and checks Store preferences, AlarmManager
 * entries, notifications and toasts. The default time zone is captured per instance and restored
 * after each test, because the world clock test changes it.
 */
package app.don.wecker;

import static app.don.wecker.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.view.*;
import android.widget.*;
import java.time.Duration;
import java.util.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Jobs 1, 3, 4, 12 (tab), 13, 14: launch, alarm list, quick alarms, timer, stopwatch, world clock. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private Context ctx;
    /**
     * Captured when the test instance is created, before any test body can change the zone.
     */
    private final TimeZone tz0 = TimeZone.getDefault();

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        resetRing();
        // Stores a current timestamp under holTs_HE, the key form HolidaySyncTest reads as a
        // download time.
        Store.prefs(ctx).edit().putLong("holTs_HE", System.currentTimeMillis()).commit();
    }

    @After public void tearDown() { TimeZone.setDefault(tz0); }

    @Test public void firstLaunchSeedsSampleOpensSetupOnceAndSwitchesTabs() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first launch adds one sample: disabled, 06:30, days 0b11111, which the list labels
        // as weekdays.
        assertEquals(1, Store.alarms(ctx).size());
        Alarm s = Store.alarms(ctx).get(0);
        assertTrue(s.hour == 6 && s.minute == 30 && s.days == 0b11111 && !s.enabled);
        assertEquals(SetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(texts(a).containsAll(List.of(s(R.string.setup_warn_title), s(R.string.no_alarm), "06:30",
                s.label + " · " + s(R.string.weekdays), "＋  " + s(R.string.new_alarm))));
        // Visits every tab, ending on the alarm tab.
        for (int r : new int[]{R.string.tab_sleep, R.string.tab_timer, R.string.tab_stop, R.string.tab_world, R.string.tab_alarm}) {
            click(a, s(r));
            // nav label + tab header
            assertEquals(s(r), 2, texts(a).stream().filter(s(r)::equals).count());
        }
        // Second start: no setup, and an emptied list is not seeded again.
        Store.delete(ctx, s.id);
        Activity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every started intent; none may name the setup screen.
        for (Intent i; (i = shadowOf(b).getNextStartedActivity()) != null; )
            assertNotEquals(SetupActivity.class.getName(), String.valueOf(i.getComponent()));
        assertTrue(Store.alarms(ctx).isEmpty());
    }

    @Test public void alarmListSwitchTapAndMenu() {
        Activity a = launch(MainActivity.TAB_ALARM);
        int id = Store.alarms(ctx).get(0).id;
        // The seeded sample is disabled, so no FIRE entry exists yet.
        assertNull(armed(Scheduler.FIRE, id));
        // The card's first switch enables the alarm and arms FIRE at the time Scheduler.nextFor
        // computes.
        all(card(a), Switch.class).get(0).performClick();
        Alarm on = Store.get(ctx, id);
        assertTrue(on.enabled);
        long next = Scheduler.nextFor(ctx, on, Store.ctx(ctx), System.currentTimeMillis());
        assertEquals(next, armed(Scheduler.FIRE, id).triggerAtTime);
        assertEquals(s(R.string.rings_in, Fmt.until(ctx, next)), ShadowToast.getTextOfLatestToast());
        // Lets 300 ms of main-looper time pass, so delayed work from the toggle runs before the
        // next action.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(300));

        card(a).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("id", 0));

        // Menu item 0 skips the next ring: skipUntil becomes next + 1000 and FIRE moves past next.
        // Choosing it again undoes both.
        assertEquals(s(R.string.skip_next), menu(a, 0));
        assertEquals(next + 1000, Store.get(ctx, id).skipUntil);
        assertTrue(armed(Scheduler.FIRE, id).triggerAtTime > next);
        assertTrue(texts(a).stream().anyMatch(x -> x.startsWith(s(R.string.skip_next_on))));
        assertEquals(s(R.string.skip_undo), menu(a, 0));
        assertEquals(0, Store.get(ctx, id).skipUntil);
        assertEquals(next, armed(Scheduler.FIRE, id).triggerAtTime);

        // Item 1 duplicates: the copy is the second stored alarm, with a new id and the same hour
        // and days.
        menu(a, 1);
        Alarm dup = Store.alarms(ctx).get(1);
        assertTrue(dup.id != id && dup.hour == 6 && dup.days == on.days);

        // Item 2 rings at once through RingService for this id and sets testRing in preferences.
        menu(a, 2);
        Intent ring = shadowOf((Application) ctx).getNextStartedService();
        assertTrue(ring.getComponent().getClassName().endsWith(".RingService") && ring.getIntExtra("id", 0) == id);
        assertTrue(Store.prefs(ctx).getBoolean("testRing", false));

        // Skip again, then switch off: the entry goes and the skip is dropped.
        menu(a, 0);
        all(card(a), Switch.class).get(0).performClick();
        assertNull(armed(Scheduler.FIRE, id));
        assertEquals(0, Store.get(ctx, id).skipUntil);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Item 3 deletes the original; only the duplicate remains.
        menu(a, 3);
        assertNull(Store.get(ctx, id));
        assertEquals(1, Store.alarms(ctx).size());
    }

    @Test public void quickAlarmsAreOneTimeAndDeleteThemselves() throws Exception {
        Activity a = launch(MainActivity.TAB_ALARM);
        long t0 = System.currentTimeMillis();
        // The 20-minute chip creates an enabled one-time alarm (days 0) with deleteAfter, labelled
        // nap_label.
        click(a, s(R.string.n_min, 20));
        Alarm q = Store.alarms(ctx).stream().filter(x -> x.label.equals(s(R.string.nap_label))).findFirst().get();
        assertTrue(q.enabled && q.deleteAfter && q.days == 0);
        ScheduledAlarm f = armed(Scheduler.FIRE, q.id);
        long d = f.triggerAtTime - t0;
        // The trigger must lie more than 19 min 59 s and at most 20 min after t0.
        assertTrue("" + d, d > 19 * 60000 - 1000 && d <= 20 * 60000);
        assertEquals(s(R.string.alarm_set_for, Fmt.time(ctx, f.triggerAtTime),
                s(R.string.in_m, 20)), ShadowToast.getTextOfLatestToast());

        // "other": 0 h 0 min makes nothing, 1 h 5 min makes an alarm.
        for (int m : new int[]{0, 5}) {
            click(a, s(R.string.other));
            AlertDialog dlg = dialog();
            List<NumberPicker> p = all(dlg.getWindow().getDecorView(), NumberPicker.class);
            // First picker hours, second minutes: 0 h 0 min on the first pass, then 1 h 5 min.
            p.get(0).setValue(m == 0 ? 0 : 1); p.get(1).setValue(m);
            ok(dlg);
            // The sample and the nap alarm make 2; only 1 h 5 min adds a third.
            assertEquals(m == 0 ? 2 : 3, Store.alarms(ctx).size());
        }
        Alarm o = Store.alarms(ctx).stream().filter(x -> x.id != q.id && x.deleteAfter).findFirst().get();
        long d2 = armed(Scheduler.FIRE, o.id).triggerAtTime - t0;
        // 1 h 5 min is 65 min, allowed one second either way.
        assertTrue("" + d2, d2 > 64 * 60000 - 1000 && d2 <= 65 * 60000 + 1000);

        // It rings and is dismissed: gone, with its AlarmManager entry.
        f.operation.send();
        ShadowLooper.idleMainLooper();
        serve(shadowOf((Application) ctx).getNextStartedService());
        assertTrue(RingService.running);
        Ringing.dismiss(ctx, q.id, 0);
        // Dismissing the deleteAfter alarm removes it and its FIRE entry, while the other quick
        // alarm stays.
        assertNull(Store.get(ctx, q.id));
        assertNull(armed(Scheduler.FIRE, q.id));
        assertNotNull(Store.get(ctx, o.id));
    }

    @Test public void timerTab() {
        Activity a = launch(MainActivity.TAB_TIMER);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        List<NumberPicker> p = all(a.getWindow().getDecorView(), NumberPicker.class);
        // The second picker starts at 5. Setting pickers 1 and 2 to 2 and 30 gives 2 × 60 + 30 =
        // 150 s, stored as a 150000 ms total and tSet 150.
        assertEquals(5, p.get(1).getValue());
        p.get(1).setValue(2); p.get(2).setValue(30);
        long t0 = System.currentTimeMillis();
        click(a, s(R.string.start));
        assertTrue(Timers.running(ctx) && Timers.total(ctx) == 150000 && Store.prefs(ctx).getInt("tSet", 0) == 150);
        long end = Timers.end(ctx);
        // The end lies at least 150 s after t0, allowing under 2 s for the click.
        assertTrue(end - t0 >= 150000 && end - t0 < 152000);
        assertEquals(end, armed(Scheduler.TIMER, 0).triggerAtTime);
        assertEquals(s(R.string.timer_running),
                shadowOf(nm).getNotification(Timers.N_TIMER).extras.getString("android.title"));

        // Pausing keeps the remaining time and removes both the TIMER entry and the notification.
        click(a, s(R.string.pause));
        long left = Timers.left(ctx);
        assertTrue(!Timers.running(ctx) && left > 140000 && left <= 150000);
        assertNull(armed(Scheduler.TIMER, 0));
        assertNull(shadowOf(nm).getNotification(Timers.N_TIMER));
        // While paused, +1 minute adds 60000 ms to both remaining and total: 150000 becomes
        // 210000.
        click(a, s(R.string.plus_minute));
        assertEquals(left + 60000, Timers.left(ctx));
        assertEquals(210000, Timers.total(ctx));
        click(a, s(R.string.resume));
        // Resuming sets the end to now plus the remaining time, which already includes the added
        // minute.
        assertTrue(Timers.running(ctx) && Math.abs(Timers.end(ctx) - System.currentTimeMillis() - left - 60000) < 2000);
        assertEquals(210000, Timers.total(ctx));
        assertEquals(Timers.end(ctx), armed(Scheduler.TIMER, 0).triggerAtTime);

        click(a, s(R.string.cancel));
        assertTrue(!Timers.running(ctx) && Timers.left(ctx) == 0);
        assertNull(armed(Scheduler.TIMER, 0));
        assertNull(shadowOf(nm).getNotification(Timers.N_TIMER));
        // After cancel the three pickers are shown again.
        assertEquals(3, all(a.getWindow().getDecorView(), NumberPicker.class).size());

        // The 10-minute chip starts 600000 ms at once; +1 minute while running moves the end by
        // 60000 and makes the total 660000.
        click(a, s(R.string.n_min, 10));
        assertTrue(Timers.running(ctx) && Timers.total(ctx) == 600000);
        end = Timers.end(ctx);
        click(a, s(R.string.plus_minute));
        assertTrue(Math.abs(Timers.end(ctx) - end - 60000) < 2000);
        assertEquals(660000, Timers.total(ctx));
    }

    @Test public void stopwatchLapsBestWorstReset() throws Exception {
        Activity a = launch(MainActivity.TAB_STOP);
        click(a, s(R.string.start));
        // lap 1 worst, lap 2 best, lap 3 plain
        for (long ms : new long[]{600, 0, 300}) { Thread.sleep(ms); click(a, s(R.string.lap)); }
        View l3 = holder(a, s(R.string.lap_n, 3), v -> true);
        int[] c = new int[4];
        // Index 0 stays unused, so c[i] holds lap i's colour; on failure the stored laps JSON is
        // the message.
        for (int i = 1; i < 4; i++) c[i] = ((TextView) holder(a, s(R.string.lap_n, i), v -> true)).getCurrentTextColor();
        assertArrayEquals(Store.prefs(ctx).getString("swLaps", ""), new int[]{0, 0xFFFF7A6B, 0xFF5EE6A0, 0xFFFFFFFF}, c);
        assertSame(l3.getParent(), ((ViewGroup) l3.getParent().getParent()).getChildAt(0));   // newest on top
        click(a, s(R.string.stop));
        // The accumulated time must be at least 550 ms, below the 900 ms slept, leaving slack.
        assertTrue(!Store.prefs(ctx).getBoolean("swRun", true) && Store.prefs(ctx).getLong("swAcc", 0) >= 550);
        click(a, s(R.string.reset));
        // Reset zeroes the time and stores an empty lap list.
        assertTrue(Store.prefs(ctx).getLong("swAcc", -1) == 0 && "[]".equals(Store.prefs(ctx).getString("swLaps", "")));
        assertTrue(texts(a).contains(String.format(L.locale(ctx), "%02d:%02d.%02d", 0, 0, 0)));
        assertFalse(texts(a).contains(s(R.string.lap_n, 1)));
    }

    @Test public void worldClockAddAndRemoveCity() {
        // Kiritimati (UTC+14) and Honolulu (UTC−10) are a whole day apart, with no DST.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        Activity a = launch(MainActivity.TAB_WORLD);
        long now = System.currentTimeMillis();
        List<String> t = texts(a);
        // The previous minute is also accepted, in case the clock crossed a minute boundary
        // between rendering and this check.
        assertTrue(t.contains("Tokio") && (t.contains(Fmt.time(ctx, now)) || t.contains(Fmt.time(ctx, now - 60000))));
        // The add button is found by its content description.
        holder(a, null, v -> s(R.string.add_city).equals(v.getContentDescription())).performClick();
        AlertDialog d = dialog();
        List<CharSequence> items = List.of(shadowOf(d).getItems());
        // Cities already shown are left out of the list.
        assertFalse(items.contains("Tokio"));
        shadowOf(d).clickOnItem(items.indexOf("Honolulu"));
        ShadowLooper.idleMainLooper();
        // Cities are stored comma-separated by zone id, with new ones appended.
        assertTrue(Store.prefs(ctx).getString("world", "").endsWith(",Pacific/Honolulu"));
        // From UTC+14 to UTC−10 is −24 hours, so Honolulu shows the previous day.
        assertTrue(texts(a).contains(s(R.string.yesterday) + " · " + s(R.string.hours_diff, "−24")));
        // A long press and then a confirmation remove the city from both the screen and
        // preferences.
        holder(a, "Honolulu", View::isLongClickable).performLongClick();
        ok(dialog());
        assertFalse(texts(a).contains("Honolulu"));
        assertFalse(Store.prefs(ctx).getString("world", "").contains("Honolulu"));
        // Bogotá (UTC−5) to Neu-Delhi (UTC+5:30), neither with DST: 10½ hours, not "1½".
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
        holder(a, null, v -> s(R.string.add_city).equals(v.getContentDescription())).performClick();
        shadowOf(dialog()).clickOnItem(List.of(shadowOf(dialog()).getItems()).indexOf("Neu-Delhi"));
        ShadowLooper.idleMainLooper();
        // The zone changed while the tab was open; the new city's difference must be computed
        // against Bogotá.
        assertTrue(texts(a).stream().anyMatch(x -> x.endsWith(" · " + s(R.string.hours_diff, "+10½"))));
    }

    // ------------------------------------------------------------ helpers

    private Activity launch(int tab) {
        Activity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("tab", tab)).setup().get();
        // Idles, then drains all started activities.
        ShadowLooper.idleMainLooper();
        while (shadowOf(a).getNextStartedActivity() != null) { /* the guided setup */ }
        return a;
    }

    /**
     * The alarm card is the long-clickable holder of "06:30" that contains a switch.
     */
    private View card(Activity a) { return holder(a, "06:30", v -> v.isLongClickable() && !all(v, Switch.class).isEmpty()); }

    /** Long press on the first alarm card, picks item i; returns the item's label. */
    private String menu(Activity a, int i) {
        card(a).performLongClick();
        AlertDialog d = dialog();
        // The label is read from the dialog's items before clicking.
        String label = shadowOf(d).getItems()[i].toString();
        shadowOf(d).clickOnItem(i);
        // Idling lets the chosen action's posted work finish before the caller checks it.
        ShadowLooper.idleMainLooper();
        return label;
    }
}
