/*
 * Two self-drawing views that paint entirely in onDraw from public fields the caller sets: a bar
 * chart scaled against a goal, and a ring arc showing a fraction. Neither view invalidates itself,
 * so a caller that changes values, labels, goal or progress after layout must request a redraw.
 * Each instance reuses one Paint and sets its colour before every shape.
 */
package app.don.wecker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Tiny custom views (bar chart, progress ring). */
public final class Views {

    private Views() {}

    /** Bar chart with a horizontal goal line; bars are coloured by how close
     *  each value comes to the goal. */
    public static final class Bars extends View {
        /**
         * Matched to labels by index; a slot without a label is drawn with no text, and labels
         * past values.length are ignored.
         */
        public float[] values = new float[0];
        public String[] labels = new String[0];
        public float goal = 8f;

        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Bars(Context c) { super(c); }

        @Override protected void onDraw(Canvas cv) {
            int n = values.length;
            // An empty series draws nothing, which also keeps slotW from dividing by zero.
            if (n == 0) return;
            float labelH = UI.dp(getContext(), 18);
            float h = getHeight() - labelH;
            float w = getWidth();
            // The scale tops out at goal + 1 or 10, whichever is larger, so the goal line stays
            // below the top: goal 8 gives max 10 and a line at 80% of the chart height.
            float max = Math.max(goal + 1f, 10f);
            float slotW = w / n;

            // Goal line
            p.setColor(0x33FFFFFF);
            float gy = h - (goal * h / max);
            cv.drawRect(0, gy, w, gy + UI.dp(getContext(), 1), p);

            p.setTextSize(UI.dp(getContext(), 10));
            p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(UI.font(getContext(), 0));
            for (int i = 0; i < n; i++) {
                float v = values[i];
                // Each bar takes the middle 60% of its slot: with slotW 100, bar 2 spans 220 to
                // 280.
                float left = i * slotW + slotW * 0.2f;
                float bw = slotW * 0.6f;
                if (v > 0) {
                    // With goal 8, values of 7.5 and up get the first colour, 6.5 up to 7.5 the
                    // second, and anything lower the third.
                    p.setColor(v >= goal - 0.5f ? 0xFF5EE6A0 : (v >= goal - 1.5f ? 0xFFFFB35C : 0xFFFF7A6B));
                    float bh = h * (Math.min(v, max) / max);
                    cv.drawRoundRect(left, h - bh, left + bw, h, UI.dp(getContext(), 4), UI.dp(getContext(), 4), p);
                } else {
                    p.setColor(0x22FFFFFF);
                    cv.drawRoundRect(left, h - UI.dp(getContext(), 3), left + bw, h, 4, 4, p);
                }
                p.setColor(0x6BFFFFFF);
                if (i < labels.length) {
                    cv.drawText(labels[i], i * slotW + slotW / 2f, getHeight() - UI.dp(getContext(), 3), p);
                }
            }
        }
    }

    /** Circular progress ring (progress 0‑1). */
    public static final class Ring extends View {
        public float progress = 1f;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        public Ring(Context c) {
            super(c);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override protected void onDraw(Canvas cv) {
            float stroke = UI.dp(getContext(), 10);
            float size = Math.min(getWidth(), getHeight()) - stroke;
            float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
            rect.set(left, top, left + size, top + size);
            p.setStrokeWidth(stroke);
            p.setColor(0x22FFFFFF);
            cv.drawArc(rect, 0, 360, false, p);
            p.setColor(0xFFFFB35C);
            // An angle of -90 starts the sweep at twelve o'clock, and progress is clamped to 0..1,
            // so 0.25 sweeps a 90 degree quarter.
            cv.drawArc(rect, -90, 360f * Math.max(0, Math.min(1, progress)), false, p);
        }
    }
}
