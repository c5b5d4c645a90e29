/*
 * Shows each reliability condition from Setup as a card with a status dot and, while the condition
 * fails, a button that opens the matching permission request or system screen. Because these
 * states change outside the app, render() rebuilds the whole list on every resume and after each
 * permission result. open() and openAppDetails() catch failed starts, so a missing settings screen
 * falls back to the app-details page, and if that page also fails to open, nothing happens. A test
 * button stores an alarm set shortly ahead and reschedules all alarms.
 */
package app.don.wecker;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/** Wecker-Check: zeigt, welche Rechte fehlen, und führt zu den passenden
    Systemeinstellungen. */
public class SetupActivity extends Activity {

    /**
     * Column filled by render(); step() appends cards to it directly, so render() must clear it
     * first.
     */
    private LinearLayout b;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(L.wrap(base));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        UI.window(this);
        ScrollView sv = new ScrollView(this);
        b = UI.col(this);
        int p = UI.dp(this, 18);
        b.setPadding(p, UI.dp(this, 16), p, UI.dp(this, 40));
        sv.addView(b);
        setContentView(sv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        render(); // die Systemdialoge kommen zurück – Stand neu lesen
    }

    private void render() {
        // Clearing first keeps each re-render from adding a second set of cards.
        b.removeAllViews();

        TextView back = UI.text(this, "‹  " + getString(R.string.back), 16, 1, 0xadffffff);
        back.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 8));
        back.setOnClickListener(v -> finish());
        b.addView(back);

        b.addView(UI.text(this, getString(R.string.setup_title), 28, 2, 0xffffffff),
                UI.lpm(this, -1, -2, 8));
        TextView intro = UI.text(this, getString(R.string.setup_intro), 14, 0, 0xadffffff);
        intro.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 8));
        intro.setLineSpacing(0, 1.2f);
        b.addView(intro);

        // --- Pflicht: ohne diese verpasst man Weckzeiten ---
        step(1, Setup.notifications(this), R.string.st_notif, R.string.st_notif_sub, v -> {
            // Without the runtime permission, ask for it while the system still shows the dialog;
            // once it was refused for good, or it is granted but notifications are still off,
            // open the app's notification settings instead.
            if (Build.VERSION.SDK_INT >= 33
                    && !Briefing.has(this, Manifest.permission.POST_NOTIFICATIONS)
                    && (!Store.prefs(this).getBoolean("notifAsked", false)
                    || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
                // Storing notifAsked before the first request lets the condition above tell a
                // request never made apart from a refusal the system no longer asks about again.
                Store.prefs(this).edit().putBoolean("notifAsked", true).apply();
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            } else {
                open(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            }
        });
        step(2, Setup.exact(this), R.string.st_exact, R.string.st_exact_sub, v -> {
            // Below API 31 the step already counts as passed and shows no button, so the check
            // only guards the settings constant.
            if (Build.VERSION.SDK_INT >= 31)
                open(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())));
        });
        step(3, Setup.fullScreen(this), R.string.st_full, R.string.st_full_sub, v -> {
            // Same as the exact-alarm step: below API 34 this step passes and has no button.
            if (Build.VERSION.SDK_INT >= 34)
                open(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName())));
        });
        step(4, Setup.battery(this), R.string.st_battery, R.string.st_battery_sub, v -> {
            // direkter Dialog; klappt er nicht, die App-Details
            try {
                // Starting directly may throw when no activity handles the request; the catch then
                // falls back to the app details.
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                openAppDetails();
            }
        });

        // --- Samsung: nur auf Samsung-Geräten ---
        if (Setup.isSamsung()) {
            // step() returns the card it has already added, so the chip goes below the card's
            // content and, while the step fails, below its fix button.
            LinearLayout c = step(5, Setup.samsungDone(this),
                    R.string.st_samsung, R.string.st_samsung_sub,
                    v -> openSamsungBattery());
            // manueller Erledigt-Haken, umschaltbar
            TextView chk = UI.chip(this,
                    getString(Setup.samsungDone(this) ? R.string.st_samsung_undo : R.string.st_samsung_done), false);
            // Flips the stored flag and re-renders, so both the dot and the chip text switch
            // between done and undo.
            chk.setOnClickListener(v -> {
                Store.prefs(this).edit().putBoolean("samsungOk", !Setup.samsungDone(this)).apply();
                render();
            });
            c.addView(chk, UI.lpm(this, -2, -2, 10));
        }

        // --- Optional ---
        b.addView(UI.section(this, getString(R.string.optional)));
        // Number 0 gives a neutral bullet instead of a step number, and neither of these two
        // permissions is counted by Setup.problems.
        step(0, Briefing.has(this, Manifest.permission.ACCESS_COARSE_LOCATION),
                R.string.st_loc, R.string.st_loc_sub,
                v -> requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2));
        step(0, Briefing.has(this, Manifest.permission.READ_CALENDAR),
                R.string.st_cal, R.string.st_cal_sub,
                v -> requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 3));

        // --- Test: Probealarm ---
        b.addView(UI.section(this, getString(R.string.test_section)));
        LinearLayout tc = UI.card(this);
        TextView tx = UI.text(this, getString(R.string.test_sub), 14, 0, 0xadffffff);
        tx.setLineSpacing(0, 1.2f);
        tc.addView(tx);
        TextView go = UI.button(this, getString(R.string.test_in_1), true);
        go.setOnClickListener(v -> {
            // Aims at the next full minute: at 7:30:20 the alarm goes to 7:31, but at 7:30:50 the
            // result 7:31:50 has more than 40 seconds, so it moves to 7:32, which leaves at least
            // 20 seconds of lead.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE, 1);
            if (c.get(Calendar.SECOND) > 40) c.add(Calendar.MINUTE, 1); // genug Vorlauf lassen
            // Only hour and minute are copied, so the seconds above are dropped; deleteAfter,
            // briefing and a 10-second rampSec are set on top.
            Alarm test = new Alarm();
            test.hour = c.get(Calendar.HOUR_OF_DAY);
            test.minute = c.get(Calendar.MINUTE);
            test.deleteAfter = true;
            test.label = getString(R.string.test_label);
            test.briefing = true;
            test.rampSec = 10;
            Store.put(this, test);
            Scheduler.scheduleAll(this);
            // The time in the toast comes from Scheduler.nextFor for this alarm, computed from the
            // current moment.
            Toast.makeText(this, getString(R.string.test_set,
                    Fmt.time(this, Scheduler.nextFor(this, test, Store.ctx(this),
                            System.currentTimeMillis()))), Toast.LENGTH_LONG).show();
        });
        tc.addView(go, UI.lpm(this, -1, -2, 14));
        b.addView(tc);
    }

    /** Ein Schritt mit Statuspunkt und (bei fehlendem Stand) einem Umgeh-Knopf. */
    private LinearLayout step(int nr, boolean ok, int title, int sub, android.view.View.OnClickListener tap) {
        // The dot shows a check mark when ok, otherwise the step number when nr is above 0,
        // otherwise a bullet; its background follows the same three cases.
        LinearLayout c = UI.card(this);
        LinearLayout row = UI.row(this);
        TextView dot = UI.text(this, ok ? "✓" : (nr > 0 ? String.valueOf(nr) : "•"), 16, 2,
                ok ? 0xff06281a : 0xffffffff);
        dot.setGravity(Gravity.CENTER);
        dot.setBackground(UI.round(ok ? 0xff5ee6a0 : (nr > 0 ? 0xffff7a6b : 0x33ffffff), UI.dp(this, 16)));
        row.addView(dot, new LinearLayout.LayoutParams(UI.dp(this, 32), UI.dp(this, 32)));
        LinearLayout col = UI.col(this);
        col.setPadding(UI.dp(this, 14), 0, 0, 0);
        col.addView(UI.text(this, getString(title), 16, 1, 0xffffffff));
        TextView su = UI.text(this, getString(sub), 13, 0, 0xadffffff);
        su.setPadding(0, UI.dp(this, 4), 0, 0);
        su.setLineSpacing(0, 1.2f);
        col.addView(su);
        row.addView(col, UI.weight(1));
        c.addView(row);
        // The fix chip and its listener exist only while the condition fails; a passed step cannot
        // be tapped.
        if (!ok) {
            TextView fix = UI.chip(this, getString(R.string.fix_now), true);
            fix.setOnClickListener(tap);
            c.addView(fix, UI.lpm(this, -2, -2, 12));
        }
        b.addView(c, UI.lpm(this, -1, -2, 10));
        return c;
    }

    /**
     * Any failure to start, such as a missing settings screen, falls back to the app details page.
     */
    private void open(Intent i) {
        try {
            startActivity(i);
        } catch (Exception e) {
            openAppDetails();
        }
    }

    private void openAppDetails() {
        // If even the app details page cannot be opened, the tap does nothing.
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {
        }
    }

    /** Probiert die bekannten Samsung-Akku-Einstellungen nacheinander, sonst die App-Details. */
    private void openSamsungBattery() {
        // The candidates are tried in order, and the first start that does not throw ends the
        // method; the app details open only when all three throw.
        String[][] tries = {
                {"com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"},
                {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
                {"com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"}
        };
        for (String[] t : tries) {
            try {
                startActivity(new Intent().setComponent(new ComponentName(t[0], t[1])));
                return;
            } catch (Exception ignored) {
            }
        }
        openAppDetails();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        render();
    }
}
