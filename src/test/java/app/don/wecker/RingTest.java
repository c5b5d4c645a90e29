/*
 * Robolectric tests of how a ringing alarm ends: snoozed or dismissed from RingActivity, from the
 * ongoing notification's actions, or automatically after time passes. ring stores and schedules a
 * new alarm, sends the PendingIntent armed for FIRE and hands the started service to serve.
 * Notification actions are delivered the same way: their PendingIntent is sent and the next
 * started service intent is passed to the live RingService's onStartCommand. Time-based endings
 * are forced by rewriting RingService.startedAt and lastTouch and idling the main looper. Results
 * are read from Store, the armed alarms and NotificationManager.
 */
package app.don.wecker;

import static app.don.wecker.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import java.time.Duration;
import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 6 and 7: snoozing and dismissing a ringing alarm, from the screen, the notification and by time. */
@RunWith(RobolectricTestRunner.class)
public class RingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before public void setUp() {
        resetRing();
        // Lets the shadow AlarmManager report that exact alarms may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** A one-time alarm at the next full minute, not yet stored. */
    private static Alarm nextMinute() {
        // Only hour and minute are copied, so the alarm sits at the start of the next minute in
        // the default time zone; just before midnight this is hour 0.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 1);
        Alarm a = new Alarm();
        a.hour = c.get(Calendar.HOUR_OF_DAY); a.minute = c.get(Calendar.MINUTE);
        return a;
    }

    /** Stores and schedules the alarm if new, sends its armed FIRE and runs the service it starts. */
    private RingService ring(Alarm a) throws Exception {
        // An id of 0 marks an unstored alarm. Later rings of the same alarm skip this and reuse
        // the FIRE already armed, including a snooze end.
        if (a.id == 0) { Store.put(app, a); Scheduler.scheduleAll(app); }
        armed(Scheduler.FIRE, a.id).operation.send();
        ShadowLooper.idleMainLooper();
        // Passes the intent of the service that FIRE started to serve and returns the RingService
        // it yields.
        return serve(shadowOf(app).getNextStartedService()).get();
    }

    private RingActivity screen() {
        // Builds and fully sets up the activity from the next intent the service started.
        return Robolectric.buildActivity(RingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private Notification notif(int id) { return shadowOf(nm).getNotification(id); }

    private static String titles(Notification n) {
        StringBuilder sb = new StringBuilder();
        // Actions may be null; each title is followed by ';', so an empty string means no actions.
        if (n.actions != null) for (Notification.Action x : n.actions) sb.append(x.title).append(';');
        return sb.toString();
    }

    private void assertSnoozedFor(int minutes, long before) {
        long until = Store.snoozeUntil(app, RingService.alarmId);
        // The lower bound cuts before down to the whole second, so an end time stored at second
        // precision still passes. Example: before = 10 500 ms and 9 minutes give at least 550 000
        // ms.
        assertTrue(until >= before / 1000 * 1000 + minutes * 60_000L
                && until <= System.currentTimeMillis() + minutes * 60_000L);
    }

    @Test public void snoozeFromScreenAndNotificationShrinksUpToTheLimit() throws Exception {
        Alarm a = nextMinute();
        // Shrinking snoozes start at 9 then 7 minutes (see RulesTest); snoozeMax 2 allows only
        // two.
        a.snoozeShrink = true; a.snoozeMax = 2;
        RingService svc = ring(a);
        long t = Store.lastFired(app, a.id), before = System.currentTimeMillis();
        RingActivity act = screen();
        click(act, app.getString(R.string.snooze_n, 9));
        assertFalse(RingService.running);
        assertTrue(act.isFinishing());
        assertSnoozedFor(9, before);
        // The one-time alarm is off, but its snooze end is armed.
        assertFalse(Store.get(app, a.id).enabled);
        // FIRE is re-armed exactly at the snooze end.
        assertEquals(Store.snoozeUntil(app, a.id), armed(Scheduler.FIRE, a.id).triggerAtTime);
        assertEquals(app.getString(R.string.dismiss_now) + ";", titles(notif(Ringing.N_SNOOZED)));

        // Second ring: 7 minutes now, snoozed from the notification.
        svc = ring(a);
        Notification n = notif(RingService.NOTIF);
        assertEquals(app.getString(R.string.snooze_n, 7) + ";" + app.getString(R.string.dismiss) + ";", titles(n));
        before = System.currentTimeMillis();
        // Without a mission, actions[0] is snooze and actions[1] dismiss. The action starts the
        // service again, and its intent is applied to the running instance.
        n.actions[0].actionIntent.send();
        svc.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertFalse(RingService.running);
        assertSnoozedFor(7, before);
        // One snooze from the screen plus one from the notification.
        assertEquals(2, Store.snoozeCount(app, a.id));

        // Third ring: the limit is reached, only dismissing is left.
        svc = ring(a);
        n = notif(RingService.NOTIF);
        // With two snoozes used, only dismiss remains, so actions[0] now dismisses.
        assertEquals(app.getString(R.string.dismiss) + ";", titles(n));
        act = screen();
        assertNotNull(find(act, app.getString(R.string.no_snooze_left)));
        assertNull(find(act, app.getString(R.string.snooze_n, 5)));
        n.actions[0].actionIntent.send();
        svc.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        assertFalse(RingService.running);
        JSONObject e = Store.sleepLog(app).getJSONObject(0);
        // The log keeps the first planned time t, not a snooze end, and records both snoozes.
        assertEquals(t, e.getLong("plan"));
        assertEquals(2, e.getInt("snz"));
        assertEquals(0, Store.snoozeCount(app, a.id));
        // A dismissed one-time alarm resets its snooze count and leaves no FIRE armed.
        assertNull(armed(Scheduler.FIRE, a.id));
    }

    @Test public void dismissNowEndsTheSnoozeWithoutWakeCheck() throws Exception {
        Alarm a = nextMinute();
        // A wake check is set so the test can show that dismissing from the snooze arms no CHECK.
        a.wakeCheck = 3;
        ring(a);
        click(screen(), app.getString(R.string.snooze_n, 9));
        notif(Ringing.N_SNOOZED).actions[0].actionIntent.send();   // SNOOZE_END to AlarmReceiver
        ShadowLooper.idleMainLooper();
        assertNull(notif(Ringing.N_SNOOZED));
        assertEquals(0, Store.snoozeUntil(app, a.id));
        assertNull(armed(Scheduler.FIRE, a.id));
        assertNull(armed(Scheduler.CHECK, a.id));
        // The single earlier snooze is recorded in the log.
        assertEquals(1, Store.sleepLog(app).getJSONObject(0).getInt("snz"));
    }

    @Test public void untouchedTenMinutesSnoozesByItself() throws Exception {
        Alarm a = nextMinute();
        a.mission = "math";
        ring(a);
        // With a mission the notification offers snoozing but no dismissing.
        assertEquals(app.getString(R.string.snooze_n, 9) + ";", titles(notif(RingService.NOTIF)));
        long now = System.currentTimeMillis();
        // startedAt lies past the auto-snooze limit, so only lastTouch decides whether ringing
        // continues.
        RingService.startedAt = now - RingService.AUTO_SNOOZE_MS - 1000;
        RingService.lastTouch = now;                               // touched just now: goes on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(RingService.running);
        // A lastTouch equal to startedAt means nothing was touched since ringing began.
        RingService.lastTouch = RingService.startedAt;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(RingService.running);
        // An automatic snooze counts like a manual one.
        assertEquals(1, Store.snoozeCount(app, a.id));
        Notification n = notif(Ringing.N_SNOOZED);
        assertNotNull(n);
        assertEquals("", titles(n));                              // no "dismiss now" with a mission
    }

    @Test public void dismissLogsSleepKeepsRepeatingAndDeletesDeleteAfter() throws Exception {
        Alarm a = nextMinute(), b = nextMinute();
        // a repeats daily. b is a one-time alarm at the same minute with deleteAfter; it is armed
        // by the scheduleAll that ring(a) triggers.
        a.days = 0x7f; b.deleteAfter = true;
        Store.put(app, b);
        ring(a);
        long t = Store.lastFired(app, a.id), before = System.currentTimeMillis();
        RingActivity act = screen();
        click(act, app.getString(R.string.dismiss));
        assertFalse(RingService.running);
        assertTrue(act.isFinishing());
        JSONArray log = Store.sleepLog(app);
        assertEquals(1, log.length());
        JSONObject e = log.getJSONObject(0);
        assertEquals(t, e.getLong("plan"));
        assertEquals(0, e.getInt("snz"));
        assertTrue(e.getLong("wake") >= before && e.getLong("wake") <= System.currentTimeMillis());
        assertTrue(Store.get(app, a.id).enabled);
        // The daily alarm stays enabled and is re-armed after t.
        assertTrue(armed(Scheduler.FIRE, a.id).triggerAtTime > t);   // tomorrow
        assertEquals(t, armed(Scheduler.FIRE, b.id).triggerAtTime);

        // The delete-after alarm rings and is dismissed from the notification; the same morning logs once.
        RingService svc = ring(b);
        // Without a mission, actions[1] is dismiss.
        notif(RingService.NOTIF).actions[1].actionIntent.send();
        svc.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // deleteAfter removes the alarm from Store and disarms it.
        assertNull(Store.get(app, b.id));
        assertNull(armed(Scheduler.FIRE, b.id));
        assertEquals(1, Store.sleepLog(app).length());
        assertTrue(Store.get(app, a.id).enabled);
    }

    @Test public void unansweredThirtyMinutesIsMissed() throws Exception {
        Alarm a = nextMinute();
        // No snoozes are allowed, so the notification offers only dismiss.
        a.snoozeMax = 0;
        ring(a);
        assertEquals(app.getString(R.string.dismiss) + ";", titles(notif(RingService.NOTIF)));
        // Both start and last touch lie past GIVE_UP_MS, so neither keeps the alarm ringing.
        RingService.startedAt = RingService.lastTouch = System.currentTimeMillis() - RingService.GIVE_UP_MS - 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(RingService.running);
        // Giving up clears the ringing marker and posts the missed notification instead of a log
        // entry.
        assertEquals("", Store.ringing(app));
        assertEquals(app.getString(R.string.missed_title),
                notif(Ringing.N_MISSED).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, Store.sleepLog(app).length());
    }
}
