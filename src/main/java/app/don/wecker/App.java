/*
 * Creates the five notification channels when the process starts. channels() can be called again
 * to relabel them, because creating a channel whose id already exists updates its name. The labels
 * come from the context returned by L.wrap, while the manager comes from the plain context.
 */
package app.don.wecker;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        channels(this);
    }

    /** Creates the channels, or renames them after a language change. */
    static void channels(Context c) {
        // Only the label strings are read through L.wrap(c); the system service comes from c.
        Context lc = L.wrap(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // The ring and sunrise channels are silent: RingService plays the sound itself.
        NotificationChannel ring = new NotificationChannel("ring", lc.getString(R.string.ch_ring),
                NotificationManager.IMPORTANCE_HIGH);
        // The sound must be cleared before creation, because Android does not apply sound changes
        // to a channel that already exists.
        ring.setSound(null, null);
        NotificationChannel sun = new NotificationChannel("sunrise", lc.getString(R.string.ch_sun),
                NotificationManager.IMPORTANCE_HIGH);
        sun.setSound(null, null);
        nm.createNotificationChannel(ring);
        nm.createNotificationChannel(sun);
        nm.createNotificationChannel(new NotificationChannel("timer", lc.getString(R.string.ch_timer),
                NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel("info", lc.getString(R.string.ch_info),
                NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel("background", lc.getString(R.string.ch_bg),
                NotificationManager.IMPORTANCE_LOW));
    }
}
