/*
 * Robolectric tests that drive the settings, main, guided setup and shift plan screens through
 * their rendered views, using the statically imported TestViews helpers and the private helpers
 * below. Each test then checks the result in the preferences behind Store, in the alarm Store
 * reports as scheduled, or in the intent the activity started. Each test builds its own activity
 * into act before anything calls r(), because r() reads that activity's decor view. setUp runs
 * before every test, so each screen starts with the same holiday timestamps.
 */
package app.don.wecker;

import static app.don.wecker.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.*;
import android.widget.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Jobs 16 (settings; not holiday download, language), 17 (guided setup), 18 (shift plan). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The application context, taken once per test and passed to every Store call.
     */
    private Application ctx;
    /**
     * The activity under test; vacationModeDatesBannerAndSkippedDays reassigns it when it moves on
     * to MainActivity, and later lookups then search the new window.
     */
    private Activity act;
    /**
     * The preferences Store reads, so tests can seed or inspect raw keys such as wxTs or fixedDzb.
     */
    private SharedPreferences p;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        p = Store.prefs(ctx);
        // fresh holidays: no download thread
        long now = System.currentTimeMillis();
        // BY is stamped as well as HE because settingsEntriesStateWeatherAndAbout switches the
        // state to BY in the middle of the test.
        p.edit().putLong("holTs_HE", now).putLong("holTs_BY", now).commit();
    }

    @Test public void settingsEntriesStateWeatherAndAbout() {
        // A non-zero weather timestamp is seeded so the later check that switching to a fixed
        // place resets it to 0 proves something changed.
        p.edit().putLong("wxTs", 123).commit();
        act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // clickStarts pops the next started intent, so each entry row is checked against the
        // activity it opened, in click order.
        assertEquals(SetupActivity.class.getName(), clickStarts(s(R.string.setup_title)));
        assertEquals(ShiftActivity.class.getName(), clickStarts(s(R.string.shift_plan)));
        assertEquals(WidgetConfigActivity.class.getName(), clickStarts(s(R.string.widget_look)));
        // The about text is looked up formatted with the argument "1.0".
        assertNotNull(find(r(), s(R.string.about_text, "1.0")));

        click(r(), s(R.string.state));
        // The index into STATES is also used on STATE_NAMES, so the check below relies on the two
        // arrays being parallel.
        int by = Arrays.asList(Holidays.STATES).indexOf("BY");
        shadowOf(dialog()).clickOnItem(by);
        assertEquals("BY", Store.state(ctx));
        assertEquals(Holidays.STATE_NAMES[by], subOf(r(), s(R.string.state)));

        switchOf(r(), s(R.string.wx_location)).performClick();  // on → off: fixed place
        assertTrue(p.getBoolean("fixedDzb", false));
        // Switching to a fixed place reset the weather timestamp seeded above from 123 to 0.
        assertEquals(0, p.getLong("wxTs", -1));
        switchOf(r(), s(R.string.wx_location)).performClick();  // back on: asks for location
        assertFalse(p.getBoolean("fixedDzb", true));
        // Turning the switch back on requests coarse location, the first entry of the last
        // permission request.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void vacationModeDatesBannerAndSkippedDays() {
        Alarm a = new Alarm();
        // A days value of 127 sets the low seven bits of the mask.
        a.hour = 7; a.days = 127;
        Store.put(ctx, a);
        act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Switching vacation mode on stores a range from today to today plus 13 days, 14 days
        // inclusive.
        switchOf(r(), s(R.string.vacation_mode)).performClick();
        Calendar today = Calendar.getInstance();
        assertEquals(Rules.key(today), Store.vacFrom(ctx));
        assertEquals(Rules.key(day(13)), Store.vacTo(ctx));
        // Day keys are compared as strings, so this order holds only because their format sorts
        // the same way as the dates do.
        assertTrue(Rules.key(MainActivity.cal(fireAt(a.id))).compareTo(Store.vacTo(ctx)) > 0);

        // Moving the end of the vacation reschedules the alarm at once; the next fire must fall
        // after the new end date.
        pickDate(s(R.string.vac_to), day(2));
        assertEquals(Rules.key(day(2)), Store.vacTo(ctx));
        long fire = fireAt(a.id);
        assertTrue(Rules.key(MainActivity.cal(fire)).compareTo(Rules.key(day(2))) > 0);
        // The stored trigger must match Rules.next computed from the same store context, tying the
        // scheduler to the rule.
        assertEquals(Rules.next(a, System.currentTimeMillis(), Store.ctx(ctx)), fire);
        pickDate(s(R.string.vac_to), day(-1));  // before "from": clamped
        // The clamp puts the end back on the start date, which is today.
        assertEquals(Rules.key(today), Store.vacTo(ctx));

        p.edit().putBoolean("setupSeen", true).commit();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        String d = Fmt.pattern(ctx, "dMMM", today.getTimeInMillis());
        // After the clamp, from and to are both today, so the banner is formatted with the same
        // day string twice.
        assertNotNull(find(r(), s(R.string.vac_banner, d, d)));
    }

    @Test public void setupStepsShowStateAndFixesOpenSettings() {
        ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
        act = c.get();
        // The fix buttons are taken in screen order; indexes 0 to 3 below map to notifications,
        // exact alarms, full screen intent and battery optimisation.
        List<View> fix = all(r(), v -> text(v, s(R.string.fix_now)));
        assertEquals(6, fix.size());  // 4 required, location, calendar
        for (String n : new String[]{"1", "2", "3", "4"}) assertNotNull(find(r(), n));
        // The st_samsung step stays hidden while the manufacturer is the default.
        assertNull(find(r(), s(R.string.st_samsung)));
        fix.get(0).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        fix.get(0).performClick();  // refused for good: the system shows no dialog any more
        assertStarted(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        fix.get(1).performClick();
        assertStarted(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        fix.get(2).performClick();
        assertStarted(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
        fix.get(3).performClick();
        assertStarted(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

        // permission granted, notifications switched off: the fix opens the app's settings
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(ctx.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Pausing and resuming makes the screen re-evaluate every step after the shadow state
        // changed.
        c.pause().resume();
        all(r(), v -> text(v, s(R.string.fix_now))).get(0).performClick();
        Intent i = assertStarted(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The notification settings intent names this package in EXTRA_APP_PACKAGE.
        assertEquals(ctx.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(ctx.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(ctx.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        // The manufacturer is set here so the next resume shows the st_samsung step.
        ShadowBuild.setManufacturer("samsung");
        c.pause().resume();
        // Notifications, exact alarms and battery optimisation now show ticks; the full screen
        // intent is still unresolved.
        assertEquals(3, all(r(), v -> text(v, "✓")).size());
        assertEquals(2, Setup.problems(ctx));  // full screen and samsung
        // The card is three parents above its title text, so this lookup depends on how the card
        // layout is nested.
        View card = (View) find(r(), s(R.string.st_samsung)).getParent().getParent().getParent();
        find(card, s(R.string.fix_now)).performClick();
        // The fix of the st_samsung step opens an activity in the package
        // com.samsung.android.lool.
        assertEquals("com.samsung.android.lool",
                shadowOf(act).getNextStartedActivity().getComponent().getPackageName());
        click(r(), s(R.string.st_samsung_done));
        assertTrue(Setup.samsungDone(ctx));
        assertNotNull(find(r(), s(R.string.st_samsung_undo)));
        // Marking the st_samsung step done turns it into a fourth tick and offers st_samsung_undo
        // instead.
        assertEquals(4, all(r(), v -> text(v, "✓")).size());
    }

    @Test public void setupTestAlarmInOneMinute() {
        act = Robolectric.buildActivity(SetupActivity.class).setup().get();
        long before = System.currentTimeMillis();
        click(r(), s(R.string.test_in_1));
        assertEquals(1, Store.alarms(ctx).size());
        Alarm t = Store.alarms(ctx).get(0);
        assertTrue(t.deleteAfter);
        assertTrue(t.enabled);
        assertEquals(0, t.days);
        assertEquals(s(R.string.test_label), t.label);
        long at = fireAt(t.id);
        // The lead must be over 15 s and at most 121 s: started at 12:00:50, a trigger at 12:01:00
        // (10 s) fails, while 12:02:00 (70 s) passes.
        assertTrue("lead " + (at - before), at - before > 15_000 && at - before <= 121_000);
        // The trigger must fall on a whole minute of epoch time.
        assertEquals(0, at % 60_000);
        assertEquals(s(R.string.test_set, Fmt.time(ctx, at)), ShadowToast.getTextOfLatestToast());
    }

    @Test public void shiftPlanEditorAndShiftAlarm() {
        // Setting the plan start to today makes today day 0 of the pattern before the editor
        // opens.
        p.edit().putString("shStart", Rules.key(Calendar.getInstance())).commit();
        act = Robolectric.buildActivity(ShiftActivity.class).setup().get();
        click(r(), s(R.string.sh_early));
        TimePickerDialog tpd = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tpd.updateTime(5, 30);
        // Confirming the 05:30 picker saves hour and minute into the early pair of the stored
        // plan.
        ok(tpd);
        assertEquals(5, Store.shiftPlan(ctx).early[0]);
        assertEquals(30, Store.shiftPlan(ctx).early[1]);
        String early = s(R.string.alarm_at, UI.hm(ctx, 5, 30));
        assertEquals(early, subOf(r(), s(R.string.sh_early)));

        // Day cells are labelled with the day number, a newline and the shift code, and the early
        // code is the first letter of the sh_early name.
        String e = String.valueOf(s(R.string.sh_early).charAt(0));
        // Each click advances that day's code one step; after this click and the next, the stored
        // pattern reads SFSSNNF---.
        click(r(), "1\n" + e);  // F → S
        click(r(), "7\n–");  // - → F
        assertEquals("SFSSNNF---", Store.shiftPlan(ctx).pattern);
        // day_minus drops the last day of the pattern, and each day_plus appends a free day '-'.
        click(r(), s(R.string.day_minus));
        assertEquals("SFSSNNF--", Store.shiftPlan(ctx).pattern);
        click(r(), s(R.string.day_plus));
        click(r(), s(R.string.day_plus));
        assertEquals("SFSSNNF----", Store.shiftPlan(ctx).pattern);
        click(r(), s(R.string.presets));
        // Preset item 5 replaces the whole pattern with FFFFF--.
        shadowOf(dialog()).clickOnItem(5);
        assertEquals("FFFFF--", Store.shiftPlan(ctx).pattern);
        pickDate(s(R.string.shift_start), day(1));  // tomorrow is day 1
        assertEquals(Rules.key(day(1)), Store.shiftPlan(ctx).startDay);
        // next 14 days: today is the last (free) day, then 5 early, 2 free, 5 early, 1 free
        String earlyRow = s(R.string.sh_early) + " · " + early;
        // The 14 days hold 5 plus 5 early days, so exactly 10 rows carry the early name and time.
        assertEquals(10, all(r(), v -> text(v, earlyRow)).size());

        click(r(), s(R.string.make_shift_alarm));
        // The make_shift_alarm button disappears once a shift alarm exists.
        assertNull(find(r(), s(R.string.make_shift_alarm)));
        Alarm a = Store.alarms(ctx).get(0);
        assertTrue(a.shift);
        assertFalse(a.skipHolidays);
        // Tomorrow is day 0 of FFFFF--, so the shift alarm fires tomorrow at the 05:30 early time.
        assertEquals(dayAt(1, 5, 30), fireAt(a.id));
        click(r(), "1\n" + e);  // tomorrow becomes late shift
        int[] late = Store.shiftPlan(ctx).late;
        // Editing the plan reschedules the shift alarm at once, to tomorrow at the stored late
        // time.
        assertEquals(dayAt(1, late[0], late[1]), fireAt(a.id));
    }

    /**
     * Returns now shifted by plus days, keeping the current time of day; negative values go back.
     */
    private static Calendar day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, plus);
        return c;
    }

    /**
     * Opens the date dialog of the row, sets the date and confirms; Calendar months and
     * DatePickerDialog months are both zero-based, so MONTH passes through unchanged.
     */
    private void pickDate(String row, Calendar c) {
        click(r(), row);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ok(d);
    }

    /**
     * Pops the next started intent from the activity's queue, so each call checks one start, in
     * order, and returns it for further checks.
     */
    private Intent assertStarted(String action) {
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(action, i.getAction());
        return i;
    }

    private View r() { return act.getWindow().getDecorView(); }

    /**
     * Matches only a TextView whose whole text equals t, not a part of it.
     */
    private static boolean text(View v, String t) {
        return v instanceof TextView && t.equals(((TextView) v).getText().toString());
    }

    /**
     * Clicks the row with text t and returns the class name of the activity that click started.
     */
    private String clickStarts(String t) {
        click(r(), t);
        return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
    }
}
