/*
 * Robolectric tests that fire a stored alarm through the app's FIRE PendingIntent, open the ring
 * screen and complete or fall back from each mission. Buttons are found by their exact visible
 * text. Maths answers are computed from the displayed question and typed on the keypad, shakes
 * arrive as shadow accelerometer events, and the sentence mission is finished by setting EditText
 * text. Outcomes are read from the static RingService.running flag and from Store's sleep log and
 * snooze state, and setUp calls resetRing before every test.
 */
package app.don.wecker;

import static app.don.wecker.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** Job 7: dismissing (or snoozing) through a mission on the ring screen. */
@RunWith(RobolectricTestRunner.class)
public class RingMissionTest {
    /**
     * The Robolectric application, used for string resources, system services and every Store
     * call.
     */
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resetRing();
    }

    @Test public void mathRejectsWrongAnswerAndDismissesLoggingMissionSeconds() throws Exception {
        Alarm a = alarm("math", 1);
        Activity r = ring(a);
        // Labels must equal the screen text exactly, so the localised mission name is formatted
        // into dismiss_mission the same way.
        click(r, app.getString(R.string.dismiss_mission, app.getString(R.string.m_math)));
        // The second math_title argument is the task total, matching Missions.mathCount for the
        // level: 2 at level 1.
        assertNotNull(find(r, app.getString(R.string.math_title, 1, 2), false));
        // answer + 1 can never be the right answer, so this exercises rejection without
        // dismissing.
        type(r, answer(r) + 1);
        click(r, app.getString(R.string.check));
        assertNotNull("wrong answer marked", find(r, app.getString(R.string.wrong), false));
        assertNotNull("same task stays", find(r, app.getString(R.string.math_title, 1, 2), false));
        assertTrue(RingService.running);
        solve(r);
        assertNotNull(find(r, app.getString(R.string.math_title, 2, 2), false));
        // Waiting over a second before the last task makes the logged mission duration "mis" reach
        // at least 1.
        Thread.sleep(1100);
        solve(r);
        assertFalse(RingService.running);
        assertTrue(r.isFinishing());
        JSONArray log = Store.sleepLog(app);
        // Dismissing writes exactly one sleep-log entry.
        assertEquals(1, log.length());
        assertTrue("mission seconds logged", log.getJSONObject(0).getInt("mis") >= 1);
    }

    @Test public void shakeCountsShakesFromTheAccelerometerAndDismisses() throws Exception {
        // The accelerometer must be registered with the shadow SensorManager before the alarm
        // rings; the fallback test below shows that the steps mission changes when no sensor
        // exists.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(acc);
        Activity r = ring(alarm("shake", 1));
        click(r, app.getString(R.string.dismiss_mission, app.getString(R.string.m_shake)));
        assertNotNull(find(r, app.getString(R.string.shake_title), false));
        shakeOnce(acc);
        shakeOnce(acc);   // within 220 ms of the first: not counted
        assertNotNull(find(r, "1 / 20", false));
        // Real 230 ms pauses keep each shake beyond the 220 ms gap. The 19 further shakes raise
        // the count to 20, shakeCount(1), which ends the ringing.
        for (int i = 1; i < 20; i++) { Thread.sleep(230); shakeOnce(acc); }
        assertFalse(RingService.running);
        assertEquals(1, Store.sleepLog(app).length());
    }

    /**
     * No accelerometer is registered here, so steps at level 2 open maths with its 3 tasks
     * instead.
     */
    @Test public void stepsWithoutSensorAndScanWithoutCameraFallBackToMaths() {
        Activity r = ring(alarm("steps", 2));
        click(r, app.getString(R.string.dismiss_mission, app.getString(R.string.m_steps)));
        assertNotNull(find(r, app.getString(R.string.math_title, 1, 3), false));
        assertNull(find(r, app.getString(R.string.steps_title), false));
        // Ends the first ringing so the scan alarm can fire fresh.
        RingService.stopNow();
        r = ring(alarm("scan", 1));
        click(r, app.getString(R.string.dismiss_mission, app.getString(R.string.m_scan)));
        assertNotNull(find(r, app.getString(R.string.math_title, 1, 2), false));
        assertNull(find(r, app.getString(R.string.scan_title), false));
    }

    @Test public void stepsOfferHardMathsAfterTwoMinutes() {
        // This time a sensor exists, so the real steps screen appears.
        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Alarm a = alarm("steps", 1);
        // The sound change is stored again because ringing reads the alarm back from Store.
        a.sound = "silent"; Store.put(app, a);   // Robolectric's looping player would spin for 2 min
        Activity r = ring(a);
        click(r, app.getString(R.string.dismiss_mission, app.getString(R.string.m_steps)));
        assertNotNull(find(r, app.getString(R.string.steps_title), false));
        String offer = app.getString(R.string.mission_fallback);
        // 119 s of looper time is just under two minutes, so the offer must not yet be clickable.
        // Two more seconds pass the mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(find(r, offer, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(r, offer);
        // The fallback uses level 3: four tasks, with questions of the "(a × b) − d" shape.
        assertNotNull("level 3 maths", find(r, app.getString(R.string.math_title, 1, 4), false));
        assertTrue(question(r).startsWith("("));
    }

    @Test public void typeMissionDismissesOnceTheSentenceMatches() {
        Activity r = ring(alarm("type", 2));
        click(r, app.getString(R.string.dismiss_mission, app.getString(R.string.m_type)));
        // Every configured sentence; the loop finds the TextView showing one of them, and the last
        // match wins.
        List<String> all = Arrays.asList(app.getResources().getStringArray(R.array.type_sentences));
        String sentence = null;
        for (TextView t : all(r.getWindow().getDecorView(), TextView.class))
            if (all.contains(t.getText().toString())) sentence = t.getText().toString();
        assertNotNull("sentence shown", sentence);
        EditText box = first(r.getWindow().getDecorView(), EditText.class);
        // Text missing its first character must not dismiss. There is no check button; typing
        // alone is evaluated.
        box.setText(sentence.substring(1));
        assertTrue(RingService.running);
        box.setText("  " + sentence + " ");
        // Runs work queued by the text change before the running flag is read.
        ShadowLooper.idleMainLooper();
        assertFalse(RingService.running);
        assertEquals(1, Store.sleepLog(app).length());
    }

    @Test public void missionForSnoozeSnoozesAfterSolving() {
        Alarm a = alarm("math", 1);
        a.missionForSnooze = true; Store.put(app, a);
        Activity r = ring(a);
        // No snooze has been used yet, so the label shows snoozeLength(a, 0). With
        // missionForSnooze the snooze button first opens the mission.
        click(r, app.getString(R.string.snooze_n, Rules.snoozeLength(a, 0)));
        assertNotNull(find(r, app.getString(R.string.math_title, 1, 2), false));
        solve(r); solve(r);
        assertFalse(RingService.running);
        assertEquals(1, Store.snoozeCount(app, a.id));
        assertTrue(Store.snoozeUntil(app, a.id) > System.currentTimeMillis());
        // A snooze is not a wake-up, so nothing is logged.
        assertEquals(0, Store.sleepLog(app).length());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Ringing.N_SNOOZED));
    }

    // ---- helpers

    private Alarm alarm(String mission, int level) {
        Alarm a = new Alarm();
        // 0x7F sets all seven day bits, so the alarm repeats every day. Store.put must run before
        // ring, which uses a.id.
        a.hour = 7; a.days = 0x7F; a.mission = mission; a.level = level;
        Store.put(app, a);
        return a;
    }

    /** FIRE through the app's PendingIntent; starts the service and the screen it opens. */
    private Activity ring(Alarm a) {
        try {
            // send() throws the checked PendingIntent.CanceledException, which is turned into a
            // test failure.
            Scheduler.pi(app, Scheduler.FIRE, a.id, Scheduler.K_FIRE, System.currentTimeMillis()).send();
        } catch (Exception e) { throw new AssertionError(e); }
        // Idles the main looper so the receiver and the service start it triggers run before the
        // screen is looked up.
        ShadowLooper.idleMainLooper();
        return ringScreen();
    }

    private void shakeOnce(Sensor acc) {
        SensorManager sm = app.getSystemService(SensorManager.class);
        // One shake is a 25 m/s² (about 2.5 g) reading followed by a resting 9.81 reading, which
        // supplies the resettle the next shake needs.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 25f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.81f}).build());
    }

    private String question(Activity r) {
        for (TextView t : all(r.getWindow().getDecorView(), TextView.class))
            if (t.getText().toString().endsWith(" = ?")) return t.getText().toString();
        throw new AssertionError("no task shown");
    }

    /** Reads the shown sum ("a + b", "a × b + d" or "(a × b) − d") and computes it. */
    private int answer(Activity r) {
        String q = question(r);
        // \d+ captures only unsigned numbers; the operators are detected separately with contains.
        Matcher m = Pattern.compile("\\d+").matcher(q);
        List<Integer> n = new ArrayList<>();
        while (m.find()) n.add(Integer.parseInt(m.group()));
        if (!q.contains("×")) return n.get(0) + n.get(1);
        // Covers the three task shapes only: "(6 × 7) − 5 = ?" gives 6 * 7 − 5 = 37.
        return n.get(0) * n.get(1) + (q.contains("−") ? -n.get(2) : n.get(2));
    }

    private void solve(Activity r) { type(r, answer(r)); click(r, app.getString(R.string.check)); }

    private void type(Activity r, int v) {
        // The keypad labels its minus key "−" (U+2212), so a negative answer's ASCII '-' is typed
        // with that key.
        for (char ch : Integer.toString(v).toCharArray()) click(r, ch == '-' ? "−" : String.valueOf(ch));
    }

    private static TextView find(Activity r, String text, boolean clickable) {
        for (TextView t : all(r.getWindow().getDecorView(), TextView.class))
            if (t.getText().toString().equals(text) && (!clickable || t.isClickable())) return t;
        return null;
    }

    private static void click(Activity r, String text) {
        TextView t = find(r, text, true);
        assertNotNull("button " + text, t);
        t.performClick();
        // Idling after every click lets its effects settle before the next lookup.
        ShadowLooper.idleMainLooper();
    }
}
