/*
 * A foreground service started before an alarm feeds accelerometer readings into a SleepMotion
 * accumulator, and once a minute epochTask closes an epoch into the epochs array. From the sixth
 * epoch on, it passes the array and a median baseline to Missions.lightSleep; if that returns
 * true, the alarm fires early through AlarmReceiver.fire. Every early exit goes through finishNow,
 * which saves the motion curve and releases the sensor listener, the pending task and the wake
 * lock. onStartCommand sets alarmId and alarmAt and registers the listener, so it must run before
 * the first epoch.
 */
package app.don.wecker;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;

/**
 * Smart wake-up: the accelerometer is sampled until the alarm time and reduced to ONE value per
 * minute (epoch). Once Missions.lightSleep detects light sleep, the alarm is fired early. Where the
 * sensor is missing, the alarm rings at the set time.
 */
public class SmartWakeService extends Service implements SensorEventListener {

    /**
     * Notification id used for the foreground notification.
     */
    static final int NOTIF = 4712;
    static final long EPOCH_MS = 60_000L;

    private SensorManager sm;
    private PowerManager.WakeLock wl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int alarmId;
    private long alarmAt;
    private final Missions.SleepMotion motion = new Missions.SleepMotion();
    // One value per minute, up to 120 epochs
    private double[] epochs = new double[120];
    /**
     * Number of filled epochs. Once all 120 are filled, later minutes are no longer recorded, but
     * the task keeps checking.
     */
    private int epochCount;

    private final Runnable epochTask = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            if (epochCount < epochs.length) epochs[epochCount++] = motion.endEpoch();
            Alarm a = Store.get(SmartWakeService.this, alarmId);
            // Stops if the alarm is gone, if it is disabled with no snooze pending, or if fewer
            // than 30 seconds remain. For example, at 25 s before alarmAt the alarm is left to
            // ring on schedule.
            if (a == null || (!a.enabled && Store.snoozeUntil(SmartWakeService.this, alarmId) <= 0)
                    || alarmAt - now < EPOCH_MS / 2) {
                finishNow(); // deleted, disabled or too close: the alarm rings at its set time
                return;
            }
            // Median activity of the first epochs
            if (epochCount >= 6) {
                // epochCount is at least 6 here, so this always copies exactly the first five
                // epochs, and the median is sorted[2], the third-lowest value of the first five
                // minutes.
                double[] sorted = java.util.Arrays.copyOf(epochs, Math.min(epochCount, 5));
                Arrays.sort(sorted);
                double median = sorted[sorted.length / 2];
                if (Missions.lightSleep(epochs, epochCount, median)) {
                    saveCurve();
                    AlarmReceiver.fire(SmartWakeService.this, alarmId, alarmAt, true);
                    finishNow();
                    return;
                }
            }
            // Re-posts itself for the next minute; the stop and fire paths return earlier so the
            // task is not re-posted.
            handler.postDelayed(this, EPOCH_MS);
        }
    };

    /** Does nothing if the alarm is less than two minutes away; start failures are ignored. */
    static void start(Context c, int id, long at) {
        // Returns early when less than two minutes remain, e.g. when the alarm is 90 s away.
        if (at - System.currentTimeMillis() < 2 * 60_000L) return;
        Intent i = new Intent(c, SmartWakeService.class).putExtra("id", id).putExtra("at", at);
        try { c.startForegroundService(i); }
        catch (Exception ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Context lc = L.wrap(this);
        // A null intent leaves id and time at 0, which the check further down turns into an
        // immediate finish.
        alarmId = intent != null ? intent.getIntExtra("id", 0) : 0;
        alarmAt = intent != null ? intent.getLongExtra("at", 0) : 0;

        String when = DateFormat.getTimeInstance(DateFormat.SHORT, L.locale(this))
                .format(new Date(alarmAt));
        Notification n = new Notification.Builder(this, "background")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(lc.getString(R.string.smart_running))
                .setContentText(lc.getString(R.string.smart_running_sub, when))
                .setOngoing(true)
                .build();
        try {
            // On API 34 and later a foreground service type is passed; the catch retries with the
            // plain call.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            else
                startForeground(NOTIF, n);
        } catch (Exception e) {
            // Retry without a service type; give up if that fails too.
            try { startForeground(NOTIF, n); }
            catch (Exception ignored) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // This check runs only after startForeground, because a service started with
        // startForegroundService has to enter the foreground even when it stops at once.
        if (intent == null || alarmAt <= System.currentTimeMillis()) { finishNow(); return START_NOT_STICKY; }
        wl = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wecker:smart");
        // The wake lock times out one epoch after the alarm, and never lasts less than one minute.
        // With 10 minutes left, it is held for at most 11.
        wl.acquire(Math.max(EPOCH_MS, alarmAt - System.currentTimeMillis() + EPOCH_MS));

        sm = getSystemService(SensorManager.class);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc == null) { finishNow(); return START_NOT_STICKY; } // no sensor: the alarm still rings at its set time
        sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_NORMAL);
        // Resets the count so that a new start records a fresh curve.
        epochCount = 0;
        handler.postDelayed(epochTask, EPOCH_MS);
        return START_NOT_STICKY;
    }

    private void saveCurve() {
        org.json.JSONArray arr = new org.json.JSONArray();
        for (int i = 0; i < epochCount; i++)
            try { arr.put(Math.round(epochs[i] * 10) / 10.0); } catch (Exception ignored) {}
        // Overwrites any previous curve under "lastMotion". On the light-sleep path it is written
        // twice with the same data, once before firing and again in finishNow.
        Store.prefs(this).edit().putString("lastMotion", arr.toString()).apply();
    }

    private void finishNow() {
        saveCurve();
        handler.removeCallbacks(epochTask);
        if (sm != null) sm.unregisterListener(this);
        if (wl != null && wl.isHeld()) wl.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Passes the x, y and z acceleration of each reading to the accumulator.
     */
    @Override public void onSensorChanged(SensorEvent e) { motion.feed(e.values[0], e.values[1], e.values[2]); }
    @Override public void onAccuracyChanged(Sensor s, int a) {}
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Releases the same resources if the service is destroyed without finishNow; the curve is not
     * saved on this path.
     */
    @Override public void onDestroy() {
        handler.removeCallbacks(epochTask);
        if (sm != null) sm.unregisterListener(this);
        if (wl != null && wl.isHeld()) wl.release();
        super.onDestroy();
    }
}
