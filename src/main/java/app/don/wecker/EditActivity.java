/*
 * Creates or edits one alarm. It loads the alarm named by the "id" extra, or builds a default one,
 * and edits a working copy held in field a. On save it writes that copy to Store and reschedules
 * through Scheduler. The screen is built in code inside body, and render() throws it all away and
 * rebuilds it from a whenever a change adds or removes rows; smaller changes only set fields of a
 * and, where timing can shift, call updateUntil(). Sound and mission dialogs, the system ringtone
 * picker, the scan screen and permission replies all report back by changing a and rendering
 * again.
 */
package app.don.wecker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import org.json.JSONObject;

/** Wecker bearbeiten oder anlegen. */
public class EditActivity extends Activity {
    /**
     * Working copy of the alarm that every control reads from and writes to; nothing is stored
     * until save() runs.
     */
    private Alarm a;
    /**
     * True when no stored alarm was found; it picks the title, hides the delete button, and is
     * cleared by save() so a later render shows delete.
     */
    private boolean isNew;
    private LinearLayout body;
    /**
     * Player for the sound preview in the sound dialog, or null when nothing is playing.
     */
    private MediaPlayer preview;
    /**
     * Target of the "rings in" preview; it is replaced on each render() and stays null until the
     * first render, which is why updateUntil() checks it.
     */
    private TextView until;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(L.wrap(base));
    }

    @Override protected void onCreate(Bundle st) {
        super.onCreate(st);
        UI.window(this);
        // An id of 0 means "create new", so no lookup is made; a lookup that returns null is also
        // treated as a new alarm.
        int id = getIntent().getIntExtra("id", 0);
        a = id == 0 ? null : Store.get(this, id);
        isNew = a == null;
        if (a == null) {
            a = new Alarm();
            // Vorschlag: in acht Stunden, zur vollen Stunde
            Calendar c = Calendar.getInstance();
            c.add(Calendar.HOUR_OF_DAY, 8);
            a.hour = c.get(Calendar.HOUR_OF_DAY);
            a.minute = 0;
        }
        // Gesicherten Stand wiederherstellen
        if (st != null && st.getString("alarm") != null)
            try { a = Alarm.fromJson(new JSONObject(st.getString("alarm"))); }
            catch (Exception ignored) {}
        // Needs a to be final here, because build() ends in render(), which reads every field of
        // a.
        build();
    }

    @Override protected void onSaveInstanceState(Bundle st) {
        super.onSaveInstanceState(st);
        // Stores the whole working copy as JSON so that unsaved edits survive rotation or process
        // recreation; onCreate reads the same "alarm" key.
        st.putString("alarm", a.toJson().toString());
    }

    private void build() {
        ScrollView scroll = new ScrollView(this);
        body = UI.col(this);
        int p = UI.dp(this, 18);
        body.setPadding(p, UI.dp(this, 16), p, UI.dp(this, 40));
        // Everything goes into one vertical body inside a ScrollView, so render() only has to
        // clear and refill body.
        scroll.addView(body);
        setContentView(scroll);
        render();
    }

    /** Baut alles neu auf. */
    private void render() {
        // Full rebuild: every listener below closes over the current a, and since nothing reads
        // old views, it is safe to call render() after any change.
        body.removeAllViews();

        // Kopfzeile: Zurück links, Sichern rechts
        LinearLayout actions = UI.row(this);
        TextView back = UI.text(this, "‹  " + getString(R.string.back), 16, 1,
                0xadffffff);
        back.setPadding(0, UI.dp(this, 8), UI.dp(this, 8), UI.dp(this, 8));
        // Leaves without calling save(), so edits to the working copy are dropped.
        back.setOnClickListener(v -> finish());
        actions.addView(back, UI.weight(1));
        TextView save = UI.chip(this, getString(R.string.save), true);
        save.setOnClickListener(v -> save());
        actions.addView(save);
        body.addView(actions);

        body.addView(UI.text(this, getString(isNew ? R.string.new_alarm : R.string.edit_alarm),
                28, 2, 0xffffffff),
                UI.lpm(this, -1, -2, 8));

        // Uhrzeit oder Schichtplan — mit Vorausschau darunter
        LinearLayout timeBox = UI.card(this);
        // Shift alarms get no time picker; their time comes from the shift plan edited in
        // ShiftActivity, and onResume refreshes the preview on return.
        if (a.shift) {
            timeBox.addView(UI.text(this, getString(R.string.shift_alarm), 20, 1,
                    0xffffffff));
            TextView hint = UI.text(this, getString(R.string.shift_alarm_sub), 13,
                    0, 0xadffffff);
            hint.setPadding(0, UI.dp(this, 6), 0, 0);
            hint.setLineSpacing(0, 1.2f);
            timeBox.addView(hint);
            TextView plan = UI.button(this, getString(R.string.edit_shift_plan), false);
            plan.setOnClickListener(v -> startActivity(new Intent(this, ShiftActivity.class)));
            timeBox.addView(plan, UI.lpm(this, -1, -2, 12));
        } else {
            // spinner-Stil
            TimePicker tp = new TimePicker(this, null, 0, R.style.SpinnerTime);
            tp.setIs24HourView(true);
            tp.setHour(a.hour);
            tp.setMinute(a.minute);
            // Each spin of the wheel writes straight into a and recomputes the preview, without a
            // full render, so the picker keeps its state while it scrolls.
            tp.setOnTimeChangedListener((v, h, m) -> { a.hour = h; a.minute = m; updateUntil(); });
            timeBox.addView(tp, new LinearLayout.LayoutParams(-1, -2));
        }
        until = UI.text(this, "", 14, 1, 0xffffb35c);
        until.setGravity(Gravity.CENTER);
        until.setPadding(0, UI.dp(this, 8), 0, 0);
        timeBox.addView(until);
        body.addView(timeBox, UI.lpm(this, -1, -2, 14));
        // Called after until has been added, so the first preview shows at once.
        updateUntil();

        // Tage — bei der Schicht entfallen sie
        if (!a.shift) {
            body.addView(UI.section(this, getString(R.string.repeat)));
            LinearLayout days = UI.card(this);
            LinearLayout row = UI.row(this);
            for (int i = 0; i < 7; i++) {
                // Day i maps to bit 1 << i of a.days, so the seven chips cover bits 0 to 6.
                final int bit = 1 << i;
                TextView chip = UI.chip(this, Fmt.wdLabel(this, i, 2), (a.days & bit) != 0);
                chip.setPadding(0, UI.dp(this, 10), 0, UI.dp(this, 10));
                // XOR flips one day; for example 31 with chip 5 (bit 32) gives 63. That matches no
                // preset, so after the render no preset chip is highlighted.
                chip.setOnClickListener(v -> { a.days ^= bit; render(); });
                LinearLayout.LayoutParams lp = UI.weight(1);
                lp.setMarginStart(UI.dp(this, 2)); lp.setMarginEnd(UI.dp(this, 2));
                row.addView(chip, lp);
            }
            days.addView(row);
            LinearLayout preset = UI.row(this);
            preset.setPadding(0, UI.dp(this, 10), 0, 0);
            // Each pair is {days bitmask, label index}: 31 sets bits 0 to 4, 96 sets bits 5 and 6,
            // 127 sets all seven, and 0 clears them all. A preset is highlighted only when a.days
            // equals its mask exactly.
            int[][] presets = {{31, 0}, {96, 1}, {127, 2}, {0, 3}};
            for (int[] pr : presets) {
                TextView c = UI.chip(this, getString(new int[]{R.string.weekdays,
                        R.string.weekend, R.string.daily, R.string.once}[pr[1]]), a.days == pr[0]);
                c.setTextSize(12);
                c.setOnClickListener(v -> { a.days = pr[0]; render(); });
                LinearLayout.LayoutParams lp = UI.weight(1);
                lp.setMarginStart(UI.dp(this, 2)); lp.setMarginEnd(UI.dp(this, 2));
                preset.addView(c, lp);
            }
            days.addView(preset);
            body.addView(days);
        }

        // Bezeichnung
        body.addView(UI.section(this, getString(R.string.label)));
        EditText lab = new EditText(this);
        // The text is set before the watcher is added, so filling the field does not fire
        // afterTextChanged.
        lab.setText(a.label);
        lab.setHint(R.string.label_hint);
        lab.setTextColor(0xffffffff);
        lab.setHintTextColor(0x6bffffff);
        lab.setTypeface(UI.font(this, 0));
        lab.setTextSize(16);
        lab.setSingleLine(true);
        lab.setBackground(UI.glass(this, 18));
        lab.setPadding(UI.dp(this, 16), UI.dp(this, 14), UI.dp(this, 16), UI.dp(this, 14));
        lab.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a2, int b, int c) {}
            public void onTextChanged(CharSequence s, int a2, int b, int c) {}
            // Stored trimmed on every change, so a label of only spaces is saved as empty.
            public void afterTextChanged(Editable s) { a.label = s.toString().trim(); }
        });
        body.addView(lab);

        // Weckton
        body.addView(UI.section(this, getString(R.string.sound_section)));
        LinearLayout soundBox = UI.card(this);
        // Shows the name that soundName() works out for a.sound: a built-in tone, silent, a system
        // ringtone title, or a generic fallback.
        View soundItem = UI.item(this, getString(R.string.ringtone), soundName(a.sound), null);
        soundItem.setOnClickListener(v -> pickSound());
        soundBox.addView(soundItem);
        soundBox.addView(UI.divider(this));
        TextView volLabel = UI.text(this, getString(R.string.volume, a.volume), 15,
                1, 0xffffffff);
        volLabel.setPadding(0, UI.dp(this, 14), 0, UI.dp(this, 6));
        soundBox.addView(volLabel);
        SeekBar vol = new SeekBar(this);
        vol.setMax(100); vol.setProgress(a.volume);
        vol.setProgressTintList(ColorStateList.valueOf(0xffffb35c));
        vol.setThumbTintList(ColorStateList.valueOf(0xffffb35c));
        vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                // The value stored is never below 10; dragging the bar to 4 stores 10 and the
                // label shows 10, while the bar stays at 4 until the next render.
                a.volume = Math.max(10, p);
                volLabel.setText(getString(R.string.volume, a.volume));
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        soundBox.addView(vol);
        // Formatter examples: 0 shows off, 30 shows 30 seconds, and 60, 120 and 300 show 1, 2 and
        // 5 minutes by whole-minute division.
        soundBox.addView(choice(R.string.ramp, new int[]{0, 30, 60, 120, 300}, a.rampSec,
                v -> v == 0 ? getString(R.string.off) : v < 60 ? getString(R.string.n_sec, v)
                        : getString(R.string.n_min, v / 60), v -> a.rampSec = v));
        Switch vibr = UI.toggle(this, a.vibrate);
        vibr.setOnCheckedChangeListener((b, on) -> a.vibrate = on);
        soundBox.addView(UI.item(this, getString(R.string.vibration), null, vibr));
        body.addView(soundBox);

        // Schlummern
        body.addView(UI.section(this, getString(R.string.snooze)));
        LinearLayout sn = UI.card(this);
        sn.addView(choice(R.string.snooze_len, new int[]{3, 5, 9, 10, 15, 20}, a.snoozeMin,
                v -> getString(R.string.n_min, v), v -> a.snoozeMin = v));
        // 0 shows the no-snooze text, and any other count shows as for example "3×".
        sn.addView(choice(R.string.snooze_max, new int[]{0, 1, 2, 3, 5, 10}, a.snoozeMax,
                v -> v == 0 ? getString(R.string.no_snooze) : v + "×", v -> a.snoozeMax = v));
        Switch shrink = UI.toggle(this, a.snoozeShrink);
        shrink.setOnCheckedChangeListener((b, on) -> a.snoozeShrink = on);
        sn.addView(UI.item(this, getString(R.string.snooze_shrink), getString(R.string.snooze_shrink_sub),
                shrink));
        body.addView(sn);

        // Aufgabe
        body.addView(UI.section(this, getString(R.string.mission_section)));
        LinearLayout mi = UI.card(this);
        View miItem = UI.item(this, getString(R.string.mission), missionText(), null);
        miItem.setOnClickListener(v -> pickMission());
        mi.addView(miItem);
        // The mission rows below the picker appear only when a mission is set; the anti-cheat note
        // is shown in every case.
        if (!"none".equals(a.mission)) {
            // Keine Schwierigkeitsstufe für Tippen und Scannen
            if (!"type".equals(a.mission) && !"scan".equals(a.mission))
                mi.addView(choice(R.string.difficulty, new int[]{1, 2, 3}, a.level,
                        v -> getString(v == 1 ? R.string.easy : v == 2 ? R.string.medium : R.string.hard),
                        v -> a.level = v));
            if ("scan".equals(a.mission)) {
                View codeItem = UI.item(this, getString(R.string.scan_register),
                        a.scanCode.isEmpty() ? getString(R.string.scan_none)
                                : getString(R.string.scan_saved, a.scanCode), null);
                // Opens the scanner directly; the code comes back through onActivityResult with
                // REQ_SCAN.
                codeItem.setOnClickListener(v -> startActivityForResult(
                        new Intent(this, ScanActivity.class), REQ_SCAN));
                mi.addView(codeItem);
            }
            Switch mOnSnooze = UI.toggle(this, a.missionForSnooze);
            mOnSnooze.setOnCheckedChangeListener((b, on) -> a.missionForSnooze = on);
            mi.addView(UI.item(this, getString(R.string.mission_snooze),
                    getString(R.string.mission_snooze_sub), mOnSnooze));
        }
        TextView anti = UI.text(this, getString(R.string.anticheat_note), 12, 0,
                0x6bffffff);
        anti.setPadding(0, UI.dp(this, 6), 0, 0);
        anti.setLineSpacing(0, 1.2f);
        mi.addView(anti);
        body.addView(mi);

        // Smartes Wecken
        body.addView(UI.section(this, getString(R.string.smart_section)));
        LinearLayout smartBox = UI.card(this);
        smartBox.addView(choice(R.string.smart_wake, new int[]{0, 10, 20, 30, 45}, a.smartWindow,
                v -> v == 0 ? getString(R.string.off) : getString(R.string.n_min, v),
                v -> a.smartWindow = v));
        TextView tn = UI.text(this, getString(R.string.smart_note), 12, 0, 0x6bffffff);
        tn.setLineSpacing(0, 1.2f);
        tn.setPadding(0, 0, 0, UI.dp(this, 8));
        smartBox.addView(tn);
        smartBox.addView(UI.divider(this));
        smartBox.addView(choice(R.string.sunrise, new int[]{0, 10, 20, 30}, a.sunrise,
                v -> v == 0 ? getString(R.string.off) : getString(R.string.n_min, v),
                v -> a.sunrise = v));
        TextView sunriseNote = UI.text(this, getString(R.string.sunrise_note), 12, 0,
                0x6bffffff);
        sunriseNote.setLineSpacing(0, 1.2f);
        sunriseNote.setPadding(0, 0, 0, UI.dp(this, 8));
        smartBox.addView(sunriseNote);
        smartBox.addView(UI.divider(this));
        Switch brf = UI.toggle(this, a.briefing);
        brf.setOnCheckedChangeListener((b, on) -> {
            a.briefing = on;
            // Standort und Kalender erst fragen, wenn es eingeschaltet wird
            if (on) askBriefingPerms();
        });
        smartBox.addView(UI.item(this, getString(R.string.briefing), getString(R.string.briefing_sub), brf));
        smartBox.addView(UI.divider(this));
        smartBox.addView(choice(R.string.wake_check, new int[]{0, 3, 5, 10}, a.wakeCheck,
                v -> v == 0 ? getString(R.string.off) : getString(R.string.after_n_min, v),
                v -> a.wakeCheck = v));
        TextView wc = UI.text(this, getString(R.string.wake_check_note), 12, 0, 0x6bffffff);
        wc.setLineSpacing(0, 1.2f);
        smartBox.addView(wc);
        body.addView(smartBox);

        // Tage aus
        body.addView(UI.section(this, getString(R.string.days_off)));
        LinearLayout off = UI.card(this);
        Switch hol = UI.toggle(this, a.skipHolidays);
        hol.setOnCheckedChangeListener((b, on) -> { a.skipHolidays = on; updateUntil(); });
        // Holidays.STATE_NAMES is indexed by the position of the stored state in Holidays.STATES,
        // so the two arrays must stay in the same order.
        off.addView(UI.item(this, getString(R.string.skip_holidays),
                getString(R.string.skip_holidays_sub,
                        Holidays.STATE_NAMES[Arrays.asList(Holidays.STATES)
                                .indexOf(Store.state(this))]), hol));
        Switch shft = UI.toggle(this, a.shift);
        shft.setOnCheckedChangeListener((b, on) -> {
            a.shift = on;
            // Turning shift on also turns holiday skipping off, and a render is needed because the
            // time picker and day rows appear or vanish. Turning shift off leaves holiday skipping
            // off.
            if (on) a.skipHolidays = false; // Schichtwecker ohne Feiertagspause
            render();
        });
        off.addView(UI.item(this, getString(R.string.shift_alarm), getString(R.string.shift_toggle_sub),
                shft));
        body.addView(off);

        // Probealarm + Sichern
        TextView test = UI.button(this, getString(R.string.test_now), false);
        // save(false) stores and schedules without closing the screen, then testRing gets the
        // alarm's id.
        test.setOnClickListener(v -> { save(false); MainActivity.testRing(this, a.id); });
        body.addView(test, UI.lpm(this, -1, -2, 24));
        TextView save2 = UI.button(this, getString(R.string.save), true);
        save2.setOnClickListener(v -> save());
        body.addView(save2, UI.lpm(this, -1, -2, 12));
        if (!isNew) {
            TextView del = UI.button(this, getString(R.string.delete), false);
            del.setTextColor(0xffff7a6b);
            del.setOnClickListener(v -> new AlertDialog.Builder(this,
                    android.R.style.Theme_Material_Dialog_Alert)
                    .setMessage(R.string.delete_q)
                    .setPositiveButton(R.string.delete, (d, w) -> {
                        // Deletes the stored alarm, then reschedules all alarms so the deleted one
                        // can no longer fire, then closes.
                        Store.delete(this, a.id);
                        Scheduler.scheduleAll(this);
                        finish();
                    })
                    .setNegativeButton(R.string.cancel, null).show());
            body.addView(del, UI.lpm(this, -1, -2, 12));
        }
    }

    /** Chip-Reihe für einen Zahlenwert. */
    private View choice(int labelId, int[] values, int selected, IntFunction<String> fmt, IntConsumer set) {
        // Builds a labelled, sideways-scrolling row of chips, one per value. It highlights the
        // chip equal to selected, so a stored value that is not in values leaves no chip
        // highlighted.
        LinearLayout box = UI.col(this);
        box.setPadding(0, UI.dp(this, 12), 0, UI.dp(this, 10));
        box.addView(UI.text(this, getString(labelId), 15, 1, 0xffffffff));
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = UI.row(this);
        row.setPadding(0, UI.dp(this, 10), 0, 0);
        TextView[] chips = new TextView[values.length];
        for (int i = 0; i < values.length; i++) {
            final int v = values[i];
            chips[i] = UI.chip(this, fmt.apply(v), v == selected);
            // A tap hands the value to set, re-highlights only the chips in this row without a
            // full render, and refreshes the preview, since options such as the smart window can
            // move the next ring.
            chips[i].setOnClickListener(vv -> {
                set.accept(v);
                for (int j = 0; j < chips.length; j++) UI.setChip(chips[j], values[j] == v);
                updateUntil();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginEnd(UI.dp(this, 8));
            row.addView(chips[i], lp);
        }
        hs.addView(row);
        box.addView(hs);
        return box;
    }

    private void updateUntil() {
        // Guards the calls made before render() has created until.
        if (until == null) return;
        Alarm probe = a.copy();
        // The preview uses a copy forced to enabled with no skip, the same state that save()
        // writes, so a disabled or skipped alarm still shows when it would ring once saved.
        probe.enabled = true;
        probe.skipUntil = 0;
        long next = Rules.next(probe, System.currentTimeMillis(), Store.ctx(this));
        // A result of 0 or less from Rules.next is shown as "never", for example when no day is
        // selected in some rule sets.
        until.setText(next > 0 ? getString(R.string.rings_in, Fmt.until(this, next))
                + " · " + Fmt.when(this, next) : getString(R.string.never));
    }

    private String missionText() {
        switch (a.mission) {
            case "math": return getString(R.string.m_math_long);
            case "shake": return getString(R.string.m_shake_long);
            case "steps": return getString(R.string.m_steps_long);
            case "type": return getString(R.string.m_type_long);
            case "scan": return getString(R.string.m_scan_long);
            // Any unknown mission key, including "none", falls back to the "no mission" text.
            default: return getString(R.string.m_none_long);
        }
    }

    private void pickMission() {
        String[] keys = Missions.TYPES;
        // These labels are listed in a fixed order: none, math, shake, type, scan, steps. They
        // must match Missions.TYPES position by position, because the picked index is used on
        // keys.
        String[] labels = {getString(R.string.m_none_long), getString(R.string.m_math_long),
                getString(R.string.m_shake_long), getString(R.string.m_type_long),
                getString(R.string.m_scan_long), getString(R.string.m_steps_long)};
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.mission)
                .setSingleChoiceItems(labels, Arrays.asList(keys).indexOf(a.mission),
                        (d, which) -> {
                            a.mission = keys[which];
                            d.dismiss();
                            // Kamera erst fragen, wenn der Scan gewählt wird
                            if ("scan".equals(a.mission)) {
                                // Without camera permission, the request goes out as REQ_CAM and
                                // onRequestPermissionsResult opens the scanner; with permission,
                                // the scanner opens only if no code is saved yet.
                                if (!Briefing.has(this, Manifest.permission.CAMERA)) {
                                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                                            REQ_CAM);
                                } else if (a.scanCode.isEmpty())
                                    startActivityForResult(new Intent(this, ScanActivity.class),
                                            REQ_SCAN);
                            }
                            // Rebuilds right away so the difficulty, scan and snooze-mission rows
                            // match the new mission, even while a permission prompt is open.
                            render();
                        }).show();
    }

    /** Fragt Standort und Kalender an, soweit noch nicht erlaubt. */
    private void askBriefingPerms() {
        List<String> need = new ArrayList<>();
        if (!Briefing.has(this, Manifest.permission.ACCESS_COARSE_LOCATION))
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!Briefing.has(this, Manifest.permission.READ_CALENDAR))
            need.add(Manifest.permission.READ_CALENDAR);
        // Asks for only the permissions still missing, in one request under code 20;
        // onRequestPermissionsResult returns early for any code other than REQ_CAM.
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), 20);
    }

    static final int REQ_CAM = 12;

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Only the camera request from pickMission is handled here.
        if (code != REQ_CAM) return;
        // Only the first result is checked, since REQ_CAM asks for the camera alone.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            if (a.scanCode.isEmpty()) startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN);
        } else {
            Toast.makeText(this, R.string.cam_needed, Toast.LENGTH_LONG).show();
            // A refused or empty result switches the mission to math, and a render removes the
            // scan rows.
            a.mission = "math";
            render();
        }
    }

    // ── Weckton ─────────────────────────────────────────────────
    static final String[] SOUNDS = {"raw:morgenlicht", "raw:vogelchor", "raw:glocke", "raw:sanft",
            "raw:wecker_klassik", "raw:energie"};
    /**
     * Same order as SOUNDS: entry i is the display name of SOUNDS[i].
     */
    static final int[] SOUND_NAMES = {R.string.s_morgenlicht, R.string.s_vogel, R.string.s_glocke,
            R.string.s_sanft, R.string.s_klassik, R.string.s_energie};
    static final int REQ_TONE = 10;

    static final int REQ_SCAN = 11;

    /**
     * Resolves a stored sound key in this order: "silent", one of the built-in "raw:" keys, then a
     * ringtone URI whose title is looked up. If none of these works, the generic system label is
     * used.
     */
    String soundName(String key) {
        if ("silent".equals(key)) return getString(R.string.s_silent);
        for (int i = 0; i < SOUNDS.length; i++)
            if (SOUNDS[i].equals(key)) return getString(SOUND_NAMES[i]);
        // Systemton: Namen nachschlagen
        try {
            Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(key));
            if (r != null) return r.getTitle(this);
        } catch (Exception ignored) {}
        return getString(R.string.s_system);
    }

    private void pickSound() {
        // Dialog entries: one per built-in sound, then "pick a system tone" at index
        // SOUNDS.length, then "silent" at SOUNDS.length + 1 (indices 6 and 7 with six built-ins).
        String[] names = new String[SOUNDS.length + 2];
        for (int i = 0; i < SOUNDS.length; i++) names[i] = "♪  " + getString(SOUND_NAMES[i]);
        names[SOUNDS.length] = "📱  " + getString(R.string.s_system_pick);
        names[SOUNDS.length + 1] = "📳  " + getString(R.string.s_silent);
        int sel = Arrays.asList(SOUNDS).indexOf(a.sound);
        if ("silent".equals(a.sound)) sel = SOUNDS.length + 1;
        else if (sel < 0) sel = SOUNDS.length; // eigener Systemton
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.ringtone)
                .setSingleChoiceItems(names, sel, (dd, which) -> {
                    // Picking a built-in tone keeps the dialog open and plays it, so the user can
                    // try several tones.
                    if (which < SOUNDS.length) {
                        a.sound = SOUNDS[which];
                        play(SOUNDS[which]);
                    } else if (which == SOUNDS.length) {
                        // Vorhören anhalten, bevor der System-Picker öffnet
                        stopPreview();
                        // Dismissing also runs the dismiss listener below, which stops the preview
                        // and renders once more.
                        dd.dismiss();
                        Intent it = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                        RingtoneManager.TYPE_ALL)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                        // Passes the current system tone so the picker opens on it; built-in and
                        // silent keys are not URIs and are left out.
                        if (a.sound.startsWith("content:"))
                            it.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                    Uri.parse(a.sound));
                        // If no app handles the picker intent, a short toast appears and the sound
                        // stays as it was.
                        try { startActivityForResult(it, REQ_TONE); }
                        catch (Exception e) { Toast.makeText(this, "–", Toast.LENGTH_SHORT).show(); }
                    } else {
                        a.sound = "silent";
                        // Silent also turns vibration on, so the alarm still gives some signal.
                        a.vibrate = true; // lautlos heißt: nur vibrieren
                        stopPreview();
                    }
                })
                .setPositiveButton(R.string.ok, (dd, w) -> { stopPreview(); render(); })
                // Schließen heißt auch „fertig"
                .setOnDismissListener(dd -> { stopPreview(); render(); })
                .show();
    }

    /** Vorhören über den Wecker-Audiokanal. */
    private void play(String key) {
        // Stops any running preview first, so only one player exists at a time.
        stopPreview();
        try {
            // substring(4) strips the "raw:" prefix, so "raw:glocke" looks up the raw resource
            // "glocke".
            int res = getResources().getIdentifier(key.substring(4), "raw", getPackageName());
            preview = new MediaPlayer();
            preview.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build());
            AssetFileDescriptor afd = getResources().openRawResourceFd(res);
            preview.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has it.
            afd.close();
            preview.prepare();
            preview.start();
        } catch (Exception ignored) {}
    }

    private void stopPreview() {
        if (preview != null) {
            // stop() can throw on a player that never prepared; release() is inside the same try,
            // and preview is cleared either way.
            try { preview.stop(); preview.release(); } catch (Exception ignored) {}
            preview = null;
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_TONE && res == RESULT_OK && data != null) {
            Uri u = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // If the picker returns no URI, the old sound is kept, but the screen still renders
            // again.
            if (u != null) a.sound = u.toString();
            render();
        } else if (req == REQ_SCAN && res == RESULT_OK && data != null) {
            a.scanCode = data.getStringExtra("code");
            // A missing "code" extra is stored as an empty string, because other code here calls
            // a.scanCode.isEmpty().
            if (a.scanCode == null) a.scanCode = "";
            render();
        }
    }

    private void save() { save(true); }

    private void save(boolean finish) {
        // Ohne Kamera kein Scan: auf Rechnen ausweichen
        if ("scan".equals(a.mission) && !Briefing.has(this, Manifest.permission.CAMERA))
            a.mission = "math";
        // Saving always enables the alarm and clears any skip, which matches the probe used in
        // updateUntil().
        a.enabled = true;
        a.skipUntil = 0;
        // Beim Speichern ein laufendes Schlummern verwerfen
        Store.clearSnooze(this, a.id);
        Store.put(this, a);
        isNew = false;
        // Reschedules all alarms, not just this one, and then asks for this alarm's next time,
        // which is used only for the toast.
        Scheduler.scheduleAll(this);
        long next = Scheduler.nextFor(this, a, Store.ctx(this), System.currentTimeMillis());
        // With finish false, as in the test button, no toast appears and the screen stays open.
        if (finish) {
            Toast.makeText(this, next > 0
                    ? getString(R.string.rings_in, Fmt.until(this, next))
                    : getString(R.string.never), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /** Nach dem Schichtplan-Editor die Vorausschau auffrischen. */
    @Override protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, when until already exists; only shift alarms need it,
        // since just the shift plan can change while this screen is in the background.
        if (a.shift) updateUntil();
    }

    @Override protected void onDestroy() {
        // Releases the preview player so the sound does not outlive the screen.
        stopPreview();
        super.onDestroy();
    }
}
