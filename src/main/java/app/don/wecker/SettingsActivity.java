/*
 * Builds the settings page as one scrolling column that render() discards and rebuilds on every
 * resume, after every choice and after every permission result, so the values shown come fresh
 * from Store and Setup each time. Each row writes its choice straight into Store.prefs under a
 * fixed key. Choices that affect when alarms fire (state, vacation switch, vacation dates) then
 * call Scheduler.scheduleAll before re-rendering. The reliability row shows the problem count from
 * Setup.problems and opens SetupActivity, and other rows open ShiftActivity or
 * WidgetConfigActivity, or restart the app after a language change.
 */
package app.don.wecker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/** Einstellungen: eine scrollbare Seite. */
public class SettingsActivity extends Activity {

    /**
     * Column inside the ScrollView, created once in onCreate; render() empties and refills it, so
     * it must exist before onResume runs.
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
        // Rebuilding on resume picks up changes made in SetupActivity, ShiftActivity or the system
        // settings while this page was hidden.
        super.onResume();
        render();
    }

    private void render() {
        // Dropping every child first keeps repeated renders from stacking duplicate sections.
        b.removeAllViews();

        TextView back = UI.text(this, "‹  " + getString(R.string.back), 16, 1, 0xadffffff);
        back.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 8));
        back.setOnClickListener(v -> finish());
        b.addView(back);

        b.addView(UI.text(this, getString(R.string.settings), 28, 2, 0xffffffff),
                UI.lpm(this, -1, -2, 8));

        // --- Zuverlässigkeit ---
        b.addView(UI.section(this, getString(R.string.reliability)));
        LinearLayout c = UI.card(this);
        // probs is the number of open items: zero picks the all-ok subtitle, and any other count
        // picks the plural warning with that count, e.g. 2 selects the form for two, each with its
        // own text colour.
        int probs = Setup.problems(this);
        View setup = UI.item(this, getString(R.string.setup_title),
                probs == 0 ? getString(R.string.all_ok)
                        : getResources().getQuantityString(R.plurals.setup_warn_sub, probs, probs), null);
        UI.sub(setup).setTextColor(probs == 0 ? 0xff5ee6a0 : 0xffff7a6b);
        setup.setOnClickListener(v -> startActivity(new Intent(this, SetupActivity.class)));
        c.addView(setup);
        b.addView(c);

        // --- Feiertage ---
        b.addView(UI.section(this, getString(R.string.holidays)));
        LinearLayout hc = UI.card(this);
        // indexOf gives -1 for a stored state that is not in Holidays.STATES; the row then shows
        // the first name, and the dialog gets -1, so no entry is checked.
        int si = Arrays.asList(Holidays.STATES).indexOf(Store.state(this));
        View stateRow = UI.item(this, getString(R.string.state),
                Holidays.STATE_NAMES[Math.max(0, si)], null);
        stateRow.setOnClickListener(v -> new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.state)
                .setSingleChoiceItems(Holidays.STATE_NAMES, si, (d, which) -> {
                    // The state is saved first, and only then are holidays synced if old and
                    // alarms rescheduled, before the page is rebuilt.
                    Store.prefs(this).edit().putString("state", Holidays.STATES[which]).apply();
                    d.dismiss();
                    Sync.holidaysIfOld(this);
                    Scheduler.scheduleAll(this);
                    render();
                }).show());
        hc.addView(stateRow);
        hc.addView(UI.divider(this));
        // die nächsten Feiertage anzeigen
        Map<String, String> hol = Store.holidayMap(this);
        // todayKey is also used later by the vacation switch listener, which compares the stored
        // end date with it.
        String todayKey = Rules.key(Calendar.getInstance());
        TextView lh = UI.text(this, getString(R.string.next_holidays), 13, 1, 0x6bffffff);
        lh.setPadding(0, UI.dp(this, 12), 0, UI.dp(this, 4));
        hc.addView(lh);
        int shown = 0;
        for (Map.Entry<String, String> e : hol.entrySet()) {
            // Entries whose key sorts before today's key are skipped, and shown counts only the
            // others, so at most five are listed: at the sixth, shown++ is already 5 and the loop
            // ends.
            if (e.getKey().compareTo(todayKey) < 0) continue;
            if (shown++ >= 5) break;
            LinearLayout r = UI.row(this);
            r.setPadding(0, UI.dp(this, 6), 0, UI.dp(this, 6));
            r.addView(UI.text(this, e.getValue(), 15, 0, 0xffffffff), UI.weight(1));
            r.addView(UI.text(this, Fmt.pattern(this, "EEEdMMMyyyy",
                    Rules.parseDay(e.getKey()).getTimeInMillis()), 14, 0, 0xadffffff));
            hc.addView(r);
        }
        // The timestamp is stored per state under holTs_ plus the state value; 0, the default when
        // nothing is stored, selects the offline text, and any positive value is formatted as day
        // and month.
        long got = Store.prefs(this).getLong("holTs_" + Store.state(this), 0);
        TextView src = UI.text(this,
                got > 0 ? getString(R.string.hol_source_api, Fmt.pattern(this, "dMMM", got))
                        : getString(R.string.hol_source_offline),
                12, 0, 0x6bffffff);
        src.setPadding(0, UI.dp(this, 8), 0, 0);
        src.setLineSpacing(0, 1.2f);
        hc.addView(src);
        b.addView(hc);

        // --- Urlaub ---
        b.addView(UI.section(this, getString(R.string.vacation_mode)));
        LinearLayout vc = UI.card(this);
        Switch vs = UI.toggle(this, Store.vacationOn(this));
        // Switching on with no start date, or with an end before today, first writes a new range
        // from today to today plus 13 days, i.e. 14 days counted inclusively; a range that has not
        // yet ended is kept.
        vs.setOnCheckedChangeListener((bt, on) -> {
            if (on && (Store.vacFrom(this).isEmpty()
                    || Store.vacTo(this).compareTo(todayKey) < 0)) {
                Calendar tf = Calendar.getInstance();
                String from = Rules.key(tf);
                tf.add(Calendar.DAY_OF_YEAR, 13);
                Store.prefs(this).edit()
                        .putString("vacFrom", from).putString("vacTo", Rules.key(tf)).apply();
            }
            // vacOn is written for both on and off; switching off leaves the dates stored for the
            // next time.
            Store.prefs(this).edit().putBoolean("vacOn", on).apply();
            Scheduler.scheduleAll(this);
            render();
        });
        vc.addView(UI.item(this, getString(R.string.vacation_mode), getString(R.string.vacation_sub), vs));
        // The date rows exist only while vacation is on, so the listener's render() call is what
        // adds or removes them.
        if (Store.vacationOn(this)) {
            vc.addView(dateRow(R.string.vac_from, "vacFrom"));
            vc.addView(dateRow(R.string.vac_to, "vacTo"));
        }
        b.addView(vc);

        // --- Schichtplan ---
        b.addView(UI.section(this, getString(R.string.shift_plan)));
        LinearLayout sc = UI.card(this);
        View sp = UI.item(this, getString(R.string.shift_plan), getString(R.string.shift_plan_sub), null);
        sp.setOnClickListener(v -> startActivity(new Intent(this, ShiftActivity.class)));
        sc.addView(sp);
        b.addView(sc);

        // --- Allgemein ---
        b.addView(UI.section(this, getString(R.string.general)));
        LinearLayout ac = UI.card(this);
        // As with the state, an unknown stored lang value shows the first name and leaves the
        // dialog with no entry checked.
        int li = Arrays.asList(L.CODES).indexOf(Store.lang(this));
        View lang = UI.item(this, getString(R.string.language),
                L.NAMES[Math.max(0, li)], null);
        lang.setOnClickListener(v -> new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.language)
                .setSingleChoiceItems(L.NAMES, li, (d, which) -> {
                    // commit() writes synchronously, so the new value is stored before
                    // App.channels runs and before the task is cleared and MainActivity started
                    // afresh.
                    Store.prefs(this).edit().putString("lang", L.CODES[which]).commit();
                    d.dismiss();
                    App.channels(this);
                    // App mit neuer Sprache neu starten
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }).show());
        ac.addView(lang);
        ac.addView(UI.divider(this));

        // The switch shows the inverse of fixedDzb: on means fixedDzb is false.
        Switch wx = UI.toggle(this, !Store.prefs(this).getBoolean("fixedDzb", false));
        wx.setOnCheckedChangeListener((bt, on) -> {
            // Each flip stores the inverted flag and resets wxTs to 0.
            Store.prefs(this).edit()
                    .putBoolean("fixedDzb", !on)
                    .putLong("wxTs", 0)
                    .apply();
            // Location is requested only when switching on without the permission; the result
            // comes back through onRequestPermissionsResult, which re-renders.
            if (on && !Briefing.has(this, Manifest.permission.ACCESS_COARSE_LOCATION))
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
        });
        ac.addView(UI.item(this, getString(R.string.wx_location), getString(R.string.wx_location_sub), wx));
        ac.addView(UI.divider(this));

        View cal = UI.item(this, getString(R.string.cal_access),
                getString(Briefing.has(this, Manifest.permission.READ_CALENDAR)
                        ? R.string.allowed : R.string.not_allowed), null);
        // Tapping always sends the request, even when already granted; the allowed or not-allowed
        // text updates through the re-render after the result.
        cal.setOnClickListener(v -> requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 4));
        ac.addView(cal);
        ac.addView(UI.divider(this));

        View lk = UI.item(this, getString(R.string.widget_look), getString(R.string.widget_look_sub), null);
        lk.setOnClickListener(v -> startActivity(new Intent(this, WidgetConfigActivity.class)));
        ac.addView(lk);
        b.addView(ac);

        // --- Über ---
        b.addView(UI.section(this, getString(R.string.about)));
        LinearLayout about = UI.card(this);
        String ver = "1.0";
        // If the package lookup throws, the default version string stays in place.
        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        TextView at = UI.text(this, getString(R.string.about_text, ver), 13, 0, 0xadffffff);
        at.setLineSpacing(0, 1.25f);
        about.addView(at);
        b.addView(about);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        render();
    }

    /** Datumswahl für Urlaub-von / Urlaub-bis. */
    private View dateRow(int title, String key) {
        // With nothing stored, the row and the picker start at today; cur is fixed when the row is
        // built, and this is safe because every save re-renders and builds a new row.
        String cur = Store.prefs(this).getString(key, Rules.key(Calendar.getInstance()));
        View row = UI.item(this, getString(title),
                Fmt.pattern(this, "EEEEdMMMMyyyy", Rules.parseDay(cur).getTimeInMillis()), null);
        row.setOnClickListener(v -> {
            Calendar cal = Rules.parseDay(cur);
            new DatePickerDialog(this, android.R.style.Theme_Material_Dialog_Alert,
                    (dp, y, m, d) -> {
                        Calendar nc = Calendar.getInstance();
                        // clear() drops the current time of day that getInstance() filled in, so
                        // the saved day comes only from the picker's year, zero-based month and
                        // day, with the time set to 12:00.
                        nc.clear();
                        nc.set(y, m, d, 12, 0);
                        // The picked day is saved under this row's key first. The check below then
                        // runs for either key, so a start moved past the end pulls the end up to
                        // it, and an end picked before the start becomes the start.
                        Store.prefs(this).edit().putString(key, Rules.key(nc)).apply();
                        // bis darf nicht vor von liegen
                        if (Store.vacTo(this).compareTo(Store.vacFrom(this)) < 0)
                            Store.prefs(this).edit().putString("vacTo", Store.vacFrom(this)).apply();
                        Scheduler.scheduleAll(this);
                        render();
                        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                    },
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                    .show();
        });
        return row;
    }
}
