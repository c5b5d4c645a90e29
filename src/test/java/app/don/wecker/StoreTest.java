/*
 * Robolectric tests of Store's persistence against the application's preferences: the alarm field
 * round trip and id allocation, list order, per-alarm snooze and fired keys, the shift plan, the
 * capped sleep log, and the holiday map with vacation fields. Each test works on Store and Rules
 * alone, and the tests share no state beyond the context set in setUp.
 */
package app.don.wecker;

import static org.junit.Assert.*;

import android.content.Context;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Persistence the jobs rest on: alarms, ids, order, per-alarm keys, shift plan, sleep log, holidays. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private Context ctx;

    @Before public void setUp() { ctx = RuntimeEnvironment.getApplication(); }

    /**
     * Builds an unsaved alarm with only its time set, leaving every other field at its default.
     */
    private static Alarm alarm(int h, int m) {
        Alarm a = new Alarm();
        a.hour = h; a.minute = m;
        return a;
    }

    /**
     * Every field is set away from its default, so the loop below fails for any key that toJson
     * writes but the store drops on the way back.
     */
    @Test public void everyFieldSurvivesAndIdsAreNeverReused() throws Exception {
        Alarm a = new Alarm();
        a.hour = 5; a.minute = 17; a.days = 0x55; a.enabled = false; a.label = "Früh";
        a.shift = true; a.skipHolidays = false; a.skipUntil = 1_700_000_000_000L;
        a.sound = "content://media/x/7"; a.volume = 33; a.rampSec = 90; a.vibrate = false;
        a.snoozeMin = 4; a.snoozeMax = 0; a.snoozeShrink = true; a.deleteAfter = true;
        a.mission = "scan"; a.level = 3; a.scanCode = "4006381333931"; a.missionForSnooze = true;
        a.smartWindow = 20; a.sunrise = 15; a.wakeCheck = 5; a.briefing = true;
        Store.put(ctx, a);
        // Store.put gives a new alarm a positive id.
        assertTrue(a.id > 0);
        JSONObject def = new Alarm().toJson(), got = Store.get(ctx, a.id).toJson();
        for (Iterator<String> it = def.keys(); it.hasNext(); ) {
            String k = it.next();
            assertNotEquals("field " + k + " left at default", String.valueOf(def.get(k)), String.valueOf(got.get(k)));
        }
        assertEquals(a.toJson().toString(), got.toString());

        a.label = "Spät";
        // Putting an alarm that already has an id replaces it, so the count stays 1 and the label
        // changes.
        Store.put(ctx, a);
        assertEquals(1, Store.alarms(ctx).size());
        assertEquals("Spät", Store.get(ctx, a.id).label);

        Alarm b = alarm(6, 0);
        Store.put(ctx, b);
        assertEquals(a.id + 1, b.id);
        Store.delete(ctx, b.id);
        Alarm c = alarm(6, 0);
        Store.put(ctx, c);
        // c gets b's id plus one although b was deleted, so ids are not reused.
        assertEquals(b.id + 1, c.id);
    }

    @Test public void listShiftFirstThenByTime() {
        Store.put(ctx, alarm(8, 0));
        Store.put(ctx, alarm(6, 30));
        Alarm s = alarm(12, 0);
        s.shift = true;
        Store.put(ctx, s);
        Store.put(ctx, alarm(6, 5));
        List<Alarm> l = Store.alarms(ctx);
        // The shift alarm comes first although it is set for 12:00; the rest follow by minute of
        // day: 365, 390, then 480.
        assertTrue(l.get(0).shift);
        assertEquals(6 * 60 + 5, l.get(1).hour * 60 + l.get(1).minute);
        assertEquals(6 * 60 + 30, l.get(2).hour * 60 + l.get(2).minute);
        assertEquals(8, l.get(3).hour);
    }

    @Test public void deleteClearsSnoozeAndFiredOfThatAlarmOnly() {
        Alarm a = alarm(7, 0), b = alarm(8, 0);
        Store.put(ctx, a);
        Store.put(ctx, b);
        Store.setSnooze(ctx, a.id, 123_000L, 2);
        Store.setFired(ctx, a.id, 99L);
        Store.setSnooze(ctx, b.id, 456_000L, 1);
        Store.setFired(ctx, b.id, 77L);
        Store.delete(ctx, a.id);
        assertNull(Store.get(ctx, a.id));
        // Deleting a resets its snooze time, snooze count and last fired time to 0, while b keeps
        // 456,000, 1 and 77.
        assertEquals(0, Store.snoozeUntil(ctx, a.id));
        assertEquals(0, Store.snoozeCount(ctx, a.id));
        assertEquals(0, Store.lastFired(ctx, a.id));
        assertEquals(456_000L, Store.snoozeUntil(ctx, b.id));
        assertEquals(1, Store.snoozeCount(ctx, b.id));
        assertEquals(77L, Store.lastFired(ctx, b.id));
    }

    @Test public void shiftPlanRoundTrip() {
        Rules.ShiftPlan def = Store.shiftPlan(ctx);
        // With nothing saved, the plan has the default pattern and starts today.
        assertEquals(new Rules.ShiftPlan().pattern, def.pattern);
        assertEquals(Rules.key(Calendar.getInstance()), def.startDay);
        Rules.ShiftPlan sp = new Rules.ShiftPlan();
        sp.pattern = "NNF-S";
        sp.startDay = "2025-02-03";
        sp.early = new int[]{3, 50}; sp.late = new int[]{11, 5}; sp.night = new int[]{19, 40};
        Store.saveShiftPlan(ctx, sp);
        Rules.ShiftPlan got = Store.shiftPlan(ctx);
        assertEquals("NNF-S", got.pattern);
        assertEquals("2025-02-03", got.startDay);
        assertArrayEquals(sp.early, got.early);
        assertArrayEquals(sp.late, got.late);
        assertArrayEquals(sp.night, got.night);
        // The store context exposes the same plan, so timeFor('N') returns the saved night time.
        assertArrayEquals(sp.night, Store.ctx(ctx).shift.timeFor('N'));
    }

    @Test public void sleepLogKeepsLast120() throws Exception {
        for (int i = 0; i < 125; i++) Store.addSleep(ctx, new JSONObject().put("i", i));
        JSONArray log = Store.sleepLog(ctx);
        // After 125 entries only the newest 120 remain, oldest first: entries 5 to 124.
        assertEquals(120, log.length());
        assertEquals(5, log.getJSONObject(0).getInt("i"));
        assertEquals(124, log.getJSONObject(119).getInt("i"));
    }

    @Test public void holidayMapMergesCachedApiDaysOfTheChosenState() {
        int y = Calendar.getInstance().get(Calendar.YEAR);
        String x = y + "-11-11", z = y + "-02-14", pent = (y + 1) + "-06-01";
        // Cached API days exist for BE and HE, but only the chosen state's cache, BE, is merged
        // in.
        Store.prefs(ctx).edit().putString("state", "BE")
                .putString("holApi_BE", "{\"" + x + "\":\"Sondertag\",\"" + y + "-01-01\":\"New Year\"}")
                .putString("holApi_HE", "{\"" + z + "\":\"Hessentag\"}").commit();
        Map<String, String> m = Store.holidayMap(ctx);
        assertEquals("Sondertag", m.get(x));
        assertEquals("New Year", m.get(y + "-01-01"));
        assertFalse(m.containsKey(z));
        // The map reaches from the year before (25 December) to two years ahead (8 March).
        assertTrue(m.containsKey((y - 1) + "-12-25"));
        assertTrue(m.containsKey((y + 2) + "-03-08"));
        // No entry named Fronleichnam appears for BE.
        assertFalse(m.containsValue("Fronleichnam"));
        assertTrue(Store.ctx(ctx).holidays.contains(x));
        // vacFrom is null while vacOn is unset; once vacOn is set, the context reports the stored
        // range.
        assertNull(Store.ctx(ctx).vacFrom);
        Store.prefs(ctx).edit().putBoolean("vacOn", true).putString("vacFrom", "2025-07-01")
                .putString("vacTo", pent).commit();
        assertEquals(pent, Store.ctx(ctx).vacTo);
    }
}
