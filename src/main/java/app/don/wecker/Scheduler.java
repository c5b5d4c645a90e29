package app.don.wecker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Scheduler — stateless. Arms and cancels the AlarmManager entries of all
 * alarms from the state kept in Store.
 *
 * Per alarm: FIRE via setAlarmClock, BACKUP two minutes later, and optional
 * SMART wake window and SUNRISE before the alarm. A snooze moves the next
 * instant of its alarm.
 */
public final class Scheduler {
    private Scheduler() {}

    static final String FIRE = "app.don.wecker.FIRE";
    static final String BACKUP = "app.don.wecker.BACKUP";
    static final String SMART = "app.don.wecker.SMART";
    static final String SUNRISE = "app.don.wecker.SUNRISE";
    static final String WATCHDOG = "app.don.wecker.WATCHDOG";
    static final String SNOOZE_END = "app.don.wecker.SNOOZE_END";
    static final String BEDTIME = "app.don.wecker.BEDTIME";
    static final String BED_NOW = "app.don.wecker.BED_NOW";
    static final String TIMER = "app.don.wecker.TIMER";
    static final String CHECK = "app.don.wecker.CHECK";
    static final int K_FIRE = 0;
    static final int K_BACKUP = 1;
    static final int K_SMART = 2;
    static final int K_SUNRISE = 3;

    /**
     * Request code id * 8 + kind stays unique per id while kinds stay below 8. The data URI also
     * differs per action, id and kind.
     */
    static PendingIntent pi(Context c, String action, int id, int kind, long at) {
        // A distinct data URI per action, id and kind keeps the PendingIntents apart.
        return PendingIntent.getBroadcast(c, id * 8 + kind,
                new Intent(c, AlarmReceiver.class).setAction(action)
                        .setData(Uri.parse("wecker://" + action + "/" + id + "/" + kind))
                        .putExtra("id", id).putExtra("at", at),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent showApp(Context c) {
        return PendingIntent.getActivity(c, 7,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static boolean exactAllowed(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        return Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
    }

    static void setClock(Context c, long at, PendingIntent pi) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        try {
            if (exactAllowed(c)) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, showApp(c)), pi);
                return;
            }
        } catch (SecurityException e) {}
        // Used when exact alarms are not permitted or setAlarmClock throws SecurityException.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); // degrade: inexact
    }

    static void setExact(Context c, long at, PendingIntent pi) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        try {
            if (exactAllowed(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                return;
            }
        } catch (SecurityException e) {}
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }

    static void cancel(Context c, String action, int id, int kind) {
        c.getSystemService(AlarmManager.class)
                .cancel(pi(c, action, id, kind, 0));
    }

    /** Cancels the FIRE, BACKUP, SMART and SUNRISE entries of one alarm id. */
    static void cancelAlarm(Context c, int id) {
        cancel(c, Scheduler.FIRE, id, Scheduler.K_FIRE);
        cancel(c, Scheduler.BACKUP, id, Scheduler.K_BACKUP);
        cancel(c, Scheduler.SMART, id, Scheduler.K_SMART);
        cancel(c, Scheduler.SUNRISE, id, Scheduler.K_SUNRISE);
    }

    /** Next instant of an alarm, the snooze end included. */
    public static long nextFor(Context c, Alarm a, Rules.Ctx ctx, long now) {
        long snoozeTime = Store.snoozeUntil(c, a.id);
        // Searching from the later of now and the last firing keeps an already fired instant from
        // being re-armed.
        long next = a.enabled ? Rules.next(a, Math.max(now, Store.lastFired(c, a.id)), ctx) : -1;
        // An active snooze counts even when the alarm is disabled, and wins if it is earlier than
        // the regular instant.
        if (snoozeTime > now) return next > 0 ? Math.min(snoozeTime, next) : snoozeTime;
        return next;
    }

    /** Next alert (base or snooze) over all alarms — (id, at). */
    public static long[] nextAny(Context c) {
        // bestId is only returned when bestAt was set.
        long now = System.currentTimeMillis(), bestAt = -1, bestId = 0;
        Rules.Ctx ctx = Store.ctx(c);
        for (Alarm a : Store.alarms(c)) {
            long at = nextFor(c, a, ctx, now);
            if (at > 0 && (bestAt < 0 || at < bestAt)) { bestAt = at; bestId = a.id; }
        }
        return bestAt < 0 ? null : new long[]{bestId, bestAt};
    }

    /** Schedules all alarms, then bedtime and the widget. Synchronized so concurrent calls do not interleave. */
    public static synchronized void scheduleAll(Context c) {
        long now = System.currentTimeMillis();
        Rules.Ctx ctx = Store.ctx(c);
        for (Alarm a : Store.alarms(c)) {
            long t = nextFor(c, a, ctx, now);
            if (t < 0) {
                cancelAlarm(c, a.id);
            } else {
                // FIRE and BACKUP carry the same target t in "at", so the receiver sees which
                // instant they belong to.
                setClock(c, t, pi(c, Scheduler.FIRE, a.id, Scheduler.K_FIRE, t));
                // BACKUP two minutes after FIRE, for the same target
                setExact(c, t + 120_000, pi(c, Scheduler.BACKUP, a.id, Scheduler.K_BACKUP, t));
                // A snooze is recognised only when its end is exactly the chosen instant.
                boolean snooze = Store.snoozeUntil(c, a.id) == t; // no smart window or sunrise for a snooze
                // Example: smartWindow 30 and t = 07:00 arm SMART at 06:30; it is cancelled if
                // that time has passed.
                long smart = t - a.smartWindow * 60_000L;
                if (a.smartWindow > 0 && !snooze && smart > now)
                    setExact(c, smart, pi(c, Scheduler.SMART, a.id, Scheduler.K_SMART, t));
                else cancel(c, Scheduler.SMART, a.id, Scheduler.K_SMART);
                long rise = t - a.sunrise * 60_000L;
                if (a.sunrise > 0 && !snooze && rise > now)
                    setExact(c, rise, pi(c, Scheduler.SUNRISE, a.id, Scheduler.K_SUNRISE, t));
                else cancel(c, Scheduler.SUNRISE, a.id, Scheduler.K_SUNRISE);
            }
        }
        Bedtime.schedule(c);
        NextWidget.renderAll(c);
    }

    /** Arms the watchdog 90 seconds from now. */
    static void armWatchdog(Context c) {
        // Kind 5 on id 0 gives request code 5, distinct from alarm id 0's kinds 0..3.
        setExact(c, System.currentTimeMillis() + 90_000, pi(c, Scheduler.WATCHDOG, 0, 5, 0));
    }

    static void cancelWatchdog(Context c) {
        cancel(c, Scheduler.WATCHDOG, 0, 5);
    }

    /** Arms the check for one alarm id the given number of minutes from now. */
    static void scheduleCheck(Context c, int id, int minutes) {
        long at = System.currentTimeMillis() + minutes * 60_000L;
        // Kind 6 keeps checks apart from the per-alarm kinds 0..3 of the same id.
        setClock(c, at, pi(c, Scheduler.CHECK, id, 6, at));
    }

    static void cancelCheck(Context c, int id) {
        cancel(c, Scheduler.CHECK, id, 6);
    }
}
