/*
 * Static helpers that end or pause a ring for RingService and for notification actions. snooze()
 * stores the next ring time and count, stops the service, reschedules and posts an ongoing snooze
 * notice. dismiss() stops the service and then, by the mode read beforehand, only reschedules,
 * clears timers or calls finish(). finish() clears snooze state and appends at most one sleep-log
 * entry per morning, using values markFirst() stored. It then deletes a one-time alarm or
 * schedules a wake check, and reschedules all alarms.
 */
package app.don.wecker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

// Schlummern, Beenden und Verpassen eines Rings zentral an einer Stelle.
public final class Ringing {

    private Ringing() { }

    /**
     * Cancelled by both dismiss paths, so the ongoing snooze notice disappears once the alarm
     * ends.
     */
    static final int N_SNOOZED = 4800;   // Benachrichtigung während des Schlummerns
    static final int N_MISSED = 4801;

    // Beim ersten Klingeln (noch kein Schlummern) Plan-Zeit, Startzeit und Smart-Flag merken.
    static void markFirst(Context c, int id, long triggerAt, boolean smart) {
        // Written only before the first snooze, so finish() logs the original plan time rather
        // than a snooze time.
        if (Store.snoozeCount(c, id) == 0)
            Store.prefs(c).edit().putLong("first_" + id, triggerAt)
                    .putLong("ringStart_" + id, System.currentTimeMillis())
                    .putBoolean("smart_" + id, smart).apply();
    }

    static void snooze(Context c, int id) {
        // Snoozing a timer or wake check just ends it.
        if (RingService.mode != RingService.MODE_ALARM) {   // Timer und Weckcheck kennen kein Schlummern
            dismiss(c, id, 0);
            return;
        }
        Alarm a = Store.get(c, id);
        int n = Store.snoozeCount(c, id);
        // Without a stored alarm the snooze lasts 9 minutes.
        int len = a == null ? 9 : Rules.snoozeLength(a, n);
        // Truncated to the whole second: now 5.678 s past a minute plus len 9 gives that minute's
        // 5.000 s plus 9 minutes.
        long until = (System.currentTimeMillis() / 1000) * 1000 + len * 60_000L;
        Store.setSnooze(c, id, until, n + 1);
        // The service is stopped before rescheduling, so the stored snooze time is what gets
        // scheduled.
        RingService.stopNow();
        Scheduler.scheduleAll(c);
        Context lc = L.wrap(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        Notification.Builder nb = new Notification.Builder(c, "info")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(lc.getString(R.string.snoozing_until,
                        DateFormat.getTimeInstance(DateFormat.SHORT, L.locale(c)).format(new Date(until))))
                .setContentText(a != null && !a.label.isEmpty() ? a.label : lc.getString(R.string.alarm))
                // bleibt stehen, solange geschlummert wird
                .setOngoing(true)
                .setContentIntent(Scheduler.showApp(c))
                .setColor(0xFFFFB35C);
        // ohne Mission darf direkt beendet werden
        if (a != null && "none".equals(a.mission)) {
            // Request code id + 900 keeps each alarm's dismiss broadcast separate.
            Intent d = new Intent(c, AlarmReceiver.class).setAction("app.don.wecker.SNOOZE_END")
                    .putExtra("id", id);
            nb.addAction(new Notification.Action.Builder(null, lc.getString(R.string.dismiss_now),
                    PendingIntent.getBroadcast(c, id + 900, d,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        }
        nm.notify(N_SNOOZED, nb.build());
    }

    static void dismiss(Context c, int id, int missions) {
        int wasMode = RingService.mode;   // vor stopNow merken
        RingService.stopNow();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.cancel(N_SNOOZED);
        // A dismissed wake check only reschedules; it makes no sleep-log entry.
        if (wasMode == RingService.MODE_CHECK) { Scheduler.scheduleAll(c); return; }
        if (wasMode == RingService.MODE_TIMER) { Timers.clear(c); return; }
        finish(c, id, missions, true);
    }

    // Ring unbeantwortet aufgegeben: Schlummern zurücksetzen und Hinweis zeigen
    static void missed(Context c, int id) {
        RingService.stopNow();
        Store.clearSnooze(c, id);
        Scheduler.scheduleAll(c);
        Context lc = L.wrap(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.notify(N_MISSED, new Notification.Builder(c, "info")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(lc.getString(R.string.missed_title))
                .setContentText(lc.getString(R.string.missed_text))
                .setContentIntent(Scheduler.showApp(c))
                .setAutoCancel(true).build());
    }

    // Beenden aus dem Schlummern heraus, ohne anschließenden Weckcheck
    static void dismissSnoozed(Context c, int id) {
        // Dismissing during a snooze passes false, so no wake check is scheduled.
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.cancel(N_SNOOZED);
        finish(c, id, 0, false);
    }

    private static void finish(Context c, int id, int missions, boolean checkAllowed) {
        Alarm a = Store.get(c, id);
        // Read before clearSnooze so the log records how often the alarm was snoozed.
        int snoozes = Store.snoozeCount(c, id);
        Store.clearSnooze(c, id);

        long now = System.currentTimeMillis();
        // Probeton: kein Schlafeintrag, nur neu planen
        if (Store.prefs(c).getBoolean("testRing", false)) {
            // commit writes synchronously, so the flag is cleared before rescheduling.
            Store.prefs(c).edit().putBoolean("testRing", false).commit();
            Scheduler.scheduleAll(c);
            return;
        }
        try {
            // Ein Eintrag pro Morgen; ein zweiter innerhalb von 45 Minuten wird verworfen.
            JSONArray log = Store.sleepLog(c);
            JSONObject last = log.length() > 0 ? log.optJSONObject(log.length() - 1) : null;
            // A second wake within 45 minutes throws to skip the entry: a last wake 30 minutes ago
            // means no new entry, while deletion and rescheduling below still run.
            if (last != null && now - last.optLong("wake") < 45L * 60_000) throw new IllegalStateException("same morning");
            JSONObject e = new JSONObject();
            // Falls back to now if markFirst() never stored a plan time.
            long plan = Store.prefs(c).getLong("first_" + id, now);
            long bed = Store.bedtime(c);
            e.put("wake", now).put("plan", plan).put("snz", snoozes).put("mis", missions)
                    .put("smart", Store.prefs(c).getBoolean("smart_" + id, false));
            // Zubettgehzeit nur, wenn sie in den letzten 16 Stunden lag
            if (bed > 0 && now - bed < 16L * 3_600_000 && now > bed) e.put("bed", bed);
            // Bedtime example: 22:30 to 06:30 is 8 h, under 16 h, so it is logged; bedtime is then
            // reset to 0 so it is used once.
            Store.addSleep(c, e);
            Store.setBedtime(c, 0);
        } catch (Exception ignore) { }   // das Schlafprotokoll darf das Beenden nie blockieren

        // Einmal-Alarm löschen, sonst ggf. Weckcheck planen
        if (a != null) {
            // One-time alarms are deleted; otherwise a wake check is scheduled only if allowed and
            // wakeCheck is above 0.
            if (a.deleteAfter) Store.delete(c, id);
            else if (checkAllowed && a.wakeCheck > 0) Scheduler.scheduleCheck(c, id, a.wakeCheck);
        }
        // Reached on every path except the test ring, which already rescheduled before returning.
        Scheduler.scheduleAll(c);
    }
}
