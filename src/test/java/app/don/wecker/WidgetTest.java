/*
 * Tests NextWidget and WidgetConfigActivity through Robolectric's ShadowAppWidgetManager.
 * getViewFor returns a widget's applied RemoteViews, so its texts and clicks can be read directly.
 * Expected texts are computed with the same Rules and Fmt calls the widget uses, so results do not
 * depend on the clock. The first test covers the next-alarm display, the toggle switch, the
 * minutely TICK and a snoozed alarm. The look-screen tests check that settings are saved for one
 * widget plus DEFAULT_ID, or, opened without an id, for every placed widget.
 */
package app.don.wecker;

import static app.don.wecker.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.*;
import android.widget.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** Job 20: the home-screen widget and its look screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application ctx;
    private ShadowAppWidgetManager awm;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        awm = shadowOf(AppWidgetManager.getInstance(ctx));
    }

    @Test public void placedWidgetShowsNextAlarmTogglesAndTicks() throws Exception {
        Alarm a = new Alarm();
        a.hour = 7; a.days = 127; a.label = "Arbeit"; a.skipHolidays = false;
        Store.put(ctx, a);
        int id = awm.createWidget(NextWidget.class, R.layout.widget_wide);  // runs onUpdate
        // Computes the expected next ring from the alarm's rules and now, the same way the widget
        // must.
        long next = Rules.next(a, System.currentTimeMillis(), Store.ctx(ctx));
        Calendar c = MainActivity.cal(next);
        // Compares day keys of next and now; if they differ, the test expects the "tomorrow"
        // label.
        boolean today = Rules.key(c).equals(Rules.key(Calendar.getInstance()));
        c.add(Calendar.DAY_OF_YEAR, 1);
        // then is one day after next; it is the second line's expected time.
        long then = c.getTimeInMillis();
        assertEquals(Fmt.time(ctx, next), text(id, R.id.time));
        assertEquals(s(today ? R.string.today : R.string.tomorrow) + " · Arbeit", text(id, R.id.when));
        assertEquals(Fmt.until(ctx, next), text(id, R.id.until));
        // the second line is in the wide variant, which a size-less apply does not pick
        View wide = NextWidget.view(ctx, WidgetSettings.load(ctx, id), WidgetSettings.WIDE, false)
                .apply(ctx, new FrameLayout(ctx));
        // The second line is w_then formatted with the weekday pattern "EEE" and the time.
        assertEquals(s(R.string.w_then, Fmt.pattern(ctx, "EEE", then) + " " + Fmt.time(ctx, then)),
                ((TextView) wide.findViewById(R.id.next2)).getText().toString());

        awm.getViewFor(id).findViewById(R.id.toggle).performClick();  // the widget's switch
        ShadowLooper.idleMainLooper();
        // Tapping the switch disables the alarm and removes its FIRE entry, so at returns -1.
        assertFalse(Store.get(ctx, a.id).enabled);
        assertEquals(-1, at(Scheduler.FIRE));
        assertEquals(s(R.string.w_off) + " · Arbeit", text(id, R.id.when));
        // While the alarm is off, the countdown line shows the tap hint instead.
        assertEquals(s(R.string.w_tap_toggle), text(id, R.id.until));
        awm.getViewFor(id).findViewById(R.id.toggle).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Store.get(ctx, a.id).enabled);
        // Switching back on re-arms FIRE at the same next time.
        assertEquals(next, at(Scheduler.FIRE));

        long tick = at(NextWidget.TICK);  // minutely tick
        // The tick is armed 500 ms past a full minute and at most 60.5 s ahead.
        assertEquals(500, tick % 60_000);
        assertTrue(tick - System.currentTimeMillis() <= 60_500);
        a = Store.get(ctx, a.id);
        a.hour = 5; a.minute = 45;
        Store.put(ctx, a);
        // Sends the tick by hand; the widget redraws with the moved 5:45 alarm.
        pending(NextWidget.TICK).operation.send();
        ShadowLooper.idleMainLooper();
        long moved = Rules.next(a, System.currentTimeMillis(), Store.ctx(ctx));
        assertEquals(Fmt.time(ctx, moved), text(id, R.id.time));

        a.enabled = false;  // switched off after ringing, but snoozed: shown on, tapped off
        Store.put(ctx, a);
        // Snoozes the disabled alarm for 5 minutes.
        Store.setSnooze(ctx, a.id, System.currentTimeMillis() + 300_000, 1);
        // Redraws first so the widget shows the snoozed state before the tap.
        NextWidget.renderAll(ctx);
        awm.getViewFor(id).findViewById(R.id.toggle).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Store.get(ctx, a.id).enabled);
        // The tap also clears the snooze, not only the enabled flag.
        assertEquals(0, Store.snoozeUntil(ctx, a.id));
    }

    @Test public void lookScreenPreviewsAndSavesForThisWidget() {
        int id = awm.createWidget(NextWidget.class, R.layout.widget_wide);
        Activity act = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The result is RESULT_OK right after opening, so backing out still keeps the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());  // placing keeps the widget
        View root = act.getWindow().getDecorView();
        // Each of the two previews has its own time view.
        assertEquals(2, all(root, v -> v.getId() == R.id.time).size());  // both previews applied
        assertNotNull(find(root, s(R.string.wc_this)));
        click(root, s(R.string.wc_half));
        assertNotNull(find(root, s(R.string.wc_opacity, 50)));
        for (View bg : all(root, v -> v.getId() == R.id.bg))
            assertEquals(128, ((ImageView) bg).getImageAlpha());
        click(root, s(R.string.wc_countdown));
        // Turning the countdown off hides the until line in every preview.
        for (View u : all(root, v -> v.getId() == R.id.until)) assertEquals(View.GONE, u.getVisibility());
        click(root, s(R.string.wc_darktext));
        for (View t : all(root, v -> v.getId() == R.id.time))
            assertEquals(0xFF161A2E, ((TextView) t).getCurrentTextColor());
        click(root, s(R.string.wc_shadow));
        click(root, s(R.string.save));
        // Save writes the look under both the widget's id and DEFAULT_ID.
        for (int wid : new int[]{id, WidgetSettings.DEFAULT_ID}) {
            WidgetSettings ws = WidgetSettings.load(ctx, wid);
            assertEquals(50, ws.opacity);
            assertFalse(ws.countdown);
            assertTrue(ws.darkText);
            assertFalse(ws.shadow);
        }
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(id, shadowOf(act).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The placed widget itself is redrawn with the saved look.
        assertEquals(0xFF161A2E, ((TextView) awm.getViewFor(id).findViewById(R.id.time)).getCurrentTextColor());
    }

    @Test public void lookScreenSavesForAllWidgetsAndAddsOne() {
        int[] ids = {awm.createWidget(NextWidget.class, R.layout.widget_wide),
                awm.createWidget(NextWidget.class, R.layout.widget_small)};
        new WidgetSettings().save(ctx, ids[0]);  // own look, default 85 %
        // The shadow reports widget pinning as supported before the screen is built.
        awm.setRequestPinAppWidgetSupported(true);
        // Without a widget id extra, the screen edits all widgets and shows their count, 2.
        Activity act = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
        View root = act.getWindow().getDecorView();
        assertNotNull(find(root, s(R.string.wc_all)));
        assertNotNull(find(root, ctx.getResources().getQuantityString(R.plurals.wc_count, 2, 2)));
        // Glass sets opacity to 25.
        click(root, s(R.string.wc_glass));
        click(root, s(R.string.wc_add));  // new placements get the look
        assertEquals(25, WidgetSettings.load(ctx, WidgetSettings.DEFAULT_ID).opacity);
        // Add writes only the default look; ids[0] keeps its own 85 until save.
        assertEquals(85, WidgetSettings.load(ctx, ids[0]).opacity);
        click(root, s(R.string.save));
        // Save applies the look to every placed widget, overriding ids[0]'s own settings.
        for (int id : ids) assertEquals(25, WidgetSettings.load(ctx, id).opacity);
    }

    private String text(int widget, int view) {
        // Reads the text from the widget's applied RemoteViews.
        return ((TextView) awm.getViewFor(widget).findViewById(view)).getText().toString();
    }

    private ShadowAlarmManager.ScheduledAlarm pending(String action) {
        for (ShadowAlarmManager.ScheduledAlarm sa
                : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (action.equals(shadowOf(sa.operation).getSavedIntent().getAction())) return sa;
        return null;
    }

    private long at(String action) {
        ShadowAlarmManager.ScheduledAlarm sa = pending(action);
        // -1 when no entry with this action is scheduled.
        return sa == null ? -1 : sa.triggerAtTime;
    }
}
