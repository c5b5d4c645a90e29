/*
 * Robolectric tests that send AlarmManager entries and system broadcasts through AlarmReceiver and
 * check what follows. They cover the RingService start intent, the one-time alarm switching off,
 * the ring notification and sound, the BACKUP rule, the restore after reboot, time changes and
 * updates, and the watchdog restart. Each test schedules through alarmIn. It then delivers either
 * by sending the scheduled PendingIntent or by broadcasting a saved or system intent, and idles
 * the main looper.
 */
package app.don.wecker;

import static app.don.wecker.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 5 and 22: AlarmManager entries and system broadcasts through AlarmReceiver to RingService. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before public void setUp() {
        resetRing();
        // Records every MediaPlayer created, so players.get(0) is the first one made during the
        // test.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);   // exact alarms allowed, as the guided setup asks
    }

    /** Stores a one-time alarm at the full minute `minutes` from now and schedules all. */
    private Alarm alarmIn(int minutes) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls hour and day over, so an alarm made at 23:59 lands at 00:00. The
        // seconds are dropped because only hour and minute are stored.
        c.add(Calendar.MINUTE, minutes);
        Alarm a = new Alarm();
        a.hour = c.get(Calendar.HOUR_OF_DAY); a.minute = c.get(Calendar.MINUTE);
        Store.put(app, a);
        Scheduler.scheduleAll(app);
        return a;
    }

    private void broadcast(Intent i) {
        app.sendBroadcast(i);
        // sendBroadcast only queues delivery; idling the main looper runs AlarmReceiver before the
        // caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    @Test public void alarmAMinuteAheadRings() throws Exception {
        Alarm a = alarmIn(1);
        ScheduledAlarm fire = armed(Scheduler.FIRE, a.id);
        long t = fire.triggerAtTime;
        assertEquals(t, am.getNextAlarmClock().getTriggerTime());   // shown as the phone's alarm
        fire.operation.send();
        ShadowLooper.idleMainLooper();

        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(a.id, si.getIntExtra("id", 0));
        // The started service carries the planned instant from the entry, not the delivery time.
        assertEquals(t, si.getLongExtra("at", 0));
        // A one-time alarm switches itself off and is no longer armed.
        assertFalse(Store.get(app, a.id).enabled);
        assertNull(armed(Scheduler.FIRE, a.id));

        serve(si);
        assertTrue(RingService.running);
        assertEquals(RingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RingService.NOTIF);
        assertEquals("ring", n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        assertEquals(2, n.actions.length);
        // 9 is the default snoozeMin of a new Alarm.
        assertEquals(app.getString(R.string.snooze_n, 9), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.dismiss), n.actions[1].title.toString());
        // The bundled sound plays, looping, at once: no fallback player was needed.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(armed(Scheduler.WATCHDOG, 0));
        // The stored ring record is pipe-separated, with the alarm id and planned instant in
        // fields two and three. The reboot test shows that the last field is the ring's start
        // time.
        assertTrue(Store.ringing(app).startsWith("0|" + a.id + "|" + t + "|"));
    }

    @Test public void backupRingsOnlyWhenFireWasLost() throws Exception {
        // b exists so that one BACKUP entry can be delivered without its FIRE ever being sent.
        Alarm a = alarmIn(1), b = alarmIn(2);
        long ta = armed(Scheduler.FIRE, a.id).triggerAtTime;
        // BACKUP sits 120,000 ms, two minutes, after FIRE for the same alarm.
        assertEquals(ta + 120_000, armed(Scheduler.BACKUP, a.id).triggerAtTime);
        // Both intents are copied first, because a is switched off once it fires and its BACKUP
        // entry may no longer be armed.
        Intent backupA = new Intent(shadowOf(armed(Scheduler.BACKUP, a.id).operation).getSavedIntent());
        Intent backupB = new Intent(shadowOf(armed(Scheduler.BACKUP, b.id).operation).getSavedIntent());

        armed(Scheduler.FIRE, a.id).operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(a.id, shadowOf(app).getNextStartedService().getIntExtra("id", 0));
        broadcast(backupA);                       // FIRE came: BACKUP is silent
        assertNull(shadowOf(app).getNextStartedService());

        broadcast(backupB);                       // b's FIRE was lost: BACKUP rings it, once
        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(b.id, si.getIntExtra("id", 0));
        assertEquals(backupB.getLongExtra("at", 0), si.getLongExtra("at", -1));
        // The first BACKUP stored b's fired instant, so the same intent sent again rings nothing.
        broadcast(backupB);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void afterRebootAlarmTimerAndRingAreRestored() {
        Alarm a = alarmIn(1);
        long t = armed(Scheduler.FIRE, a.id).triggerAtTime, now = System.currentTimeMillis();
        // Sets up a running timer with five minutes left, which each broadcast must arm again as a
        // TIMER entry.
        Store.prefs(app).edit().putLong("tEnd", now + 300_000).putLong("tTotal", 300_000).commit();
        // A ring that began one minute ago, with the start time as its last field.
        Store.setRinging(app, "0|" + a.id + "|" + t + "|" + (now - 60_000));
        Intent si = null;
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Cancelling every entry first proves that this very broadcast armed FIRE and TIMER
            // again.
            for (ScheduledAlarm s : new ArrayList<>(shadowOf(am).getScheduledAlarms())) am.cancel(s.operation);
            broadcast(new Intent(action));
            // Each of the five actions reaches the default branch of AlarmReceiver.
            assertEquals(action, t, armed(Scheduler.FIRE, a.id).triggerAtTime);
            assertEquals(action, now + 300_000, armed(Scheduler.TIMER, 0).triggerAtTime);
            si = shadowOf(app).getNextStartedService();
            assertEquals(action, a.id, si.getIntExtra("id", 0));
            assertEquals(action, t, si.getLongExtra("at", 0));
        }
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Timers.N_TIMER));
        serve(si);
        assertTrue(RingService.running);
        assertEquals(now - 60_000, RingService.startedAt);   // the 30-minute clock goes on

        // A ring that started more than 30 minutes ago is given up instead.
        RingService.stopNow();
        // 31 minutes is past the limit, so the boot restore starts nothing and the stored record
        // is emptied.
        Store.setRinging(app, "0|" + a.id + "|" + t + "|" + (now - 31 * 60_000));
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", Store.ringing(app));
    }

    @Test public void watchdogRestoresRingWhoseServiceDied() throws Exception {
        Alarm a = alarmIn(1);
        armed(Scheduler.FIRE, a.id).operation.send();
        ShadowLooper.idleMainLooper();
        ServiceController<RingService> sc = serve(shadowOf(app).getNextStartedService());
        long started = RingService.startedAt;
        // The pause makes a reset start time distinguishable from the kept one checked at the end.
        Thread.sleep(5);
        sc.destroy();                              // the system kills the service mid-ring
        assertFalse(RingService.running);

        // WATCHDOG was armed when the ring started and is still pending after the service is
        // destroyed.
        armed(Scheduler.WATCHDOG, 0).operation.send();
        ShadowLooper.idleMainLooper();
        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(a.id, si.getIntExtra("id", 0));
        serve(si);
        assertTrue(RingService.running);
        assertEquals(started, RingService.startedAt);
    }
}
