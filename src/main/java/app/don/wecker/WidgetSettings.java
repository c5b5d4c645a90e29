package app.don.wecker;

import android.content.Context;
import android.content.SharedPreferences;

/** Visual + behaviour settings for the home-screen widget. */
final class WidgetSettings {

    /**
     * -1 maps to the "cfg_def" key prefix, not to a widget-specific one.
     */
    static final int DEFAULT_ID = -1;
    static final int SMALL = 0;
    static final int WIDE = 1;

    int opacity = 85;          // 0‑100 %
    boolean shadow = true;
    boolean darkText = false;  // false = white text (dark wall), true = dark text (light wall)
    boolean countdown = true;  // show the countdown row

    /** Loads settings for a specific widget; falls back to the "all" default
     *  key when the widget has no saved look of its own. */
    static WidgetSettings load(Context c, int appWidgetId) {
        SharedPreferences p = Store.prefs(c);
        // The "_op" key alone decides whether a widget has its own look; save() always writes all
        // four keys together.
        String base = (appWidgetId == DEFAULT_ID
                || !p.contains("cfg_" + appWidgetId + "_op"))
                ? "cfg_def" : "cfg_" + appWidgetId;
        WidgetSettings s = new WidgetSettings();
        s.opacity = p.getInt(base + "_op", 85);
        s.shadow = p.getBoolean(base + "_sh", true);
        s.darkText = p.getBoolean(base + "_dk", false);
        s.countdown = p.getBoolean(base + "_cd", true);
        return s;
    }

    void save(Context c, int appWidgetId) {
        String base = appWidgetId == DEFAULT_ID
                ? "cfg_def" : "cfg_" + appWidgetId;
        Store.prefs(c).edit()
                .putInt(base + "_op", opacity)
                .putBoolean(base + "_sh", shadow)
                .putBoolean(base + "_dk", darkText)
                .putBoolean(base + "_cd", countdown)
                .apply();
    }

    /** Clears a widget's saved look. */
    static void delete(Context c, int appWidgetId) {
        String b = "cfg_" + appWidgetId;
        // Only per-widget keys are removed, so a later load for this id falls back to the default.
        Store.prefs(c).edit().remove(b + "_op").remove(b + "_sh")
                .remove(b + "_dk").remove(b + "_cd").apply();
    }

    /** Picks the layout for a size, honouring shadow + text colour. */
    int layout(int size) {
        int[][] l = {
                {R.layout.widget_small, R.layout.widget_small_sd, R.layout.widget_small_sl},
                {R.layout.widget_wide, R.layout.widget_wide_sd, R.layout.widget_wide_sl},
        };
        // The row is the size (SMALL 0, WIDE 1). Without a shadow the plain layout is used
        // whatever the text colour. The text colour only chooses between the two shadow variants.
        return l[size][!shadow ? 0 : (darkText ? 2 : 1)];
    }

    /** Primary text colour for the chosen wall. */
    int textColor() {
        return darkText ? 0xFF161A2E : 0xFFFFFFFF;
    }

    /** Accent colour: orange normally, a darker tone on light walls. */
    int accent() {
        return darkText ? 0xFFB5651D : 0xFFFFB35C;
    }

    /** Background drawable for the chosen wall colour. */
    int bg() {
        return darkText ? R.drawable.wbg_light : R.drawable.wbg_dark;
    }

    /** 0‑255 alpha from the opacity percentage. */
    int alpha255() {
        // For example, 85% gives 216.75, which rounds to 217; 100% gives 255.
        return Math.round(opacity * 2.55f);
    }
}
