package app.don.wecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives every AlarmManager entry of Scheduler.pi and the system's boot and clock changes. */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        String action = i.getAction() == null ? "" : i.getAction();
        int id = i.getIntExtra("id", 0);
        long at = i.getLongExtra("at", 0);
        switch (action) {
            case Scheduler.FIRE: fire(c, id, at, false); break;
            // BACKUP rings only when FIRE for the same instant was lost.
            case Scheduler.BACKUP: if (Store.lastFired(c, id) < at) fire(c, id, at, false); break;
            case Scheduler.WATCHDOG: RingService.restoreIfNeeded(c); break;
            case Scheduler.SNOOZE_END: Ringing.dismissSnoozed(c, id); break;
            case Scheduler.CHECK: RingService.start(c, RingService.MODE_CHECK, id, at); break;
            case Scheduler.SMART: SmartWakeService.start(c, id, at); break;
            case Scheduler.SUNRISE: SunriseActivity.post(c, id, at); break;
            case Scheduler.TIMER: Timers.fired(c); break;
            case Scheduler.BEDTIME: Bedtime.remind(c, at); break;
            case Scheduler.BED_NOW: Bedtime.goingToBed(c); break;
            default:
                // Boot (also before unlock), time or time-zone change, app update.
                Scheduler.scheduleAll(c);
                Timers.reschedule(c);
                RingService.restoreIfNeeded(c);
        }
    }

    /** Rings alarm id for its planned instant at; smart marks an early smart-wake ring. */
    static void fire(Context c, int id, long at, boolean smart) {
        Alarm a = Store.get(c, id);
        // An entry of an alarm deleted meanwhile rings nothing.
        if (a == null) return;
        Store.setFired(c, id, at);
        Ringing.markFirst(c, id, at, smart);
        // A one-time alarm switches itself off; its snooze still counts.
        if (!a.repeating() && a.enabled) {
            a.enabled = false;
            Store.put(c, a);
        }
        RingService.start(c, RingService.MODE_ALARM, id, at);
        Scheduler.scheduleAll(c);
    }
}
