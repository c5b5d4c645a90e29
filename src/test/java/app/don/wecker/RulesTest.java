/*
 * Unit tests for the date rules in Rules and the holiday tables in Holidays. The default time zone
 * is pinned to Europe/Berlin before each test and restored afterwards, so instants built by at()
 * and the DST cases are fixed. Rules.next(alarm, from, ctx) is checked for weekday masks, strict
 * "after from", holidays, inclusive vacation, shift plans, skipUntil and wall-clock time across
 * DST. Other tests cover snooze length and limit, sleep-cycle times and holiday sets per state.
 */
package app.don.wecker;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Date rules the scheduler rests on: next instant, holidays, vacation, shifts, snooze, sleep cycles. */
public class RulesTest {
    /**
     * The zone that was default before the test, restored in restore().
     */
    private TimeZone saved;

    @Before public void berlin() {
        saved = TimeZone.getDefault();
        // Calendar.getInstance uses the default zone, so every at() value is a Berlin wall-clock
        // instant.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After public void restore() { TimeZone.setDefault(saved); }

    private static long at(int y, int mo, int d, int h, int mi) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds and other fields; months are zero-based in Calendar,
        // hence mo - 1.
        c.clear();
        c.set(y, mo - 1, d, h, mi, 0);
        return c.getTimeInMillis();
    }

    private static Alarm alarm(int h, int m, int days) {
        Alarm a = new Alarm();
        a.hour = h; a.minute = m; a.days = days;
        return a;
    }

    private static Rules.Ctx ctx(Set<String> hol, String from, String to, Rules.ShiftPlan sp) {
        return new Rules.Ctx(hol, from, to, sp);
    }

    @Test public void nextFollowsDaysOfWeek() {
        // Days 0 makes a one-time alarm.
        Alarm once = alarm(7, 0, 0);
        // 2025-03-10 is a Monday, 2025-03-14 a Friday.
        assertEquals(at(2025, 3, 10, 7, 0), Rules.next(once, at(2025, 3, 10, 6, 0), null));
        // next is strictly after from: at exactly 7:00 the result moves to the next day.
        assertEquals(at(2025, 3, 11, 7, 0), Rules.next(once, at(2025, 3, 10, 7, 0), null));
        assertEquals(at(2025, 3, 11, 7, 0), Rules.next(once, at(2025, 3, 10, 8, 0), null));
        // 0x1F sets bits 0 to 4, Monday to Friday; from Friday evening the next one is Monday.
        Alarm work = alarm(7, 0, 0x1F);
        assertEquals(at(2025, 3, 17, 7, 0), Rules.next(work, at(2025, 3, 14, 19, 0), null));
        assertEquals(at(2025, 3, 14, 7, 0), Rules.next(work, at(2025, 3, 13, 23, 59), null));
        // 0x60 sets bits 5 and 6, Saturday and Sunday.
        Alarm weekend = alarm(9, 30, 0x60);
        assertEquals(at(2025, 3, 15, 9, 30), Rules.next(weekend, at(2025, 3, 10, 8, 0), null));
        assertEquals(at(2025, 3, 16, 9, 30), Rules.next(weekend, at(2025, 3, 15, 9, 30), null));
    }

    @Test public void holidaysAndVacationSkipOnlyRepeatingAlarms() {
        Rules.Ctx hol = ctx(Set.of("2025-03-17"), null, null, null);
        long friEvening = at(2025, 3, 14, 19, 0);
        Alarm work = alarm(7, 0, 0x1F);
        // The Monday holiday is skipped, so Tuesday is next; skipHolidays is evidently on by
        // default.
        assertEquals(at(2025, 3, 18, 7, 0), Rules.next(work, friEvening, hol));
        work.skipHolidays = false;
        assertEquals(at(2025, 3, 17, 7, 0), Rules.next(work, friEvening, hol));
        Alarm once = alarm(7, 0, 0);
        // A one-time alarm ignores holidays.
        assertEquals(at(2025, 3, 17, 7, 0), Rules.next(once, at(2025, 3, 16, 20, 0), hol));

        // Vacation bounds are inclusive: 18th and 20th are skipped too.
        Rules.Ctx vac = ctx(Set.of("2025-03-19"), "2025-03-18", "2025-03-20", null);
        Alarm w = alarm(7, 0, 0x1F);
        // Monday lies before the vacation, so it still rings.
        assertEquals(at(2025, 3, 17, 7, 0), Rules.next(w, friEvening, vac));
        // From Monday 8:00, Tuesday to Thursday are vacation, so Friday is next.
        assertEquals(at(2025, 3, 21, 7, 0), Rules.next(w, at(2025, 3, 17, 8, 0), vac));
        // Codes: 2 for vacation, 1 for holiday, 0 for none. A holiday inside the vacation reports
        // 2, and a one-time alarm always reports 0.
        assertEquals(2, Rules.skipReason(w, vac, "2025-03-19"));
        assertEquals(2, Rules.skipReason(w, vac, "2025-03-18"));
        assertEquals(0, Rules.skipReason(w, vac, "2025-03-21"));
        assertEquals(1, Rules.skipReason(w, hol, "2025-03-17"));
        assertEquals(0, Rules.skipReason(once, vac, "2025-03-19"));
        // An empty bound switches vacation off.
        assertFalse(Rules.inVacation(ctx(null, "", "2025-03-20", null), "2025-03-19"));
    }

    @Test public void shiftPlanGivesCodeAndTimePerDay() {
        Rules.ShiftPlan sp = new Rules.ShiftPlan();
        // Pattern characters are F, S, - and N, with times given as {hour, minute}.
        sp.pattern = "FS-N";
        sp.startDay = "2025-03-10";
        sp.early = new int[]{5, 30}; sp.late = new int[]{13, 0}; sp.night = new int[]{21, 15};
        String codes = "";
        // The start day takes index 0. Four days earlier, the offset -4 mod 4 is 0 again, giving
        // 'F'.
        for (int d = 6; d <= 14; d++) codes += sp.codeOn(Rules.parseDay(String.format("2025-03-%02d", d)));
        // Days before the start day continue the pattern backwards.
        assertEquals("FS-NFS-NF", codes);
        // An unset plan yields '-'.
        assertEquals('-', new Rules.ShiftPlan().codeOn(Rules.parseDay("2025-03-10")));

        Alarm shift = alarm(7, 0, 0);
        shift.shift = true;
        // A shift alarm counts as repeating although its day mask is 0.
        assertTrue(shift.repeating());
        Rules.Ctx c = ctx(null, null, null, sp);
        // On an F day the early time 5:30 applies; the alarm's own 7:00 is ignored.
        assertEquals(at(2025, 3, 10, 5, 30), Rules.next(shift, at(2025, 3, 10, 0, 0), c));
        // After 5:30 on the start day, the next day's S gives 13:00.
        assertEquals(at(2025, 3, 11, 13, 0), Rules.next(shift, at(2025, 3, 10, 6, 0), c));
        // After the S shift, '-' gives no alarm and the following N gives 21:15.
        assertEquals(at(2025, 3, 13, 21, 15), Rules.next(shift, at(2025, 3, 11, 14, 0), c));
        // A holiday skips the shift too (shift alarms repeat).
        Rules.Ctx h = ctx(Set.of("2025-03-13"), null, null, sp);
        // With the N day a holiday, the next F day's 5:30 follows.
        assertEquals(at(2025, 3, 14, 5, 30), Rules.next(shift, at(2025, 3, 11, 14, 0), h));
        // -1 means no instant: no context, no plan, or (below) an all-'-' pattern.
        assertEquals(-1, Rules.next(shift, at(2025, 3, 10, 0, 0), null));
        assertEquals(-1, Rules.next(shift, at(2025, 3, 10, 0, 0), ctx(null, null, null, null)));
        sp.pattern = "----";
        assertEquals(-1, Rules.next(shift, at(2025, 3, 10, 0, 0), c));
    }

    @Test public void skipNextOnlyForRepeatingAlarms() {
        long from = at(2025, 3, 10, 6, 0);
        Alarm daily = alarm(7, 0, 0x7F);
        // skipUntil one millisecond after today's 7:00 suppresses that occurrence for a repeating
        // alarm; the one-time alarm below ignores it.
        daily.skipUntil = at(2025, 3, 10, 7, 0) + 1;
        assertEquals(at(2025, 3, 11, 7, 0), Rules.next(daily, from, null));
        Alarm once = alarm(7, 0, 0);
        once.skipUntil = daily.skipUntil;
        assertEquals(at(2025, 3, 10, 7, 0), Rules.next(once, from, null));
    }

    @Test public void dstDaysKeepWallClockTime() {
        Alarm daily = alarm(7, 0, 0x7F);
        // Berlin switches to summer time on Sunday 2025-03-30 and back on 2025-10-26.
        long sat = Rules.next(daily, at(2025, 3, 29, 6, 0), null);
        long sun = Rules.next(daily, sat, null);
        long mon = Rules.next(daily, sun, null);
        assertEquals(at(2025, 3, 30, 7, 0), sun);
        // The spring-forward Sunday begins only 23 hours after Saturday's 7:00 yet still shows
        // 7:00; Monday follows 24 hours later.
        assertEquals(23 * 3600_000L, sun - sat);
        assertEquals(24 * 3600_000L, mon - sun);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(sun);
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        long octSun = Rules.next(daily, at(2025, 10, 26, 0, 0), null);
        assertEquals(at(2025, 10, 26, 7, 0), octSun);
        // On the autumn change day the gap is 25 hours.
        assertEquals(25 * 3600_000L, octSun - Rules.next(daily, at(2025, 10, 25, 0, 0), null));
        Alarm sunday = alarm(6, 0, 0x40);
        // 0x40 is bit 6, Sunday only.
        assertEquals(at(2025, 3, 30, 6, 0), Rules.next(sunday, at(2025, 3, 29, 12, 0), null));
    }

    @Test public void snoozeLengthAndLimit() {
        Alarm a = alarm(7, 0, 0);
        a.snoozeMin = 9;
        // Without shrinking, the length is snoozeMin whatever the count.
        assertEquals(9, Rules.snoozeLength(a, 3));
        a.snoozeShrink = true;
        // Each earlier snooze takes off 2 minutes down to 3: 9, 7, 5, 3, 3.
        int[] want = {9, 7, 5, 3, 3};
        for (int n = 0; n < want.length; n++) assertEquals(want[n], Rules.snoozeLength(a, n));
        a.snoozeMin = 2;
        // A base already below 3 is kept as is, not raised.
        assertEquals(2, Rules.snoozeLength(a, 4));
        a.snoozeMax = 0;
        // snoozeMax 0 forbids snoozing; otherwise it is allowed while the count is below
        // snoozeMax.
        assertFalse(Rules.canSnooze(a, 0));
        a.snoozeMax = 3;
        assertTrue(Rules.canSnooze(a, 2));
        assertFalse(Rules.canSnooze(a, 3));
    }

    @Test public void sleepCycleTimes() {
        long bed = at(2025, 3, 10, 23, 0);
        long[] wake = Rules.wakeTimesFor(bed, 4, 6);
        // 23:00 to 5:15 is 6 h 15 min, 15 minutes plus 4 × 90. Each next time adds one 90-minute
        // cycle.
        assertArrayEquals(new long[]{at(2025, 3, 11, 5, 15), at(2025, 3, 11, 6, 45), at(2025, 3, 11, 8, 15)}, wake);
        long[] beds = Rules.bedTimesFor(at(2025, 3, 11, 7, 0), 4, 6);
        // Counting back from 7:00, 21:45 is 15 minutes plus 6 cycles earlier. Times are listed
        // earliest first, so the most cycles come first.
        assertArrayEquals(new long[]{at(2025, 3, 10, 21, 45), at(2025, 3, 10, 23, 15), at(2025, 3, 11, 0, 45)}, beds);
    }

    @Test public void holidaysPerState() {
        // Easter 2025: 20 April; 2024: 31 March.
        Map<String, String> he = Holidays.forYear(2025, "HE");
        for (String k : new String[]{"2025-01-01", "2025-04-18", "2025-04-21", "2025-05-01", "2025-05-29",
                "2025-06-09", "2025-06-19", "2025-10-03", "2025-12-25", "2025-12-26"})
            assertTrue(k, he.containsKey(k));
        // Hesse has exactly these ten holidays in that year.
        assertEquals(10, he.size());
        assertEquals("Fronleichnam", he.get("2025-06-19"));
        assertTrue(Holidays.forYear(2025, "BY").keySet().containsAll(Set.of("2025-01-06", "2025-06-19", "2025-11-01")));
        Map<String, String> be = Holidays.forYear(2025, "BE");
        assertFalse(be.containsValue("Fronleichnam"));
        assertEquals("Internationaler Frauentag", be.get("2025-03-08"));
        assertFalse(be.containsKey("2025-10-31"));
        Map<String, String> sn = Holidays.forYear(2025, "SN");
        assertEquals("Reformationstag", sn.get("2025-10-31"));
        assertEquals("Buß- und Bettag", sn.get("2025-11-19"));
        assertEquals("Buß- und Bettag", Holidays.forYear(2023, "SN").get("2023-11-22"));
        // A null state gives only the nine holidays common to all states.
        Map<String, String> y24 = Holidays.forYear(2024, null);
        assertEquals("Karfreitag", y24.get("2024-03-29"));
        assertEquals("Ostermontag", y24.get("2024-04-01"));
        assertEquals("Pfingstmontag", y24.get("2024-05-20"));
        assertEquals(9, y24.size());
        // easter returns {month, day}.
        assertArrayEquals(new int[]{4, 16}, Holidays.easter(2017));
        assertArrayEquals(new int[]{4, 5}, Holidays.easter(2026));
        // STATES and STATE_NAMES are parallel arrays of equal length.
        assertEquals(Holidays.STATES.length, Holidays.STATE_NAMES.length);
    }
}
