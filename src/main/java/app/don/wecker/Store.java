/*
 * Static persistence over one SharedPreferences file in device-protected storage. Alarms are
 * stored as a JSON array under "alarms" and are read and rewritten whole on every change. The
 * methods that read, modify and write that list are synchronized on the class so that concurrent
 * callers don't lose updates. Snooze, snooze count and last-fire time live in keys suffixed with
 * the alarm id, and delete removes them. The class also stores the shift plan, vacation and
 * language settings, merged holiday data and a capped sleep log.
 */
package app.don.wecker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {
    private Store() {}

    public static SharedPreferences prefs(Context c) {
        // Device-protected storage stays readable before the user unlocks the device.
        return c.createDeviceProtectedStorageContext()
                .getSharedPreferences("wecker", Context.MODE_PRIVATE);
    }

    /**
     * Each call parses fresh Alarm objects, so changes to them persist only through put or
     * saveAll. If parsing fails partway, alarms parsed before the failure are kept.
     */
    public static synchronized List<Alarm> alarms(Context c) {
        List<Alarm> list = new ArrayList<>();
        // Unreadable stored data is skipped instead of crashing.
        try {
            JSONArray arr = new JSONArray(prefs(c).getString("alarms", "[]"));
            for (int i = 0; i < arr.length(); i++) list.add(Alarm.fromJson(arr.getJSONObject(i)));
        } catch (Exception ignored) {}
        // Shift alarms sort first, the rest by minutes since midnight, e.g. 06:30 (390) before
        // 07:05 (425).
        Collections.sort(list, (a, b) -> a.shift != b.shift ? (a.shift ? -1 : 1)
                : (a.hour * 60 + a.minute) - (b.hour * 60 + b.minute));
        return list;
    }

    public static synchronized void saveAll(Context c, List<Alarm> list) {
        JSONArray arr = new JSONArray();
        for (Alarm a : list) arr.put(a.toJson());
        // commit writes synchronously, so a following read sees the new list.
        prefs(c).edit().putString("alarms", arr.toString()).commit();
    }

    /**
     * Linear search; returns null when no alarm has that id.
     */
    public static synchronized Alarm get(Context c, int id) {
        for (Alarm a : alarms(c)) if (a.id == id) return a;
        return null;
    }

    public static synchronized void put(Context c, Alarm alarm) {
        List<Alarm> list = alarms(c);
        if (alarm.id == 0) {
            // The new id is the larger of the stored counter and the highest existing id plus one.
            // With counter 3 and alarms 1 and 7, the new id is 8 and the counter becomes 9, so ids
            // of deleted alarms are not reused.
            int next = prefs(c).getInt("nextId", 1);
            for (Alarm a : list) next = Math.max(next, a.id + 1);
            alarm.id = next;
            prefs(c).edit().putInt("nextId", next + 1).commit();
        }
        boolean replaced = false;
        // Replace an alarm with the same id, otherwise append it.
        for (int i = 0; i < list.size(); i++) {
            // Every entry with a matching id is replaced.
            if (list.get(i).id == alarm.id) { list.set(i, alarm); replaced = true; }
        }
        if (!replaced) list.add(alarm);
        saveAll(c, list);
    }

    public static synchronized void delete(Context c, int id) {
        List<Alarm> list = alarms(c);
        Iterator<Alarm> it = list.iterator();
        while (it.hasNext()) if (it.next().id == id) it.remove();
        saveAll(c, list);
        // Drops the deleted alarm's snooze, snooze count and last-fired keys.
        prefs(c).edit().remove("snz_" + id).remove("snc_" + id).remove("fired_" + id).commit();
        // scheduleAll visits stored alarms only, so a deleted alarm's entries are cancelled here.
        Scheduler.cancelAlarm(c, id);
        Scheduler.cancelCheck(c, id);
    }

    /** Snooze end in epoch millis, 0 if none. */
    public static long snoozeUntil(Context c, int id) { return prefs(c).getLong("snz_" + id, 0); }
    /**
     * Returns 0 when no snooze is stored.
     */
    public static int snoozeCount(Context c, int id) { return prefs(c).getInt("snc_" + id, 0); }

    public static void setSnooze(Context c, int id, long at, int count) {
        prefs(c).edit().putLong("snz_" + id, at).putInt("snc_" + id, count).commit();
    }
    public static void clearSnooze(Context c, int id) {
        prefs(c).edit().remove("snz_" + id).remove("snc_" + id).commit();
    }

    /** Last fired instant of an alarm, 0 if none. */
    public static long lastFired(Context c, int id) { return prefs(c).getLong("fired_" + id, 0); }
    public static void setFired(Context c, int id, long t) { prefs(c).edit().putLong("fired_" + id, t).commit(); }

    /** Stored ringing state; empty if nothing is ringing. */
    public static String ringing(Context c) { return prefs(c).getString("ringing", ""); }
    public static void setRinging(Context c, String ids) { prefs(c).edit().putString("ringing", ids).commit(); }

    public static String state(Context c) { return prefs(c).getString("state", "HE"); }
    public static boolean vacationOn(Context c) { return prefs(c).getBoolean("vacOn", false); }
    public static String vacFrom(Context c) { return prefs(c).getString("vacFrom", ""); }
    public static String vacTo(Context c) { return prefs(c).getString("vacTo", ""); }
    public static String lang(Context c) { return prefs(c).getString("lang", ""); }

    // Shift plan: a repeating pattern from the start day, with an alarm time per shift.
    public static Rules.ShiftPlan shiftPlan(Context c) {
        Rules.ShiftPlan sp = new Rules.ShiftPlan(); // supplies the default pattern
        SharedPreferences p = prefs(c);
        // Falls back to the default pattern that ShiftPlan's constructor supplies.
        sp.pattern = p.getString("shPat", sp.pattern);
        sp.startDay = p.getString("shStart", "");
        // A missing start day becomes today's key; it is stored only when saveShiftPlan is called.
        if (sp.startDay.isEmpty()) sp.startDay = Rules.key(Calendar.getInstance());
        // Default shift times are 04:45, 12:15 and 20:15.
        sp.early = new int[]{p.getInt("shFh", 4), p.getInt("shFm", 45)};
        sp.late  = new int[]{p.getInt("shSh", 12), p.getInt("shSm", 15)};
        sp.night = new int[]{p.getInt("shNh", 20), p.getInt("shNm", 15)};
        return sp;
    }

    public static void saveShiftPlan(Context c, Rules.ShiftPlan sp) {
        // All fields go into one edit, so the pattern, start day and times are written together.
        prefs(c).edit()
                .putString("shPat", sp.pattern).putString("shStart", sp.startDay)
                .putInt("shFh", sp.early[0]).putInt("shFm", sp.early[1])
                .putInt("shSh", sp.late[0]).putInt("shSm", sp.late[1])
                .putInt("shNh", sp.night[0]).putInt("shNm", sp.night[1])
                .commit();
    }

    /** Built-in holidays from last year to two years ahead, plus cached entries stored as key→name. */
    public static Map<String, String> holidayMap(Context c) {
        // A TreeMap keeps the holidays sorted by key.
        Map<String, String> m = new TreeMap<>();
        int y = Calendar.getInstance().get(Calendar.YEAR);
        String state = state(c);
        // Covers four years, from last year to two years ahead.
        for (int yr = y - 1; yr <= y + 2; yr++) m.putAll(Holidays.forYear(yr, state));
        try {
            // Cached entries for the current state overwrite built-in ones with the same key.
            // Unreadable cached data leaves only the built-in holidays.
            org.json.JSONObject api = new org.json.JSONObject(prefs(c).getString("holApi_" + state, "{}"));
            for (java.util.Iterator<String> it = api.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, api.getString(k));
            }
        } catch (Exception ignored) {}
        return m;
    }

    public static Rules.Ctx ctx(Context c) {
        HashSet<String> hol = new HashSet<>(holidayMap(c).keySet());
        boolean vac = vacationOn(c);
        // Vacation bounds are passed as null when vacation is off.
        return new Rules.Ctx(hol, vac ? vacFrom(c) : null, vac ? vacTo(c) : null, shiftPlan(c));
    }

    /* Sleep log: only the last 120 entries are kept. */
    public static org.json.JSONArray sleepLog(Context c) {
        // Unreadable stored data yields an empty log.
        try { return new org.json.JSONArray(prefs(c).getString("sleep", "[]")); }
        catch (Exception e) { return new org.json.JSONArray(); }
    }

    public static void addSleep(Context c, org.json.JSONObject entry) {
        org.json.JSONArray log = sleepLog(c);
        log.put(entry);
        org.json.JSONArray kept = new org.json.JSONArray();
        // Keeps only the newest 120 entries; with 121 entries, copying starts at index 1.
        for (int i = Math.max(0, log.length() - 120); i < log.length(); i++) kept.put(log.opt(i));
        prefs(c).edit().putString("sleep", kept.toString()).apply();
    }

    /* Start time of the current sleep phase. */
    public static void setBedtime(Context c, long atMillis) {
        // bedtime() returns 0 when none is stored.
        prefs(c).edit().putLong("bedAt", atMillis).apply();
    }

    public static long bedtime(Context c) { return prefs(c).getLong("bedAt", 0L); }
}
