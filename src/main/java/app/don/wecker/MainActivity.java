/*
 * Builds the app's main screen, a single activity with five tabs (alarms, sleep, timer, stopwatch,
 * world clock) and a bottom navigation bar. show() is the entry point for every tab switch and
 * refresh: it rebuilds the nav bar, cancels the running refresh loop, clears the content area and
 * calls one tab builder that fills a fresh scrolling column. Tabs that change over time post a
 * Runnable into the shared ticker field on the main-thread Handler, and onPause and the next
 * show() remove it. Alarms are read and written through Store and handed to Scheduler.scheduleAll
 * after every change. Timer and stopwatch state lives in shared preferences, so the displayed time
 * is always recomputed from stored timestamps rather than counted in memory.
 */
package app.don.wecker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Tab indices follow the order of the nav buttons built in buildNav, so button i selects tab
     * i; show() treats any value it does not recognise as the alarm tab.
     */
    static final int TAB_ALARM = 0, TAB_SLEEP = 1, TAB_TIMER = 2, TAB_STOP = 3, TAB_WORLD = 4;
    // Selectable cities: zone ID and display name.
    static final String[][] CITIES = {
            {"Europe/Berlin", "Berlin"}, {"Europe/London", "London"},
            {"Europe/Lisbon", "Lissabon"}, {"Europe/Madrid", "Madrid"},
            {"Europe/Paris", "Paris"}, {"Europe/Rome", "Rom"},
            {"Europe/Belgrade", "Belgrad"}, {"Europe/Sarajevo", "Sarajevo"},
            {"Europe/Zagreb", "Zagreb"}, {"Europe/Athens", "Athen"},
            {"Europe/Istanbul", "Istanbul"}, {"Europe/Moscow", "Moskau"},
            {"Africa/Cairo", "Kairo"}, {"Africa/Lagos", "Lagos"},
            {"Africa/Nairobi", "Nairobi"}, {"Africa/Johannesburg", "Kapstadt"},
            {"Asia/Dubai", "Dubai"}, {"Asia/Riyadh", "Riad"},
            {"Asia/Tehran", "Teheran"}, {"Indian/Maldives", "Malediven"},
            {"Asia/Kolkata", "Neu-Delhi"}, {"Asia/Bangkok", "Bangkok"},
            {"Asia/Makassar", "Bali"}, {"Asia/Singapore", "Singapur"},
            {"Asia/Shanghai", "Peking"}, {"Asia/Hong_Kong", "Hongkong"},
            {"Asia/Seoul", "Seoul"}, {"Asia/Tokyo", "Tokio"},
            {"Australia/Sydney", "Sydney"}, {"Pacific/Auckland", "Auckland"},
            {"Pacific/Honolulu", "Honolulu"}, {"America/Los_Angeles", "Los Angeles"},
            {"America/Denver", "Denver"}, {"America/Chicago", "Chicago"},
            {"America/New_York", "New York"}, {"America/Toronto", "Toronto"},
            {"America/Mexico_City", "Mexiko-Stadt"}, {"America/Bogota", "Bogotá"},
            {"America/Sao_Paulo", "São Paulo"},
            {"America/Argentina/Buenos_Aires", "Buenos Aires"},
            {"America/Punta_Cana", "Punta Cana"}, {"Atlantic/Canary", "Gran Canaria"},
    };

    /**
     * Handler on the main looper that runs every tab ticker and the delayed list refresh after a
     * toggle; these callbacks touch views, so they must run on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private FrameLayout content;
    private LinearLayout nav;
    /**
     * Currently shown tab, saved in onSaveInstanceState and restored or overridden in onCreate.
     */
    private int tab = TAB_ALARM;
    /**
     * Refresh loop of the visible tab, or null when that tab has nothing to refresh (sleep tab,
     * idle timer, stopped stopwatch); show() and onPause remove it before anything else is drawn.
     */
    private Runnable ticker;

    @Override
    protected void attachBaseContext(Context ctx) { super.attachBaseContext(L.wrap(ctx)); }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        UI.window(this);
        // The saved bundle is read first and the launch intent's "tab" extra then wins if present,
        // falling back to the restored value; e.g. a recreation with tab 3 and an intent without
        // the extra stays on tab 3.
        if (saved != null) tab = saved.getInt("tab", TAB_ALARM);
        if (getIntent() != null) tab = getIntent().getIntExtra("tab", tab);

        LinearLayout root = UI.col(this);
        content = new FrameLayout(this);
        // Height 0 with weight 1 gives the content frame all vertical space left over after the
        // wrap-content nav bar below it.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        nav = UI.row(this);
        nav.setBackgroundColor(0xF0101634);
        nav.setPadding(0, UI.dp(this, 6), 0, UI.dp(this, 6));
        root.addView(nav, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        // nav must already be assigned here; the tab content itself is drawn later by show() in
        // onResume.
        buildNav();

        // The notification permission is a runtime permission only from API 33 on, so older
        // devices skip the request; it is asked again on every onCreate while it is not granted.
        if (Build.VERSION.SDK_INT >= 33
                && !Briefing.has(this, Manifest.permission.POST_NOTIFICATIONS))
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);

        // Seeds one sample alarm only when the list is empty and it was never seeded before; the
        // "seeded" flag keeps the sample from coming back after the user deletes all alarms.
        if (Store.alarms(this).isEmpty() && !Store.prefs(this).getBoolean("seeded", false)) {
            Alarm a = new Alarm();
            // 06:30, days mask with the five lowest bits set, and disabled so it never rings until
            // the user switches it on.
            a.hour = 6; a.minute = 30; a.days = 0b11111; a.enabled = false;
            a.label = getString(R.string.sample_label);
            Store.put(this, a);
            Store.prefs(this).edit().putBoolean("seeded", true).apply();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putInt("tab", tab); }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground re-registers all alarms and re-renders the current tab,
        // which also restarts the ticker that onPause removed.
        Scheduler.scheduleAll(this);
        Sync.holidaysIfOld(this);
        show(tab);
        // Guided setup on first start.
        if (!Store.prefs(this).getBoolean("setupSeen", false)) {
            // The flag is written before the setup screen starts, so the onResume that follows
            // when the user comes back does not launch it a second time.
            Store.prefs(this).edit().putBoolean("setupSeen", true).apply();
            startActivity(new Intent(this, SetupActivity.class));
        }
    }

    @Override
    protected void onPause() { super.onPause(); if (ticker != null) h.removeCallbacks(ticker); }

    // --------------------------------------------------------------- shell UI

    private void buildNav() {
        // Rebuilt from scratch on every show() because each button's colour depends on which tab
        // is active.
        nav.removeAllViews();
        int[] icons = {R.drawable.ic_alarm, R.drawable.ic_moon, R.drawable.ic_timer,
                R.drawable.ic_stopwatch, R.drawable.ic_globe};
        int[] labels = {R.string.tab_alarm, R.string.tab_sleep, R.string.tab_timer,
                R.string.tab_stop, R.string.tab_world};
        // Five buttons in the order of the TAB_ constants; width 0 with weight 1 gives them equal
        // widths, and idx is passed to show() so the index is the tab.
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            LinearLayout b = UI.col(this);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, UI.dp(this, 6), 0, UI.dp(this, 6));
            // The active tab's icon and label get one colour and all others a dimmer one.
            int active = i == tab ? 0xFFFFB35C : 0x6BFFFFFF;
            b.addView(UI.icon(this, icons[i], 24, active));
            TextView t = UI.text(this, getString(labels[i]), 11, 1, active);
            t.setPadding(0, UI.dp(this, 4), 0, 0);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            b.addView(t);
            b.setOnClickListener(v -> show(idx));
            b.setBackground(new android.graphics.drawable.RippleDrawable(
                    ColorStateList.valueOf(0x22FFFFFF), null, null));
            nav.addView(b, new LinearLayout.LayoutParams(0, -2, 1f));
        }
    }

    /**
     * Order matters: tab is stored first so buildNav highlights it, and the old ticker is removed
     * before the content is cleared so no loop keeps writing to detached views or calls show()
     * again. A tab builder may then set a new ticker.
     */
    void show(int t) {
        tab = t;
        buildNav();
        if (ticker != null) h.removeCallbacks(ticker);
        ticker = null;
        content.removeAllViews();
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout col = UI.col(this);
        // The bottom padding is larger than the others, leaving extra room below the last item of
        // every tab.
        col.setPadding(UI.dp(this, 18), UI.dp(this, 20), UI.dp(this, 18), UI.dp(this, 100));
        sv.addView(col);
        content.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        switch (t) {
            case TAB_SLEEP: sleepTab(col); break;
            case TAB_TIMER: timerTab(col); break;
            case TAB_STOP: stopwatchTab(col); break;
            case TAB_WORLD: worldTab(col); break;
            default: alarmTab(col); break;
        }
    }

    /**
     * Returns the title row so callers such as the alarm and world tabs can append a button after
     * the weighted title.
     */
    private LinearLayout header(LinearLayout col, int titleRes) {
        LinearLayout r = UI.row(this);
        r.addView(UI.text(this, getString(titleRes), 30, 2, 0xFFFFFFFF),
                UI.weight(1));
        col.addView(r);
        return r;
    }

    /**
     * Fixed 44 dp square icon button appended to a header row; the description text is set as
     * content description for accessibility.
     */
    private ImageView headerButton(LinearLayout row, int icon, String desc, View.OnClickListener l) {
        ImageView b = UI.icon(this, icon, 26, 0xFFFFFFFF);
        b.setPadding(UI.dp(this, 8), UI.dp(this, 8), UI.dp(this, 8), UI.dp(this, 8));
        b.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(this, 44), UI.dp(this, 44)));
        b.setBackground(UI.glass(this, 22));
        b.setContentDescription(desc);
        b.setOnClickListener(l);
        row.addView(b);
        return b;
    }

    // ------------------------------------------------------------- ALARM TAB

    private void alarmTab(LinearLayout col) {
        // Header with a settings button that opens SettingsActivity.
        headerButton(header(col, R.string.tab_alarm), R.drawable.ic_settings,
                getString(R.string.settings),
                v -> startActivity(new Intent(this, SettingsActivity.class)));

        // Setup problems: soft warning + entry to the guided setup.
        int problems = Setup.problems(this);
        // The card appears only when Setup.problems reports a positive count; the count is passed
        // twice, once to pick the plural form and once as the format argument.
        if (problems > 0) {
            LinearLayout warn = UI.card(this);
            warn.setBackground(UI.round(0x33FF7A6B, UI.dp(this, 20)));
            warn.addView(UI.text(this, getString(R.string.setup_warn_title), 16,
                    1, 0xFFFFFFFF));
            TextView ws = UI.text(this, getResources().getQuantityString(
                    R.plurals.setup_warn_sub, problems, problems), 13, 0, 0xADFFFFFF);
            ws.setPadding(0, UI.dp(this, 4), 0, 0);
            warn.addView(ws);
            warn.setOnClickListener(v ->
                    startActivity(new Intent(this, SetupActivity.class)));
            col.addView(warn, UI.lpm(this, -1, -2, 16));
        }

        // Vacation banner
        if (Store.vacationOn(this) && Store.vacTo(this).compareTo(Rules.key(Calendar.getInstance())) >= 0) {
            LinearLayout vb = UI.card(this);
            vb.setBackground(UI.round(0x337CC4FF, UI.dp(this, 20)));
            vb.addView(UI.text(this, getString(R.string.vac_banner,
                    Fmt.pattern(this, "dMMM", Rules.parseDay(Store.vacFrom(this)).getTimeInMillis()),
                    Fmt.pattern(this, "dMMM", Rules.parseDay(Store.vacTo(this)).getTimeInMillis())),
                    15, 1, 0xFFFFFFFF));
            vb.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
            col.addView(vb, UI.lpm(this, -1, -2, 12));
        }

        // Hero
        long[] next = Scheduler.nextAny(this);
        LinearLayout hero = UI.card(this);
        hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x553A1E4A, 0x55B8542A}) {{ setCornerRadius(UI.dp(MainActivity.this, 28)); }});
        hero.setPadding(UI.dp(this, 22), UI.dp(this, 22), UI.dp(this, 22), UI.dp(this, 22));
        if (next == null) {
            hero.addView(UI.text(this, getString(R.string.no_alarm), 22, 1, 0xFFFFFFFF));
            TextView s = UI.text(this, getString(R.string.no_alarm_sub), 14, 0, 0xADFFFFFF);
            s.setPadding(0, UI.dp(this, 6), 0, 0);
            hero.addView(s);
        } else {
            // na may be null if the alarm is not found by that id; the label and badge line are
            // then left out while time and countdown still show.
            Alarm na = Store.get(this, (int) next[0]);
            hero.addView(UI.text(this, getString(R.string.next_alarm), 13, 1, 0xADFFFFFF));
            TextView t = UI.text(this, Fmt.time(this, next[1]), 64, 3, 0xFFFFFFFF);
            t.setPadding(0, UI.dp(this, 6), 0, 0);
            hero.addView(t);
            // Date phrase and countdown joined, with the label in front when the alarm has one.
            String when = Fmt.when(this, next[1]) + " · " + Fmt.until(this, next[1]);
            TextView s = UI.text(this, (na != null && !na.label.isEmpty())
                    ? na.label + " · " + when : when, 15, 0, 0xFFFFFFFF);
            s.setPadding(0, UI.dp(this, 6), 0, 0);
            hero.addView(s);
            if (na != null) {
                String x = extras(na);
                if (!x.isEmpty()) {
                    TextView xs = UI.text(this, x, 13, 0, 0xADFFFFFF);
                    xs.setPadding(0, UI.dp(this, 8), 0, 0);
                    hero.addView(xs);
                }
            }
            // Tapping the hero opens the editor for the alarm that fires next.
            hero.setOnClickListener(v -> edit((int) next[0]));
        }
        col.addView(hero, UI.lpm(this, -1, -2, 16));

        // Quick chips
        col.addView(UI.section(this, getString(R.string.wake_me_in)));
        col.addView(quickRow());

        // List
        col.addView(UI.section(this, getString(R.string.my_alarms)));
        // The rules context is read once and shared by all cards, so every card's next-fire
        // calculation sees the same holiday and vacation data.
        Rules.Ctx ctx = Store.ctx(this);
        for (Alarm a : Store.alarms(this)) col.addView(alarmCard(a, ctx), UI.lpm(this, -1, -2, 10));

        TextView add = UI.button(this, "＋  " + getString(R.string.new_alarm), true);
        // Id 0 is passed, the same value the duplicate action assigns to a copy before storing it
        // as a new alarm.
        add.setOnClickListener(v -> edit(0));
        col.addView(add, UI.lpm(this, -1, -2, 18));

        // The alarm tab redraws once a minute so the hero time, countdown and status lines stay
        // current; the tab check skips the redraw if another tab is showing.
        ticker = () -> { if (tab == TAB_ALARM) show(TAB_ALARM); };
        // Delay to 200 ms past the next whole minute; e.g. at 45 000 ms into a minute the delay is
        // 60000 − 45000 + 200 = 15 200 ms. The Runnable does not repost itself: the show() it
        // calls builds a new alarm tab that posts a fresh one.
        h.postDelayed(ticker, 60000 - System.currentTimeMillis() % 60000 + 200);
    }

    /**
     * Collects one badge per active feature and joins them with " · "; returns an empty string
     * when none apply, which callers use to skip the line.
     */
    private String extras(Alarm a) {
        List<String> x = new ArrayList<>();
        if (!"none".equals(a.mission)) x.add(missionLabel(a.mission));
        if (a.smartWindow > 0) x.add(getString(R.string.badge_smart, a.smartWindow));
        if (a.sunrise > 0) x.add(getString(R.string.badge_sun, a.sunrise));
        if (a.briefing) x.add(getString(R.string.badge_brief));
        if (a.wakeCheck > 0) x.add(getString(R.string.badge_check));
        return android.text.TextUtils.join(" · ", x);
    }

    /**
     * Any key not matched here, including "none", yields the "none" label.
     */
    String missionLabel(String m) {
        switch (m) {
            case "math": return getString(R.string.m_math);
            case "shake": return getString(R.string.m_shake);
            case "type": return getString(R.string.m_type);
            case "scan": return getString(R.string.m_scan);
            case "steps": return getString(R.string.m_steps);
            default: return getString(R.string.m_none);
        }
    }

    /**
     * Horizontal chip strip of preset delays plus an "other" chip that asks for hours and minutes.
     */
    private View quickRow() {
        HorizontalScrollView sv = new HorizontalScrollView(this);
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout r = UI.row(this);
        // Presets in minutes; below 60 they read as minutes, otherwise as hours through fmtHours:
        // 90 gives "1½", 360 gives "6", 450 gives "7½".
        int[] mins = {20, 30, 60, 90, 360, 450, 480};
        for (int m : mins) {
            TextView c = UI.chip(this, m < 60 ? getString(R.string.n_min, m)
                    : getString(R.string.n_hours, fmtHours(m / 60f)), false);
            c.setOnClickListener(v -> quick(m));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginEnd(UI.dp(this, 8));
            r.addView(c, lp);
        }
        TextView other = UI.chip(this, getString(R.string.other), false);
        // Custom delay dialog with pickers for 0–23 h (starting at 1) and 0–59 min; e.g. 2 h 15
        // min gives 135 minutes, and a total of 0 creates nothing.
        other.setOnClickListener(v -> {
            NumberPicker h = picker(0, 23, 1);
            NumberPicker m = picker(0, 59, 0);
            LinearLayout box = UI.row(this);
            box.setGravity(Gravity.CENTER);
            box.addView(h);
            box.addView(UI.text(this, getString(R.string.h_short), 16, 0, 0xFFFFFFFF));
            box.addView(m);
            box.addView(UI.text(this, getString(R.string.m_short), 16, 0, 0xFFFFFFFF));
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(R.string.wake_me_in).setView(box)
                    .setPositiveButton(R.string.ok, (d, w) -> {
                        int total = h.getValue() * 60 + m.getValue();
                        if (total > 0) quick(total);
                    }).setNegativeButton(R.string.cancel, null).show();
        });
        r.addView(other);
        sv.addView(r);
        return sv;
    }

    /**
     * Whole values become integers, and halves become "½". For example, 7.5 → "7.5" → "7½", and
     * 0.5 → "0.5" → "0½" → "½", while 10.5 stays "10½". Quarters are left as ".25" and ".75" for
     * callers to replace.
     */
    static String fmtHours(float h) {
        // A float with no fractional part prints as a plain integer; otherwise its default string
        // form is rewritten, e.g. 1.5f → "1.5" → "1½".
        return h == Math.floor(h)
                ? String.valueOf((int) h)
                : String.valueOf(h).replace(".5", "½").replaceFirst("(?<!\\d)0½", "½");
    }

    /**
     * Formats each value as two digits, so 5 shows as "05".
     */
    NumberPicker picker(int min, int max, int val) {
        NumberPicker np = new NumberPicker(this);
        np.setMinValue(min); np.setMaxValue(max); np.setValue(val);
        np.setFormatter(v -> String.format(L.locale(this), "%02d", v));
        return np;
    }

    /**
     * Creates a one-off alarm at now plus minutes; hour and minute are taken after the add, so a
     * wrap past midnight works, e.g. 23:50 + 30 gives 00:20.
     */
    void quick(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        Alarm a = new Alarm();
        a.hour = c.get(Calendar.HOUR_OF_DAY);
        a.minute = c.get(Calendar.MINUTE);
        // days 0 marks a one-off and deleteAfter removes it after it rings.
        a.days = 0; a.deleteAfter = true;
        // From 180 minutes on the alarm counts as night sleep: it gets the sleep label and the
        // briefing, and bedtime is recorded as now; shorter delays are naps without either.
        a.label = getString(minutes < 180 ? R.string.nap_label : R.string.sleep_label);
        a.briefing = minutes >= 180;
        a.rampSec = 30; a.snoozeMax = 3;
        Store.put(this, a);
        if (minutes >= 180) Store.setBedtime(this, System.currentTimeMillis());
        Scheduler.scheduleAll(this);
        // The toast takes its clock time from Scheduler.nextFor for the stored alarm and its
        // countdown from the calendar computed above.
        Toast.makeText(this, getString(R.string.alarm_set_for,
                Fmt.time(this, Scheduler.nextFor(this, a, Store.ctx(this), System.currentTimeMillis())),
                Fmt.until(this, c.getTimeInMillis())), Toast.LENGTH_LONG).show();
        show(TAB_ALARM);
    }

    /**
     * One list row: time or shift marker, label and days, a status line, a badge line and an
     * enable switch; tap edits, long press opens the context menu.
     */
    private View alarmCard(Alarm a, Rules.Ctx ctx) {
        LinearLayout card = UI.card(this);
        LinearLayout r = UI.row(this);
        LinearLayout left = UI.col(this);
        // Shift alarms show the shift text at a smaller size instead of a time; disabled alarms
        // are drawn dimmed.
        left.addView(UI.text(this, a.shift ? getString(R.string.shift_short)
                        : UI.hm(this, a.hour, a.minute),
                a.shift ? 30 : 40, 3, a.enabled ? 0xFFFFFFFF : 0x6BFFFFFF));
        TextView sub = UI.text(this, (a.label.isEmpty() ? "" : a.label + " · ")
                        + Fmt.days(this, a), 14, 1,
                a.enabled ? 0xFFFFFFFF : 0x6BFFFFFF);
        sub.setPadding(0, UI.dp(this, 6), 0, 0);
        left.addView(sub);

        // Status line: snoozing / next fire / skipped reason / skip-next preview
        long now = System.currentTimeMillis();
        // A value of 0 or less means the alarm has no upcoming occurrence.
        long next = Scheduler.nextFor(this, a, ctx, now);
        long su = Store.snoozeUntil(this, a.id);
        String meta = null;
        int color = 0xADFFFFFF;
        // Priority: an active snooze wins, then an enabled alarm with a next time, then "never"
        // for an enabled alarm with none; disabled alarms show no status line.
        if (su > now) {
            meta = getString(R.string.snoozing_until, Fmt.time(this, su)); color = 0xFFFFB35C;
        } else if (a.enabled && next > 0) {
            meta = Fmt.when(this, next);
            // Same shift data but no holidays or vacation, so this context finds occurrences that
            // the real one would skip.
            Rules.Ctx unskipped = new Rules.Ctx(java.util.Collections.emptySet(), null, null, ctx.shift);
            // Searching from the later of now and the last fire time keeps an occurrence that just
            // rang from being found again.
            long searchFrom = Math.max(now, Store.lastFired(this, a.id));
            // Without skipUntil, so a skipped next occurrence is found too.
            Alarm plain = a.copy(); plain.skipUntil = 0;
            long trueNext = Rules.next(plain, searchFrom, unskipped);
            // A plain occurrence earlier than the real next one means something suppressed it:
            // reason 1 shows the holiday name from the holiday map, any other non-zero reason
            // shows the vacation text, and with no reason a skipUntil beyond that occurrence means
            // skip-next.
            if (trueNext > 0 && trueNext < next) {
                String tk = Rules.key(cal(trueNext));
                int reason = Rules.skipReason(a, ctx, tk);
                if (reason != 0) {
                    String n = reason == 1 ? Store.holidayMap(this).get(tk)
                            : getString(R.string.vacation);
                    meta = getString(R.string.skipped_info,
                            Fmt.pattern(this, "EEEdMMM", trueNext), n) + "\n" + meta;
                    color = 0xFF7CC4FF;
                } else if (a.skipUntil > trueNext) {
                    // Skip-next is active for the upcoming occurrence.
                    meta = getString(R.string.skip_next_on) + "\n" + meta;
                    color = 0xFF7CC4FF;
                }
            }
        } else if (a.enabled) {
            meta = getString(R.string.never);
        }
        if (meta != null) {
            TextView m = UI.text(this, meta, 13, 0, color);
            m.setPadding(0, UI.dp(this, 6), 0, 0);
            m.setLineSpacing(0, 1.2f);
            left.addView(m);
        }
        String x = extras(a);
        // Badges are shown only for enabled alarms.
        if (!x.isEmpty() && a.enabled) {
            TextView xs = UI.text(this, x, 12, 0, 0x6BFFFFFF);
            xs.setPadding(0, UI.dp(this, 6), 0, 0);
            left.addView(xs);
        }
        r.addView(left, UI.weight(1));

        Switch sw = UI.toggle(this, a.enabled);
        sw.setOnCheckedChangeListener((b, on) -> {
            // The alarm is reloaded from Store so the change applies to the stored state rather
            // than to the copy captured when the card was built; if it no longer exists nothing
            // happens.
            Alarm fresh = Store.get(this, a.id);
            if (fresh == null) return;
            fresh.enabled = on;
            // Switching off also clears any snooze and any pending skip-next, so turning the alarm
            // back on starts clean.
            if (!on) { Store.clearSnooze(this, a.id); fresh.skipUntil = 0; }
            Store.put(this, fresh);
            Scheduler.scheduleAll(this);
            if (on) {
                long n = Scheduler.nextFor(this, fresh, Store.ctx(this), System.currentTimeMillis());
                if (n > 0) Toast.makeText(this, getString(R.string.rings_in, Fmt.until(this, n)), Toast.LENGTH_SHORT).show();
            }
            // The list is rebuilt 250 ms after the change instead of inside the listener.
            h.postDelayed(() -> show(TAB_ALARM), 250);
        });
        r.addView(sw);
        card.addView(r);
        card.setOnClickListener(v -> edit(a.id));
        // The long-press menu receives the next fire time computed for this card, which the
        // skip-next action pins against.
        card.setOnLongClickListener(v -> { menu(a, next); return true; });
        return card;
    }

    /**
     * Calendar in the default zone and locale set to the given instant.
     */
    static Calendar cal(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c;
    }

    // Context menu: skip-next / duplicate / test / delete.
    // nextFiring is the already-computed next fire time for this alarm
    // (used by "skip next" to suppress the specific upcoming occurrence).
    private void menu(Alarm a, long nextFiring) {
        // Only a skipUntil still in the future counts as an active skip, which flips the first
        // item between skip and undo.
        boolean skipped = a.skipUntil > System.currentTimeMillis();
        String[] items = {
                skipped ? getString(R.string.skip_undo) : getString(R.string.skip_next),
                getString(R.string.duplicate), getString(R.string.test_now),
                getString(R.string.delete)
        };
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setItems(items, (d, which) -> {
                    Alarm x = Store.get(this, a.id);
                    if (x == null) return;
                    if (which == 0) {
                        // Pin skipUntil just past the next fire time so only
                        // that occurrence is skipped.
                        if (skipped) x.skipUntil = 0;
                        else if (nextFiring > 0) x.skipUntil = nextFiring + 1000;
                        Store.put(this, x);
                    } else if (which == 1) {
                        // The copy gets id 0 and no skip so Store.put stores it as a separate
                        // alarm without the original's pending skip.
                        Alarm c = x.copy(); c.id = 0; c.skipUntil = 0; Store.put(this, c);
                    } else if (which == 2) {
                        testRing(this, x.id);
                    } else if (which == 3) {
                        Store.delete(this, x.id);
                    }
                    Scheduler.scheduleAll(this);
                    show(TAB_ALARM);
                }).show();
    }

    /** Rings an alarm immediately, for testing. */
    static void testRing(Context ctx, int id) {
        // Committed synchronously, before the ring service starts.
        Store.prefs(ctx).edit().putBoolean("testRing", true).commit();
        // The flag is written first, then the alarm is marked, then the ring service is started
        // for that id in alarm mode at the current time.
        Ringing.markFirst(ctx, id, System.currentTimeMillis(), false);
        RingService.start(ctx, RingService.MODE_ALARM, id, System.currentTimeMillis());
    }

    /**
     * Opens EditActivity with the alarm id as the "id" extra.
     */
    void edit(int id) { startActivity(new Intent(this, EditActivity.class).putExtra("id", id)); }

    // ------------------------------------------------------------ SLEEP TAB

    private void sleepTab(LinearLayout col) {
        header(col, R.string.tab_sleep);
        long now = System.currentTimeMillis();
        long bed = Store.bedtime(this);

        LinearLayout card = UI.card(this);
        // The "sleeping since" state lasts 16 hours after the stored bedtime; e.g. a bedtime at
        // 23:00 shows it until 15:00 the next day, and a bedtime of 0 always shows the good-night
        // card.
        if (bed > 0 && now - bed < 16 * 3600000L) {
            card.addView(UI.text(this, getString(R.string.sleeping_since, Fmt.time(this, bed)),
                    18, 1, 0xFFFFFFFF));
            TextView undo = UI.button(this, getString(R.string.not_yet), false);
            // Clearing the bedtime to 0 returns the card to the good-night state.
            undo.setOnClickListener(v -> { Store.setBedtime(this, 0); show(TAB_SLEEP); });
            card.addView(undo, UI.lpm(this, -1, -2, 14));
        } else {
            card.addView(UI.text(this, getString(R.string.good_night_title), 18, 1, 0xFFFFFFFF));
            TextView s = UI.text(this, getString(R.string.good_night_sub), 13, 0, 0xADFFFFFF);
            s.setPadding(0, UI.dp(this, 6), 0, 0);
            s.setLineSpacing(0, 1.2f);
            card.addView(s);
            TextView go = UI.button(this, "🌙  " + getString(R.string.going_to_bed), true);
            go.setOnClickListener(v -> { Bedtime.goingToBed(this); show(TAB_SLEEP); });
            card.addView(go, UI.lpm(this, -1, -2, 14));
        }
        col.addView(card, UI.lpm(this, -1, -2, 16));

        // Cycle calculator
        col.addView(UI.section(this, getString(R.string.calc_title)));
        LinearLayout calc = UI.card(this);
        calc.addView(UI.text(this, getString(R.string.calc_now), 15, 1, 0xFFFFFFFF));
        LinearLayout opts = UI.row(this);
        opts.setPadding(0, UI.dp(this, 10), 0, 0);
        // Wake-up options counted from now; the loop walks the array backwards, and entry i is
        // labelled i + 4 cycles of 1.5 h, so i = 1 reads as 5 cycles and "7½" hours and is drawn
        // selected.
        long[] wt = Rules.wakeTimesFor(now, 4, 6);
        for (int i = wt.length - 1; i >= 0; i--) {
            final long t = wt[i];
            TextView b = cycleChip(Fmt.time(this, t),
                    getString(R.string.cycles, i + 4, fmtHours((i + 4) * 1.5f)), i == 1);
            b.setOnClickListener(v -> confirmAlarmAt(t));
            opts.addView(b, weightM());
        }
        calc.addView(opts);

        // Chosen wake-up time for the reverse calculation, kept in preferences with a default of
        // 06:30.
        int ch = Store.prefs(this).getInt("calcH", 6);
        int cm = Store.prefs(this).getInt("calcM", 30);
        TextView pick = UI.text(this, getString(R.string.calc_wake, UI.hm(this, ch, cm)),
                15, 1, 0xFFFFFFFF);
        pick.setPadding(0, UI.dp(this, 20), 0, 0);
        // 24-hour time picker; the chosen time is saved and the tab redrawn so every chip below is
        // recomputed.
        pick.setOnClickListener(v -> new TimePickerDialog(this,
                android.R.style.Theme_Material_Dialog_Alert, (t, hh, mm) -> {
                    Store.prefs(this).edit().putInt("calcH", hh).putInt("calcM", mm).apply();
                    show(TAB_SLEEP);
                }, ch, cm, true).show());
        calc.addView(pick);
        TextView tap = UI.text(this, getString(R.string.tap_to_change), 12, 0, 0x6BFFFFFF);
        tap.setPadding(0, UI.dp(this, 4), 0, 0);
        calc.addView(tap);

        // Today at the chosen time with seconds cleared, moved to tomorrow if already past; e.g.
        // at 22:00 a choice of 06:30 means 06:30 tomorrow.
        Calendar pickCal = Calendar.getInstance();
        pickCal.set(Calendar.HOUR_OF_DAY, ch);
        pickCal.set(Calendar.MINUTE, cm);
        pickCal.set(Calendar.SECOND, 0);
        if (pickCal.getTimeInMillis() < now) pickCal.add(Calendar.DAY_OF_YEAR, 1);
        // Bedtime options for that wake-up time; here entry i is labelled 6 − i cycles, so i = 1
        // again means 5 cycles.
        long[] bt = Rules.bedTimesFor(pickCal.getTimeInMillis(), 4, 6);
        LinearLayout opts2 = UI.row(this);
        opts2.setPadding(0, UI.dp(this, 10), 0, 0);
        for (int i = 0; i < bt.length; i++)
            opts2.addView(cycleChip(Fmt.time(this, bt[i]),
                    getString(R.string.cycles, 6 - i, fmtHours((6 - i) * 1.5f)), i == 1),
                    weightM());
        calc.addView(opts2);
        TextView make = UI.button(this, getString(R.string.calc_make_alarm, UI.hm(this, ch, cm)), false);
        // The button uses the wake-up instant fixed when the tab was drawn.
        make.setOnClickListener(v -> confirmAlarmAt(pickCal.getTimeInMillis()));
        calc.addView(make, UI.lpm(this, -1, -2, 14));
        TextView note = UI.text(this, getString(R.string.calc_note), 12, 0, 0x6BFFFFFF);
        note.setPadding(0, UI.dp(this, 10), 0, 0);
        note.setLineSpacing(0, 1.2f);
        calc.addView(note);
        col.addView(calc);

        // Stats
        col.addView(UI.section(this, getString(R.string.stats_title)));
        col.addView(stats());

        // Bedtime reminder
        col.addView(UI.section(this, getString(R.string.bed_reminder)));
        LinearLayout bc = UI.card(this);
        Switch bsw = UI.toggle(this, Bedtime.on(this));
        bsw.setOnCheckedChangeListener((b, on) -> {
            // The reminder switch only writes "bedOn", reschedules and redraws; the goal and lead
            // rows below appear only while it is on.
            Store.prefs(this).edit().putBoolean("bedOn", on).apply();
            Scheduler.scheduleAll(this);
            show(TAB_SLEEP);
        });
        bc.addView(UI.item(this, getString(R.string.bed_reminder),
                getString(R.string.bed_reminder_sub), bsw));
        if (Bedtime.on(this)) {
            bc.addView(UI.text(this, getString(R.string.sleep_goal), 13, 1, 0xADFFFFFF));
            LinearLayout gr = UI.row(this);
            gr.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 8));
            // Sleep goal presets in minutes, shown as hours: 360 → "6", 450 → "7½", 540 → "9"; the
            // chip equal to the current goal is selected.
            for (int g : new int[]{360, 420, 450, 480, 540}) {
                TextView c = UI.chip(this, fmtHours(g / 60f) + " " + getString(R.string.h_short),
                        Bedtime.goal(this) == g);
                c.setOnClickListener(v -> {
                    Store.prefs(this).edit().putInt("bedGoal", g).apply();
                    Scheduler.scheduleAll(this);
                    show(TAB_SLEEP);
                });
                gr.addView(c, weightM());
            }
            bc.addView(gr);
            bc.addView(UI.text(this, getString(R.string.remind_before), 13, 1, 0xADFFFFFF));
            LinearLayout lr = UI.row(this);
            lr.setPadding(0, UI.dp(this, 8), 0, 0);
            // Reminder lead presets in minutes; 0 is offered as its own chip.
            for (int l : new int[]{0, 15, 30, 60}) {
                TextView c = UI.chip(this, getString(R.string.n_min, l), Bedtime.lead(this) == l);
                c.setOnClickListener(v -> {
                    Store.prefs(this).edit().putInt("bedLead", l).apply();
                    Scheduler.scheduleAll(this);
                    show(TAB_SLEEP);
                });
                lr.addView(c, weightM());
            }
            bc.addView(lr);
            // Suggested bedtime is the next alarm minus the goal; e.g. an alarm at 06:30 with a
            // 450-minute goal gives 23:00.
            long[] n = Scheduler.nextAny(this);
            if (n != null) {
                TextView ns = UI.text(this, getString(R.string.bed_next,
                        Fmt.time(this, n[1] - Bedtime.goal(this) * 60000L),
                        Fmt.time(this, n[1])), 13, 0, 0xFF7CC4FF);
                ns.setPadding(0, UI.dp(this, 12), 0, 0);
                bc.addView(ns);
            }
        }
        col.addView(bc);
    }

    /**
     * Equal-weight layout params with 3 dp on each side, used for rows of chips and buttons that
     * share the width.
     */
    private LinearLayout.LayoutParams weightM() {
        LinearLayout.LayoutParams lp = UI.weight(1);
        lp.setMarginStart(UI.dp(this, 3));
        lp.setMarginEnd(UI.dp(this, 3));
        return lp;
    }

    /**
     * Two-line chip: the time on top and the cycle description below.
     */
    private TextView cycleChip(String time, String sub, boolean selected) {
        TextView b = UI.chip(this, time + "\n" + sub, selected);
        b.setTextSize(15);
        b.setLineSpacing(0, 1.15f);
        return b;
    }

    /**
     * Creates a one-off alarm from only the hour and minute of whenMs after the user confirms;
     * unlike quick(), it sets no ramp, snooze limit, briefing or bedtime.
     */
    private void confirmAlarmAt(long whenMs) {
        Calendar w = cal(whenMs);
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setMessage(getString(R.string.confirm_alarm, Fmt.when(this, whenMs)))
                .setPositiveButton(R.string.yes, (d, i) -> {
                    Alarm a = new Alarm();
                    a.hour = w.get(Calendar.HOUR_OF_DAY);
                    a.minute = w.get(Calendar.MINUTE);
                    a.days = 0; a.deleteAfter = true;
                    a.label = getString(R.string.sleep_label);
                    Store.put(this, a);
                    Scheduler.scheduleAll(this);
                    Toast.makeText(this, getString(R.string.rings_in, Fmt.until(this, whenMs)),
                            Toast.LENGTH_SHORT).show();
                    show(TAB_ALARM);
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Statistics card built from the sleep log array; each entry holds a wake time, optionally a
     * bedtime, snooze count, mission seconds and a smart flag.
     */
    private View stats() {
        LinearLayout card = UI.card(this);
        JSONArray log = Store.sleepLog(this);
        // An empty log shows only the explanatory text and skips all figures.
        if (log.length() == 0) {
            TextView t = UI.text(this, getString(R.string.stats_empty), 14,
                    0, 0xADFFFFFF);
            t.setLineSpacing(0, 1.2f);
            card.addView(t);
            return card;
        }
        // One slot per day for the last 14 days, index 13 being today; days without a bedtime
        // entry stay at 0.
        float[] hours = new float[14];
        String[] labels = new String[14];
        // Day numbers are compared as plain differences, so daysAgo 0 is today and a future wake
        // time gives a negative value.
        long today = Rules.dayNumber(Calendar.getInstance());
        double sleepSum = 0; int sleepN = 0, snoozeSum = 0, mornings = 0, smartN = 0, wakeSum = 0, wakeN = 0;
        for (int i = 0; i < log.length(); i++) {
            JSONObject e = log.optJSONObject(i);
            if (e == null) continue;
            long wake = e.optLong("wake");
            Calendar wc = cal(wake);
            long daysAgo = today - Rules.dayNumber(wc);
            // Averages use only the last 30 days; sleep duration counts only entries that carry a
            // bedtime, e.g. bed 23:00 and wake 06:30 adds 7.5 h.
            if (daysAgo < 30) {
                mornings++; snoozeSum += e.optInt("snz");
                if (e.optBoolean("smart")) smartN++;
                // Wake time as minutes after midnight; e.g. 390 and 420 average to 405, shown as
                // 06:45.
                wakeSum += wc.get(Calendar.HOUR_OF_DAY) * 60 + wc.get(Calendar.MINUTE); wakeN++;
                if (e.has("bed")) { sleepSum += (wake - e.optLong("bed")) / 3.6e6; sleepN++; }
            }
            // When several entries fall on the same day, the later one in the log overwrites the
            // slot.
            if (daysAgo >= 0 && daysAgo < 14 && e.has("bed"))
                hours[13 - (int) daysAgo] = (float) ((wake - e.optLong("bed")) / 3.6e6);
        }
        // Labels run from 13 days ago to today so they line up with the hours slots.
        for (int i = 0; i < 14; i++) {
            Calendar d = Calendar.getInstance(); d.add(Calendar.DAY_OF_YEAR, i - 13);
            labels[i] = Fmt.wdLabel(this, Rules.dayIndex(d), 1);
        }

        LinearLayout kpi = UI.row(this);
        kpi.addView(stat(sleepN > 0 ? Fmt.duration(this, (long) (sleepSum / sleepN * 3.6e6)) : "–",
                getString(R.string.avg_sleep)), UI.weight(1));
        // −1 marks "no data" and is shown as a dash.
        int avgWake = wakeN > 0 ? (int) Math.round((double) wakeSum / wakeN) : -1;
        kpi.addView(stat(avgWake >= 0 ? UI.hm(this, avgWake / 60, avgWake % 60) : "–",
                getString(R.string.avg_wake)), UI.weight(1));
        // Average snoozes per morning with one decimal, e.g. 5 snoozes over 4 mornings gives "1.3"
        // in an English locale.
        kpi.addView(stat(mornings > 0 ? String.format(L.locale(this), "%.1f",
                (float) snoozeSum / mornings) : "–", getString(R.string.avg_snooze)), UI.weight(1));
        card.addView(kpi);

        Views.Bars bars = new Views.Bars(this);
        // The chart goal line takes the sleep goal converted from minutes to hours.
        bars.values = hours; bars.labels = labels; bars.goal = Bedtime.goal(this) / 60f;
        card.addView(bars, UI.lpm(this, -1, UI.dp(this, 120), 18));
        TextView leg = UI.text(this, getString(R.string.chart_legend, mornings, smartN), 12,
                0, 0x6BFFFFFF);
        leg.setPadding(0, UI.dp(this, 8), 0, 0);
        leg.setLineSpacing(0, 1.2f);
        card.addView(leg);

        card.addView(UI.divider(this), UI.lpm(this, -1, 1, 14));
        // Lists the most recent entries first, counting at most seven positions back from the end
        // of the log.
        for (int i = log.length() - 1, shown = 0; i >= 0 && shown < 7; i--, shown++) {
            JSONObject e = log.optJSONObject(i);
            if (e == null) continue;
            long wake = e.optLong("wake");
            String title = Fmt.pattern(this, "EEEdMMM", wake) + " · "
                    + getString(R.string.woke_at, Fmt.time(this, wake));
            // Subline: sleep duration when a bedtime exists, the snooze count, mission seconds
            // when positive and a Smart Wake mark.
            String subEntry = (e.has("bed") ? getString(R.string.slept,
                    Fmt.duration(this, wake - e.optLong("bed"))) + " · " : "")
                    + getResources().getQuantityString(R.plurals.snoozed_n,
                    e.optInt("snz"), e.optInt("snz"))
                    + (e.optInt("mis") > 0 ? " · " + getString(R.string.mission_secs, e.optInt("mis")) : "")
                    + (e.optBoolean("smart") ? " · Smart Wake" : "");
            card.addView(UI.item(this, title, subEntry, null));
        }
        return card;
    }

    private View stat(String value, String label) {
        LinearLayout c = UI.col(this);
        c.addView(UI.text(this, value, 24, 1, 0xFFFFFFFF));
        TextView l = UI.text(this, label, 12, 0, 0xADFFFFFF);
        l.setPadding(0, UI.dp(this, 4), 0, 0);
        c.addView(l);
        return c;
    }

    // ------------------------------------------------------------- TIMER TAB

    private void timerTab(LinearLayout col) {
        header(col, R.string.tab_timer);
        // Ring and digits share one FrameLayout.
        FrameLayout face = new FrameLayout(this);
        Views.Ring ring = new Views.Ring(this);
        face.addView(ring, new FrameLayout.LayoutParams(-1, -1));
        TextView text = UI.text(this, "", 54, 3, 0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);
        text.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        face.addView(text, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        col.addView(face, UI.lpm(this, -1, UI.dp(this, 270), 16));

        // Three states: running; paused when not running but time is left; otherwise idle.
        boolean running = Timers.running(this);
        boolean paused = !running && Timers.left(this) > 0;
        LinearLayout controls = UI.row(this);

        if (!running && !paused) {
            // Last used duration in seconds, default 300, split into the pickers; e.g. 3725 s
            // gives 1 h, 2 min, 5 s.
            int tSet = Store.prefs(this).getInt("tSet", 300);
            NumberPicker pH = picker(0, 23, tSet / 3600);
            NumberPicker pM = picker(0, 59, (tSet / 60) % 60);
            NumberPicker pS = picker(0, 59, tSet % 60);
            // While idle the digits are hidden and the ring is drawn full.
            text.setVisibility(android.view.View.GONE);
            ring.progress = 1f;
            // Picker row: LTR so the H:MM:SS order stays intact.
            LinearLayout pick = UI.row(this);
            pick.setGravity(Gravity.CENTER);
            pick.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);
            pick.addView(pH);
            pick.addView(UI.text(this, ":", 24, 1, 0xFFFFFFFF));
            pick.addView(pM);
            pick.addView(UI.text(this, ":", 24, 1, 0xFFFFFFFF));
            pick.addView(pS);
            // Pickers sit centered on top of the ring.
            face.addView(pick, new FrameLayout.LayoutParams(
                    -2, -2, Gravity.CENTER));
            HorizontalScrollView sv = new HorizontalScrollView(this);
            sv.setHorizontalScrollBarEnabled(false);
            LinearLayout chips = UI.row(this);
            // Preset chips start a timer at once and remember the duration as the next default.
            for (int m : new int[]{1, 3, 5, 10, 15, 20, 30, 45, 60}) {
                TextView c = UI.chip(this, getString(R.string.n_min, m), false);
                c.setOnClickListener(v -> {
                    Store.prefs(this).edit().putInt("tSet", m * 60).apply();
                    Timers.startNew(this, m * 60000L); show(TAB_TIMER);
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.setMarginEnd(UI.dp(this, 8));
                chips.addView(c, lp);
            }
            sv.addView(chips);
            col.addView(sv, UI.lpm(this, -1, -2, 16));
            TextView start = UI.button(this, getString(R.string.start), true);
            start.setOnClickListener(v -> {
                // At most 23:59:59, i.e. 86 399 000 ms; a total of zero leaves the timer idle.
                int ms = (pH.getValue() * 3600 + pM.getValue() * 60 + pS.getValue()) * 1000;
                if (ms <= 0) return;
                Store.prefs(this).edit().putInt("tSet", ms / 1000).apply();
                Timers.startNew(this, ms); show(TAB_TIMER);
            });
            col.addView(start, UI.lpm(this, -1, -2, 18));
        } else {
            // The pause or resume choice is fixed by the state when the tab was drawn, and the tab
            // is redrawn after the change.
            TextView pr = UI.button(this, getString(running ? R.string.pause : R.string.resume), true);
            pr.setOnClickListener(v -> { if (running) Timers.pause(this); else Timers.resume(this); show(TAB_TIMER); });
            TextView plus = UI.button(this, getString(R.string.plus_minute), false);
            plus.setOnClickListener(v -> {
                // Read first: Timers.start resets the total of a running timer.
                long tot = Timers.total(this);
                // A running timer is restarted with its remaining time plus one minute; a paused
                // one gets the minute added to the stored remaining time.
                if (Timers.running(this)) Timers.start(this, Timers.end(this) - System.currentTimeMillis() + 60000L);
                else Store.prefs(this).edit().putLong("tLeft", Timers.left(this) + 60000L).apply();
                // The total grows by the same minute so the ring fraction stays consistent; e.g. 2
                // of 5 minutes left becomes 3 of 6.
                Store.prefs(this).edit().putLong("tTotal", tot + 60000L).apply(); show(TAB_TIMER);
            });
            TextView cancel = UI.button(this, getString(R.string.cancel), false);
            // Clears all timer state and returns to the idle pickers.
            cancel.setOnClickListener(v -> { Timers.clear(this); show(TAB_TIMER); });
            controls.addView(cancel, weightM());
            controls.addView(plus, weightM());
            controls.addView(pr, weightM());
            col.addView(controls, UI.lpm(this, -1, -2, 20));

            // Remaining time is recomputed from the stored deadline on every tick.
            ticker = new Runnable() {
                @Override
                public void run() {
                    long left = Timers.running(MainActivity.this)
                            ? Timers.end(MainActivity.this) - System.currentTimeMillis()
                            : Timers.left(MainActivity.this);
                    // Once a running timer reaches zero the tab is redrawn and this loop stops;
                    // the new view shows whatever state Timers then reports.
                    if (left <= 0 && !paused) { show(TAB_TIMER); return; }
                    text.setText(hms(left));
                    // The total is clamped to at least 1 ms so the division cannot be by zero.
                    long total = Math.max(1, Timers.total(MainActivity.this));
                    ring.progress = (float) left / total;
                    ring.invalidate();
                    // Repeats every 100 ms so the seconds and the ring move smoothly.
                    h.postDelayed(this, 100);
                }
            };
            h.post(ticker);
        }
        TextView tip = UI.text(this, getString(R.string.timer_note), 12, 0, 0x6BFFFFFF);
        tip.setPadding(0, UI.dp(this, 16), 0, 0);
        tip.setGravity(Gravity.CENTER);
        col.addView(tip);
    }

    String hms(long ms) {
        // Rounds up to whole seconds so a timer reads 00:00 only at zero; e.g. 1001 ms shows as
        // 00:02, and 3 600 000 ms as 1:00:00.
        long s = (ms + 999) / 1000;
        return s >= 3600
                ? String.format(L.locale(this), "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(L.locale(this), "%02d:%02d", s / 60, s % 60);
    }

    // ----------------------------------------------------------- STOPWATCH

    private long swElapsed() {
        // Elapsed time is the accumulated total plus, while running, the time since the last
        // start, so it survives the activity being recreated.
        boolean run = Store.prefs(this).getBoolean("swRun", false);
        return Store.prefs(this).getLong("swAcc", 0)
                + (run ? System.currentTimeMillis() - Store.prefs(this).getLong("swStart", 0) : 0);
    }

    private String swText(long ms) {
        // Works in hundredths of a second; e.g. 3 723 456 ms → 372 345 cs → "1:02:03.45", while
        // under an hour the hour field is dropped.
        long cs = ms / 10;
        long hours = cs / 360000, m = cs / 6000 % 60, s = cs / 100 % 60, c = cs % 100;
        return hours > 0
                ? String.format(L.locale(this), "%d:%02d:%02d.%02d", hours, m, s, c)
                : String.format(L.locale(this), "%02d:%02d.%02d", m, s, c);
    }

    private void stopwatchTab(LinearLayout col) {
        header(col, R.string.tab_stop);
        // Button labels are chosen from this snapshot; the click handlers read the preference
        // again.
        boolean running = Store.prefs(this).getBoolean("swRun", false);
        TextView face = UI.text(this, swText(swElapsed()), 60, 3, 0xFFFFFFFF);
        face.setGravity(Gravity.CENTER);
        face.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        face.setPadding(0, UI.dp(this, 50), 0, UI.dp(this, 40));
        col.addView(face);

        LinearLayout row = UI.row(this);
        TextView lapReset = UI.button(this, getString(running ? R.string.lap : R.string.reset), false);
        TextView startStop = UI.button(this, getString(running ? R.string.stop : R.string.start), true);
        // While running this stores the cumulative elapsed time as a new lap; while stopped it
        // zeroes the total and clears all laps.
        lapReset.setOnClickListener(v -> {
            if (Store.prefs(this).getBoolean("swRun", false)) {
                try {
                    JSONArray laps = new JSONArray(Store.prefs(this).getString("swLaps", "[]"));
                    laps.put(swElapsed());
                    Store.prefs(this).edit().putString("swLaps", laps.toString()).apply();
                } catch (Exception ignored) {}
            } else {
                Store.prefs(this).edit().putLong("swAcc", 0).putString("swLaps", "[]").apply();
            }
            show(TAB_STOP);
        });
        startStop.setOnClickListener(v -> {
            // Stopping folds the running span into the stored total; starting records the start
            // time, so the total keeps growing from where it stopped.
            if (Store.prefs(this).getBoolean("swRun", false))
                Store.prefs(this).edit().putLong("swAcc", swElapsed()).putBoolean("swRun", false).apply();
            else
                Store.prefs(this).edit().putLong("swStart", System.currentTimeMillis())
                        .putBoolean("swRun", true).apply();
            show(TAB_STOP);
        });
        row.addView(lapReset, weightM());
        row.addView(startStop, weightM());
        col.addView(row);

        try {
            JSONArray laps = new JSONArray(Store.prefs(this).getString("swLaps", "[]"));
            if (laps.length() > 0) {
                LinearLayout card = UI.card(this);
                // best/worst split
                long best = Long.MAX_VALUE, worst = 0;
                for (int i = 0; i < laps.length(); i++) {
                    // Laps are stored as cumulative times, so each split is the difference to the
                    // previous entry, with the first measured from zero.
                    long lap = laps.getLong(i) - (i == 0 ? 0 : laps.getLong(i - 1));
                    best = Math.min(best, lap); worst = Math.max(worst, lap);
                }
                List<View> out = new ArrayList<>();
                long prev = 0;
                for (int i = 0; i < laps.length(); i++) {
                    long total = laps.getLong(i);
                    long lap = total - prev; prev = total;
                    LinearLayout rr = UI.row(this);
                    rr.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 8));
                    // Best and worst splits are coloured only when there are more than two laps.
                    int lapColor = laps.length() > 2 && lap == best ? 0xFF5EE6A0
                            : laps.length() > 2 && lap == worst ? 0xFFFF7A6B : 0xFFFFFFFF;
                    rr.addView(UI.text(this, getString(R.string.lap_n, i + 1), 15, 1, lapColor),
                            UI.weight(1));
                    rr.addView(UI.text(this, "+" + swText(lap), 15, 0, lapColor),
                            UI.weight(1));
                    rr.addView(UI.text(this, swText(total), 15, 0, 0xADFFFFFF));
                    out.add(rr);
                }
                // Rows are built oldest first, then reversed so the newest lap is on top.
                Collections.reverse(out);
                for (View v : out) card.addView(v);
                col.addView(card, UI.lpm(this, -1, -2, 20));
            }
        } catch (Exception ignored) {}

        // A stopped stopwatch gets no ticker because its display does not change.
        if (running) {
            ticker = new Runnable() {
                @Override
                public void run() {
                    face.setText(swText(swElapsed()));
                    h.postDelayed(this, 33); // ~30 fps digits
                }
            };
            h.post(ticker);
        }
    }

    // --------------------------------------------------------- WORLD CLOCK

    private List<String> worldZones() {
        String s = Store.prefs(this).getString("world",
                "America/New_York,Europe/Istanbul,Asia/Dubai,Asia/Tokyo");
        List<String> z = new ArrayList<>();
        for (String x : s.split(",")) if (!x.isEmpty()) z.add(x);
        return z;
    }

    private void saveZones(List<String> z) {
        Store.prefs(this).edit().putString("world", android.text.TextUtils.join(",", z)).apply();
    }

    /**
     * Looks up the display name in CITIES; other zone IDs fall back to the part after the last
     * slash with underscores as spaces, e.g. "Asia/Ho_Chi_Minh" → "Ho Chi Minh".
     */
    static String cityName(String zone) {
        for (String[] c : CITIES) if (c[0].equals(zone)) return c[1];
        return zone.substring(zone.lastIndexOf('/') + 1).replace('_', ' ');
    }

    /**
     * World clock tab: a large local clock, then one card per chosen zone with day word, hour
     * offset and live time.
     */
    private void worldTab(LinearLayout col) {
        headerButton(header(col, R.string.tab_world), R.drawable.ic_add,
                getString(R.string.add_city), v -> addCity());
        TextView local = UI.text(this, "", 64, 3, 0xFFFFFFFF);
        local.setPadding(0, UI.dp(this, 20), 0, 0);
        col.addView(local);
        // Date and local zone name are fixed when the tab is drawn; only the clock digits are
        // updated by the ticker.
        TextView localInfo = UI.text(this, Fmt.pattern(this, "EEEEdMMMM", System.currentTimeMillis())
                + " · " + TimeZone.getDefault().getDisplayName(L.locale(this)), 14,
                0, 0xADFFFFFF);
        localInfo.setPadding(0, UI.dp(this, 6), 0, UI.dp(this, 12));
        col.addView(localInfo);

        List<TextView> times = new ArrayList<>();
        for (String zone : worldZones()) {
            TimeZone tz = TimeZone.getTimeZone(zone);
            LinearLayout c = UI.card(this);
            LinearLayout rr = UI.row(this);
            LinearLayout left = UI.col(this);
            left.addView(UI.text(this, cityName(zone), 18, 1, 0xFFFFFFFF));
            // Difference between the zone's and the local offset at this instant, so daylight
            // saving time on either side is included.
            long offMs = tz.getOffset(System.currentTimeMillis())
                    - TimeZone.getDefault().getOffset(System.currentTimeMillis());
            float offHours = offMs / 3.6e6f;
            // Day offset: compare the day of year in the zone's and the local calendar.
            Calendar zc = Calendar.getInstance(tz);
            Calendar lc = Calendar.getInstance();
            int dayDiff = zc.get(Calendar.DAY_OF_YEAR) - lc.get(Calendar.DAY_OF_YEAR);
            // Year wrap (Dec 31 ↔ Jan 1): flip the sign.
            if (Math.abs(dayDiff) > 1) dayDiff = -Integer.signum(dayDiff);
            String dayWord = getString(dayDiff == 0 ? R.string.today
                    : dayDiff > 0 ? R.string.tomorrow : R.string.yesterday);
            // E.g. an offset of 16 200 000 ms is 4.5 h and reads "+4½"; the quarter replacements
            // handle zones such as +5.75 h, which read "+5¾".
            String delta = offMs == 0 ? getString(R.string.same_time)
                    : getString(R.string.hours_diff,
                    (offMs > 0 ? "+" : "−")
                            + fmtHours(Math.abs(offHours)).replace(".75", "¾").replace(".25", "¼"));
            TextView meta = UI.text(this, dayWord + " · " + delta, 13, 0, 0xADFFFFFF);
            meta.setPadding(0, UI.dp(this, 4), 0, 0);
            left.addView(meta);
            rr.addView(left, UI.weight(1));
            int hh = zc.get(Calendar.HOUR_OF_DAY);
            // Sun from 06:00 to 19:59 in that zone, moon otherwise, decided once per redraw.
            rr.addView(UI.text(this, hh >= 6 && hh < 20 ? "☀️" : "🌙", 20, 0, 0xFFFFFFFF));
            TextView clock = UI.text(this, "", 34, 3, 0xFFFFFFFF);
            // The zone ID is kept on the view so the ticker can format each clock in its own zone.
            clock.setTag(zone);
            clock.setPadding(UI.dp(this, 12), 0, 0, 0);
            rr.addView(clock); times.add(clock);
            c.addView(rr);
            c.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                        .setMessage(getString(R.string.remove_city, cityName(zone)))
                        .setPositiveButton(R.string.delete, (d, i) -> {
                            // The list is reloaded from preferences before removal, so the change
                            // applies to the stored state.
                            List<String> z = worldZones(); z.remove(zone); saveZones(z); show(TAB_WORLD);
                        }).setNegativeButton(R.string.cancel, null).show();
                return true;
            });
            col.addView(c, UI.lpm(this, -1, -2, 10));
        }
        TextView hint = UI.text(this, getString(R.string.world_hint), 12, 0, 0x6BFFFFFF);
        hint.setPadding(0, UI.dp(this, 14), 0, 0);
        hint.setGravity(Gravity.CENTER);
        col.addView(hint);

        // Updates the local clock and every city clock once a second, each in its zone's short
        // time style.
        ticker = new Runnable() {
            @Override
            public void run() {
                local.setText(Fmt.time(MainActivity.this, System.currentTimeMillis()));
                for (TextView clock : times) {
                    java.text.DateFormat f = DateFormat.getTimeInstance(
                            java.text.DateFormat.SHORT, L.locale(MainActivity.this));
                    f.setTimeZone(TimeZone.getTimeZone((String) clock.getTag()));
                    clock.setText(f.format(new Date()));
                }
                h.postDelayed(this, 1000);
            }
        };
        h.post(ticker);
    }

    /**
     * Offers only cities not yet on the list; the chosen zone is appended to the end and the tab
     * redrawn.
     */
    private void addCity() {
        List<String> z = worldZones();
        List<String[]> options = new ArrayList<>();
        // The already-chosen zones are excluded, so the same city cannot be added twice from this
        // list.
        for (String[] c : CITIES) if (!z.contains(c[0])) options.add(c);
        String[] names = new String[options.size()];
        for (int i = 0; i < names.length; i++) names[i] = options.get(i)[1];
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.add_city)
                .setItems(names, (d, which) -> {
                    z.add(options.get(which)[0]); saveZones(z); show(TAB_WORLD);
                }).show();
    }
}
