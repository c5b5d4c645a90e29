/*
 * Assembles the morning briefing into a Result with one spoken text: the current forecast from the
 * open-meteo API, today's holiday from Store, and today's calendar events. Weather is cached in
 * prefs for an hour, and prefetch fills that cache on a background thread while the alarm rings,
 * so build() usually reads the cache rather than the network. Every weather failure ends as a null
 * forecast, which build() turns into the no-weather sentence. A failed calendar query only leaves
 * the event list short. has() and get() also serve as general permission and HTTP helpers.
 */
package app.don.wecker;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Permission and HTTP helpers, and the morning briefing: weather, today's events, holiday. */
public final class Briefing {
    private Briefing() {}

    /**
     * The two placeholders are filled using Locale.ROOT at the call, so a German locale cannot
     * turn 50.0086 into 50,0086 in the query.
     */
    static final String WX_URL = "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f"
            + "&current=temperature_2m,weather_code"
            + "&daily=temperature_2m_max,temperature_2m_min,precipitation_probability_max"
            + "&timezone=auto&forecast_days=1";
    // Dietzenbach (Hessen), the fixed place when the device's location is not used.
    static final double DZB_LAT = 50.0086, DZB_LON = 8.7772;
    // Cached weather younger than this is used as it is.
    static final long WX_FRESH_MS = 60 * 60_000L;

    /**
     * Fields start empty so a page can be shown without weather. weatherOk is the only sign that
     * the weather fields are complete, since some may already be set when a later parse step
     * fails.
     */
    public static final class Result {
        boolean weatherOk;
        String now = "", desc = "", place = "", hiLo = "", tip = "", speech = "";
        List<String> events = new ArrayList<>();
    }

    static boolean has(Context c, String permission) {
        return c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Body of a GET; throws on a failure or a non-2xx answer. */
    static String get(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(10_000);
        con.setReadTimeout(10_000);
        try {
            int code = con.getResponseCode();
            // Integer division keeps only the status class. 204 gives 2 and passes, while 304
            // gives 3 and -1 (no valid answer) gives 0, and both are thrown.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally { con.disconnect(); }
    }

    /** Loads the weather in the background while the alarm rings, so build() is quick. */
    static void prefetch(Context c) {
        // The application context keeps the thread from holding on to the caller's context. The
        // thread's result is discarded; it exists only to write the cache.
        Context app = c.getApplicationContext();
        new Thread(() -> weather(app)).start();
    }

    /** Forecast with its place name, from the cache while fresh, else loaded; null when none came. */
    private static JSONObject weather(Context c) {
        SharedPreferences p = Store.prefs(c);
        long now = System.currentTimeMillis();
        try {
            // A missing wxTs counts as 0, so the cache is stale. An empty or broken stored string
            // throws and falls through to a fetch. Example: a copy saved 30 minutes ago gives
            // 1,800,000 < 3,600,000, so it is used.
            if (now - p.getLong("wxTs", 0) < WX_FRESH_MS) return new JSONObject(p.getString("wx", ""));
        } catch (Exception ignored) {}
        try {
            double[] ll = where(c);
            JSONObject o = new JSONObject(get(String.format(Locale.ROOT, WX_URL, ll[0], ll[1])));
            // The place name travels inside the cached JSON, so a cache hit needs no second
            // geocoding. The name may be empty.
            o.put("place", placeName(c, ll[0], ll[1]));
            p.edit().putString("wx", o.toString()).putLong("wxTs", now).apply();
            return o;
        } catch (Exception e) {
            // Nothing is written on failure, so the next call tries the network again.
            return null;
        }
    }

    /** The device's last known coarse location when allowed and wanted, else Dietzenbach. */
    private static double[] where(Context c) {
        if (!Store.prefs(c).getBoolean("fixedDzb", false)
                && has(c, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            try {
                LocationManager lm = c.getSystemService(LocationManager.class);
                // Only last known fixes are read, and no new fix is requested. The passive
                // provider is tried when the network one has none, and any exception falls back to
                // the fixed coordinates.
                Location l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (l == null) l = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (l != null) return new double[]{l.getLatitude(), l.getLongitude()};
            } catch (Exception ignored) {}
        }
        return new double[]{DZB_LAT, DZB_LON};
    }

    private static String placeName(Context c, double lat, double lon) {
        try {
            List<Address> as = new Geocoder(c, L.locale(c)).getFromLocation(lat, lon, 1);
            if (as != null && !as.isEmpty() && as.get(0).getLocality() != null) return as.get(0).getLocality();
        } catch (Exception ignored) {}
        return "";
    }

    /** Runs off the UI thread: network and calendar. */
    static Result build(Context c) {
        Context lc = L.wrap(c);
        Result r = new Result();
        StringBuilder say = new StringBuilder(lc.getString(R.string.br_hello));

        // wx may be null. The first getJSONObject call then throws, and the catch below adds the
        // no-weather sentence instead.
        JSONObject wx = weather(c);
        try {
            JSONObject cur = wx.getJSONObject("current"), day = wx.getJSONObject("daily");
            double t = cur.getDouble("temperature_2m");
            String hi = deg(day.getJSONArray("temperature_2m_max").getDouble(0));
            String lo = deg(day.getJSONArray("temperature_2m_min").getDouble(0));
            int rain = day.getJSONArray("precipitation_probability_max").optInt(0);
            r.now = deg(t);
            r.desc = lc.getString(desc(cur.getInt("weather_code")));
            r.place = wx.optString("place");
            r.hiLo = lc.getString(R.string.br_hilo, hi, lo);
            // The tip follows the current temperature, not the day's range. For example, t = 12.3
            // fails <0 and <8 and passes <15, giving tip_cool. A rain chance of 50 or more appends
            // the umbrella hint, and a missing entry reads as 0.
            r.tip = lc.getString(t < 0 ? R.string.tip_freezing : t < 8 ? R.string.tip_cold
                    : t < 15 ? R.string.tip_cool : t < 22 ? R.string.tip_mild : R.string.tip_warm)
                    + (rain >= 50 ? " " + lc.getString(R.string.tip_umbrella) : "");
            say.append(' ').append(r.place.isEmpty()
                    ? lc.getString(R.string.br_wx_noplace, r.now, r.desc)
                    : lc.getString(R.string.br_wx, r.place, r.now, r.desc));
            say.append(' ').append(lc.getString(R.string.br_wx_day, hi, lo, r.tip));
            r.weatherOk = true;
        } catch (Exception e) {
            say.append(' ').append(lc.getString(R.string.br_no_wx));
        }

        Calendar today = Calendar.getInstance();
        String holiday = Store.holidayMap(c).get(Rules.key(today));
        if (holiday != null) say.append(' ').append(lc.getString(R.string.br_holiday, holiday));

        List<String> titles = new ArrayList<>();
        if (has(c, Manifest.permission.READ_CALENDAR)) {
            // The window runs from local midnight to the next midnight. Adding a day of year also
            // rolls the year over at 31 December.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            long from = today.getTimeInMillis();
            today.add(Calendar.DAY_OF_YEAR, 1);
            // Instances, unlike Events, expands recurring events. Begin and end go into the URI as
            // path segments.
            Uri.Builder u = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(u, from);
            ContentUris.appendId(u, today.getTimeInMillis());
            String[] cols = {CalendarContract.Instances.BEGIN, CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.ALL_DAY};
            try (Cursor cu = c.getContentResolver().query(u.build(), cols, null, null,
                    CalendarContract.Instances.BEGIN + " ASC")) {
                while (cu != null && cu.moveToNext()) {
                    String title = cu.getString(1);
                    titles.add(title);
                    // All-day entries show the bare title. Timed ones get the time and two spaces
                    // before the title, which BriefingTest matches exactly.
                    r.events.add(cu.getInt(2) == 1 ? title : Fmt.time(c, cu.getLong(0)) + "  " + title);
                }
            } catch (Exception ignored) {}
        }
        // The count is passed twice: once to choose the plural form, and once as a format
        // argument. For two titles, the text gets 2 and "A, B" in begin order.
        say.append(' ').append(titles.isEmpty() ? lc.getString(R.string.br_no_events)
                : lc.getResources().getQuantityString(R.plurals.br_events, titles.size(),
                        titles.size(), String.join(", ", titles)));
        say.append(' ').append(lc.getString(R.string.br_bye));
        r.speech = say.toString();
        return r;
    }

    /**
     * Math.round rounds half up, so 7.5 gives "8°" and -0.5 gives "0°".
     */
    private static String deg(double t) { return Math.round(t) + "°"; }

    /** Description for a WMO weather code. */
    private static int desc(int code) {
        if (code == 0) return R.string.wx_clear;
        if (code <= 2) return R.string.wx_mostly;
        if (code == 3) return R.string.wx_cloudy;
        if (code == 45 || code == 48) return R.string.wx_fog;
        if (code >= 51 && code <= 57) return R.string.wx_drizzle;
        if (code >= 71 && code <= 77 || code == 85 || code == 86) return R.string.wx_snow;
        if (code >= 95) return R.string.wx_thunder;
        // Every code not matched above lands here, for example 61 or 80.
        return R.string.wx_rain;
    }
}
