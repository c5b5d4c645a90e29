/*
 * Turns the stored language choice into a Locale, and into a Context whose resources use that
 * Locale; an empty choice leaves the device locale in charge.
 */
package app.don.wecker;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** One language setting, locale-aware formatting everywhere. */
public final class L {

    /**
     * CODES and NAMES are parallel, and the empty code means following the system language.
     */
    public static final String[] CODES = { "", "de", "en", "tr", "sr", "ar", "es" };
    public static final String[] NAMES = {
            "System", "Deutsch", "English", "Türkçe", "Srpski", "العربية", "Español" };

    private L() {}

    public static Locale locale(Context ctx) {
        String l = Store.lang(ctx);
        if (l.isEmpty()) return Locale.getDefault();
        // Serbian maps to Latin script for Serbia, which matches the "Srpski" name.
        if (l.equals("sr")) return Locale.forLanguageTag("sr-Latn-RS");
        return new Locale(l);
    }

    public static Context wrap(Context base) {
        if (Store.lang(base).isEmpty()) return base;
        // Copies the current configuration so that only the locale and the layout direction
        // change; the direction gives right-to-left layouts for Arabic.
        Configuration c = new Configuration(base.getResources().getConfiguration());
        c.setLocale(locale(base));
        c.setLayoutDirection(locale(base));
        return base.createConfigurationContext(c);
    }

    /** String lookup in the chosen app language instead of the device locale. */
    public static String s(Context base, int id, Object... args) {
        return wrap(base).getString(id, args);
    }
}
