/*
 * Checks one condition at a time whether the app may post notifications, schedule exact alarms,
 * use full-screen intents and skip battery optimization, plus a Samsung step the user confirms by
 * hand; problems() sums the failures into the count shown in settings.
 */
package app.don.wecker;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/** Die Diagnose: welche App-Rechte und Hersteller-Hindernisse stehen einer pünktlichen
    Wecker-Erfahrung im Weg. */
public final class Setup {

    private Setup() {}

    static boolean notifications(Context c) {
        // From API 33 a missing runtime permission already means failure; below that, or once
        // granted, the system's enabled switch decides.
        if (Build.VERSION.SDK_INT >= 33
                && !Briefing.has(c, Manifest.permission.POST_NOTIFICATIONS)) return false;
        return c.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    static boolean exact(Context c) {
        // Below API 31 no grant is needed, so the check counts as passed; fullScreen does the same
        // below API 34.
        return Build.VERSION.SDK_INT < 31
                || c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    static boolean fullScreen(Context c) {
        return Build.VERSION.SDK_INT < 34
                || c.getSystemService(NotificationManager.class).canUseFullScreenIntent();
    }

    static boolean battery(Context c) {
        return c.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(c.getPackageName());
    }

    /** Vom Nutzer gesetzter "Erledigt"-Haken für die Samsung-Akku-Einstellung. */
    static boolean samsungDone(Context c) {
        return Store.prefs(c).getBoolean("samsungOk", false);
    }

    static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Zählt die offenen Punkte; der Samsung-Punkt zählt nur auf Samsung-Geräten. */
    static int problems(Context c) {
        // The result ranges from 0 to 5; e.g. a device from another maker with notifications off
        // and no battery exemption gives 2.
        int n = 0;
        if (!notifications(c)) n++;
        if (!exact(c)) n++;
        if (!fullScreen(c)) n++;
        if (!battery(c)) n++;
        if (isSamsung() && !samsungDone(c)) n++;
        return n;
    }
}
