/*
 * Drives the wake check, smart wake, sunrise and timer flows end to end. It sends the
 * PendingIntents found in Robolectric's AlarmManager shadow and idles the main looper after each
 * one. ringScreen then builds the RingService and RingActivity the app asked for. Time inside
 * RingService is faked by moving RingService.startedAt back and idling the looper;
 * SmartWakeService gets fake accelerometer samples in steps of EPOCH_MS; the sunrise brightness
 * test sleeps on the real clock. setUp resets RingService's statics.
 */
package app.don.wecker;

import static app.don.wecker.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import java.time.Duration;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 8 (wake check), 9 (smart wake), 10 (sunrise) and the timer's ring page of job 12. */
@RunWith(RobolectricTestRunner.class)
public class WakeTest {
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this, RingService fields set by an earlier test would carry over into this one.
        resetRing();
    }

    @Test public void wakeCheckEndsWithImAwakeAndEscalatesWhenUnanswered() throws Exception {
        Alarm a = new Alarm();
        a.hour = 7; a.days = 0x7F; a.wakeCheck = 3;
        Store.put(app, a);
        // Rings at once by building the FIRE PendingIntent with trigger time now and sending it,
        // instead of waiting on the alarm manager.
        send(Scheduler.pi(app, Scheduler.FIRE, a.id, Scheduler.K_FIRE, System.currentTimeMillis()));
        click(ringScreen(), app.getString(R.string.dismiss));
        assertFalse(RingService.running);
        ShadowAlarmManager.ScheduledAlarm check = scheduled(Scheduler.CHECK);
        assertNotNull("check armed after dismiss", check);
        // 5 s tolerance covers the time the test takes between arming and this read.
        assertEquals(3 * 60_000, check.triggerAtTime - System.currentTimeMillis(), 5_000);

        // Sending the check alarm brings up the ring page in check mode.
        send(check.operation);
        Activity r = ringScreen();
        assertEquals(RingService.MODE_CHECK, RingService.mode);
        assertNotNull(find(r, app.getString(R.string.check_title)));
        click(r, app.getString(R.string.check_yes));
        assertFalse(RingService.running);
        assertEquals("the check adds no log entry", 1, Store.sleepLog(app).length());

        // Sends the same check PendingIntent again, this time to leave it unanswered.
        send(check.operation);
        r = ringScreen();
        // Moving startedAt back 58 s makes RingService see 58 s of ringing; idleFor lets its
        // delayed looper work run.
        RingService.startedAt -= 58_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("58 s: still the check", RingService.MODE_CHECK, RingService.mode);
        // Now 61 s in total: past the limit, so the check turns into the full alarm.
        RingService.startedAt -= 3_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(RingService.MODE_ALARM, RingService.mode);
        assertTrue(RingService.running);
        // The same activity switches pages: the check title is gone and the dismiss button is
        // shown.
        assertNull(find(r, app.getString(R.string.check_title)));
        assertNotNull("full alarm page", find(r, app.getString(R.string.dismiss)));
    }

    @Test public void smartWakeFiresEarlyOnLightSleep() throws Exception {
        Alarm a = inAnHour();
        a.smartWindow = 30; Store.put(app, a);
        // Arms both the FIRE entry and, because of smartWindow, the SMART entry.
        Scheduler.scheduleAll(app);
        long at = scheduled(Scheduler.FIRE).triggerAtTime;
        ShadowAlarmManager.ScheduledAlarm smart = scheduled(Scheduler.SMART);
        // A 30-minute window puts SMART 1 800 000 ms before FIRE.
        assertEquals(at - 30 * 60_000L, smart.triggerAtTime);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sm = app.getSystemService(SensorManager.class);
        // Registers a fake accelerometer so the service finds a sensor to listen to.
        shadowOf(sm).addSensor(acc);

        send(smart.operation);
        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(SmartWakeService.class.getName(), si.getComponent().getClassName());
        Service s = Robolectric.buildService(SmartWakeService.class, si).create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.smart_running),
                shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Step 0 sends 20 identical samples (0, 0, 9.81), so no movement is seen.
        for (int i = 0; i < 6; i++) epoch(sm, acc, 0f);   // deep sleep: still
        assertNull("no early ring while still", shadowOf(app).getNextStartedService());
        // Step 0.2 makes y alternate between 0 and 0.2 within each epoch.
        epoch(sm, acc, 0.2f);
        epoch(sm, acc, 0.2f);                             // two restless minutes: light sleep
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(RingService.class.getName(), ring.getComponent().getClassName());
        assertEquals(RingService.MODE_ALARM, ring.getIntExtra("mode", -1));
        assertEquals(a.id, ring.getIntExtra("id", -1));
        // The recorded fire time is the scheduled alarm time, not the earlier moment the ring
        // started.
        assertEquals(at, Store.lastFired(app, a.id));
        assertTrue(Store.prefs(app).getBoolean("smart_" + a.id, false));
        // The service stops itself once it has started the ring.
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void sunriseNotifiesAndBrightensTheScreen() throws Exception {
        Alarm a = inAnHour();
        a.sunrise = 20; Store.put(app, a);
        Scheduler.scheduleAll(app);
        long at = scheduled(Scheduler.FIRE).triggerAtTime;
        ShadowAlarmManager.ScheduledAlarm rise = scheduled(Scheduler.SUNRISE);
        // A 20-minute sunrise puts SUNRISE 1 200 000 ms before FIRE.
        assertEquals(at - 20 * 60_000L, rise.triggerAtTime);
        send(rise.operation);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(SunriseActivity.N_SUN);
        assertEquals("sunrise", n.getChannelId());
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(SunriseActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(at, full.getLongExtra("at", 0));
        Activity sun = Robolectric.buildActivity(SunriseActivity.class, full).setup().get();
        // Twenty minutes ahead, the screen starts at 0.01 brightness, with 0.001 tolerance.
        assertEquals("dim 20 min ahead", 0.01f, sun.getWindow().getAttributes().screenBrightness, 0.001f);

        // Two seconds before the alarm: the brightness climbs with the real clock.
        send(Scheduler.pi(app, Scheduler.SUNRISE, a.id, Scheduler.K_SUNRISE, System.currentTimeMillis() + 2000));
        n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(SunriseActivity.N_SUN);
        sun = Robolectric.buildActivity(SunriseActivity.class,
                shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
        float first = sun.getWindow().getAttributes().screenBrightness;
        // Real sleep advances the wall clock the brightness follows; idleFor then runs the
        // activity's posted updates.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        float later = sun.getWindow().getAttributes().screenBrightness;
        assertTrue(first + " -> " + later, later > first && later > 0.2f);
    }

    @Test public void timerRingsItsPageWithPlusMinuteAndStop() throws Exception {
        // Starts a 5 s timer; its TIMER alarm is then sent directly instead of waited for.
        Timers.startNew(app, 5_000);
        send(scheduled(Scheduler.TIMER).operation);
        Activity r = ringScreen();
        assertEquals(RingService.MODE_TIMER, RingService.mode);
        assertNotNull(find(r, app.getString(R.string.timer_done)));
        click(r, app.getString(R.string.plus_minute));
        assertFalse(RingService.running);
        assertTrue(r.isFinishing());
        // Plus a minute sets the end about 60 s from now, within 2 s; it also re-arms TIMER at
        // that end and posts the notification again.
        assertEquals(60_000, Timers.end(app) - System.currentTimeMillis(), 2_000);
        ShadowAlarmManager.ScheduledAlarm t = scheduled(Scheduler.TIMER);
        assertEquals(Timers.end(app), t.triggerAtTime);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(Timers.N_TIMER));

        send(t.operation);
        r = ringScreen();
        click(r, app.getString(R.string.stop));
        assertFalse(RingService.running);
        // Stop clears both end and total and cancels the timer notification.
        assertEquals(0, Timers.end(app));
        assertEquals(0, Timers.total(app));
        assertNull(shadowOf(nm).getNotification(Timers.N_TIMER));
    }

    // ---- helpers

    private Alarm inAnHour() {
        Calendar c = Calendar.getInstance();
        // Sixty-one minutes, because the alarm drops seconds: at 10:15:40 this gives 11:16, 60 min
        // 20 s ahead, so the 30- and 20-minute lead times stay in the future. Calendar handles
        // crossing midnight.
        c.add(Calendar.MINUTE, 61);
        Alarm a = new Alarm();
        a.hour = c.get(Calendar.HOUR_OF_DAY); a.minute = c.get(Calendar.MINUTE); a.days = 0;
        Store.put(app, a);
        return a;
    }

    /** One minute of accelerometer samples moving by step, then the epoch tick. */
    private void epoch(SensorManager sm, Sensor acc, float step) {
        // Twenty samples per epoch; odd ones move y by step, so step 0 means stillness.
        for (int i = 0; i < 20; i++)
            shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(acc, new float[]{0, i % 2 * step, 9.81f}).build());
        // Advances the looper by one epoch so the service's epoch tick runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SmartWakeService.EPOCH_MS));
    }

    private void send(PendingIntent pi) throws Exception {
        pi.send();
        // Idles so the receivers and services the PendingIntent reaches run before the test
        // continues.
        ShadowLooper.idleMainLooper();
    }

    /** The newest AlarmManager entry whose intent has this action. */
    private ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
        // found is overwritten on each match, so the last entry in the shadow's list wins; entries
        // without an operation are skipped.
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm s
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (s.operation != null && action.equals(shadowOf(s.operation).getSavedIntent().getAction()))
                found = s;
        return found;
    }
}
