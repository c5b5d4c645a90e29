/*
 * Drives the alarm editor and the code-scanning screen through their views under Robolectric, then
 * checks what reaches the store, the scheduler, started services and toasts. The helpers r(),
 * chip() and pickMission() work on whatever window act holds, so each test reassigns act when it
 * moves to another activity. The scan tests build ScanActivity from the very intent the editor
 * started for a result and feed its camera a generated QR frame. They then hand the scan screen's
 * result back to the editor before saving.
 */
package app.don.wecker;

import static app.don.wecker.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.*;
import android.widget.*;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 (create / edit an alarm) and 21 (scan code registration). */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
    private Application ctx;
    /**
     * The screen the view helpers search; it is reassigned whenever a test switches activity,
     * including after recreate.
     */
    private Activity act;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Every data source reports a 500 ms duration and no preparation delay, so sound previews
        // in the editor can prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @Test public void newAlarmEveryFieldSurvivesRecreateAndIsScheduled() {
        ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class).setup();
        act = c.get();
        TimePicker tp = first(r(), TimePicker.class);
        tp.setHour(7); tp.setMinute(15);
        click(r(), s(R.string.weekend));
        // In the days mask, where 0b11111 stands for the five weekdays and 127 for all seven, the
        // weekend chip adds 32 + 64 and Monday adds 1, giving 97.
        click(r(), Fmt.wd(ctx, 0).substring(0, 2));  // + Monday → 97
        ((EditText) all(r(), x -> x instanceof EditText
                && s(R.string.label_hint).equals(String.valueOf(((EditText) x).getHint()))).get(0)).setText("Arbeit  ");
        switchOf(r(), s(R.string.vibration)).performClick();  // off
        click(r(), s(R.string.ringtone));
        // Choosing silent must switch vibration back on, undoing the toggle just made; the next
        // assertion checks this.
        shadowOf(dialog()).clickOnItem(EditActivity.SOUNDS.length + 1); // silent forces vibration
        ok(dialog());
        assertTrue(switchOf(r(), s(R.string.vibration)).isChecked());
        assertEquals(s(R.string.s_silent), subOf(r(), s(R.string.ringtone)));
        click(r(), s(R.string.ringtone));
        // Index SOUNDS.length opens the system ringtone picker for a result instead of selecting a
        // bundled sound.
        shadowOf(dialog()).clickOnItem(EditActivity.SOUNDS.length);  // system picker
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
        // The picked URI is delivered, but the bell chosen afterwards replaces it, so the saved
        // sound is "raw:glocke".
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(
                RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        click(r(), s(R.string.ringtone));
        shadowOf(dialog()).clickOnItem(2);  // bundled bell, preview
        ok(dialog());
        assertEquals(s(R.string.s_glocke), subOf(r(), s(R.string.ringtone)));
        switchOf(r(), s(R.string.vibration)).performClick();  // off again
        // Progress 4 is below the floor, so the label reads 10 and the saved volume is 10.
        first(r(), SeekBar.class).setProgress(4);  // floor is 10
        assertNotNull(find(r(), s(R.string.volume, 10)));
        // Two minutes of ramp are saved as rampSec 120.
        chip(R.string.ramp, s(R.string.n_min, 2));
        chip(R.string.snooze_len, s(R.string.n_min, 15));
        chip(R.string.snooze_max, "5×");
        switchOf(r(), s(R.string.snooze_shrink)).performClick();
        click(r(), s(R.string.mission));
        shadowOf(dialog()).clickOnItem(Arrays.asList(Missions.TYPES).indexOf("shake"));
        chip(R.string.difficulty, s(R.string.hard));
        switchOf(r(), s(R.string.mission_snooze)).performClick();
        chip(R.string.smart_wake, s(R.string.n_min, 20));
        chip(R.string.sunrise, s(R.string.n_min, 10));
        switchOf(r(), s(R.string.briefing)).performClick();
        chip(R.string.wake_check, s(R.string.after_n_min, 5));
        switchOf(r(), s(R.string.skip_holidays)).performClick();  // off
        switchOf(r(), s(R.string.shift_toggle_sub)).performClick();  // shift on: plan card
        // With the shift plan on, the time picker is replaced by a plan card; turning the plan off
        // must bring the picker back.
        assertNull(first(r(), TimePicker.class));
        click(r(), s(R.string.edit_shift_plan));
        assertEquals(ShiftActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        switchOf(r(), s(R.string.shift_toggle_sub)).performClick();  // off again
        assertNotNull(first(r(), TimePicker.class));

        // Any edit not carried through the rebuilt activity would show up as a mismatch in the
        // JSON comparison below.
        c.recreate();  // unsaved edits survive
        act = c.get();
        click(r(), s(R.string.save));
        // Saving closes the editor and stores exactly one alarm.
        assertTrue(act.isFinishing());
        assertEquals(1, Store.alarms(ctx).size());
        Alarm got = Store.alarms(ctx).get(0);
        // The expected alarm is built from scratch with the stored id, so every field not set here
        // must equal its default in both objects for the JSON strings to match. The label typed as
        // "Arbeit  " is expected back trimmed.
        Alarm e = new Alarm();
        e.id = got.id; e.hour = 7; e.minute = 15; e.days = 97; e.label = "Arbeit";
        e.sound = "raw:glocke"; e.volume = 10; e.rampSec = 120; e.vibrate = false;
        e.snoozeMin = 15; e.snoozeMax = 5; e.snoozeShrink = true; e.mission = "shake"; e.level = 3;
        e.missionForSnooze = true; e.smartWindow = 20; e.sunrise = 10; e.briefing = true;
        e.wakeCheck = 5; e.skipHolidays = false;
        assertEquals(e.toJson().toString(), got.toJson().toString());
        // The next ring time is computed independently from the stored alarm; the save toast and
        // the armed FIRE time must both agree with it.
        long next = Rules.next(got, System.currentTimeMillis(), Store.ctx(ctx));
        assertEquals(s(R.string.rings_in, Fmt.until(ctx, next)), ShadowToast.getTextOfLatestToast());
        assertEquals(next, fireAt(got.id));
    }

    @Test public void editTestRingAndDelete() {
        Alarm a = new Alarm();
        // Daily (127) with smart wake and sunrise windows, so SMART and SUNRISE entries are also
        // among those the delete must leave unarmed.
        a.hour = 6; a.days = 127; a.smartWindow = 20; a.sunrise = 10;
        Store.put(ctx, a);
        Scheduler.scheduleAll(ctx);
        Scheduler.scheduleCheck(ctx, a.id, 5);
        assertTrue(fireAt(a.id) > 0);
        act = Robolectric.buildActivity(EditActivity.class,
                new Intent(ctx, EditActivity.class).putExtra("id", a.id)).setup().get();
        // The test ring must start RingService for this alarm's id.
        click(r(), s(R.string.test_now));
        Intent svc = shadowOf(ctx).getNextStartedService();
        assertEquals(RingService.class.getName(), svc.getComponent().getClassName());
        assertEquals(a.id, svc.getIntExtra("id", 0));
        click(r(), s(R.string.delete));
        ok(dialog());
        assertNull(Store.get(ctx, a.id));
        assertTrue(act.isFinishing());
        // Each of the five kinds of AlarmManager entry for the id must be gone; the kind is the
        // assertion message, so a failure names it.
        for (String k : new String[]{Scheduler.FIRE, Scheduler.BACKUP, Scheduler.SMART, Scheduler.SUNRISE, Scheduler.CHECK})
            assertNull(k, armed(k, a.id));
        // A FIRE for it already under way rings nothing.
        new AlarmReceiver().onReceive(ctx, new Intent(Scheduler.FIRE).putExtra("id", a.id).putExtra("at", 1L));
        assertNull(shadowOf(ctx).getNextStartedService());
    }

    @Test public void scanWithoutCameraFallsBackOrHints() {
        act = Robolectric.buildActivity(EditActivity.class).setup().get();
        // Choosing the scan mission without the camera permission makes the editor request it with
        // REQ_CAM.
        pickMission("scan");
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertEquals(EditActivity.REQ_CAM, req.requestCode);
        // A denial shows the camera hint and sets the mission back to math, whose long name
        // becomes the row's subtitle.
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(s(R.string.cam_needed), ShadowToast.getTextOfLatestToast());
        assertEquals(s(R.string.m_math_long), subOf(r(), s(R.string.mission)));
        pickMission("scan");  // unanswered request: saving still falls back
        click(r(), s(R.string.save));
        assertEquals("math", Store.alarms(ctx).get(0).mission);

        ShadowCamera.clearCameraInfo();  // the scan screen without a camera
        act = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The surface callback is called directly; with no camera info the scanner must show the
        // hint once the looper runs, and keep the screen open.
        first(r(), Scanner.class).onSurfaceTextureAvailable(new SurfaceTexture(0), 600, 800);
        ShadowLooper.idleMainLooper();
        assertNotNull(find(r(), s(R.string.cam_needed)));
        assertFalse(act.isFinishing());
    }

    @Test public void scannedCodeIsRegisteredForTheAlarm() throws Exception {
        // Permission granted and one back-facing camera registered, so picking scan goes straight
        // to ScanActivity for a result.
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Activity edit = act = Robolectric.buildActivity(EditActivity.class).setup().get();
        pickMission("scan");
        ShadowActivity.IntentForResult scanReq = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scanReq.intent.getComponent().getClassName());

        // Built from the intent the editor started, so its result can be passed back to the editor
        // below.
        ActivityController<ScanActivity> scanCtl = Robolectric.buildActivity(ScanActivity.class, scanReq.intent).setup();
        Activity scan = act = scanCtl.get();
        Scanner sc = first(r(), Scanner.class);  // its TextureView's surface arrives
        SurfaceTexture st = new SurfaceTexture(0);
        // The TextureView's private surface field is set to the same texture the callback
        // receives, as if the platform had delivered it.
        ReflectionHelpers.setField(first(sc, TextureView.class), "mSurface", st);
        sc.onSurfaceTextureAvailable(st, 600, 800);
        scanCtl.pause();  // hidden: the camera is given back, and taken again on return
        // After pause the scanner's cam field is null; after resume it must hold a camera again.
        assertNull(ReflectionHelpers.getField(sc, "cam"));
        scanCtl.resume();
        Camera cam = ReflectionHelpers.getField(sc, "cam");
        // The frame is sized to whatever preview size the camera parameters report, because the
        // NV21 layout depends on width and height.
        Camera.Size ps = cam.getParameters().getPreviewSize();
        shadowOf(cam).invokePreviewCallback(frame("KUECHE-42", ps.width, ps.height));
        // Decoding finishes asynchronously: this polls up to 200 times 25 ms, about 5 s, idling
        // the main looper each pass so posted results run. It stops early once the scan screen is
        // finishing.
        for (int i = 0; i < 200 && !scan.isFinishing(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(s(R.string.scan_saved, "KUECHE-42"), ShadowToast.getTextOfLatestToast());

        act = edit;
        // The scan screen's own result intent is handed to the editor, which then shows the saved
        // code under the register row.
        shadowOf(edit).receiveResult(scanReq.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals(s(R.string.scan_saved, "KUECHE-42"), subOf(r(), s(R.string.scan_register)));
        click(r(), s(R.string.save));
        Alarm got = Store.alarms(ctx).get(0);
        assertEquals("scan", got.mission);
        assertEquals("KUECHE-42", got.scanCode);
    }

    /** NV21 camera frame with a QR code in its middle. */
    private static byte[] frame(String text, int w, int h) throws Exception {
        // A 200×200 QR matrix, centred in the frame below.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
        // hence w*h*3/2 bytes; only the first w*h are drawn on.
        byte[] y = new byte[w * h * 3 / 2];
        // Everything starts at luma 0xFF, which is white; the chroma bytes share the same fill.
        Arrays.fill(y, (byte) 0xFF);
        // Centring offsets: for a 640×480 preview, ox = (640 − 200) / 2 = 220 and oy = (480 − 200)
        // / 2 = 140.
        int ox = (w - m.getWidth()) / 2, oy = (h - m.getHeight()) / 2;
        for (int j = 0; j < m.getHeight(); j++)
            for (int i = 0; i < m.getWidth(); i++)
                if (m.get(i, j)) y[(oy + j) * w + ox + i] = 0;
        return y;
    }

    private void pickMission(String key) {
        // The entry is picked by key's position in Missions.TYPES, so the dialog's order must
        // match that array.
        click(r(), s(R.string.mission));
        shadowOf(dialog()).clickOnItem(Arrays.asList(Missions.TYPES).indexOf(key));
    }

    private View r() { return act.getWindow().getDecorView(); }

    /** Clicks the chip with the given text in the chip row under a label. */
    private void chip(int label, String text) {
        // The chip is searched only inside the label view's parent, so a chip with the same text
        // under another label is not hit. A missing chip fails with its text as the message.
        View row = (View) find(r(), s(label)).getParent();
        View c = find(row, text);
        assertNotNull(text, c);
        c.performClick();
    }
}
