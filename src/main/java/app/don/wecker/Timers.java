/*
 * Runs a single countdown timer whose state lives in three preferences. tEnd holds the absolute
 * end while running, tLeft the remaining ms while paused, and tTotal the full length. start writes
 * the end, arms the wake-up through Scheduler and posts an ongoing chronometer notification. pause
 * turns the end into a remainder, and resume starts again from it. fired clears end and remainder
 * and starts ringing. reschedule re-arms from the stored end, or fires at once if that end has
 * already passed.
 */
package app.don.wecker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

public final class Timers {
    static final int N_TIMER = 4900;

    private Timers() {}

    static long end(Context ctx) { return Store.prefs(ctx).getLong("tEnd", 0); }
    static long left(Context ctx) { return Store.prefs(ctx).getLong("tLeft", 0); }
    static long total(Context ctx) { return Store.prefs(ctx).getLong("tTotal", 0); }
    static boolean running(Context ctx) { return end(ctx) > System.currentTimeMillis(); }

    static void start(Context ctx, long millis) {
        long at = System.currentTimeMillis() + millis;
        SharedPreferences.Editor ed = Store.prefs(ctx).edit()
                .putLong("tEnd", at).putLong("tLeft", 0);
        // These reads happen before the commit, so they see the old state. A resume from a pause
        // keeps the original total: with total 600000 and 240000 left, the total stays 600000.
        // startNew clears tLeft first, so there the total is replaced.
        if (total(ctx) <= 0 || left(ctx) <= 0) ed.putLong("tTotal", millis);
        // commit writes synchronously, so the state is stored before the alarm is armed.
        ed.commit();
        arm(ctx, at);
        notif(ctx, at);
    }

    static void startNew(Context ctx, long millis) {
        // Zeroing tLeft before start forces start to take millis as the new total.
        Store.prefs(ctx).edit().putLong("tTotal", millis).putLong("tLeft", 0).commit();
        start(ctx, millis);
    }

    private static void arm(Context ctx, long at) {
        Scheduler.setClock(ctx, at, Scheduler.pi(ctx, Scheduler.TIMER, 0, 7, at));
    }

    static void pause(Context ctx) {
        long e = end(ctx), now = System.currentTimeMillis();
        // A timer that is not running cannot be paused.
        if (e <= now) return;
        // With the end at 10:05:00 and now at 10:03:30, tLeft becomes 90000 ms.
        Store.prefs(ctx).edit().putLong("tEnd", 0).putLong("tLeft", e - now).commit();
        Scheduler.cancel(ctx, Scheduler.TIMER, 0, 7);
        ctx.getSystemService(NotificationManager.class).cancel(N_TIMER);
    }

    static void resume(Context ctx) {
        long l = left(ctx);
        if (l > 0) start(ctx, l);
    }

    static void clear(Context ctx) {
        Store.prefs(ctx).edit().putLong("tEnd", 0).putLong("tLeft", 0).putLong("tTotal", 0).commit();
        Scheduler.cancel(ctx, Scheduler.TIMER, 0, 7);
        ctx.getSystemService(NotificationManager.class).cancel(N_TIMER);
    }

    static void fired(Context ctx) {
        // tTotal is left in place, while end and remainder are cleared.
        Store.prefs(ctx).edit().putLong("tEnd", 0).putLong("tLeft", 0).commit();
        ctx.getSystemService(NotificationManager.class).cancel(N_TIMER);
        RingService.start(ctx, RingService.MODE_TIMER, 0, System.currentTimeMillis());
    }

    static void reschedule(Context ctx) {
        long e = end(ctx);
        // An end of 0 means no running timer.
        if (e <= 0) return;
        if (e > System.currentTimeMillis()) { arm(ctx, e); notif(ctx, e); } else fired(ctx);
    }

    /** Ongoing countdown notification with chronometer. */
    private static void notif(Context ctx, long at) {
        Context r = L.wrap(ctx);
        Notification n = new Notification.Builder(ctx, "timer")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(r.getString(R.string.timer_running))
                .setWhen(at).setUsesChronometer(true)
                .setChronometerCountDown(true).setShowWhen(true)
                .setOngoing(true).setContentIntent(Scheduler.showApp(ctx)).build();
        try { ctx.getSystemService(NotificationManager.class).notify(N_TIMER, n); }
        catch (Exception ignored) {}
    }
}
