/*
 * Runs the Timers state machine through its static calls against Robolectric's AlarmManager and
 * NotificationManager shadows. A running timer must have exactly one TIMER alarm and an ongoing
 * notification whose when equals its end; pausing and clearing must remove both. Elapsed time is
 * faked by rewriting "tEnd" in Store.prefs instead of waiting. The reschedule test covers a reboot
 * in two cases: a future end is re-armed, and a past end starts RingService at once.
 */
package app.don.wecker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Timer state machine: start, pause, resume, clear, restore after reboot. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    private Application ctx;

    @Before public void setUp() { ctx = RuntimeEnvironment.getApplication(); }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private Notification notif() {
        // The notification posted under Timers.N_TIMER, or null once it is cancelled.
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(Timers.N_TIMER);
    }

    /**
     * Requires exactly one alarm, so an entry left over from an earlier phase fails the check. The
     * notification's when must equal the alarm time.
     */
    private void assertArmedAt(long end) {
        assertEquals(1, alarms().size());
        ScheduledAlarm a = alarms().get(0);
        assertEquals(end, a.getTriggerAtMs());
        Intent op = shadowOf(a.operation).getSavedIntent();
        assertEquals(Scheduler.TIMER, op.getAction());
        Notification n = notif();
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(end, n.when);
    }

    @Test public void startPauseResumeClear() {
        // Taken before startNew so end can be bounded on both sides: between before + 60 000 and
        // now + 60 000.
        long before = System.currentTimeMillis();
        Timers.startNew(ctx, 60_000);
        assertTrue(Timers.running(ctx));
        long end = Timers.end(ctx);
        assertTrue(end >= before + 60_000 && end <= System.currentTimeMillis() + 60_000);
        assertEquals(60_000, Timers.total(ctx));
        assertArmedAt(end);

        // 30 s have passed.
        Store.prefs(ctx).edit().putLong("tEnd", end - 30_000).commit();
        Timers.pause(ctx);
        assertFalse(Timers.running(ctx));
        long left = Timers.left(ctx);
        // The lower bound leaves 5 s of slack for the test's run time.
        assertTrue("left " + left, left > 25_000 && left <= 30_000);
        assertTrue(alarms().isEmpty());
        assertNull(notif());

        Timers.resume(ctx);
        assertTrue(Timers.running(ctx));
        // After resume the paused remainder is used up, while total still holds the original 60 s.
        assertEquals(0, Timers.left(ctx));
        assertEquals(60_000, Timers.total(ctx));
        long end2 = Timers.end(ctx);
        // The new end lies at most the paused remainder ahead of now.
        assertTrue(end2 - System.currentTimeMillis() <= left);
        assertArmedAt(end2);

        Timers.clear(ctx);
        assertFalse(Timers.running(ctx));
        assertEquals(0, Timers.total(ctx));
        assertTrue(alarms().isEmpty());
        assertNull(notif());
        Timers.resume(ctx);   // nothing paused: stays off
        assertFalse(Timers.running(ctx));
    }

    @Test public void rescheduleRearmsOrFires() {
        Timers.startNew(ctx, 120_000);
        long end = Timers.end(ctx);
        Timers.clear(ctx);
        // Writes the state a reboot would find: end and total in prefs, with the alarm and
        // notification already gone after clear.
        Store.prefs(ctx).edit().putLong("tEnd", end).putLong("tTotal", 120_000).commit();
        Timers.reschedule(ctx);
        assertArmedAt(end);
        // An end still in the future re-arms the alarm and rings nothing.
        assertNull(shadowOf(ctx).getNextStartedService());

        // An end 1 s in the past makes reschedule fire at once instead of arming.
        Store.prefs(ctx).edit().putLong("tEnd", System.currentTimeMillis() - 1_000).commit();
        Timers.reschedule(ctx);
        Intent svc = shadowOf(ctx).getNextStartedService();
        assertNotNull(svc);
        assertEquals(RingService.class.getName(), svc.getComponent().getClassName());
        // The test expects the mode extra 2 here.
        assertEquals(2, svc.getIntExtra("mode", -1));
        // Firing zeroes the end but keeps total at 120 000.
        assertEquals(0, Timers.end(ctx));
        assertEquals(120_000, Timers.total(ctx));
        assertNull(notif());
    }
}
