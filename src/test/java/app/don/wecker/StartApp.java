package app.don.wecker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.don.wecker.stubs.CalendarStandIn;
import app.don.wecker.stubs.StandInServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Not a test: starts the app as a phone would, with the stand-ins of stubs/ running. Its name matches
 * none of surefire's includes, so `mvn test` skips it; run it with `mvn -q test -Dtest=StartApp`.
 * It prints the screen's texts; with -Drobolectric.graphicsMode=NATIVE (x86_64) it also writes
 * target/start/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before anything else and destroyed in the finally block, so the process does not
        // outlive the run.
        Process server = StandInServer.launch();
        try {
            Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
            // The phone's decoder: every sound lasts 500 ms.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
            Context ctx = RuntimeEnvironment.getApplication();
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            // The class is resolved from the launcher intent, so whichever activity the manifest
            // marks as launcher is started.
            Class<? extends Activity> cls =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            ShadowLooper.idleMainLooper();
            View decor = activity.getWindow().getDecorView();
            StringBuilder sb = new StringBuilder("== " + cls.getName() + "\n");
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                // The bitmap takes the decor's laid-out size; 360x640 dp at xhdpi, twice the base
                // density, gives 720x1280 pixels.
                Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bmp));
                File png = new File("target/start/launcher.png");
                // Creates target/start if needed, so the stream can open the file.
                png.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality value 100 has no effect.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                sb.append("screenshot: ").append(png.getAbsolutePath()).append('\n');
            }
            texts(decor, sb);
            System.out.print(sb);
        } finally {
            server.destroy();
        }
    }

    /**
     * Walks the tree depth first, skips any view that is not shown along with its children, and
     * prints each non-empty TextView text with the same two-space indent.
     */
    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
