/*
 * Checks the pure mission rules in Missions against fixed expectations: task counts per level,
 * generated arithmetic tasks, the accelerometer step and shake counters, the typed-sentence
 * comparison and the motion-based light-sleep decision. Tasks come from a Random seeded with 42,
 * so the 500-task sweep per level is repeatable. Each question is re-evaluated by a small local
 * parser that depends on the question's fixed token shape. The counters keep their count and
 * timing between calls, so their samples must be fed in timestamp order.
 */
package app.don.wecker;

import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;

/** Mission rules: task generation and checks, shake/step detection, sentence check, light sleep. */
public class MissionsTest {

    @Test public void countsPerLevel() {
        // Each expected array lists levels 1, 2 and 3 in that order. The ring screen's task title
        // uses the same math count.
        assertArrayEquals(new int[]{2, 3, 4}, new int[]{Missions.mathCount(1), Missions.mathCount(2), Missions.mathCount(3)});
        assertArrayEquals(new int[]{20, 40, 70}, new int[]{Missions.shakeCount(1), Missions.shakeCount(2), Missions.shakeCount(3)});
        assertArrayEquals(new int[]{20, 50, 100}, new int[]{Missions.stepCount(1), Missions.stepCount(2), Missions.stepCount(3)});
    }

    /** Evaluates "a + b", "a × b + d" and "(a × b) − d" left to right (× always comes first). */
    private static int eval(String q) {
        // Brackets are stripped, so "(3 × 4) − 5" becomes the tokens 3, ×, 4, −, 5. Evaluating
        // strictly left to right then matches normal precedence only because × is always the first
        // operator: "3 × 4 + 5" gives 12 and then 17.
        String[] t = q.replace("(", "").replace(")", "").split(" ");
        int v = Integer.parseInt(t[0]);
        // Tokens alternate number and operator, so i steps over operators and t[i + 1] is the
        // operand; a trailing operator would throw ArrayIndexOutOfBoundsException.
        for (int i = 1; i < t.length; i += 2) {
            int x = Integer.parseInt(t[i + 1]);
            switch (t[i]) {
                case "+": v += x; break;
                // These are the Unicode multiplication and minus signs, not ASCII x and hyphen; an
                // ASCII "-" would reach the default branch and fail.
                case "×": v *= x; break;
                case "−": v -= x; break;
                default: fail("operator " + t[i] + " in " + q);
            }
        }
        return v;
    }

    @Test public void mathTasksMatchTheirAnswerAndRange() {
        Random rnd = new Random(42);
        // Inclusive answer bounds per level; only level 3 allows negatives, because "(a × b) − d"
        // can drop below zero.
        int[][] range = {{15, 93}, {22, 130}, {-63, 251}};
        // String.matches must match the whole question, so the question field holds only the sum,
        // without the " = ?" the screen shows.
        String[] shape = {"\\d+ \\+ \\d+", "\\d+ × \\d+ \\+ \\d+", "\\(\\d+ × \\d+\\) − \\d+"};
        for (int level = 1; level <= 3; level++) {
            boolean negative = false;
            for (int i = 0; i < 500; i++) {
                Missions.MathTask t = Missions.math(rnd, level);
                assertTrue(t.question, t.question.matches(shape[level - 1]));
                assertEquals(t.question, eval(t.question), t.answer);
                assertTrue(t.question, t.answer >= range[level - 1][0] && t.answer <= range[level - 1][1]);
                // Records whether any of the 500 answers was negative, so that level 3 must
                // produce at least one and levels 1 and 2 none.
                negative |= t.answer < 0;
            }
            assertEquals(level == 3, negative);
        }
        // A level outside 1–3 still yields a task with the level-2 shape.
        assertTrue(Missions.math(rnd, 7).question.matches(shape[1]));
    }

    /**
     * One step stimulus is a 30 m/s² peak followed by two zero readings at the same timestamp. All
     * three feeds run because the non-short-circuit | combines them, and the step may be reported
     * on any of them.
     */
    private static boolean step(Missions.StepCounter c, long t) {
        boolean a = c.feed(0, 0, 30, t), b = c.feed(0, 0, 0, t), d = c.feed(0, 0, 0, t);
        return a | b | d;
    }

    @Test public void stepCounterNeedsPeakAndGap() {
        Missions.StepCounter c = new Missions.StepCounter();
        // Fifty resting samples at about 1 g, 20 ms apart, come first; neither these nor the
        // jitter produce a step.
        for (int i = 0; i < 50; i++) c.feed(0, 0, 9.81f, i * 20);
        // Jitter between the two thresholds never completes a step.
        for (int i = 0; i < 50; i++) c.feed(0, 0, i % 2 == 0 ? 10.4f : 11.0f, 1000 + i * 20);
        assertEquals(0, c.count);
        assertTrue(step(c, 5000));
        assertFalse(step(c, 5200));   // within 280 ms
        // 5400 is only 200 ms after the rejected peak at 5200 but 400 ms after the counted step at
        // 5000. The gap is therefore measured from the last counted step.
        assertTrue(step(c, 5400));
        assertTrue(step(c, 5700));
        // The steps at 5000, 5400 and 5700 count; the one at 5200 does not.
        assertEquals(3, c.count);
    }

    @Test public void shakeCounterNeedsTwoGResettleAndGap() {
        Missions.ShakeCounter s = new Missions.ShakeCounter();
        assertFalse(s.feed(0, 0, 15, 0));         // 1.5 g
        assertTrue(s.feed(0, 0, 25, 10));         // 2.5 g
        // 490 ms have passed, so only the missing resettle rejects this peak.
        assertFalse(s.feed(0, 0, 25, 500));       // not settled below 1.3 g in between
        s.feed(0, 0, 9.81f, 600);
        // The vector (20, 0, 15) has length 25 m/s², so the 2 g test applies to the magnitude, not
        // to a single axis.
        assertTrue(s.feed(20, 0, 15, 700));
        s.feed(0, 0, 9.81f, 750);
        assertFalse(s.feed(0, 0, 25, 800));       // within 220 ms
        // 1000 is 300 ms after the counted shake at 700. The peak rejected at 800 did not use up
        // the resettle seen at 750.
        assertTrue(s.feed(0, 0, 25, 1000));
        assertEquals(3, s.count);
    }

    @Test public void typedSentenceCheck() {
        // Case, leading, trailing and repeated whitespace and the typographic apostrophe are all
        // normalised. The comma, word breaks and a null input still decide the result, as the
        // three following cases show.
        assertTrue(Missions.sentenceOk("  Guten   MORGEN, ich bin’s \n", "Guten Morgen, ich bin's"));
        assertFalse(Missions.sentenceOk("Guten Morgen ich bin's", "Guten Morgen, ich bin's"));
        assertFalse(Missions.sentenceOk("GutenMorgen", "Guten Morgen"));
        assertFalse(Missions.sentenceOk(null, "Guten Morgen"));
    }

    @Test public void sleepMotionAndLightSleep() {
        Missions.SleepMotion m = new Missions.SleepMotion();
        m.feed(0, 0, 9.8f);
        m.feed(1, 0, 9.8f);
        m.feed(0, 0.5f, 9.8f);
        // (1 + 1.5) / 3 samples × 100
        assertEquals(250.0 / 3, m.endEpoch(), 1e-3);
        // endEpoch clears the samples it averaged, so a second call with no new samples returns 0
        // rather than NaN.
        assertEquals(0, m.endEpoch(), 0);

        // With only three epochs the result is false even though every value is high.
        assertFalse(Missions.lightSleep(new double[]{9, 9, 9}, 3, 1));
        // These two cases differ only in 3.0 versus 3.1, so at a third argument of 1 a value equal
        // to 3.0 does not count.
        assertTrue(Missions.lightSleep(new double[]{0, 0, 3.1, 3.1}, 4, 1));
        assertFalse(Missions.lightSleep(new double[]{0, 0, 3.0, 3.1}, 4, 1));
        // The threshold never drops below 1.5.
        assertFalse(Missions.lightSleep(new double[]{1.4, 1.4, 1.4, 1.4}, 4, 0.1));
        // Two values above 1.5 suffice even when they are not adjacent.
        assertTrue(Missions.lightSleep(new double[]{1.6, 0, 1.6, 0}, 4, 0.1));
        // Only the last four epochs count.
        assertFalse(Missions.lightSleep(new double[]{9, 9, 9, 0, 0, 0, 9, 0}, 7, 1));
    }
}
