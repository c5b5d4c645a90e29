/*
 * Shows a full-screen "sunrise" that brightens from the moment it is posted until the alarm time,
 * and covers the lock screen. post() checks the alarm, builds an intent carrying the alarm id, the
 * target time and the posting time, then shows a full-screen alarm notification and also tries to
 * open the screen directly. onCreate reads both times, lays a Sky view under a hidden info label,
 * and starts the tick loop. Each tick turns elapsed time into a 0..1 progress value, which drives
 * the sky colours and the window brightness. The loop stops on its own shortly after the alarm,
 * and onDestroy stops it and removes the notification.
 */
package app.don.wecker;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class SunriseActivity extends Activity {
    static final int N_SUN = 4713;

    private Sky sky;
    private TextView info;
    private long alarmTime, start;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            float p;
            // A zero or negative span would divide by zero or run backwards, so the sky goes
            // straight to full sunrise.
            if (alarmTime <= start) {
                p = 1f;
            } else {
                // Elapsed share of the span: with start 0, alarm 600000 and now 300000, p is 0.5.
                p = (float) (now - start) / (float) (alarmTime - start);
                p = Math.max(0f, Math.min(1f, p));
            }
            sky.progress = p;
            sky.invalidate();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Squaring keeps the screen dark for longer early on. At p 0.5 brightness is 0.25 ×
            // 1.05 = 0.2625, at p 0.05 it is clamped up to 0.01, and at p 1 the value 1.05 is
            // clamped down to 1.
            lp.screenBrightness = Math.max(0.01f, Math.min(1f, p * p * 1.05f));
            getWindow().setAttributes(lp);
            // Ticks every second until 3 s past the alarm. From 1 s before the alarm it also
            // finishes as soon as RingService.running is set, so the ringing screen can take over.
            if (now <= alarmTime + 3000L && (!RingService.running || now < alarmTime - 1000L))
                handler.postDelayed(this, 1000);
            else
                finish();
        }
    };

    static void post(Context ctx, int alarmId, long when) {
        // Nothing is posted when Store has no entry for this id or the time is not in the future.
        if (Store.get(ctx, alarmId) == null) return;
        if (when <= System.currentTimeMillis()) return;
        // The "start" extra stamps the posting moment, so the fade runs from now until when.
        Intent view = new Intent(ctx, SunriseActivity.class)
                .putExtra("id", alarmId).putExtra("at", when)
                .putExtra("start", System.currentTimeMillis())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT swaps the extras into an existing pending intent with the same
        // request code, so posting again refreshes both times.
        PendingIntent pi = PendingIntent.getActivity(ctx, 13, view,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Context r = L.wrap(ctx);
        Notification n = new Notification.Builder(ctx, "sunrise")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(r.getString(R.string.sunrise_title))
                .setContentText(r.getString(R.string.sunrise_sub))
                .setCategory(Notification.CATEGORY_ALARM)
                .setFullScreenIntent(pi, true)
                .setContentIntent(pi)
                .setTimeoutAfter(when - System.currentTimeMillis() + 60_000)
                .build();
        ctx.getSystemService(NotificationManager.class).notify(N_SUN, n);
        // Any exception from the direct start is swallowed. The full-screen intent of the
        // notification then remains the route to this screen.
        try { ctx.startActivity(view); } catch (Exception ignored) {}
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(L.wrap(base));
    }
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        UI.overLock(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        UI.immersive(this);
        // Without extras, the alarm defaults to one minute ahead and the fade starts now.
        alarmTime = getIntent().getLongExtra("at", System.currentTimeMillis() + 60_000);
        start = getIntent().getLongExtra("start", System.currentTimeMillis());
        FrameLayout root = new FrameLayout(this);
        sky = new Sky(this);
        root.addView(sky);
        info = new TextView(this);
        info.setTextColor(0xCCFFFFFF);
        info.setTextSize(15);
        info.setTypeface(UI.font(this, 0));
        info.setGravity(Gravity.CENTER);
        info.setPadding(UI.dp(this, 24), 0, UI.dp(this, 24), UI.dp(this, 48));
        info.setText(getString(R.string.sunrise_info,
                DateFormat.getTimeInstance(DateFormat.SHORT,
                        L.locale(this)).format(new Date(alarmTime))));
        info.setAlpha(0f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        root.addView(info, lp);
        // A tap fades the label in over 300 ms, then out over 600 ms after a 4 s delay. A long
        // press ends the screen.
        root.setOnClickListener(v -> info.animate().alpha(1f).setDuration(300)
                .withEndAction(() -> info.animate().alpha(0f).setStartDelay(4000).setDuration(600)));
        root.setOnLongClickListener(v -> { finish(); return true; });
        setContentView(root);
        // The first tick runs right away, so brightness and colour are set before the first second
        // passes.
        handler.post(tick);
    }

    @Override protected void onDestroy() {
        // Removing the callback stops a pending tick from touching a destroyed window.
        handler.removeCallbacks(tick);
        getSystemService(NotificationManager.class).cancel(N_SUN);
        super.onDestroy();
    }

    static int mix(int a, int b, float t) {
        // t is clamped to 0..1. Alpha is mixed too, so the glow's transparent stops fade in.
        t = Math.max(0, Math.min(1, t));
        int al = Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t);
        int r = Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t);
        int g = Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t);
        int bl = Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
        return Color.argb(al, r, g, bl);
    }
    /**
     * Spreads t over the gaps between stops. With 6 stops and t 0.5, x is 2.5, i is 2, and stops 2
     * and 3 are mixed half and half. At t 1, i is clamped to 4 and the mix weight is 1, which
     * gives the last stop. At least two stops are needed.
     */
    static int ramp(int[] stops, float t) {
        float x = t * (stops.length - 1);
        int i = Math.min(stops.length - 2, (int) x);
        return mix(stops[i], stops[i + 1], x - i);
    }

    static final class Sky extends View {
        /**
         * Written by the tick on the main thread and read in onDraw. It lies in 0..1.
         */
        float progress;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // sky gradient stops from night to full sunrise, for the top and bottom edge
        static final int[] TOP = {
                0xFF000000, 0xFF14060A, 0xFF3A1020, 0xFF7A3A4A, 0xFFE7A27A, 0xFFFFF1DC};
        static final int[] BOT = {
                0xFF000000, 0xFF3A0A05, 0xFFA3300F, 0xFFFF7A2A, 0xFFFFC27A, 0xFFFFF6E6};

        Sky(Context c) { super(c); }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // The shader is rebuilt on every draw because both end colours depend on progress.
            paint.setShader(new LinearGradient(0, 0, 0, h,
                    ramp(TOP, progress), ramp(BOT, progress), Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
            // sun glow: rises from below the bottom edge and grows with progress
            float x = w / 2f;
            // The centre moves from 1.05 h (below the bottom edge) at progress 0 up to 0.60 h at
            // progress 1. The radius grows from 0.25 w to 0.5 w.
            float y = h * (1.05f - 0.45f * progress);
            float r = w * (0.25f + progress * 0.25f);
            int sun = ramp(new int[]{0x00FF5000, 0x66FF6A1A, 0xAAFFA040, 0xFFFFF3D0}, progress);
            paint.setShader(new RadialGradient(x, y, r * 2.2f,
                    new int[]{sun, sun & 0xFFFFFF},
                    null, Shader.TileMode.CLAMP));
            c.drawCircle(x, y, r * 2.2f, paint);
            paint.setShader(null);
        }
    }
}
