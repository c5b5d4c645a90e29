/*
 * Works out when an alarm should next go off from the alarm's settings and a Ctx that holds
 * holidays, an inclusive vacation range and an optional shift plan. next walks forward one local
 * day at a time, with the day held at noon. For each day it takes the hour and minute from the
 * shift code of that day or checks the weekday mask. It then keeps the first instant after the
 * start time that is past skipUntil and that skipReason lets through. Day keys are zero-padded
 * yyyy-MM-dd strings, so plain string comparison orders them by date. The snooze and sleep-cycle
 * helpers are separate pure arithmetic.
 */
package app.don.wecker;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

/**
 * Rules — date logic for alarms, no Android references.
 * Day arithmetic works on local noon, which exists on every day, including DST-switch days.
 */
public final class Rules {
    private Rules() {}

    /** Configuration at the time of a scheduling run. */
    public static final class Ctx {
        /**
         * Day keys in the form produced by key(); null means no holidays.
         */
        public Set<String> holidays;
        /**
         * Inclusive bounds as yyyy-MM-dd keys; if either is null or empty, no day counts as
         * vacation.
         */
        public String vacFrom, vacTo;
        public ShiftPlan shift;
        public Ctx(Set<String> holidays, String vacFrom, String vacTo, ShiftPlan shift) {
            this.holidays = holidays; this.vacFrom = vacFrom; this.vacTo = vacTo; this.shift = shift;
        }
    }

    /** Shift model: repeating pattern chars F/S/N/- anchored at startDay. */
    public static final class ShiftPlan {
        public String pattern = "FFSSNN----";   // F=early S=late N=night -=off
        public String startDay = "";            // yyyy-MM-dd, first day of pattern
        /**
         * The three shift times are {hour, minute} pairs; timeFor returns these same arrays rather
         * than copies.
         */
        public int[] early = {4, 45};
        public int[] late = {12, 15};
        public int[] night = {20, 15};

        public char codeOn(Calendar noonDay) {
            // Without a pattern or a ten-character startDay, every day reads as off.
            if (pattern == null || pattern.isEmpty() || startDay == null || startDay.length() != 10) return '-';
            // Epoch-day difference, so neither time of day nor a DST shift changes the count.
            long d = dayNumber(noonDay) - dayNumber(parseDay(startDay));
            long len = pattern.length();
            // The double modulo keeps days before startDay in range: d = -3 with length 10 gives
            // (-3 + 10) % 10 = 7, which is '-' in the default pattern.
            int idx = (int) (((d % len) + len) % len);
            return pattern.charAt(idx);
        }
        /**
         * Any code other than F, S or N, including '-', gives null, which next treats as a day
         * without an alarm.
         */
        public int[] timeFor(char code) {
            switch (code) {
                case 'F': return early;
                case 'S': return late;
                case 'N': return night;
                default: return null;
            }
        }
    }

    public static String key(Calendar dayNoon) {
        // Locale.ROOT keeps the digits ASCII whatever the default locale is; Calendar months are
        // 0-based, hence the +1.
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                dayNoon.get(Calendar.YEAR), dayNoon.get(Calendar.MONTH) + 1,
                dayNoon.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Expects yyyy-MM-dd at fixed offsets and throws NumberFormatException on non-digits; clear()
     * drops leftover fields, so the result is exactly noon in the default time zone.
     */
    public static Calendar parseDay(String key) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(key.substring(0, 4)),
                Integer.parseInt(key.substring(5, 7)) - 1,
                Integer.parseInt(key.substring(8, 10)), 12, 0, 0);
        return c;
    }

    public static long dayNumber(Calendar dayNoon) {
        return LocalDate.of(dayNoon.get(Calendar.YEAR),
                dayNoon.get(Calendar.MONTH) + 1,
                dayNoon.get(Calendar.DAY_OF_MONTH)).toEpochDay();
    }

    /** Mo=0 .. So=6. */
    public static int dayIndex(Calendar dayNoon) {
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7; Monday (2) gives (2+5)%7 = 0 and Sunday (1)
        // gives 6.
        return (dayNoon.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    public static boolean inVacation(Ctx c, String key) {
        // If vacFrom sorts after vacTo, no key can match both bounds.
        return c != null && c.vacFrom != null && c.vacTo != null
                && !c.vacFrom.isEmpty() && !c.vacTo.isEmpty()
                && key.compareTo(c.vacFrom) >= 0 && key.compareTo(c.vacTo) <= 0;
    }

    public static boolean isHoliday(Ctx c, String key) {
        return c != null && c.holidays != null && c.holidays.contains(key);
    }

    /** Skip reason from holidays/vacation: 0 = fire, 1 = holiday, 2 = vacation. */
    public static int skipReason(Alarm a, Ctx c, String key) {
        // One-shot alarms and alarms without skipHolidays always fire; vacation is checked first,
        // so a holiday inside a vacation reports 2.
        if (!a.repeating() || !a.skipHolidays) return 0;
        if (inVacation(c, key)) return 2;
        if (isHoliday(c, key)) return 1;
        return 0;
    }

    /**
     * Next firing instant after {@code fromMillis}, or -1. Rolls day by day at
     * local noon.
     */
    public static long next(Alarm a, long fromMillis, Ctx c) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(fromMillis);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The search begins on the day before the day of fromMillis.
        day.add(Calendar.DAY_OF_YEAR, -1);
        // Gives up and returns -1 after 402 days have been looked at without finding a match.
        for (int i = 0; i < 402; i++) {
            int hour = a.hour;
            int minute = a.minute;
            if (a.shift) {
                // A shift alarm without a shift plan can never be placed.
                if (c == null || c.shift == null) return -1;
                int[] hm = c.shift.timeFor(c.shift.codeOn(day));
                if (hm == null) { day.add(Calendar.DAY_OF_YEAR, 1); continue; }
                hour = hm[0];
                minute = hm[1];
            } else if (a.days != 0 && (a.days & (1 << dayIndex(day))) == 0) {
                day.add(Calendar.DAY_OF_YEAR, 1);
                continue;
            }
            // A clone, so that day stays at noon for the next step.
            Calendar t = (Calendar) day.clone();
            t.set(Calendar.HOUR_OF_DAY, hour);
            t.set(Calendar.MINUTE, minute);
            t.set(Calendar.SECOND, 0);
            t.set(Calendar.MILLISECOND, 0);
            // A candidate counts only if it is strictly after fromMillis, at or after skipUntil
            // for repeating alarms, and not skipped for a holiday or vacation; otherwise the next
            // day is tried.
            long ms = t.getTimeInMillis();
            if (ms > fromMillis && (!a.repeating() || ms >= a.skipUntil)
                    && skipReason(a, c, key(t)) == 0) return ms;
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return -1;
    }

    /** Graduated snooze duration for the nth triggering (0-based). */
    public static int snoozeLength(Alarm a, int n) {
        if (!a.snoozeShrink) return a.snoozeMin;
        // Shrinks by 2 minutes per snooze down to min(3, snoozeMin): 9 gives 9, 7, 5, 3, 3; 2
        // stays 2.
        return Math.max(Math.min(3, a.snoozeMin), a.snoozeMin - 2 * n);
    }

    /** May the snooze be triggered once more? snoozeMax == 0 → no snooze. */
    public static boolean canSnooze(Alarm a, int snoozeCount) {
        return a.snoozeMax > 0 && snoozeCount < a.snoozeMax;
    }

    /** Diary helper: 90-minute wake times between from..to (inclusive idx), with 15-min fall-asleep latency. */
    public static long[] wakeTimesFor(long bedMillis, int fromCycle, int toCycle) {
        long sleepLatency = 15 * 60000L, cycle = 90 * 60000L;
        long[] r = new long[toCycle - fromCycle + 1];
        // Example: bed at 23:00 with c = 5 gives 23:15 + 7.5 h = 06:45; if toCycle < fromCycle the
        // array size is negative and construction throws.
        for (int c = fromCycle; c <= toCycle; c++) r[c - fromCycle] = bedMillis + sleepLatency + c * cycle;
        return r;
    }

    /** Diary helper: bedtimes for a wake-up time, latest cycle count first. */
    public static long[] bedTimesFor(long wakeMillis, int fromCycle, int toCycle) {
        long sleepLatency = 15 * 60000L, cycle = 90 * 60000L;
        long[] r = new long[toCycle - fromCycle + 1];
        // Most cycles first, so the earliest bedtime comes first: wake 07:00 with cycles 4..6
        // gives 21:45, 23:15, 00:45.
        for (int c = toCycle; c >= fromCycle; c--) r[toCycle - c] = wakeMillis - sleepLatency - c * cycle;
        return r;
    }
}
