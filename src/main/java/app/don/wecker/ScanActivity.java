/*
 * Shows a title, a subtitle and a camera box that hosts a Scanner, with torch and cancel buttons
 * below. When a code arrives, the activity releases the camera, returns the code as the "code"
 * extra with RESULT_OK, shows a toast and closes. A null code means the camera could not be
 * opened; the screen then stays open and turns the subtitle into a red hint. The camera is opened
 * in onResume and given back in onPause.
 */
package app.don.wecker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * ScanActivity — scans a barcode and returns it as RESULT_OK result extra
 * "code"; nothing is returned if the user cancels.
 */
public class ScanActivity extends Activity {
    private Scanner scanner;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(L.wrap(base));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        UI.window(this);
        LinearLayout root = UI.col(this);
        int pad = UI.dp(this, 20);
        root.setPadding(pad, UI.dp(this, 24), pad, pad);
        root.addView(UI.text(this, getString(R.string.scan_register), 26, 2, 0xFFFFFFFF));
        TextView sub = UI.text(this, getString(R.string.scan_register_sub), 14, 0, 0xADFFFFFF);
        sub.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 16));
        sub.setLineSpacing(0f, 1.2f);
        root.addView(sub);

        FrameLayout camBox = new FrameLayout(this);
        // Clipping to the outline makes the preview follow the rounded corners of the black
        // background.
        camBox.setClipToOutline(true);
        camBox.setBackground(UI.round(0xFF000000, UI.dp(this, 24)));
        scanner = new Scanner(this);
        camBox.addView(scanner, new FrameLayout.LayoutParams(-1, -1));
        // A height of 0 with weight 1 makes the camera box take all the height the texts and
        // buttons leave free.
        root.addView(camBox, new LinearLayout.LayoutParams(-1, 0, 1f));

        TextView torch = UI.button(this, getString(R.string.torch), false);
        torch.setOnClickListener(v -> scanner.toggleTorch());
        root.addView(torch, UI.lpm(this, -1, -2, 14));
        TextView cancel = UI.button(this, getString(R.string.cancel), false);
        cancel.setOnClickListener(v -> finish());
        root.addView(cancel, UI.lpm(this, -1, -2, 10));

        setContentView(root);
        scanner.setOnCode(code -> {
            // Scanner reports null when opening the camera failed.
            if (code == null) {
                sub.setText(R.string.cam_needed);
                sub.setTextColor(0xFFFF7A6B);
                return;
            }
            // Releasing first sets Scanner's stopped flag, so no later frame can deliver a second
            // code before finish takes effect.
            scanner.release();
            setResult(RESULT_OK, new Intent().putExtra("code", code));
            Toast.makeText(this, getString(R.string.scan_saved, code), Toast.LENGTH_LONG).show();
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanner.resume();
    }

    @Override
    protected void onPause() {
        // The camera is given back while the screen is hidden; onResume opens it again.
        scanner.release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // release may run more than once: after the first call cam and thread are null, so a
        // repeat call does nothing.
        if (scanner != null) scanner.release();
        super.onDestroy();
    }
}
