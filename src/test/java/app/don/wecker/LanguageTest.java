/*
 * Checks the app's notification channels and its per-language behaviour. Switching language in
 * Settings must restart MainActivity in that language, rename the channels and set the layout
 * direction. Every translated string and plural must also take the same format arguments as the
 * German text. Translations are loaded through in(), which builds a configuration context for a
 * language tag. Placeholders are compared through specs() and exercised with arguments from
 * args().
 */
package app.don.wecker;

import static app.don.wecker.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 23 (language and layout direction from Settings) and App's notification channels. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /**
     * Channel ids, in the same order as CH_NAME and the importance array of the first test; the
     * three must stay aligned.
     */
    private static final String[] CH = {"ring", "sunrise", "timer", "info", "background"};
    private static final int[] CH_NAME = {R.string.ch_ring, R.string.ch_sun, R.string.ch_timer, R.string.ch_info, R.string.ch_bg};
    /**
     * Matches one format specifier: an optional explicit position "n$", flags, width, precision,
     * then a conversion letter or "%". Group 1 is the position and group 2 the conversion.
     */
    private static final Pattern SPEC = Pattern.compile("%(?:(\\d+)\\$)?[-#+ 0,(]*\\d*(?:\\.\\d+)?([a-zA-Z%])");
    private Application app;
    private NotificationManager nm;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        Store.prefs(app).edit().putBoolean("setupSeen", true).commit();
    }

    @Test public void freshStartCreatesTheFiveChannels() {
        int[] importance = {NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH,
                NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_LOW};
        for (int i = 0; i < CH.length; i++) {
            NotificationChannel c = nm.getNotificationChannel(CH[i]);
            assertNotNull(CH[i], c);
            assertEquals(CH[i], importance[i], c.getImportance());
        }
        // The ring channel has no sound of its own.
        assertNull(nm.getNotificationChannel("ring").getSound());
    }

    @Test public void pickingALanguageRestartsTheAppInItAndRenamesTheChannels() {
        String german = in("de").getString(R.string.tab_sleep);
        // Index 0 of L.CODES is left out; each other language is picked from a fresh
        // SettingsActivity.
        for (int i = 1; i < L.CODES.length; i++) {
            String code = L.CODES[i];
            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            click(s, s.getString(R.string.language));
            // Dialog item i must correspond to L.CODES[i].
            shadowOf(dialog()).clickOnItem(i);
            Intent restart = shadowOf(s).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            // The restart clears the task, so no screen in the old language remains.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            MainActivity m = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            Context lc = in(code);
            String sleep = lc.getString(R.string.tab_sleep);
            // A German text reused unchanged in another language fails here.
            if (!code.equals("de")) assertNotEquals(code, german, sleep);
            View decor = m.getWindow().getDecorView();
            assertNotNull(code + ": " + sleep, find(decor, sleep));
            // Only Arabic is expected to be right-to-left.
            assertEquals(code, code.equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR,
                    decor.getLayoutDirection());
            for (int c = 0; c < CH.length; c++)
                assertEquals(code + " " + CH[c], lc.getString(CH_NAME[c]), nm.getNotificationChannel(CH[c]).getName().toString());
            // The edit screen's seven day chips differ, in Arabic too, where every name starts with "ال".
            EditActivity e = Robolectric.buildActivity(EditActivity.class).setup().get();
            // The chip row is found as the parent of the first day's two-letter label; all seven
            // of its texts must be distinct.
            ViewGroup days = (ViewGroup) find(e, Fmt.wdLabel(e, 0, 2)).getParent();
            assertEquals(code, 7, new HashSet<>(texts(days)).size());
        }
    }

    @Test public void everyTranslationTakesTheArgumentsOfTheGermanText() throws Exception {
        Resources de = in("de").getResources();
        List<String> bad = new ArrayList<>();
        for (String code : new String[] {"de", "en", "tr", "sr", "ar", "es"}) {
            Context lc = in(code);
            Locale loc = lc.getResources().getConfiguration().getLocales().get(0);
            for (Field f : R.string.class.getFields()) {
                int id = f.getInt(null);
                // German is the reference for each string id.
                String base = de.getString(id), s = lc.getString(id);
                // Mismatched placeholders are reported; matching ones are also formatted, to catch
                // specifiers the locale's formatter rejects.
                if (!specs(base).equals(specs(s))) bad.add(code + " " + f.getName() + ": " + specs(s) + " vs " + specs(base));
                else check(bad, code + " " + f.getName(), loc, s, args(base));
            }
            for (Field f : R.plurals.class.getFields()) {
                int id = f.getInt(null);
                // The German form for quantity 5 serves as the reference.
                String other = de.getQuantityString(id, 5);
                for (int n : new int[] {0, 1, 2, 3, 5, 11, 100}) {
                    String s = lc.getResources().getQuantityString(id, n);
                    // A plural form may drop placeholders, such as a "one" form without the count,
                    // but must not add any that the German form lacks.
                    if (!specs(other).containsAll(specs(s))) bad.add(code + " " + f.getName() + "[" + n + "]: " + specs(s));
                    else check(bad, code + " " + f.getName() + "[" + n + "]", loc, s, args(other));
                }
            }
        }
        // All failures are gathered and reported together, one per line of the message.
        assertTrue(String.join("\n", bad), bad.isEmpty());
    }

    private static void check(List<String> bad, String what, Locale loc, String s, Object[] args) {
        // Any RuntimeException from formatting, such as an IllegalFormatException, is recorded
        // instead of thrown.
        try { String.format(loc, s, args); }
        catch (RuntimeException e) { bad.add(what + ": " + e); }
    }

    /** Placeholders as "position:conversion" (implicit positions counted in order). */
    private static TreeSet<String> specs(String s) {
        // For example, "%2$s und %s %%" gives {"1:s", "2:s"}: the implicit %s counts as 1
        // regardless of explicit positions, and "%%" and "%n" take no argument.
        TreeSet<String> out = new TreeSet<>();
        Matcher m = SPEC.matcher(s);
        int next = 1;
        while (m.find()) {
            String conv = m.group(2);
            if (conv.equals("%") || conv.equals("n")) continue;
            int pos = m.group(1) != null ? Integer.parseInt(m.group(1)) : next++;
            // Lower-cased, so "%S" and "%s" count as the same conversion.
            out.add(pos + ":" + conv.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** Arguments of the types the German text's placeholders take. */
    private static Object[] args(String s) {
        TreeSet<String> sp = specs(s);
        int n = 0;
        // The highest position sets the array length; positions that no placeholder uses stay
        // null.
        for (String x : sp) n = Math.max(n, Integer.parseInt(x.split(":")[0]));
        Object[] a = new Object[n];
        for (String x : sp) {
            String c = x.split(":")[1];
            // Integer 3 for d, x and o, 1.5 for f, e and g, and the string "x" for anything else.
            // For {"1:s", "2:d"} the result is {"x", 3}.
            a[Integer.parseInt(x.split(":")[0]) - 1] = "dxo".contains(c) ? (Object) 3 : "feg".contains(c) ? (Object) 1.5 : "x";
        }
        return a;
    }

    /** Resources of a language as the app means it: Serbian in Latin script ("Srpski"). */
    private Context in(String code) {
        Configuration c = new Configuration(app.getResources().getConfiguration());
        // Serbian maps to sr-Latn; every other code is used as a plain language tag.
        c.setLocale(Locale.forLanguageTag(code.equals("sr") ? "sr-Latn" : code));
        return app.createConfigurationContext(c);
    }
}
