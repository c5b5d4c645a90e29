package app.don.wecker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Bedtime reminder of the sleep tab: goal and lead in minutes, state in prefs. */
public final class Bedtime {
    static final int N_BED = 4802;
    // Kind 4 on id 0 is used by no other entry.
    private static final int K_BED = 4;

    private Bedtime() {}

    static boolean on(Context c) { return Store.prefs(c).getBoolean("bedOn", false); }
    static int goal(Context c) { return Store.prefs(c).getInt("bedGoal", 480); }
    static int lead(Context c) { return Store.prefs(c).getInt("bedLead", 30); }

    /** Arms BEDTIME at next alarm − goal − lead, or cancels it. */
    static void schedule(Context c) {
        long[] n = on(c) ? Scheduler.nextAny(c) : null;
        if (n != null) {
            long at = n[1] - (goal(c) + lead(c)) * 60_000L;
            if (at > System.currentTimeMillis()) {
                Scheduler.setExact(c, at, Scheduler.pi(c, Scheduler.BEDTIME, 0, K_BED, n[1]));
                return;
            }
        }
        Scheduler.cancel(c, Scheduler.BEDTIME, 0, K_BED);
    }

    /** The reminder for the alarm at alarmAt, with a going-to-bed action. */
    static void remind(Context c, long alarmAt) {
        Context lc = L.wrap(c);
        Notification n = new Notification.Builder(c, "info")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(lc.getString(R.string.bed_title))
                .setContentText(lc.getString(R.string.bed_text,
                        Fmt.time(c, alarmAt - goal(c) * 60_000L), Fmt.time(c, alarmAt)))
                .setContentIntent(Scheduler.showApp(c))
                .addAction(new Notification.Action.Builder(null, lc.getString(R.string.going_to_bed),
                        Scheduler.pi(c, Scheduler.BED_NOW, 0, K_BED, 0)).build())
                .setAutoCancel(true).build();
        c.getSystemService(NotificationManager.class).notify(N_BED, n);
    }

    static void goingToBed(Context c) {
        Store.setBedtime(c, System.currentTimeMillis());
        c.getSystemService(NotificationManager.class).cancel(N_BED);
    }
}
