/*
 * Tests of the sleep tab: going to bed, the sleep cycle chips and calculator, statistics built
 * from the sleep log, and the bedtime reminder from its switch to the notification, the bed-now
 * action and the log entry written when the alarm is dismissed. Each test opens MainActivity on
 * the sleep tab through launch() and keeps its controller in ac, so it can pause and resume the
 * activity to refresh it after changing the store. setUp resets the ring state and stamps the HE
 * holiday timestamp. tearDown restores the default time zone, which the bedtime test replaces.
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
import java.util.*;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Job 15: the sleep tab, the bedtime reminder and its way into the sleep log. */
@RunWith(RobolectricTestRunner.class)
public class SleepTest {
    private Context ctx;
    /**
     * Read when the test instance is created, before any test changes the default zone, so
     * tearDown can restore it.
     */
    private final TimeZone tz0 = TimeZone.getDefault();
    private ActivityController<MainActivity> ac;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        resetRing();
        Store.prefs(ctx).edit().putLong("holTs_HE", System.currentTimeMillis()).commit();
    }

    @After public void tearDown() { TimeZone.setDefault(tz0); }

    @Test public void goingToBedAndCycleCalculator() {
        Activity a = launch();
        assertTrue(texts(a).contains(s(R.string.good_night_title)));
        click(a, "🌙  " + s(R.string.going_to_bed));
        long bed = Store.bedtime(ctx);
        // The button stores the current time as bedtime, checked to within 5 s.
        assertTrue(System.currentTimeMillis() - bed < 5000);
        assertTrue(texts(a).contains(s(R.string.sleeping_since, Fmt.time(ctx, bed))));
        // t0 and t1 bracket the click that re-renders the chips, because the minute can roll over
        // in between, so either time is accepted.
        long t0 = System.currentTimeMillis();
        click(a, s(R.string.not_yet));
        long t1 = System.currentTimeMillis();
        assertEquals(0, Store.bedtime(ctx));
        assertTrue(texts(a).contains(s(R.string.good_night_title)));

        // Wake-time chip for 5 cycles: now + 15 min + 7.5 h.
        String five = "\n" + s(R.string.cycles, 5, "7½");
        TextView chip = (TextView) holder(a, null, v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith(five));
        String at = chip.getText().toString().replace(five, "");
        // 465 minutes is 15 minutes to fall asleep plus 5 cycles of 90 minutes.
        long lat = 465 * 60000L;
        assertTrue(at, at.equals(Fmt.time(ctx, t0 + lat)) || at.equals(Fmt.time(ctx, t1 + lat)));
        chip.performClick();
        confirm();
        // The alarm made from the chip is the one that deletes itself, so it can be told apart
        // from the others.
        Alarm w = Store.alarms(ctx).stream().filter(x -> x.deleteAfter).findFirst().get();
        assertTrue(w.days == 0 && w.label.equals(s(R.string.sleep_label)));
        // The armed FIRE alarm, formatted, must show the same time as the chip.
        assertEquals(at, Fmt.time(ctx, armed(Scheduler.FIRE, w.id).triggerAtTime));
        // After confirming, the screen shows the my_alarms header in upper case.
        assertTrue(texts(a).contains(s(R.string.my_alarms).toUpperCase(L.locale(ctx))));

        // Bed times for the chosen wake time (06:30): 6, 5, 4 cycles.
        click(a, s(R.string.tab_sleep));
        Calendar c = Calendar.getInstance();
        // Bed times are the wake time minus 15 minutes and n cycles: 06:30 minus 9 h 15 min is
        // 21:15, minus 7 h 45 min is 22:45, and minus 6 h 15 min is 00:15.
        for (int[] b : new int[][]{{21, 15, 6}, {22, 45, 5}, {0, 15, 4}}) {
            c.set(Calendar.HOUR_OF_DAY, b[0]); c.set(Calendar.MINUTE, b[1]);
            assertTrue(texts(a).contains(Fmt.time(ctx, c.getTimeInMillis()) + "\n"
                    + s(R.string.cycles, b[2], MainActivity.fmtHours(b[2] * 1.5f))));
        }
        click(a, s(R.string.calc_wake, UI.hm(ctx, 6, 30)));
        // The wake row opens a time picker; confirming 07:00 changes the button label checked
        // next.
        TimePickerDialog tp = (TimePickerDialog) dialog();
        tp.updateTime(7, 0);
        ok(tp);
        click(a, s(R.string.calc_make_alarm, UI.hm(ctx, 7, 0)));
        confirm();
        assertTrue(Store.alarms(ctx).stream().anyMatch(x -> x.deleteAfter && x.hour == 7 && x.minute == 0));
    }

    @Test public void statisticsFromTheSleepLog() throws Exception {
        Activity a = launch();
        assertTrue(texts(a).contains(s(R.string.stats_empty)));
        long w1 = dayAt(-2, 6, 30), w2 = dayAt(-1, 7, 0);
        // The first night lasts 27,000,000 ms, 7 h 30 min, and the second 28,800,000 ms, 8 h.
        Store.addSleep(ctx, new JSONObject().put("wake", w1).put("bed", w1 - 27_000_000L).put("snz", 1));
        Store.addSleep(ctx, new JSONObject().put("wake", w2).put("bed", w2 - 28_800_000L).put("snz", 0)
                .put("mis", 45).put("smart", true));
        ac.pause().resume();
        List<String> t = texts(a);
        // The average of 7 h 30 min and 8 h is 27,900,000 ms; the wake times 06:30 and 07:00
        // average to 06:45, and snoozes 1 and 0 average to 0.5.
        assertTrue(t.contains(Fmt.duration(ctx, 27_900_000L)));   // Ø 7 h 45 min
        assertTrue(t.contains(UI.hm(ctx, 6, 45)));
        assertTrue(t.contains(String.format(L.locale(ctx), "%.1f", 0.5f)));
        assertTrue(t.contains(s(R.string.chart_legend, 2, 1)));
        String e2 = Fmt.pattern(ctx, "EEEdMMM", w2) + " · " + s(R.string.woke_at, Fmt.time(ctx, w2));
        String e1 = Fmt.pattern(ctx, "EEEdMMM", w1) + " · " + s(R.string.woke_at, Fmt.time(ctx, w1));
        assertTrue(t.indexOf(e2) >= 0 && t.indexOf(e2) < t.indexOf(e1));   // newest first
        // The detail line of the newer entry lists the sleep length, zero snoozes, the 45 s
        // mission and Smart Wake.
        assertTrue(t.contains(s(R.string.slept, Fmt.duration(ctx, 28_800_000L)) + " · "
                + ctx.getResources().getQuantityString(R.plurals.snoozed_n, 0, 0) + " · "
                + s(R.string.mission_secs, 45) + " · Smart Wake"));
    }

    @Test public void bedtimeReminderNotificationBedNowAndSleepLog() throws Exception {
        // A fixed zone in which it is now about noon, so 22:30 today is still ahead.
        int off = 12 - (int) (System.currentTimeMillis() / 3_600_000L % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", off)));
        Alarm al = new Alarm();
        // A one-off 07:00 alarm, next due tomorrow because local time is about noon.
        al.hour = 7; al.days = 0;
        Store.put(ctx, al);
        long at = dayAt(1, 7, 0);
        Activity a = launch();
        assertNull(armed(Scheduler.BEDTIME, 0));
        toggle(a);
        assertTrue(Bedtime.on(ctx));
        // Picks 8 h of sleep and a reminder 30 minutes before bed.
        click(a, MainActivity.fmtHours(8f) + " " + s(R.string.h_short));
        click(a, s(R.string.n_min, 30));
        // Bed time is the 07:00 wake time minus 8 h, 23:00 the evening before.
        assertTrue(texts(a).contains(s(R.string.bed_next, Fmt.time(ctx, at - 28_800_000L), Fmt.time(ctx, at))));
        ScheduledAlarm b = armed(Scheduler.BEDTIME, 0);
        // 30,600,000 ms is 8 h 30 min, so the reminder falls 30 minutes before bed.
        assertEquals(at - 30_600_000L, b.triggerAtTime);   // 22:30
        // Switching off cancels the reminder; switching on again re-arms it for the steps below.
        toggle(a);
        assertNull(armed(Scheduler.BEDTIME, 0));
        toggle(a);

        // Sending the armed PendingIntent stands for its delivery; idling the main looper lets the
        // receiver post the notification.
        armed(Scheduler.BEDTIME, 0).operation.send();
        ShadowLooper.idleMainLooper();
        ShadowNotificationManager nm = shadowOf(ctx.getSystemService(NotificationManager.class));
        Notification n = nm.getNotification(Bedtime.N_BED);
        assertEquals("info", n.getChannelId());
        assertEquals(s(R.string.bed_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(s(R.string.bed_text, Fmt.time(ctx, at - 28_800_000L), Fmt.time(ctx, at)),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(s(R.string.going_to_bed), n.actions[0].title.toString());
        // The action stores now as bedtime and removes the notification.
        n.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        long bed = Store.bedtime(ctx);
        assertTrue(System.currentTimeMillis() - bed < 5000);
        assertNull(nm.getNotification(Bedtime.N_BED));
        ac.pause().resume();
        assertTrue(texts(a).contains(s(R.string.sleeping_since, Fmt.time(ctx, bed))));

        // The alarm rings and is dismissed: one log entry with that bedtime.
        Thread.sleep(5);
        armed(Scheduler.FIRE, al.id).operation.send();
        ShadowLooper.idleMainLooper();
        serve(shadowOf((Application) ctx).getNextStartedService());
        Ringing.dismiss(ctx, al.id, 0);
        // Dismissing writes exactly one log entry carrying the stored bedtime, then clears the
        // bedtime to 0.
        assertEquals(1, Store.sleepLog(ctx).length());
        assertEquals(bed, Store.sleepLog(ctx).getJSONObject(0).getLong("bed"));
        assertEquals(0, Store.bedtime(ctx));
    }

    // ------------------------------------------------------------ helpers

    private Activity launch() {
        // The tab extra opens MainActivity straight on the sleep tab, and the controller is kept
        // in ac for later pause and resume.
        ac = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("tab", MainActivity.TAB_SLEEP)).setup();
        ShadowLooper.idleMainLooper();
        return ac.get();
    }

    /**
     * Runs posted work so the dialog exists, then presses its positive button.
     */
    private void confirm() {
        ShadowLooper.idleMainLooper();
        ok(dialog());
    }

    /**
     * Clicks the Switch that holder finds on the screen, the bedtime reminder switch in these
     * tests, and runs the work it posts.
     */
    private static void toggle(Activity a) {
        holder(a, null, v -> v instanceof Switch).performClick();
        ShadowLooper.idleMainLooper();
    }
}
