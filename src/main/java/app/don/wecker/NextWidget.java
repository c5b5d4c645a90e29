/*
 * Draws the home-screen widget for the next alarm and keeps it current. renderAll rebuilds every
 * placed widget through build and view, then arms a non-waking AlarmManager broadcast for just
 * after the next minute. That broadcast's TICK action comes back into onReceive and repeats the
 * cycle. view reads the alarm store, the scheduler's next fire time, and the "wLast" and "wOffAt"
 * preferences, which the TOGGLE branch writes after it flips an alarm, stores it and reschedules.
 * The look of each widget comes from WidgetSettings, whose entries onDeleted removes, and
 * onDisabled cancels the tick.
 */
package app.don.wecker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The Next-Alarm homescreen widget. Once per minute (plus instantly after a
 * toggle) it redraws time / weekday / countdown and shows a live on/off toggle.
 *
 * An alarm switched off from the widget stays shown in the OFF state (dimmed
 * time, off toggle) for a day, so it can be switched back on from there.
 */
public class NextWidget extends AppWidgetProvider {

    static final String TICK = "app.don.wecker.WIDGET_TICK";
    static final String TOGGLE = "app.don.wecker.WIDGET_TOGGLE";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        renderAll(ctx);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        mgr.updateAppWidget(id, build(ctx, opts, id));
    }

    @Override
    public void onDeleted(Context ctx, int[] ids) {
        for (int id : ids) WidgetSettings.delete(ctx, id);
    }

    @Override
    public void onDisabled(Context ctx) {
        // tickIntent rebuilds the same request code and intent that renderAll armed, so this
        // cancel matches the pending tick.
        ctx.getSystemService(AlarmManager.class).cancel(tickIntent(ctx));
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The super call comes first so that standard widget broadcasts still reach onUpdate,
        // onDeleted and the other callbacks.
        super.onReceive(ctx, intent);
        if (TICK.equals(intent.getAction())) {
            renderAll(ctx);
        } else if (TOGGLE.equals(intent.getAction())) {
            // "id" carries an alarm id, not a widget id; a missing extra or a deleted alarm leads
            // to a null lookup, and the tap is ignored.
            int id = intent.getIntExtra("id", 0);
            Alarm a = Store.get(ctx, id);
            if (a == null) return;
            // The toggle shows a snoozed alarm as on even when disabled, so tapping it switches off.
            a.enabled = !a.enabled && Store.snoozeUntil(ctx, id) <= System.currentTimeMillis();
            if (!a.enabled) {
                Store.clearSnooze(ctx, id);
                a.skipUntil = 0;
            }
            Store.put(ctx, a);
            // Remember when the alarm was switched OFF, so it stops occupying
            // the widget after a day.
            Store.prefs(ctx).edit()
                    .putInt("wLast", id)
                    .putLong("wOffAt", a.enabled ? 0 : System.currentTimeMillis())
                    .apply();
            Scheduler.scheduleAll(ctx);
        }
    }

    static int[] ids(Context ctx) {
        return AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(new ComponentName(ctx, NextWidget.class));
    }

    /** Redraw every placed widget (own prefs) and keep the minutely tick armed. */
    static void renderAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = ids(ctx);
        // Each widget is built inside its own try, so one failing widget does not stop the others
        // or the re-arming below.
        for (int id : ids) {
            try {
                mgr.updateAppWidget(id, build(ctx, mgr.getAppWidgetOptions(id), id));
            } catch (Exception ignored) {
            }
        }
        if (ids.length > 0) {
            // Example: at 10:15:42.300 the minute floor is 10:15, plus one is 10:16:00, and the
            // extra 500 ms fires at 10:16:00.500, just after the minute has changed.
            long nextMinute = (System.currentTimeMillis() / 60_000 + 1) * 60_000L + 500;
            ctx.getSystemService(AlarmManager.class).set(AlarmManager.RTC, nextMinute, tickIntent(ctx));
        }
    }

    static PendingIntent tickIntent(Context ctx) {
        // One fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so every set replaces the previous tick instead of adding one.
        return PendingIntent.getBroadcast(ctx, 1,
                new Intent(ctx, NextWidget.class).setAction(TICK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Build the responsive view: multi-size container on 12+, a fixed layout below. */
    static RemoteViews build(Context ctx, Bundle opts, int id) {
        WidgetSettings ws = WidgetSettings.load(ctx, id);
        // From API 31 the launcher picks between the two views by the space it gives the widget:
        // the small one from 100×80 dp and the wide one from 230×80 dp.
        if (Build.VERSION.SDK_INT >= 31) {
            Map<SizeF, RemoteViews> sizes = new HashMap<>();
            sizes.put(new SizeF(100, 80), view(ctx, ws, WidgetSettings.SMALL, false));
            sizes.put(new SizeF(230, 80), view(ctx, ws, WidgetSettings.WIDE, false));
            return new RemoteViews(sizes);
        }
        // Below API 31 a missing or zero minimum width falls back to WIDE; for example, 180 gives
        // SMALL and 250 gives WIDE.
        int minW = opts == null ? 0 : opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        return view(ctx, ws, minW > 0 && minW < 220 ? WidgetSettings.SMALL : WidgetSettings.WIDE, false);
    }

    static RemoteViews view(Context base, WidgetSettings ws, int size, boolean preview) {
        // ctx supplies strings in the app language, while base stays in use for the package, the
        // stores and the PendingIntents.
        Context ctx = L.wrap(base);
        RemoteViews v = new RemoteViews(base.getPackageName(), ws.layout(size));
        v.setImageViewResource(R.id.bg, ws.bg());
        v.setInt(R.id.bg, "setImageAlpha", ws.alpha255());
        int tc = ws.textColor();
        // Only the wide layout has next2, so the small layout never touches that view.
        int[] texts = size == WidgetSettings.WIDE
                ? new int[] { R.id.cap, R.id.time, R.id.when, R.id.until, R.id.next2 }
                : new int[] { R.id.cap, R.id.time, R.id.when, R.id.until };
        for (int t : texts) v.setTextColor(t, tc);
        v.setTextViewText(R.id.cap, ctx.getString(
                size == WidgetSettings.WIDE ? R.string.w_next : R.string.w_alarm)
                .toUpperCase(L.locale(ctx)));

        long now = System.currentTimeMillis();
        // nx[0] is read as the alarm id and nx[1] as its fire time.
        long[] nx = Scheduler.nextAny(base);
        int lastId = Store.prefs(base).getInt("wLast", 0);
        long offAt = Store.prefs(base).getLong("wOffAt", 0);
        Alarm lastOff = lastId == 0 ? null : Store.get(base, lastId);
        // The alarm last switched off from the widget keeps being shown for a day.
        boolean lastOffEffective = lastOff != null && !lastOff.enabled
                && now - offAt < 86_400_000L;

        long showAt;
        Alarm show;
        if (lastOffEffective) {
            // A showAt of -1 means there is no fire time, so the code below draws the OFF state.
            showAt = -1;
            show = lastOff;
        } else if (nx != null) {
            showAt = nx[1];
            show = Store.get(base, (int) nx[0]);
        } else {
            showAt = -1;
            show = null;
        }
        if (preview && show == null) {                 // settings live-preview sample
            show = new Alarm();
            show.hour = 6;
            show.minute = 30;
            show.label = ctx.getString(R.string.sample_label);
            // 25,920,000 ms is 432 minutes, so the preview shows a countdown of 7 h 12 m.
            showAt = now + 25_920_000L;
        }

        PendingIntent openApp = PendingIntent.getActivity(base, 30,
                new Intent(base, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.root, openApp);

        if (show == null) {
            v.setTextViewText(R.id.time, "––:––");
            v.setTextViewText(R.id.when, ctx.getString(R.string.no_alarm));
            v.setTextViewText(R.id.until, ctx.getString(R.string.w_tap_to_add));
            v.setViewVisibility(R.id.toggle, View.GONE);
            if (size == WidgetSettings.WIDE) v.setViewVisibility(R.id.next2, View.GONE);
            return v;
        }

        // A real fire time wins; without one, a shift alarm shows a short shift label and any
        // other alarm shows its stored hour and minute.
        String time = showAt > 0 ? Fmt.time(ctx, showAt)
                : show.shift ? ctx.getString(R.string.shift_short)
                : UI.hm(ctx, show.hour, show.minute);
        v.setTextViewText(R.id.time, time);

        // OFF state: a disabled alarm without a fire time — say so and offer
        // to switch it back on.
        boolean disabledSpecific = !show.enabled && showAt <= 0;
        String when = disabledSpecific ? ctx.getString(R.string.w_off)
                : showAt > 0 ? dayWord(ctx, showAt) : "";
        if (!show.label.isEmpty()) {
            when = when.isEmpty() ? show.label : when + " · " + show.label;
        }
        v.setTextViewText(R.id.when, when);

        // With a fire time, the countdown shows if enabled and is hidden if not; without a fire
        // time, the line prompts the user to tap the toggle.
        v.setTextViewText(R.id.until, showAt > 0 && ws.countdown ? Fmt.until(ctx, showAt)
                : showAt > 0 ? "" : ctx.getString(R.string.w_tap_toggle));
        v.setViewVisibility(R.id.until, showAt > 0 && !ws.countdown ? View.GONE : View.VISIBLE);

        // A disabled alarm that still has a fire time, such as a snoozed one, counts as on, which
        // matches the flip rule in onReceive.
        boolean on = show.enabled || showAt > 0;
        v.setViewVisibility(R.id.toggle, View.VISIBLE);
        v.setImageViewResource(R.id.toggle, on ? R.drawable.tgl_on
                : ws.darkText ? R.drawable.tgl_off_dark : R.drawable.tgl_off);
        v.setFloat(R.id.time, "setAlpha", on ? 1f : 0.5f);

        if (!preview) {
            // The per-alarm data URI makes the intents differ under Intent.filterEquals despite
            // the fixed request code 31, so each alarm keeps its own toggle PendingIntent.
            Intent ti = new Intent(base, NextWidget.class).setAction(TOGGLE)
                    .putExtra("id", show.id).setData(Uri.parse("wecker://toggle/" + show.id));
            v.setOnClickPendingIntent(R.id.toggle, PendingIntent.getBroadcast(base, 31, ti,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (size == WidgetSettings.WIDE) {
            String next2 = "";
            // Looks for the earliest fire time strictly after showAt among enabled or snoozed
            // alarms; the shown alarm is asked for its next occurrence after showAt, and the
            // others are asked from now.
            if (on && showAt > 0) {
                Rules.Ctx c = Store.ctx(base);
                long best = -1;
                for (Alarm o : Store.alarms(base)) {
                    long t;
                    if (o.id == show.id) t = Rules.next(o, showAt, c);
                    else t = Scheduler.nextFor(base, o, c, now);
                    if (o.enabled || Store.snoozeUntil(base, o.id) > now) {
                        if (t > showAt && (best < 0 || t < best)) best = t;
                    }
                }
                if (best > 0) {
                    next2 = ctx.getString(R.string.w_then,
                            Fmt.pattern(ctx, "EEE", best) + " " + Fmt.time(ctx, best));
                }
            }
            v.setTextViewText(R.id.next2, next2);
            v.setViewVisibility(R.id.next2, next2.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return v;
    }

    static String dayWord(Context ctx, long millis) {
        // Compares calendar-day numbers, not elapsed hours, so 23:50 to 00:10 still counts as
        // tomorrow; any other difference falls back to a weekday-and-date pattern.
        long delta = Rules.dayNumber(MainActivity.cal(millis)) - Rules.dayNumber(Calendar.getInstance());
        if (delta == 0) return ctx.getString(R.string.today);
        if (delta == 1) return ctx.getString(R.string.tomorrow);
        return Fmt.pattern(ctx, "EEEdMMM", millis);
    }
}
