/*
 * Shows and edits the stored shift plan: the alarm time of each of the three shifts, a tappable
 * strip of pattern days, buttons that shorten, lengthen or replace the pattern with a preset, the
 * anchor start day, a 14-day preview, and a button to create a shift alarm when none exists. Every
 * edit changes the in-memory plan, then calls save(), which writes it to Store and reschedules all
 * alarms, then render(), which rebuilds the whole screen from the plan. The plan is the only state
 * the click handlers share, so onCreate must load it before the first render.
 */
package app.don.wecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Schichtpläne: a repeating pattern of F (early) / S (late) / N (night) / - (free), anchored at a
 * chosen start day. It may be edited either at its single cells or via presets.
 */
public class ShiftActivity extends Activity {

    /**
     * Loaded once in onCreate and changed in place by every edit handler; save() writes this same
     * object back.
     */
    private Rules.ShiftPlan plan;
    /**
     * Holds everything render() draws; it is emptied before each rebuild.
     */
    private LinearLayout body;

    /**
     * Resources read with getString in this activity come from the context returned by L.wrap.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(L.wrap(base)); }

    // Common rotation patterns (the activity stays editable; these are only templates)
    static final String[][] PRESETS = {
            {"FFSSNN----", "2 Früh · 2 Spät · 2 Nacht · 4 frei"},
            {"FFFFF--SSSSS--NNNNN--", "Woche Früh · Woche Spät · Woche Nacht"},
            {"FFFFF--SSSSS--", "Woche Früh · Woche Spät"},
            {"FFSSNNN---", "2-2-3 + 3 frei"},
            {"FFFSSSNNN---", "3 Früh · 3 Spät · 3 Nacht · 3 frei"},
            {"FFFFF--", "Mo–Fr Früh"},
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        UI.window(this);
        plan = Store.shiftPlan(this);
        ScrollView sc = new ScrollView(this);
        body = UI.col(this);
        body.setPadding(UI.dp(this, 18), UI.dp(this, 16), UI.dp(this, 18), UI.dp(this, 40));
        sc.addView(body);
        setContentView(sc);
        render();
    }

    /**
     * Any character other than F, S or N, including '-', maps to the free-day label.
     */
    private String codeName(char c) {
        switch (c) { case 'F': return getString(R.string.sh_early);
            case 'S': return getString(R.string.sh_late);
            case 'N': return getString(R.string.sh_night);
            default:  return getString(R.string.sh_off); }
    }

    private void render() {
        // Without clearing first, each re-render after an edit would append a second copy of the
        // screen.
        body.removeAllViews();
        TextView back = UI.text(this, "‹  " + getString(R.string.back), 16, 1, 0xADFFFFFF);
        back.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 8));
        back.setOnClickListener(v -> finish());
        body.addView(back);

        body.addView(UI.text(this, getString(R.string.shift_plan), 28, 2, 0xFFFFFFFF),
                UI.lpm(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8));
        TextView intro = UI.text(this, getString(R.string.shift_intro), 14, 0, 0xADFFFFFF);
        intro.setPadding(0, UI.dp(this, 8), 0, 0);
        intro.setLineSpacing(0, 1.2f);
        body.addView(intro);

        // Alarm times of the three shifts
        body.addView(UI.section(this, getString(R.string.shift_times)));
        LinearLayout tc = UI.card(this);
        tc.addView(timeRow('F', plan.early));
        tc.addView(UI.divider(this));
        tc.addView(timeRow('S', plan.late));
        tc.addView(UI.divider(this));
        tc.addView(timeRow('N', plan.night));
        body.addView(tc);

        // Pattern
        body.addView(UI.section(this, getString(R.string.shift_rhythm)));
        LinearLayout pc = UI.card(this);
        TextView hint = UI.text(this, getString(R.string.shift_tap_hint), 13, 0, 0xADFFFFFF);
        hint.setLineSpacing(0, 1.2f);
        pc.addView(hint);

        HorizontalScrollView strip = new HorizontalScrollView(this);
        LinearLayout row = UI.row(this);
        row.setPadding(0, UI.dp(this, 12), 0, UI.dp(this, 8));
        // One cell per pattern character, so "FFSSNN----" gives ten cells numbered 1 to 10.
        for (int i = 0; i < plan.pattern.length(); i++) {
            final int idx = i;
            char c = plan.pattern.charAt(i);
            // The day number sits above either a dash for a free day or the first letter of the
            // shift's label; text is dark on coloured shift cells and white on the translucent
            // free cell.
            TextView cell = UI.text(this, (i + 1) + "\n" + (c == '-' ? "–" : String.valueOf(codeName(c).charAt(0))),
                    14, 1, c == '-' ? 0xFFFFFFFF : 0xFF14101E);
            cell.setGravity(Gravity.CENTER);
            cell.setLineSpacing(0, 1.2f);
            cell.setBackground(UI.round(codeColor(c), UI.dp(this, 12)));
            cell.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 8));
            cell.setOnClickListener(v -> {
                char[] arr = plan.pattern.toCharArray();
                char cur = arr[idx];
                // A tap advances the day through the cycle F → S → N → - → F; any unexpected
                // character also becomes F.
                arr[idx] = cur == 'F' ? 'S' : cur == 'S' ? 'N' : cur == 'N' ? '-' : 'F';
                plan.pattern = new String(arr);
                // Saving before rendering makes the preview below and the scheduled alarms reflect
                // the new pattern.
                save();
                render();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(this, 40), LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(UI.dp(this, 6));
            row.addView(cell, lp);
        }
        strip.addView(row);
        pc.addView(strip);

        LinearLayout btns = UI.row(this);
        TextView minus = UI.chip(this, getString(R.string.day_minus), false);
        minus.setOnClickListener(v -> {
            // Removes the last day but never the only one, so the pattern cannot become empty.
            if (plan.pattern.length() > 1) { plan.pattern = plan.pattern.substring(0, plan.pattern.length() - 1); save(); render(); }
        });
        TextView plus = UI.chip(this, getString(R.string.day_plus), false);
        plus.setOnClickListener(v -> {
            // Appends a free day, up to a limit of 42 days.
            if (plan.pattern.length() < 42) { plan.pattern += "-"; save(); render(); }
        });
        TextView preset = UI.chip(this, getString(R.string.presets), false);
        preset.setOnClickListener(v -> {
            String[] names = new String[PRESETS.length];
            for (int i = 0; i < PRESETS.length; i++) names[i] = PRESETS[i][1];
            // The list shows the preset descriptions; the chosen index selects the pattern string
            // from the same row, replacing the whole pattern and therefore its length.
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setItems(names, (dlg, which) -> { plan.pattern = PRESETS[which][0]; save(); render(); })
                    .show();
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.setMarginEnd(UI.dp(this, 8));
        btns.addView(minus, cp);
        btns.addView(plus, cp);
        btns.addView(preset, cp);
        pc.addView(btns);

        View anchor = UI.item(this, getString(R.string.shift_start),
                getString(R.string.shift_start_sub, Fmt.pattern(this, "EEEEdMMMM", Rules.parseDay(plan.startDay).getTimeInMillis())), null);
        anchor.setOnClickListener(v -> {
            // The picker opens on the stored start day.
            Calendar d = Rules.parseDay(plan.startDay);
            new DatePickerDialog(this, android.R.style.Theme_Material_Dialog_Alert, (dp, y, m, day) -> {
                Calendar cal = Calendar.getInstance();
                // clear() drops the current time fields, then the picked date is set at 12:00; the
                // month from the picker is zero-based like Calendar's, so it passes through
                // unchanged before Rules.key turns the date into the stored day key.
                cal.clear(); cal.set(y, m, day, 12, 0);
                plan.startDay = Rules.key(cal);
                save();
                render();
            }, d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH)).show();
        });
        pc.addView(anchor);
        body.addView(pc);

        // Next 14 days.
        body.addView(UI.section(this, getString(R.string.next_14)));
        LinearLayout cc = UI.card(this);
        // Starts at today and moves one day per row.
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < 14; i++) {
            char code = plan.codeOn(c);
            int[] t = plan.timeFor(code);
            LinearLayout line = UI.row(this);
            line.setPadding(0, UI.dp(this, 7), 0, UI.dp(this, 7));
            View dot = new View(this);
            dot.setBackground(UI.round(codeColor(code), UI.dp(this, 5)));
            line.addView(dot, new LinearLayout.LayoutParams(UI.dp(this, 10), UI.dp(this, 10)));
            // Today's row, the first one, uses the heavier text style.
            TextView dt = UI.text(this, Fmt.pattern(this, "EEEdMMM", c.getTimeInMillis()), 15, i == 0 ? 2 : 0, 0xFFFFFFFF);
            dt.setPadding(UI.dp(this, 12), 0, 0, 0);
            line.addView(dt, UI.weight(1));
            // Rows where timeFor returns null show only the shift name, in dimmed text and without
            // an alarm time.
            line.addView(UI.text(this, codeName(code) + (t != null ? " · " + getString(R.string.alarm_at, UI.hm(this, t[0], t[1])) : ""),
                    15, 1, t != null ? 0xFFFFFFFF : 0x6BFFFFFF));
            cc.addView(line);
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        body.addView(cc);

        // Shift alarm itself
        boolean hasShiftAlarm = false;
        // The create button below appears only when no stored alarm has the shift flag.
        for (Alarm a : Store.alarms(this)) if (a.shift) hasShiftAlarm = true;
        if (!hasShiftAlarm) {
            TextView mk = UI.button(this, getString(R.string.make_shift_alarm), true);
            mk.setOnClickListener(v -> {
                Alarm a = new Alarm();
                a.shift = true;
                a.skipHolidays = false; // shifts on holidays as well
                a.label = getString(R.string.shift_alarm);
                // Store.put assigns an id when the alarm's id is 0. scheduleAll then schedules the
                // new alarm, and the re-render hides the button.
                Store.put(this, a);
                Scheduler.scheduleAll(this);
                render();
                Toast.makeText(this, R.string.shift_alarm_made, Toast.LENGTH_LONG).show();
            });
            body.addView(mk, UI.lpm(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 20));
        }
    }

    private View timeRow(char code, int[] hm) {
        // hm is the plan's own array, so writing into it from the time picker updates plan.early,
        // plan.late or plan.night directly before save.
        View r = UI.item(this, codeName(code), getString(R.string.alarm_at, UI.hm(this, hm[0], hm[1])), null);
        r.setOnClickListener(v -> new TimePickerDialog(this, android.R.style.Theme_Material_Dialog_Alert, (tp, h, m) -> {
            hm[0] = h; hm[1] = m; save(); render();
        }, hm[0], hm[1], true).show());
        return r;
    }

    private void save() {
        // Every edit handler calls this, so each change is persisted and the alarms are
        // rescheduled immediately.
        Store.saveShiftPlan(this, plan);
        Scheduler.scheduleAll(this); // reschedule after the plan changed
    }

    /**
     * Uses the same fallback as codeName: anything but F, S or N gets the translucent colour.
     */
    private int codeColor(char c) {
        switch (c) {
            case 'F': return 0xFFFFB35C; // amber
            case 'S': return 0xFF7CC4FF;
            case 'N': return 0xFF9C8CFF;
            default:  return 0x33FFFFFF;
        }
    }
}
