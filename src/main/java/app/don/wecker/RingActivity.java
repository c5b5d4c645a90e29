/*
 * Shows the full-screen page while RingService rings, and picks what to draw from that service's
 * static mode, running flag and alarm id: an alarm page, a wellness check or a finished timer.
 * render rebuilds the page from that shared state. On the alarm page, snooze and stop either act
 * at once through Ringing or start a mission, whose completion goes through missionDone to a
 * snooze or to afterDismiss. Every page is built by page(), which keeps the gradient as child 0 of
 * root and first stops sensors and the camera. A one-second tick updates the clock and gradient
 * and closes the screen once ringing stops, unless an after-dismiss briefing, loaded off the main
 * thread and read aloud, is showing.
 */
package app.don.wecker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Full-screen ringing screen.
 *
 * A clock on a slowly breathing gradient, one obvious button to stop. Only
 * if a mission is armed does stopping turn into the dance — the button
 * becomes a mission entry.
 *
 * While it rings, Back and the volume keys are blocked.
 */
public class RingActivity extends Activity implements SensorEventListener {

    // the currently open instance, if any
    private static WeakReference<RingActivity> current = new WeakReference<>(null);

    /** Re-renders the open ringing screen, if there is one. */
    static void refreshIfOpen() {
        // Reads the weak reference that onCreate sets and onDestroy clears. With no open instance
        // it does nothing; otherwise render is posted to the UI thread, so any thread may call
        // this.
        RingActivity a = current.get();
        if (a != null) a.runOnUiThread(a::render);
    }

    /**
     * Main-looper handler that carries the clock tick, the wellness countdown, the two-minute
     * mission fallback and the four-minute briefing close; onDestroy drops all of them at once.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private final Random rnd = new Random();
    private FrameLayout root;
    private TextView clock, counter;
    private ProgressBar bar;
    /**
     * Camera view of the scan mission, non-null only while that page is up; page(), missionDone
     * and onDestroy release it.
     */
    private Scanner scanner;
    /**
     * Looked up in motionMission; stopSensors unregisters this activity from it.
     */
    private SensorManager sm;

    private Alarm alarm;
    private int id;
    private String missionType;
    /**
     * Set only by the fallback button; once true, every later maths mission in this activity uses
     * level 3 instead of the alarm's level.
     */
    private boolean alarmLevelBoost;
    private Missions.MathTask task;
    private Missions.ShakeCounter shake;
    private Missions.StepCounter steps;
    /**
     * Target count of the current shake or step mission, used both in the counter text and as the
     * progress bar's maximum.
     */
    private int need;
    private long missionStart;
    /**
     * missionForSnooze tells missionDone whether a finished mission snoozes or dismisses.
     * inMission and inBriefing stop onNewIntent from redrawing over a mission or briefing, and
     * inBriefing also keeps the clock tick and render from closing the screen after ringing ends.
     */
    private boolean missionForSnooze, inMission, inBriefing;
    private TextToSpeech tts;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(L.wrap(base));
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);

        UI.overLock(this);
        // Keeps the display on for as long as this window is shown, so the ringing page does not
        // time out to black.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UI.window(this);
        UI.immersive(this);
        // Registers this instance for refreshIfOpen; a newer instance simply replaces an older one
        // here.
        current = new WeakReference<>(this);

        root = new FrameLayout(this);
        // The gradient is added first and stays child 0 of root; page() removes only the children
        // above it, so it survives every page change.
        dawn = new Dawn(this);
        root.addView(dawn, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // The first page is drawn at once; the tick then repeats every second until the screen
        // closes.
        render();
        h.post(clockTick);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A repeat alarm comes in while we may be in a mission or a briefing —
        // do not overwrite that.
        if (!inMission && !inBriefing) render();
    }

    // ------------------------------------------------------------ frame --

    private Dawn dawn;

    /**
     * Refreshes whichever clock view the current page assigned (alarm page, timer page or
     * briefing) and advances the gradient, then decides whether the screen should stay open.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            // clock stays null until a page assigns it, so an early tick skips the text.
            if (clock != null) clock.setText(
                DateFormat.getTimeInstance(DateFormat.SHORT, L.locale(RingActivity.this))
                    .format(new Date()));
            // The colour breathes — quietly, slowly, like a sunrise.
            dawn.phase = System.currentTimeMillis() % 20000 / 20000f;
            // phase runs from 0 up to just under 1 over each 20-second window; a time ending in 15
            // 000 ms gives 15000 % 20000 / 20000 = 0.75. invalidate makes onDraw pick up the new
            // value.
            dawn.invalidate();

            // The timer rings to the same screen — when the service is gone,
            // there is nothing left to watch here.
            if (!RingService.running && !inBriefing) { finish(); return; }
            // Reached only when the screen stays open, so the early return above ends the loop;
            // onDestroy removes any pending run.
            h.postDelayed(this, 1000);
        }
    };

    /** A slowly breathing gradient background. */
    static final class Dawn extends View {
        /**
         * One Paint reused for every draw; only its shader is replaced each frame.
         */
        final Paint p = new Paint();
        /**
         * Position in the breathing cycle, from 0 to below 1, written by clockTick.
         */
        float phase;
        Dawn(Context c) { super(c); }

        @Override protected void onDraw(Canvas canvas) {
            // k maps phase through a sine onto 0..1: phase 0 gives 0.5, 0.25 gives 1, 0.75 gives
            // 0. Each band's colour is then mixed between its two shades by k.
            float k = (float) (0.5 + 0.5 * Math.sin(phase * Math.PI * 2));
            int top = SunriseActivity.mix(0xFF0B1030, 0xFF1A1440, k);
            int mid = SunriseActivity.mix(0xFF3A1E4A, 0xFF4A2450, k);
            int bot = SunriseActivity.mix(0xFFB8542A, 0xFFE0783A, k);
            // Rebuilt on each draw because the gradient's end point is the current height; colour
            // stops sit at the top, 60% down and the bottom, clamped beyond.
            p.setShader(new LinearGradient(0, 0, 0, getHeight(),
                new int[]{ top, mid, bot }, new float[]{ 0, .6f, 1 },
                Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), p);
        }
    }

    /**
     * Called on each interaction with a page or mission. It stamps RingService.lastTouch and moves
     * RingService.quietUntil to 30 seconds from now, so each tap, keystroke or counted motion
     * extends that window again.
     */
    private void touch() {
        RingService.lastTouch = System.currentTimeMillis();
        RingService.quietUntil = System.currentTimeMillis() + 30_000; // half a minute more
    }

    /**
     * Removes everything above the background, stops motion sensors and releases the camera before
     * building a fresh scrollable column, so no listener from the old page keeps running.
     * fillViewport lets grow spacers push buttons to the bottom when content is short; the caller
     * fills the returned column.
     */
    private LinearLayout page() {
        while (root.getChildCount() > 1) root.removeViewAt(1);
        stopSensors();
        if (scanner != null) { scanner.release(); scanner = null; }
        final ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout col = UI.col(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = UI.dp(this, 24);
        col.setPadding(p, UI.dp(this, 56), p, UI.dp(this, 40));
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        return col;
    }

    /**
     * Returns a 1-pixel-wide spacer: with grow it has zero height and weight 1, soaking up free
     * space; otherwise its height is dp converted to pixels.
     */
    private View spacer(int dp, boolean grow) {
        View v = new View(this);
        v.setLayoutParams(grow ? new LinearLayout.LayoutParams(1, 0, 1)
                               : new LinearLayout.LayoutParams(1, UI.dp(this, dp)));
        return v;
    }

    /**
     * Reads RingService.alarmId and mode afresh on each call, so a repeat alarm arriving via
     * onNewIntent or refreshIfOpen redraws for the alarm now ringing.
     */
    void render() {
        // Nothing rings any more: close, unless a briefing is showing.
        if (!RingService.running) {
            if (!inBriefing) finish();
            return;
        }
        // A redraw abandons any running mission; page() below also stops its sensors and camera.
        inMission = false;
        id = RingService.alarmId;
        // alarm may be null; the label, snooze block and armed flag below all check for that.
        alarm = Store.get(this, id);

        // MODE_CHECK is the wellness check and MODE_TIMER the finished timer; any other mode shows
        // the alarm page.
        if (RingService.mode == RingService.MODE_CHECK) { renderCheck(); return; }
        if (RingService.mode == RingService.MODE_TIMER) { renderTimer(); return; }

        LinearLayout col = page();

        // Assigned to the field so clockTick keeps this large clock current.
        clock = UI.text(this, "", 92, 3, 0xFFFFFFFF);
        clock.setGravity(Gravity.CENTER);
        clock.setText(DateFormat.getTimeInstance(DateFormat.SHORT, L.locale(this)).format(new Date()));
        col.addView(spacer(20, false));
        col.addView(clock);

        // The skeleton asks the platform for the locale's best order of weekday, day and month
        // name, rather than a fixed pattern.
        TextView date = UI.text(this,
            new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(L.locale(this), "EEEEdMMMM"), L.locale(this))
                .format(new Date()),
            17, 0, 0xADFFFFFF);
        date.setGravity(Gravity.CENTER);
        date.setPadding(0, UI.dp(this, 8), 0, 0);
        col.addView(date);

        // Falls back to the good-morning text when there is no alarm or its label is empty.
        TextView label = UI.text(this,
            alarm != null && !alarm.label.isEmpty() ? alarm.label : getString(R.string.good_morning),
            24, 1, 0xFFFFFFFF);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, UI.dp(this, 28), 0, 0);
        col.addView(label);

        col.addView(spacer(0, true));

        // Snoozes already taken for this alarm id; it feeds Rules.canSnooze, the snooze length
        // shown and the remaining count.
        int done = Store.snoozeCount(this, id);
        // Armed means the alarm exists and its mission is anything other than "none"; an
        // unrecognised type still counts as armed and then finishes at once through showMission's
        // default.
        boolean armed = alarm != null && !"none".equals(alarm.mission);

        // Snooze only when the alarm allows it.
        if (alarm != null && Rules.canSnooze(alarm, done)) {
            TextView snooze = UI.button(this,
                getString(R.string.snooze_n, Rules.snoozeLength(alarm, done)), false);
            snooze.setTextSize(20);
            snooze.setMinHeight(UI.dp(this, 76));
            // With a mission armed and required for snoozing, the snooze waits for that mission;
            // otherwise Ringing.snooze runs and the screen closes.
            snooze.setOnClickListener(v -> {
                if (armed && alarm.missionForSnooze) startMission(true);
                else { Ringing.snooze(this, id); finish(); }
            });
            col.addView(snooze, UI.lpm(this, -1, -2, 40));

            // Remaining snoozes are snoozeMax − done; a maximum of 3 with 1 taken gives 2, used
            // both to pick the plural form and as the number shown.
            TextView left = UI.text(this, getResources().getQuantityString(
                R.plurals.snoozes_left, alarm.snoozeMax - done, alarm.snoozeMax - done),
                13, 0, 0x6BFFFFFF);
            left.setGravity(Gravity.CENTER);
            left.setPadding(0, UI.dp(this, 8), 0, 0);
            col.addView(left);
        } else if (alarm != null && alarm.snoozeMax > 0) {
            // Reached when snoozing is not allowed now but the alarm has a nonzero maximum, so it
            // says none are left; alarms with no snooze at all show nothing here.
            TextView none = UI.text(this, getString(R.string.no_snooze_left),
                14, 0, 0xADFFFFFF);
            none.setGravity(Gravity.CENTER);
            col.addView(none, UI.lpm(this, -1, -2, 40));
        }

        // The one button to stop. With a mission, it becomes the mission.
        TextView stop = UI.button(this,
            armed ? getString(R.string.dismiss_mission, missionName(alarm.mission))
                  : getString(R.string.dismiss), true);
        stop.setTextSize(19);
        stop.setMinHeight(UI.dp(this, 68));
        // Armed alarms start the dismissal mission; otherwise the alarm is dismissed at once with
        // zero mission seconds.
        stop.setOnClickListener(v -> {
            if (armed) startMission(false);
            else afterDismiss(0);
        });
        col.addView(stop, UI.lpm(this, -1, -2, 16));
    }

    /**
     * Maps mission keys to display names; any unrecognised key gets the no-mission name.
     */
    String missionName(String type) {
        switch (type) {
            case "math":  return getString(R.string.m_math);
            case "shake": return getString(R.string.m_shake);
            case "steps": return getString(R.string.m_steps);
            case "type":  return getString(R.string.m_type);
            case "scan":  return getString(R.string.m_scan);
            default:      return getString(R.string.m_none);
        }
    }

    // --------------------------------------------------------- missions --

    private void startMission(boolean forSnooze) {
        // Marks a mission as running, records whether it serves a snooze, and stamps missionStart,
        // from which missionDone computes the seconds passed on to dismissal.
        inMission = true;
        missionForSnooze = forSnooze;
        missionStart = System.currentTimeMillis();
        touch();

        // missionType holds the mission actually on screen: it starts as the alarm's own and each
        // fallback rewrites it to "math", which also voids any pending fallback offer.
        missionType = alarm.mission;
        if ("scan".equals(missionType) && !Briefing.has(this, Manifest.permission.CAMERA))
            missionType = "math"; // cannot scan without the camera permission

        showMission(missionType, 0);
    }

    /**
     * Fresh page via page() with a centred title; every mission screen starts from here.
     */
    private LinearLayout missionPage(String title) {
        LinearLayout col = page();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView t = UI.text(this, title, 22, 2, 0xFFFFFFFF);
        t.setGravity(Gravity.CENTER);
        col.addView(t);
        return col;
    }

    /**
     * Dispatches to the mission builder; the default case completes the mission immediately.
     */
    private void showMission(String type, int step) {
        touch();
        switch (type) {
            case "math":  mathMission(step);    break;
            case "shake": motionMission(true);  break;
            case "steps": motionMission(false); break;
            case "type":  typeMission();        break;
            case "scan":  scanMission();        break;
            default: missionDone();
        }
        // Scanning or walking may be impossible where the user is: after two
        // minutes, offer switching to maths.
        if (("scan".equals(type) || "steps".equals(type)) && root.getChildCount() > 1) {
            // Scheduled only for scan and steps, and only if the mission left a page above the
            // background. After 120 s it bails out if the mission ended (inMission false) or
            // changed (missionType differs), otherwise it appends a maths button to the topmost
            // page's column.
            h.postDelayed(() -> {
                if (!inMission || !type.equals(missionType)) return;
                LinearLayout col = (LinearLayout)
                    ((ScrollView) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
                TextView b = UI.button(this, getString(R.string.mission_fallback), false);
                // The fallback also sets alarmLevelBoost, so maths from here on runs at level 3
                // whatever the alarm's level.
                b.setOnClickListener(v -> { missionType = "math"; alarmLevelBoost = true; showMission("math", 0); });
                col.addView(b, UI.lpm(this, -1, -2, 20));
            }, 120_000);
        }
    }

    // maths

    private void mathMission(int step) {
        // Level 3 after a fallback, otherwise the alarm's own level.
        int level = alarmLevelBoost ? 3 : alarm.level;
        // step counts from 0 while the title shows step + 1 of total.
        int total = Missions.mathCount(level);
        LinearLayout col = missionPage(getString(R.string.math_title, step + 1, total));

        // A fresh random task per step; the field keeps it for the check button.
        task = Missions.math(rnd, level);

        TextView q = UI.text(this, task.question + " = ?", 40, 2, 0xFFFFFFFF);
        q.setGravity(Gravity.CENTER);
        q.setTextDirection(View.TEXT_DIRECTION_LTR); // keep the sum left to right in RTL locales
        col.addView(q, UI.lpm(this, -1, -2, 36));

        TextView input = UI.text(this, "", 44, 3, 0xFFFFB35C);
        input.setGravity(Gravity.CENTER);
        input.setMinHeight(UI.dp(this, 64));
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        col.addView(input, UI.lpm(this, -1, -2, 16));

        // Own keypad with Latin digits, always laid out left to right.
        StringBuilder ans = new StringBuilder();
        // The minus key shows U+2212, but the builder stores an ASCII '-' so that Integer.parseInt
        // can read it; the key's click converts it back for display only.
        String[][] keys = {{"1","2","3"},{"4","5","6"},{"7","8","9"},{"−","0","⌫"}};
        // The pad is forced left to right so key order stays the same in right-to-left locales.
        LinearLayout pad = UI.col(this);
        pad.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        for (String[] row : keys) {
            LinearLayout r = UI.row(this);
            for (String k : row) {
                TextView b = UI.button(this, k, false);
                b.setTextSize(26);
                b.setMinHeight(UI.dp(this, 64));
                // Backspace drops the last character; minus is accepted only as the first
                // character; digits are added while fewer than six characters are held. Entries
                // thus stay within int range, e.g. at most "999999" or "-99999".
                b.setOnClickListener(v -> {
                    touch();
                    if (k.equals("⌫")) { if (ans.length() > 0) ans.setLength(ans.length() - 1); }
                    else if (k.equals("−")) { if (ans.length() == 0) ans.append('-'); }
                    else if (ans.length() < 6) ans.append(k);
                    // Only the display shows U+2212; the buffer keeps ASCII '-'.
                    input.setText(ans.toString().replace('-', '\u2212'));
                    // Resets the colour after a red wrong-answer message.
                    input.setTextColor(0xFFFFB35C);
                });
                LinearLayout.LayoutParams lp = UI.weight(1);
                lp.setMargins(UI.dp(this,5), UI.dp(this,5), UI.dp(this,5), UI.dp(this,5));
                r.addView(b, lp);
            }
            pad.addView(r);
        }
        col.addView(pad, UI.lpm(this, -1, -2, 18));

        TextView check = UI.button(this, getString(R.string.check), true);
        check.setOnClickListener(v -> {
            touch();
            int value;
            // Input that does not parse, such as empty or a lone minus, is ignored and the entry
            // stays as it is.
            try { value = Integer.parseInt(ans.toString()); } catch (Exception e) { return; }
            // A right answer rebuilds the page for the next step or finishes: with total 3, a
            // correct answer at step 2 gives next = 3 ≥ 3 and calls missionDone. A wrong one shows
            // a red message and clears the buffer, keeping the same task.
            if (value == task.answer) {
                int next = step + 1;
                if (next >= total) missionDone();
                else mathMission(next);
            } else {
                input.setTextColor(0xFFFF7A6B);
                input.setText(getString(R.string.wrong));
                ans.setLength(0);
            }
        });
        col.addView(check, UI.lpm(this, -1, -2, 12));
    }

    // shaking and stepping

    private void motionMission(boolean isShake) {
        // Motion missions always use the alarm's own level; alarmLevelBoost does not apply here.
        int level = alarm.level;
        need = isShake ? Missions.shakeCount(level) : Missions.stepCount(level);

        LinearLayout col = missionPage(getString(isShake ? R.string.shake_title : R.string.steps_title));

        TextView hint = UI.text(this, getString(isShake ? R.string.shake_hint : R.string.steps_hint),
            15, 0, 0xADFFFFFF);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, UI.dp(this, 10), 0, 0);
        col.addView(hint);

        counter = UI.text(this, "0 / " + need, 64, 3, 0xFFFFFFFF);
        counter.setGravity(Gravity.CENTER);
        counter.setTextDirection(View.TEXT_DIRECTION_LTR);
        col.addView(counter, UI.lpm(this, -1, -2, 48));

        // The bar's maximum is need, so it fills exactly when the mission completes.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(need);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFFFB35C));
        col.addView(bar, UI.lpm(this, -1, UI.dp(this, 10), 24));

        // Exactly one of shake and steps is set; onSensorChanged picks the counter by which one is
        // non-null.
        shake = isShake ? new Missions.ShakeCounter() : null;
        steps = isShake ? null : new Missions.StepCounter();

        // The accelerometer feeds both shake and step counting, registered at game rate.
        sm = getSystemService(SensorManager.class);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (s == null) { // no sensor — switch to maths
            missionType = "math";
            showMission("math", 0);
            return;
        }
        sm.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Each reading goes, with its timestamp, to the active counter's feed; only readings that feed
     * reports as a counted shake or step go on. The text caps at need, so 31 counted of 30 shows
     * 30 / 30. Sensors stop before missionDone so no later event counts again.
     */
    @Override public void onSensorChanged(SensorEvent e) {
        long now = System.currentTimeMillis();
        boolean counted = shake != null
            ? shake.feed(e.values[0], e.values[1], e.values[2], now)
            : (steps != null && steps.feed(e.values[0], e.values[1], e.values[2], now));
        if (!counted) return;

        touch();
        int n = shake != null ? shake.count : steps.count;
        counter.setText(Math.min(n, need) + " / " + need);
        bar.setProgress(n);
        if (n >= need) { stopSensors(); missionDone(); }
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    /**
     * Nulling both counters makes any event still arriving afterwards a no-op in onSensorChanged.
     */
    private void stopSensors() {
        if (sm != null) sm.unregisterListener(this);
        shake = null;
        steps = null;
    }

    // typing

    private void typeMission() {
        // A random sentence from the resource array; it must be non-empty for nextInt.
        String[] all = getResources().getStringArray(R.array.type_sentences);
        String sentence = all[rnd.nextInt(all.length)];

        LinearLayout col = missionPage(getString(R.string.type_title));

        TextView s = UI.text(this, sentence, 22, 1, 0xFFFFB35C);
        s.setGravity(Gravity.CENTER);
        s.setLineSpacing(0, 1.2f);
        col.addView(s, UI.lpm(this, -1, -2, 28));

        EditText box = new EditText(this);
        box.setTextColor(0xFFFFFFFF);
        box.setTextSize(19);
        box.setTypeface(UI.font(this, 0));
        box.setHint(R.string.type_hint);
        box.setHintTextColor(0x6BFFFFFF);
        // Plain character entry with no suggestions, so the keyboard does not complete the
        // sentence for the user.
        box.setInputType(InputType.TYPE_CLASS_TEXT
                         | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                         | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        box.setBackground(UI.glass(this, 16));
        box.setPadding(UI.dp(this,16), UI.dp(this,14), UI.dp(this,16), UI.dp(this,14));
        box.setLongClickable(false); // typing means typing, no pasting
        // Together with disabled long-click, these callbacks refuse the selection and insertion
        // menus, so no cut, copy or paste is offered.
        box.setCustomSelectionActionModeCallback(noActionMode());
        box.setCustomInsertionActionModeCallback(noActionMode());
        box.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void onTextChanged(CharSequence c, int a, int b, int d) { touch(); }
            // The whole text is checked by Missions.sentenceOk after every change; the mission
            // completes the moment it matches, without a submit button.
            @Override public void afterTextChanged(Editable e) {
                if (Missions.sentenceOk(e.toString(), sentence)) missionDone();
            }
        });
        col.addView(box, UI.lpm(this, -1, -2, 24));
        box.requestFocus();
        // Shows the keyboard and resizes the layout; missionDone hides it again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * onCreateActionMode returning false cancels the action mode, so no menu appears.
     */
    private ActionMode.Callback noActionMode() {
        return new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu x) { return false; }
            public boolean onPrepareActionMode(ActionMode m, Menu x) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem i) { return false; }
            public void onDestroyActionMode(ActionMode m) {}
        };
    }

    // scanning

    private void scanMission() {
        LinearLayout col = missionPage(getString(R.string.scan_title));

        // An empty scanCode accepts any code, and the hint says so.
        TextView hint = UI.text(this,
            alarm.scanCode.isEmpty() ? getString(R.string.scan_any) : getString(R.string.scan_hint),
            15, 0, 0xADFFFFFF);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, UI.dp(this, 10), 0, 0);
        col.addView(hint);

        FrameLayout box = new FrameLayout(this);
        // Clips the camera view to the rounded background's outline.
        box.setClipToOutline(true);
        box.setBackground(UI.round(0xFF000000, UI.dp(this,24)));
        scanner = new Scanner(this);
        box.addView(scanner, new FrameLayout.LayoutParams(-1, -1));
        col.addView(box, UI.lpm(this, -1, UI.dp(this, 360), 20));

        TextView err = UI.text(this, "", 15, 1, 0xFFFF7A6B);
        err.setGravity(Gravity.CENTER);
        col.addView(err, UI.lpm(this, -1, -2, 12));

        // torch for codes in the dark
        TextView torch = UI.button(this, getString(R.string.torch), false);
        torch.setOnClickListener(v -> { touch(); scanner.toggleTorch(); });
        col.addView(torch, UI.lpm(this, -1, -2, 12));

        // A null code switches to maths; otherwise the mission completes when scanCode is empty or
        // matches exactly. A wrong code only shows the error and leaves the mission open.
        scanner.setOnCode(code -> {
            touch();
            if (code == null) { missionType = "math"; showMission("math", 0); return; }
            if (alarm.scanCode.isEmpty() || alarm.scanCode.equals(code)) missionDone();
            else err.setText(getString(R.string.scan_wrong));
        });
    }

    // ---------------------------------------------------------- finished --

    private void missionDone() {
        // Stops sensors, releases the camera and hides the keyboard first, so nothing from the
        // mission outlives it.
        stopSensors();
        if (scanner != null) { scanner.release(); scanner = null; }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Whole seconds since startMission, truncated: 95 400 ms gives 95.
        int secs = (int) ((System.currentTimeMillis() - missionStart) / 1000);
        inMission = false;
        if (missionForSnooze) { Ringing.snooze(this, id); finish(); }
        else afterDismiss(secs);
    }

    /**
     * Dismisses through Ringing with the mission seconds, then either closes or, when the alarm
     * asks for it, shows a waiting page and builds the briefing.
     */
    private void afterDismiss(int secs) {
        Alarm a = alarm;
        Ringing.dismiss(this, id, secs);

        // The morning briefing, when the alarm asks for it.
        if (a != null && a.briefing) {
            // Keeps clockTick, render and the new-intent handler from closing or replacing this
            // page after ringing stops.
            inBriefing = true;
            LinearLayout col = page();
            TextView wait = UI.text(this, getString(R.string.good_morning), 34, 2, 0xFFFFFFFF);
            wait.setGravity(Gravity.CENTER);
            col.addView(wait);
            TextView t = UI.text(this, getString(R.string.loading_brief), 15, 0, 0xADFFFFFF);
            t.setGravity(Gravity.CENTER);
            col.addView(t, UI.lpm(this, -1, -2, 12));

            Context app = getApplicationContext();
            // The briefing is built on a background thread with the application context, and the
            // result is handed back to the UI thread.
            new Thread(() -> {
                Briefing.Result r = Briefing.build(app);
                runOnUiThread(() -> showBriefing(r));
            }).start();
            // Close on its own after four minutes.
            h.postDelayed(this::finish, 4 * 60_000);
            // The screen stays open for the briefing; finish comes from the thanks button or the
            // four-minute timer.
            return;
        }
        finish();
    }

    private void showBriefing(Briefing.Result r) {
        // Drops a result that arrives after the screen is already closing, e.g. after the
        // four-minute timeout.
        if (isFinishing()) return;
        LinearLayout col = page();

        TextView hi = UI.text(this, getString(R.string.good_morning), 34, 2, 0xFFFFFFFF);
        hi.setGravity(Gravity.CENTER);
        col.addView(hi);

        // Reassigned so clockTick now keeps this smaller clock current.
        clock = UI.text(this,
            DateFormat.getTimeInstance(DateFormat.SHORT, L.locale(this)).format(new Date()),
            20, 0, 0xADFFFFFF);
        clock.setGravity(Gravity.CENTER);
        clock.setPadding(0, UI.dp(this, 6), 0, 0);
        col.addView(clock);

        // Weather card.
        if (r.weatherOk) {
            LinearLayout card = UI.card(this);
            LinearLayout row = UI.row(this);
            TextView now = UI.text(this, r.now, 54, 3, 0xFFFFFFFF);
            row.addView(now);
            LinearLayout txt = UI.col(this);
            txt.setPadding(UI.dp(this, 16), 0, 0, 0);
            // The separator and place are added only when the place is non-empty.
            txt.addView(UI.text(this, r.desc + (r.place.isEmpty() ? "" : " \u00B7 " + r.place),
                17, 1, 0xFFFFFFFF));
            TextView hl = UI.text(this, r.hiLo, 14, 0, 0xADFFFFFF);
            hl.setPadding(0, UI.dp(this, 4), 0, 0);
            txt.addView(hl);
            row.addView(txt, UI.weight(1));
            card.addView(row);

            TextView tip = UI.text(this, "\uD83D\uDC55 " + r.tip, 15, 0, 0xFFFFFFFF);
            tip.setPadding(0, UI.dp(this, 12), 0, 0);
            tip.setLineSpacing(0, 1.2f);
            card.addView(tip);
            col.addView(card, UI.lpm(this, -1, -2, 24));
        }

        // The day's schedule.
        if (!r.events.isEmpty()) {
            LinearLayout card = UI.card(this);
            card.addView(UI.text(this, getString(R.string.today), 13, 1, 0x6BFFFFFF));
            // At most six events are listed, however many the result holds.
            int shown = Math.min(6, r.events.size());
            for (int i = 0; i < shown; i++) {
                TextView e = UI.text(this, r.events.get(i), 16, 0, 0xFFFFFFFF);
                e.setPadding(0, UI.dp(this,10), 0, 0);
                card.addView(e);
            }
            col.addView(card, UI.lpm(this, -1, -2, 12));
        } else if (!Briefing.has(this, Manifest.permission.READ_CALENDAR)) {
            // The calendar hint appears only when there are no events and the calendar permission
            // is missing; with permission and no events nothing is shown.
            TextView hint = UI.text(this, getString(R.string.brief_cal_hint),
                13, 0, 0x6BFFFFFF);
            hint.setGravity(Gravity.CENTER);
            col.addView(hint, UI.lpm(this, -1, -2, 16));
        }

        col.addView(spacer(0, true));

        TextView again = UI.button(this, getString(R.string.read_again), false);
        // Reads the same speech text again, flushing anything still being spoken.
        again.setOnClickListener(v -> speak(r.speech));
        col.addView(again, UI.lpm(this, -1, -2, 28));

        TextView thanks = UI.button(this, getString(R.string.thanks), true);
        thanks.setOnClickListener(v -> finish());
        col.addView(thanks, UI.lpm(this, -1, -2, 12));

        // Read the briefing aloud.
        speak(r.speech);
    }

    /**
     * The first call creates the engine, and its init listener sets language, alarm audio usage, a
     * slightly slower rate, then speaks. Later calls reuse the engine, stopping and flushing
     * before speaking.
     */
    private void speak(String text) {
        if (tts != null) {
            tts.stop();
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "brief");
            return;
        }
        tts = new TextToSpeech(getApplicationContext(), st -> {
            // tts is null once onDestroy has run, so an init that finishes after the screen closed
            // does nothing.
            if (st != TextToSpeech.SUCCESS || tts == null) return;
            // A negative setLanguage result means the locale is missing or unsupported, so German
            // is tried instead.
            if (tts.setLanguage(L.locale(this)) < 0) tts.setLanguage(Locale.GERMAN);
            tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            tts.setSpeechRate(0.95f);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "brief");
        });
    }

    // ---------------------------------------------------- wellness check --

    private void renderCheck() {
        // The yes button dismisses with zero mission seconds and closes the screen.
        LinearLayout col = page();
        col.addView(spacer(30, false));

        TextView q = UI.text(this, getString(R.string.check_title), 38, 2, 0xFFFFFFFF);
        q.setGravity(Gravity.CENTER);
        col.addView(q);

        TextView count = UI.text(this, "", 16, 0, 0xADFFFFFF);
        count.setGravity(Gravity.CENTER);
        count.setPadding(0, UI.dp(this, 12), 0, 0);
        col.addView(count);

        col.addView(spacer(0, true));

        TextView yes = UI.button(this, getString(R.string.check_yes), true);
        yes.setTextSize(22);
        yes.setMinHeight(UI.dp(this, 96));
        yes.setOnClickListener(v -> {
            Ringing.dismiss(this, id, 0);
            finish();
        });
        col.addView(yes, UI.lpm(this, -1, -2, 40));

        // Countdown of the remaining seconds in the first minute.
        h.post(new Runnable() { public void run() {
            // Stops re-posting once the mode changes or ringing ends. left is CHECK_TIMEOUT_MS
            // minus time since startedAt, floored at zero and shown in whole seconds: a 60 000 ms
            // timeout with 12 500 ms elapsed gives 47 500, shown as 47. It refreshes every 500 ms.
            if (RingService.mode != RingService.MODE_CHECK || !RingService.running) return;
            long left = Math.max(0,
                    RingService.CHECK_TIMEOUT_MS - (System.currentTimeMillis() - RingService.startedAt));
            count.setText(getString(R.string.check_count, left / 1000));
            h.postDelayed(this, 500);
        }});
    }

    // ------------------------------------------------------------ timer --

    private void renderTimer() {
        LinearLayout col = page();
        col.addView(spacer(30, false));

        // Left empty; the next clockTick fills it.
        clock = UI.text(this, "", 64, 3, 0xFFFFFFFF);
        clock.setGravity(Gravity.CENTER);
        col.addView(clock);

        TextView done = UI.text(this, getString(R.string.timer_done), 30, 2, 0xFFFFFFFF);
        done.setGravity(Gravity.CENTER);
        done.setPadding(0, UI.dp(this, 20), 0, 0);
        col.addView(done);

        col.addView(spacer(0, true));

        TextView more = UI.button(this, getString(R.string.plus_minute), false);
        more.setOnClickListener(v -> {
            // Ends the current ringing, starts a fresh one-minute timer and closes this screen.
            RingService.stopNow();
            Timers.startNew(this, 60_000);
            finish();
        });
        col.addView(more, UI.lpm(this, -1, -2, 40));

        TextView stop = UI.button(this, getString(R.string.stop), true);
        stop.setTextSize(20);
        stop.setMinHeight(UI.dp(this, 72));
        // Ends the ringing, clears the timers and closes.
        stop.setOnClickListener(v -> { RingService.stopNow(); Timers.clear(this); finish(); });
        col.addView(stop, UI.lpm(this, -1, -2, 12));
    }

    // ----------------------------------------------------------- modality --

    // An alarm cannot be ended with Back.
    @Override public void onBackPressed() {
        // Back works again once nothing rings, e.g. on the briefing page.
        if (!RingService.running) super.onBackPressed();
    }

    // And no volume key mutes it while it rings.
    @Override public boolean onKeyDown(int key, KeyEvent e) {
        // Volume keys are consumed only while ringing; otherwise they behave normally.
        if (RingService.running && (key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_MUTE))
            return true;
        return super.onKeyDown(key, e);
    }

    @Override protected void onPause() { super.onPause(); stopSensorsIfLeaving(); }

    private void stopSensorsIfLeaving() {
        // Intentionally empty: a running mission keeps its sensors while paused.
    }

    @Override protected void onDestroy() {
        // Removes every handler post at once (tick, countdown, fallback, briefing close), then
        // stops sensors, the camera and speech. The static reference is cleared only if it still
        // points here, so a newer instance keeps its registration.
        h.removeCallbacksAndMessages(null);
        stopSensors();
        if (scanner != null) scanner.release();
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        if (current.get() == this) current = new WeakReference<>(null);
        super.onDestroy();
    }
}
