/*
 * Static helpers for Robolectric tests. The view helpers walk a view tree depth-first, parent
 * before children, to collect views, find text views by exact text, climb to a matching ancestor
 * and click it. Each click or dialog button press then idles the main looper so posted work runs
 * before the test checks anything. armed and fireAt look up AlarmManager entries by intent action
 * and "id" extra. ringScreen takes the service and activity intents the app queued and builds
 * RingService and RingActivity from them; resetRing, called from a test's setUp, sets
 * RingService's static fields to their start values.
 */
package app.don.wecker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Helpers the tests share: view tree, dialogs, AlarmManager entries, RingService. */
final class TestViews {
    private TestViews() {}

    /**
     * Formats a string resource against the application, so tests compare with the same text the
     * app shows.
     */
    static String s(int id, Object... args) { return RuntimeEnvironment.getApplication().getString(id, args); }

    /** Every sound lasts 500 ms; RingService's statics as after a fresh start. */
    static void resetRing() {
        // MediaInfo takes a duration and a preparation delay, so every data source lasts 500 ms
        // and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        RingService.running = false; RingService.inst = null; RingService.mode = RingService.MODE_ALARM;
        RingService.startedAt = 0; RingService.lastTouch = 0; RingService.quietUntil = 0;
    }

    /** Local day (today + days) at h:m. */
    static long dayAt(int days, int h, int m) {
        // Calendar.add rolls over month and year ends; for example, days 1, h 7, m 30 gives
        // tomorrow at 07:30:00.000 local time.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        // Seconds and milliseconds are zeroed so the value equals minute-exact alarm times.
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Preorder walk: a view comes before its children, and children come in index order, so first
     * returns the topmost match in that order.
     */
    static List<View> all(View v, Predicate<View> p) {
        List<View> out = new ArrayList<>();
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), p));
        return out;
    }

    static <T extends View> List<T> all(View v, Class<T> c) {
        // isInstance also accepts subclasses, so asking for TextView also returns buttons and
        // switches.
        return all(v, c::isInstance).stream().map(c::cast).collect(Collectors.toList());
    }

    static <T extends View> T first(View v, Class<T> c) {
        List<T> l = all(v, c);
        // Null rather than an exception when no view of the type exists.
        return l.isEmpty() ? null : l.get(0);
    }

    static List<String> texts(View v) {
        // Texts in tree order, including those of buttons and switches, since they are text views.
        return all(v, TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    static List<String> texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    /** The first text view with exactly this text, or null. */
    static TextView find(View v, String text) {
        // Exact, case-sensitive equality; the first hit in preorder wins.
        for (TextView t : all(v, TextView.class)) if (t.getText().toString().equals(text)) return t;
        return null;
    }

    static TextView find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    /** First view meeting p: a text view with the text (null: any view) or one of its ancestors. */
    static View holder(View root, String text, Predicate<View> p) {
        // Every view in preorder is a candidate start; with a text, only text views whose text
        // matches it.
        for (View v : all(root, View.class)) {
            if (text != null && !(v instanceof TextView && ((TextView) v).getText().toString().equals(text))) continue;
            // Climbs while the parent is a View; the chain ends at the first parent that is not
            // one.
            for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null)
                if (p.test(x)) return x;
        }
        // Fails the test outright instead of returning null, so a missing text shows up in the
        // message.
        throw new AssertionError("no view for " + text);
    }

    static View holder(Activity a, String text, Predicate<View> p) { return holder(a.getWindow().getDecorView(), text, p); }

    /** Clicks the text (or the clickable view holding it) and idles. */
    static void click(View root, String text) {
        // If the text view itself is clickable it is clicked; otherwise the nearest clickable
        // ancestor is.
        holder(root, text, View::isClickable).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity a, String text) { click(a.getWindow().getDecorView(), text); }

    /** The switch in the item row of a label or sub line. */
    static Switch switchOf(View root, String text) {
        // Assumes the text view sits two levels below its row: text, parent, row. The switch is
        // the first one found inside that row.
        return first((View) find(root, text).getParent().getParent(), Switch.class);
    }

    static String subOf(View root, String label) {
        // Uses the same two-level climb from the label to its row as switchOf.
        return UI.sub((View) find(root, label).getParent().getParent()).getText().toString();
    }

    /**
     * Robolectric's latest shown AlertDialog, or null if none has been shown.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The first scheduled entry whose intent has both this action and this "id" extra; a missing
     * extra reads as -1.
     */
    static ScheduledAlarm armed(String action, int id) {
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ScheduledAlarm s : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(s.operation).getSavedIntent();
            if (action.equals(i.getAction()) && i.getIntExtra("id", -1) == id) return s;
        }
        return null;
    }

    static long fireAt(int id) {
        ScheduledAlarm s = armed(Scheduler.FIRE, id);
        // -1 when no FIRE entry exists for the id.
        return s == null ? -1 : s.triggerAtTime;
    }

    static ServiceController<RingService> serve(Intent i) {
        // Creates the service and then calls onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(RingService.class, i).create().startCommand(0, 1);
    }

    /** Starts the RingService the app asked for and the ring screen it opens. */
    static Activity ringScreen() {
        Intent svc;
        // Each call removes one intent from the started-service queue, so started services other
        // than RingService are dropped on the way.
        do svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!svc.getComponent().getClassName().equals(RingService.class.getName()));
        serve(svc);
        Intent ui = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Starting the service is expected to have launched RingActivity.
        assertEquals(RingActivity.class.getName(), ui.getComponent().getClassName());
        Activity r = Robolectric.buildActivity(RingActivity.class, ui).setup().get();
        // Lets work the activity posted during setup run before the test reads it.
        ShadowLooper.idleMainLooper();
        return r;
    }
}
