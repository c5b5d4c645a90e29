/*
 * Refreshes the public holidays of the selected state from a public web service and caches them in
 * preferences. holidaysIfOld checks a per-state timestamp and, when the data is older than 14
 * days, fetches on a background thread and reschedules all alarms on success. holidays queries the
 * current and the next year, expands each date range into one entry per day keyed by Rules.key,
 * and saves the map with a new timestamp.
 */
package app.don.wecker;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches the public holidays of the selected German state from openholidaysapi.org. */
public final class Sync {
    private Sync() {}

    static void holidaysIfOld(Context ctx) {
        String st = Store.state(ctx);
        long ts = Store.prefs(ctx).getLong("holTs_" + st, 0);
        // 14 days is 1,209,600,000 ms. The default timestamp 0 means never fetched, which always
        // triggers a fetch.
        if (System.currentTimeMillis() - ts < 14 * 86_400_000L) return;
        Context app = ctx.getApplicationContext();
        new Thread(() -> { if (holidays(app, st)) Scheduler.scheduleAll(app); }).start();
    }

    static boolean holidays(Context ctx, String state) {
        try {
            int y = Calendar.getInstance().get(Calendar.YEAR);
            String url = String.format(Locale.ROOT, "https://openholidaysapi.org/PublicHolidays"
                    + "?countryIsoCode=DE&languageIsoCode=DE&validFrom=%d-01-01&validTo=%d-12-31"
                    + "&subdivisionCode=DE-%s", y, y + 1, state);
            JSONArray arr = new JSONArray(Briefing.get(url));
            JSONObject out = new JSONObject();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject h = arr.getJSONObject(i);
                // Only the first name entry of each holiday is used.
                String nm = h.getJSONArray("name").getJSONObject(0).getString("text");
                Calendar c = Rules.parseDay(h.getString("startDate"));
                Calendar end = Rules.parseDay(h.getString("endDate"));
                // At most 10 days are stored per entry, and a longer range is cut off there.
                for (int j = 0; j < 10 && !c.after(end); j++) {
                    out.put(Rules.key(c), nm);
                    c.add(Calendar.DAY_OF_YEAR, 1);
                }
            }
            // An empty result or any exception keeps the old data and timestamp, so the next call
            // tries again.
            if (out.length() == 0) return false;
            Store.prefs(ctx).edit().putString("holApi_" + state, out.toString())
                    .putLong("holTs_" + state, System.currentTimeMillis()).apply();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
