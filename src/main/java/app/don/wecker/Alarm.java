/*
 * Holds one alarm's settings as public mutable fields and converts them to and from a flat JSON
 * object. fromJson starts from a fresh Alarm, so every key absent from the JSON keeps the field
 * initializer's value. copy() is a round trip through both methods, so a field added to only one
 * of toJson and fromJson is lost on every copy and every reload.
 */
package app.don.wecker;

import org.json.JSONException;
import org.json.JSONObject;

/** One alarm; stored as JSON in Store's list. */
public final class Alarm {
    /**
     * Stays 0 on a new Alarm, and fromJson keeps 0 when the key is missing.
     */
    public int id;
    public int hour, minute;
    /** Bit 0 = Monday … bit 6 = Sunday; 0 means once. */
    public int days;
    public boolean enabled = true;
    public String label = "";
    public boolean shift;
    public boolean skipHolidays = true;
    /** Repeating alarms do not ring before this instant (skip next). */
    public long skipUntil;
    /** "raw:name", "silent" or a ringtone URI. */
    public String sound = "raw:morgenlicht";
    public int volume = 80;
    public int rampSec = 30;
    public boolean vibrate = true;
    /**
     * snoozeMin defaults to 9, and AlarmReceiverTest expects the snooze action of a default alarm
     * to be titled with 9.
     */
    public int snoozeMin = 9, snoozeMax = 3;
    public boolean snoozeShrink;
    public boolean deleteAfter;
    /** One of Missions.TYPES. */
    public String mission = "none";
    /** Difficulty 1 to 3. */
    public int level = 2;
    public String scanCode = "";
    public boolean missionForSnooze;
    /** Minutes before the alarm for smart wake, sunrise and after it for the wake check; 0 = off. */
    public int smartWindow, sunrise, wakeCheck;
    public boolean briefing;

    /**
     * A once alarm needs days == 0 and shift false. For example, days = 1 (only the Monday bit) is
     * repeating, and so is days = 0 with shift set.
     */
    public boolean repeating() { return days != 0 || shift; }

    /**
     * Yields a separate object, and since every field is a primitive or a String, the JSON round
     * trip leaves nothing shared with the original.
     */
    public Alarm copy() { return fromJson(toJson()); }

    /**
     * Each key here must match the name fromJson reads. The checked JSONException is rethrown
     * unchecked, so callers need no try.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject().put("id", id).put("hour", hour).put("minute", minute)
                    .put("days", days).put("enabled", enabled).put("label", label)
                    .put("shift", shift).put("skipHolidays", skipHolidays).put("skipUntil", skipUntil)
                    .put("sound", sound).put("volume", volume).put("rampSec", rampSec)
                    .put("vibrate", vibrate).put("snoozeMin", snoozeMin).put("snoozeMax", snoozeMax)
                    .put("snoozeShrink", snoozeShrink).put("deleteAfter", deleteAfter)
                    .put("mission", mission).put("level", level).put("scanCode", scanCode)
                    .put("missionForSnooze", missionForSnooze).put("smartWindow", smartWindow)
                    .put("sunrise", sunrise).put("briefing", briefing).put("wakeCheck", wakeCheck);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Reads what toJson writes; a missing key keeps the default. */
    public static Alarm fromJson(JSONObject o) {
        // The fresh instance supplies the default passed to each opt call below.
        Alarm a = new Alarm();
        a.id = o.optInt("id", a.id);
        a.hour = o.optInt("hour", a.hour);
        a.minute = o.optInt("minute", a.minute);
        a.days = o.optInt("days", a.days);
        a.enabled = o.optBoolean("enabled", a.enabled);
        a.label = o.optString("label", a.label);
        a.shift = o.optBoolean("shift", a.shift);
        a.skipHolidays = o.optBoolean("skipHolidays", a.skipHolidays);
        // Read as a long because an instant in milliseconds exceeds the int range.
        a.skipUntil = o.optLong("skipUntil", a.skipUntil);
        a.sound = o.optString("sound", a.sound);
        a.volume = o.optInt("volume", a.volume);
        a.rampSec = o.optInt("rampSec", a.rampSec);
        a.vibrate = o.optBoolean("vibrate", a.vibrate);
        a.snoozeMin = o.optInt("snoozeMin", a.snoozeMin);
        a.snoozeMax = o.optInt("snoozeMax", a.snoozeMax);
        a.snoozeShrink = o.optBoolean("snoozeShrink", a.snoozeShrink);
        a.deleteAfter = o.optBoolean("deleteAfter", a.deleteAfter);
        a.mission = o.optString("mission", a.mission);
        a.level = o.optInt("level", a.level);
        a.scanCode = o.optString("scanCode", a.scanCode);
        a.missionForSnooze = o.optBoolean("missionForSnooze", a.missionForSnooze);
        a.smartWindow = o.optInt("smartWindow", a.smartWindow);
        a.sunrise = o.optInt("sunrise", a.sunrise);
        a.briefing = o.optBoolean("briefing", a.briefing);
        a.wakeCheck = o.optInt("wakeCheck", a.wakeCheck);
        return a;
    }
}
