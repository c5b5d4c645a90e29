/*
 * Builds a map from date key to German public holiday name for one year and one federal state.
 * forYear adds fixed-date days through putDate and Easter-relative days through relative, which
 * shifts a copy of the Easter date from easter(); it also runs a backward search for Buß- und
 * Bettag. The state code decides which regional days are included.
 */
package app.don.wecker;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * German public holidays: nationwide days plus the state-specific ones
 * (Heilige Drei Könige, Internationaler Frauentag, Fronleichnam, Mariä
 * Himmelfahrt, Weltkindertag, Reformationstag, Allerheiligen, Buß- und Bettag).
 */
public final class Holidays {

    private Holidays() {}

    /** Easter Sunday via the anonymous Gregorian algorithm (Meeus). */
    public static int[] easter(int year) {
        // Worked example for 2024: a = 10, b = 20, c = 24, h = 4, l = 5 and m = 0, so h + l + 114
        // = 123 gives month 123 / 31 = 3 and day 123 % 31 + 1 = 31, which is 31 March.
        int a = year % 19, b = year / 100, c = year % 100;
        int d = b / 4, e = b % 4;
        int f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4, k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;          // 3 = March, 4 = April
        int day = (h + l - 7 * m + 114) % 31 + 1;
        return new int[] { month, day };
    }

    /**
     * The match is exact and case-sensitive, and a null or unknown state matches no list, so
     * forYear then returns only the nationwide days.
     */
    private static boolean anyOf(String state, String... xs) {
        for (String x : xs) if (x.equals(state)) return true;
        return false;
    }

    /** All applicable holidays of one year, keyed by Rules.key(), value = name. */
    public static Map<String, String> forYear(int year, String state) {
        // LinkedHashMap keeps entries in the order they are put; a second put on an existing key
        // replaces the name but keeps the key's place.
        Map<String, String> out = new LinkedHashMap<>();
        int[] e = easter(year);
        Calendar easter = Calendar.getInstance();
        // clear() removes the current time that getInstance filled in, so the calendar holds only
        // the date at noon; e[0] is 1-based, hence the - 1 for Calendar's 0-based month.
        easter.clear();
        easter.set(year, e[0] - 1, e[1], 12, 0);

        putDate(out, year, 1, 1, "Neujahr");
        if (anyOf(state, "BW", "BY", "ST")) putDate(out, year, 1, 6, "Heilige Drei Könige");
        if (anyOf(state, "BE", "MV")) putDate(out, year, 3, 8, "Internationaler Frauentag");

        relative(out, easter, -2, "Karfreitag");
        relative(out, easter, 1, "Ostermontag");
        putDate(out, year, 5, 1, "Tag der Arbeit");
        relative(out, easter, 39, "Christi Himmelfahrt");
        relative(out, easter, 50, "Pfingstmontag");
        if (anyOf(state, "BW", "BY", "HE", "NW", "RP", "SL"))
            relative(out, easter, 60, "Fronleichnam");

        if (anyOf(state, "SL")) putDate(out, year, 8, 15, "Mariä Himmelfahrt");
        if (anyOf(state, "TH")) putDate(out, year, 9, 20, "Weltkindertag");
        putDate(out, year, 10, 3, "Tag der Deutschen Einheit");
        if (anyOf(state, "BB", "HB", "HH", "MV", "NI", "SN", "ST", "SH", "TH"))
            putDate(out, year, 10, 31, "Reformationstag");
        if (anyOf(state, "BW", "BY", "NW", "RP", "SL"))
            putDate(out, year, 11, 1, "Allerheiligen");
        if (anyOf(state, "SN")) {
            // Buß- und Bettag: the last Wednesday on or before 22 November.
            Calendar bubtag = Calendar.getInstance();
            bubtag.clear();
            // The loop below steps back at most six days.
            bubtag.set(year, Calendar.NOVEMBER, 22, 12, 0);
            // For 2024, 22 November is a Friday, so two steps back reach Wednesday 20 November.
            while (bubtag.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY)
                bubtag.add(Calendar.DAY_OF_YEAR, -1);
            out.put(Rules.key(bubtag), "Buß- und Bettag");
        }
        putDate(out, year, 12, 25, "1. Weihnachtstag");
        putDate(out, year, 12, 26, "2. Weihnachtstag");
        return out;
    }

    /**
     * m is a 1-based month written zero-padded, so (2024, 5, 1) becomes "2024-05-01"; Locale.ROOT
     * keeps the digits ASCII whatever the default locale is.
     */
    private static void putDate(Map<String, String> out, int y, int m, int d, String name) {
        out.put(String.format(Locale.ROOT, "%04d-%02d-%02d", y, m, d), name);
    }

    private static void relative(Map<String, String> out, Calendar easter, int offset, String name) {
        // Works on a clone so the shared Easter calendar stays unshifted for the later offsets.
        Calendar c = (Calendar) easter.clone();
        c.add(Calendar.DAY_OF_YEAR, offset);
        out.put(Rules.key(c), name);
    }

    /** State codes (Bundesländer) and their display names. */
    public static final String[] STATES = {
            "BW", "BY", "BE", "BB", "HB", "HH", "HE", "MV", "NI", "NW",
            "RP", "SL", "SN", "ST", "SH", "TH" };
    /**
     * Parallel to STATES: both hold 16 entries, and STATE_NAMES[i] names the code STATES[i].
     */
    public static final String[] STATE_NAMES = {
            "Baden-Württemberg", "Bayern", "Berlin", "Brandenburg", "Bremen",
            "Hamburg", "Hessen", "Mecklenburg-Vorpommern", "Niedersachsen",
            "Nordrhein-Westfalen", "Rheinland-Pfalz", "Saarland", "Sachsen",
            "Sachsen-Anhalt", "Schleswig-Holstein", "Thüringen" };
}
