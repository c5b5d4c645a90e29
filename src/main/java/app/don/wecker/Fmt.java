package app.don.wecker;

import android.content.Context;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Date;

/** Shared formatting helpers, all language-aware. */
public final class Fmt {

    private Fmt() {}

    /** Time-of-day text, 24h/12h follows the app's language locale. */
    public static String time(Context ctx, long millis) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, L.locale(ctx))
                .format(new Date(millis));
    }

    /** Locale-aware date pattern from a Unicode-ish skeleton (e.g. "EEEdMMM"). */
    public static String pattern(Context ctx, String skeleton, long millis) {
        String best = android.text.format.DateFormat
                .getBestDateTimePattern(L.locale(ctx), skeleton);
        // ICU's formatter reads every pattern letter the skeleton lookup may give, such as 'c'.
        return new android.icu.text.SimpleDateFormat(best, L.locale(ctx)).format(new Date(millis));
    }

    /** Short weekday label for day d (0 = Monday … 6 = Sunday), in the app's locale. */
    public static String wd(Context ctx, int d) {
        String[] wd = new DateFormatSymbols(L.locale(ctx)).getShortWeekdays();
        // The short-weekday array is indexed by Calendar constants (SUNDAY = 1 … SATURDAY = 7), so
        // Monday-based d maps to d + MONDAY and 6 maps to SUNDAY.
        String s = wd[d == 6 ? Calendar.SUNDAY : d + Calendar.MONDAY];
        // Drops abbreviation periods so labels stay compact in the comma list.
        return s.replace(".", "");
    }

    /**
     * The first n characters of wd(d), or the narrow weekday name where all seven names begin
     * with the same n characters (Arabic's article "ال"), so the labels stay apart.
     */
    public static String wdLabel(Context ctx, int d, int n) {
        String s = wd(ctx, d);
        s = s.substring(0, Math.min(n, s.length()));
        for (int i = 0; i < 7; i++) if (!wd(ctx, i).startsWith(s)) return s;
        return DayOfWeek.of(d + 1).getDisplayName(TextStyle.NARROW_STANDALONE, L.locale(ctx));
    }

    /** Summary of an alarm's day pattern. */
    public static String days(Context ctx, Alarm a) {
        if (a.shift) return ctx.getString(R.string.shift_alarm);
        if (a.days == 0) return ctx.getString(R.string.once);
        if (a.days == 127) return ctx.getString(R.string.daily);
        // Bit 0 is Monday: 0b0011111 is Monday–Friday, 0b1100000 is Saturday and Sunday, 127 is
        // all seven.
        if (a.days == 0b0011111) return ctx.getString(R.string.weekdays);
        if (a.days == 0b1100000) return ctx.getString(R.string.weekend);
        StringBuilder sb = new StringBuilder();
        for (int d = 0; d < 7; d++)
            if ((a.days & (1 << d)) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(wd(ctx, d));
            }
        return sb.toString();
    }

    /** "in 2d 5h" / "in 3h 20m" / "in 20m". */
    public static String until(Context ctx, long nextMillis) {
        // Adding 59_999 before dividing rounds up to whole minutes, so 61 s left shows as 2
        // minutes and 30 s as 1; a time already past clamps to 0.
        long mins = Math.max(0, (nextMillis - System.currentTimeMillis() + 59_999) / 60_000);
        long d = mins / 1440, h = (mins % 1440) / 60, m = mins % 60;
        if (d > 0) return ctx.getString(R.string.in_dh, d, h);
        if (h > 0) return ctx.getString(R.string.in_hm, h, m);
        return ctx.getString(R.string.in_m, m);
    }

    /** When the next alarm fires — "Today 06:30" / "Tomorrow 06:30" /
     *  "Sat, 4 Jul, 06:30". */
    public static String when(Context ctx, long nextMillis) {
        Calendar today = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(nextMillis);
        // Compares calendar day numbers, not elapsed time, so 23:50 → 00:10 counts as tomorrow.
        long diff = Rules.dayNumber(next) - Rules.dayNumber(today);
        String time = time(ctx, nextMillis);
        if (diff == 0) return ctx.getString(R.string.today_at, time);
        if (diff == 1) return ctx.getString(R.string.tomorrow_at, time);
        return pattern(ctx, "EEEdMMM", nextMillis) + ", " + time;
    }

    /** Duration as hours and minutes. */
    public static String duration(Context ctx, long ms) {
        // Rounds to the nearest minute: 89_999 ms gives 1, 90_000 ms gives 2.
        long min = Math.round(ms / 60_000.0);
        long h = min / 60, m = min % 60;
        return ctx.getString(R.string.dur_hm, h, m);
    }
}
