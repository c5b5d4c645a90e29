package app.don.wecker;

import java.util.Locale;
import java.util.Random;

/** Wake-up mission helpers. */
public final class Missions {

    private Missions() {}

    public static final String[] TYPES = { "none", "math", "shake", "type", "scan", "steps" };

    /** Number of questions a math mission asks at a difficulty. */
    public static int mathCount(int difficulty) {
        // Difficulty 1 and 2 have their own counts; any other value gets the hardest setting.
        return difficulty == 1 ? 2 : difficulty == 2 ? 3 : 4;
    }

    /** Shakes needed at a difficulty. */
    public static int shakeCount(int difficulty) {
        return difficulty == 1 ? 20 : difficulty == 2 ? 40 : 70;
    }

    /** Steps needed at a difficulty. */
    public static int stepCount(int difficulty) {
        return difficulty == 1 ? 20 : difficulty == 2 ? 50 : 100;
    }

    /** Peak-detecting step counter with a refractory gap (~280 ms). */
    public static final class StepCounter {
        private double smoothed = 9.81;
        private boolean up;
        /**
         * Starts far in the past so the first detected step is never blocked by the 280 ms gap.
         */
        private long lastStepMs = -10_000;
        public int count;

        public boolean feed(float x, float y, float z, long nowMs) {
            double mag = Math.sqrt(x * x + y * y + z * z);
            // Exponential smoothing at 0.25 per sample; starting at 9.81 (gravity at rest) avoids
            // a false peak on the first samples.
            smoothed = 0.75 * smoothed + 0.25 * mag;
            // Hysteresis: a step needs a rise above 11.2 and then a fall below 10.2, so jitter
            // around one threshold is not counted twice.
            if (!up && smoothed > 11.2) up = true;
            else if (up && smoothed < 10.2) {
                up = false;
                if (nowMs - lastStepMs > 280) { lastStepMs = nowMs; count++; return true; }
            }
            return false;
        }
    }

    /** One arithmetic task whose form depends on the difficulty. */
    public static MathTask math(Random rnd, int difficulty) {
        switch (difficulty) {
            case 1:
                // Operands 10–49 and 5–44, so the sum is 15–93.
                int a1 = 10 + rnd.nextInt(40), b1 = 5 + rnd.nextInt(40);
                return new MathTask(a1 + " + " + b1, a1 + b1);
            case 3:
                // Ranges 12–29, 3–9, 10–99, so the answer runs from −63 to 251 and can be
                // negative.
                int a3 = 12 + rnd.nextInt(18), b3 = 3 + rnd.nextInt(7), d3 = 10 + rnd.nextInt(90);
                return new MathTask("(" + a3 + " × " + b3 + ") − " + d3, a3 * b3 - d3);
            default:      // 2 and any other difficulty
                // Operands 3–9, 4–9, 10–49, so the answer is 22–130.
                int a2 = 3 + rnd.nextInt(7), b2 = 4 + rnd.nextInt(6), d2 = 10 + rnd.nextInt(40);
                return new MathTask(a2 + " × " + b2 + " + " + d2, a2 * b2 + d2);
        }
    }

    public static final class MathTask {
        public final String question;
        public final int answer;
        MathTask(String question, int answer) { this.question = question; this.answer = answer; }
    }

    /** Sentence comparison ignoring surrounding/repeated whitespace and case. */
    public static String normalize(String s) {
        if (s == null) return "";
        s = s.trim().replaceAll("\\s+", " ");
        // typographic apostrophe to ASCII
        s = s.replace('’', '\'');
        // Locale.ROOT avoids locale rules such as Turkish dotted/dotless i changing the
        // comparison.
        return s.toLowerCase(Locale.ROOT);
    }

    public static boolean sentenceOk(String userInput, String target) {
        return normalize(userInput).equals(normalize(target));
    }

    /** Mean per-sample movement → epoch "wiggliness". */
    public static final class SleepMotion {
        private float px, py, pz;
        private boolean have;
        public double epochSum;
        public int samples;

        public void feed(float x, float y, float z) {
            // The very first sample only primes the previous values, yet still counts toward
            // samples.
            if (have) epochSum += Math.abs(x - px) + Math.abs(y - py) + Math.abs(z - pz);
            px = x; py = y; pz = z; have = true;
            samples++;
        }

        public double endEpoch() {
            double avg = samples == 0 ? 0 : epochSum / samples;
            // An empty epoch yields 0; the ×100 scaling sets the units of the thresholds in
            // lightSleep.
            double w = avg * 100;
            epochSum = 0; samples = 0;
            return w;
        }
    }

    /** Light sleep — at least two of the last 4 epochs above 3× the baseline (minimum 1.5). */
    public static boolean lightSleep(double[] epochWiggle, int count, double baseline) {
        // Reads indices count−4 … count−1, so epochWiggle must hold at least count values.
        if (count < 4) return false;
        double thr = Math.max(baseline * 3, 1.5);
        int wiggly = 0;
        for (int i = count - 4; i < count; i++) if (epochWiggle[i] > thr) wiggly++;
        return wiggly >= 2;
    }

    /** Vigorous-movement detector for shake missions. */
    public static final class ShakeCounter {
        public int count;
        private long lastShakeMs = -10_000;
        private boolean armed = true;

        /** Returns true when this sample completes one shake. */
        public boolean feed(float x, float y, float z, long nowMs) {
            double g = Math.sqrt(x * x + y * y + z * z) / 9.81;
            // A shake counts when above 2 g, after the device has dropped below 1.3 g again and at
            // least 220 ms since the last one.
            if (g < 1.3) armed = true;            // device settled again → re-arm
            if (armed && g > 2.0 && nowMs - lastShakeMs > 220) {
                lastShakeMs = nowMs;
                armed = false;
                count++;
                return true;
            }
            return false;
        }
    }
}
