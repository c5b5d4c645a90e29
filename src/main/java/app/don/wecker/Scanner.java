/*
 * Opens a back-facing Camera1 device into a TextureView and turns preview frames into barcode text
 * with ZXing. open picks the preview size and focus mode, works out the display rotation and
 * center-crop scaling, starts a "scan" worker thread and attaches the preview callback. frame lets
 * through at most one decode every 250 ms while none is running, copies the bytes and hands them
 * to the worker. The worker tries the frame as delivered and then rotated by 90°, and posts any
 * hit back to the main thread. release sets stopped, detaches and frees the camera and quits the
 * worker; resume clears stopped and reopens once the surface exists.
 */
package app.don.wecker;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scanner — Camera1 barcode/QR scanner.
 *
 * Preview frames are rendered into a TextureView and decoded with ZXing on a
 * background thread. Sensor orientation and display rotation are combined for
 * the preview rotation. Continuous focus is used where available; otherwise
 * autoFocus is re-triggered after each callback.
 */
@SuppressWarnings("deprecation")
public class Scanner extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * Called on the main thread with the decoded text, or with null when opening the camera
     * failed.
     */
    public interface OnCode { void onCode(String text); }

    private final TextureView textureView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private HandlerThread thread;
    private Handler worker;
    private Camera cam;
    private OnCode codeListener;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * rotation is the display orientation in degrees; previewW/H are the camera frame size before
     * rotation.
     */
    private int rotation, previewW, previewH;
    /**
     * Shared between the main thread, which sets busy and stopped, and the worker, which clears
     * busy and reads stopped.
     */
    private volatile boolean busy, stopped;
    private long lastDecode;
    private boolean torch;

    public Scanner(Context c) {
        super(c);
        textureView = new TextureView(c);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(-1, -1));
        // Restricting the formats and setting TRY_HARDER apply to every decode done by this
        // reader.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39, BarcodeFormat.DATA_MATRIX, BarcodeFormat.ITF,
                BarcodeFormat.AZTEC));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public void setOnCode(OnCode c) { codeListener = c; }

    /**
     * Returns false when no camera is open, the device lacks torch mode or setting parameters
     * throws; the flag flips only after support is confirmed.
     */
    public boolean toggleTorch() {
        if (cam == null) return false;
        try {
            Camera.Parameters p = cam.getParameters();
            List<String> modes = p.getSupportedFlashModes();
            if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) return false;
            torch = !torch;
            p.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(p);
            return true;
        } catch (Exception e) { return false; }
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { open(st, w, h); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { release(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}

    private void open(SurfaceTexture st, int w, int h) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Falls back to camera 0 if no back-facing camera exists; with no camera at all,
            // Camera.open throws and the catch block reports failure.
            int idx = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { idx = i; break; }
            }
            // Reloads info for the chosen index, because the loop leaves info holding whichever
            // camera it checked last.
            Camera.getCameraInfo(idx, info);
            cam = Camera.open(idx);
            Camera.Parameters p = cam.getParameters();
            // preview size closest to 1280x720
            Camera.Size best = null;
            // Picks the size whose pixel count is nearest to 921600: 960x720 (off by 230400) beats
            // 1920x1080 (off by 1152000).
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                int area = s.width * s.height;
                if (best == null || Math.abs(area - 1280 * 720) < Math.abs(best.width * best.height - 1280 * 720))
                    best = s;
            }
            if (best != null) p.setPreviewSize(best.width, best.height);
            // try continuous focus; otherwise retry autofocus after each callback
            List<String> focus = p.getSupportedFocusModes();
            boolean continuous = focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if (continuous) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            cam.setParameters(p);
            // Reads the size back from the camera so previewW/H match the frames that will
            // actually arrive.
            Camera.Size ps = cam.getParameters().getPreviewSize();
            previewW = ps.width; previewH = ps.height;
            int rot = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            int degrees = 0;
            if (rot == Surface.ROTATION_90) degrees = 90;
            else if (rot == Surface.ROTATION_180) degrees = 180;
            else if (rot == Surface.ROTATION_270) degrees = 270;
            // Example: sensor 90°, display ROTATION_0 gives 90; display ROTATION_90 gives 0. A front
            // camera turns the other way and is mirrored.
            rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360
                    : (info.orientation - degrees + 360) % 360;
            // A back camera with a 90° sensor and ROTATION_90 gives 0; a front camera with a 270°
            // sensor and ROTATION_0 gives (360 - 270) % 360 = 90.
            cam.setDisplayOrientation(rotation);
            // Must run after rotation is set, since fit swaps width and height for 90 and 270.
            fit(w, h);
            cam.setPreviewTexture(st);
            thread = new HandlerThread("scan");
            thread.start();
            worker = new Handler(thread.getLooper());
            // Frames arrive in the default NV21 format, whose first w*h bytes are the luminance
            // plane that decode reads.
            cam.setPreviewCallback((data, c) -> frame(data));
            cam.startPreview();
            // The autofocus loop runs only when the camera ended up in AUTO mode, not in
            // continuous mode.
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(cam.getParameters().getFocusMode())) autoFocusLoop();
        } catch (Exception e) {
            release();
            // On any failure the partly opened camera and thread are freed, and the listener gets
            // null on the main thread.
            if (codeListener != null) main.post(() -> codeListener.onCode(null));
        }
    }

    private void autoFocusLoop() {
        // Each autoFocus completion schedules the next attempt 1.5 s later on the main handler;
        // the chain ends once release sets stopped or clears cam.
        if (cam == null || stopped) return;
        try {
            cam.autoFocus((success, c) -> main.postDelayed(this::autoFocusLoop, 1500));
        } catch (Exception ignored) {}
    }

    /**
     * The TextureView stretches the frame to the view, so these factors restore its aspect ratio
     * and fill the view, cropping around the center.
     */
    private void fit(int vw, int vh) {
        boolean swap = rotation == 90 || rotation == 270;
        float pw = swap ? previewH : previewW, ph = swap ? previewW : previewH;
        // Example: view 1080x2160, rotated preview 720x1280: s = max(1.5, 1.6875) = 1.6875, so sx
        // = 1.125 and sy = 1.0, and the width overflows by 12.5%.
        float s = Math.max(vw / pw, vh / ph);
        float sx = pw * s / vw, sy = ph * s / vh;
        Matrix m = new Matrix();
        m.setScale(sx, sy, vw / 2f, vh / 2f);
        textureView.setTransform(m);
    }

    private void frame(byte[] data) {
        long now = System.currentTimeMillis();
        // Drops the frame if a decode is still running, the scanner is stopped, less than 250 ms
        // have passed or no worker exists.
        if (busy || stopped || now - lastDecode < 250 || worker == null) return;
        busy = true;
        lastDecode = now;
        // The worker gets its own copy of the frame rather than the array passed to the callback.
        byte[] copy = data.clone();
        // Sizes are captured now so the worker uses the dimensions that belong to this frame.
        int w = previewW, h = previewH;
        worker.post(() -> {
            String text = decode(copy, w, h);
            if (text == null) {
                // fallback: rotate by 90° (common for phones held upright)
                byte[] r = new byte[w * h];
                // Pixel (x, y) moves to row x, column h-1-y of an image h wide and w tall, which
                // is a 90° clockwise turn.
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        r[x * h + (h - y - 1)] = copy[y * w + x];
                text = decode(r, h, w);
            }
            // busy is cleared even when nothing was found, so a later frame can be decoded.
            busy = false;
            if (text != null && !stopped && codeListener != null) {
                String t = text;
                // stopped is checked again on the main thread, because release may run between
                // posting and delivery.
                main.post(() -> { if (!stopped) codeListener.onCode(t); });
            }
        });
    }

    private String decode(byte[] y, int w, int h) {
        try {
            // center crop (~75%) for higher effective resolution on small codes
            int cs = w * 3 / 4, ch = h * 3 / 4;
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    y, w, h, (w - cs) / 2, (h - ch) / 2, cs, ch, false);
            // ZXing throws when no code is found, and the catch turns that into null.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src))).getText();
        } catch (Exception ignored) {
            return null;
        } finally {
            // Resetting after every attempt clears reader state between the plain and the rotated
            // tries and between frames.
            reader.reset();
        }
    }

    /** Reopens the camera after a release, once the preview surface exists. */
    public void resume() {
        stopped = false;
        // With no surface yet, onSurfaceTextureAvailable opens the camera later instead.
        if (cam == null && textureView.isAvailable())
            open(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
    }

    public void release() {
        stopped = true;
        if (cam != null) {
            // The callback is detached and the preview stopped before the camera is released; each
            // step swallows its own exception so the later steps still run.
            try { cam.setPreviewCallback(null); cam.stopPreview(); } catch (Exception ignored) {}
            try { cam.release(); } catch (Exception ignored) {}
            cam = null;
        }
        // quitSafely lets a queued decode finish, but stopped is already set, so its result is not
        // delivered; a null worker also makes frame return early.
        if (thread != null) { thread.quitSafely(); thread = null; worker = null; }
    }

    @Override protected void onDetachedFromWindow() { release(); super.onDetachedFromWindow(); }
}
