/*
 * Runs one ringing session at a time as a foreground service, in alarm, wake-check or timer mode.
 * A start intent leads to begin(), which sets the static session fields and saves a
 * "mode|id|at|startedAt" string through Store, so that restoreIfNeeded() or a system restart can
 * resume the ring with its original start time. begin() then raises the alarm stream, plays a
 * sound, vibrates and opens RingActivity. A 250 ms tick on the main looper drives the volume ramp
 * and re-raises a lowered stream. The same tick re-arms the watchdog and ends the session by
 * escalating, auto-snoozing, stopping silently or giving up. Snooze, dismiss and stop also arrive
 * as service intents from notification buttons, and stopRinging() undoes volume, focus, wakelock
 * and the saved string.
 */
package app.don.wecker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.text.DateFormat;
import java.util.Date;

// Klingel-Dienst: spielt Alarm-, Weckcheck- und Timer-Ton im Vordergrund, hält einen
// Wakelock und startet die RingActivity.
//
// Sound: MediaPlayer auf dem Alarm-Stream, Fallback: ToneGenerator (Beep), falls kein
// Ton abspielbar ist. Beim Start wird die Lautstärke des Alarm-Streams gesetzt und beim
// Stop wiederhergestellt.
public class RingService extends Service {
    /**
     * Actions compared in onStartCommand; a missing action counts as A_START, and any other action
     * while nothing is ringing just stops the service.
     */
    static final String A_START = "start", A_SNOOZE = "snooze", A_STOP = "stop";
    static final String A_DISMISS = "dismiss", A_QUIET = "quiet";
    /**
     * The mode picks the sound defaults, the notification content and which time limit the tick
     * applies; it is also the first field of the saved ring string.
     */
    static final int MODE_ALARM = 0, MODE_CHECK = 1, MODE_TIMER = 2;

    /**
     * The plain and the full notification share this id, so a later startForeground replaces the
     * earlier one.
     */
    static final int NOTIF = 4711;
    // so lange ohne Reaktion → automatisch schlummern
    static final long AUTO_SNOOZE_MS = 10 * 60_000L;
    // unbeantworteter Weckcheck → zum Alarm eskalieren
    static final long CHECK_TIMEOUT_MS = 60_000L;
    // danach gilt der Alarm als verpasst
    static final long GIVE_UP_MS = 30 * 60_000L;

    // laufende Instanz, damit stopNow() sie direkt beenden kann
    static RingService inst;
    /**
     * These static fields are read by Ringing and by the tick; running gates both the tick loop
     * and onStartCommand.
     */
    static volatile boolean running;
    static volatile long lastTouch;   // letzte Berührung (Rückfrage)
    static volatile int alarmId;      // Id des klingelnden Alarms
    static volatile long at;          // geplanter Termin
    static volatile int mode = MODE_ALARM; // MODE_*
    /**
     * Reloaded from the saved ring string in begin(), so a process restart keeps the original
     * give-up deadline.
     */
    static volatile long startedAt;    // Beginn dieses Klingelns (Rampe + Aufgeben-Uhr)
    static volatile long quietUntil;   // 30 s leiser nach der Rückfrage

    private MediaPlayer mp;
    private ToneGenerator tone;
    private Vibrator vib;
    private AudioManager am;
    private AudioFocusRequest focus;
    /**
     * -1 means no original volume has been captured; play() captures it only once, so a second
     * begin() (escalation) doesn't record the already raised volume.
     */
    private int origVol = -1;
    private int targetVol;            // Ziellautstärke des Alarm-Streams
    private int rampSec;              // Dauer des Lautstärkeanstiegs in Sekunden
    private boolean volumeLocked;     // nur Alarm: heruntergedrehte Lautstärke wiederherstellen
    private PowerManager.WakeLock wl;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Starts at 0, so the first tick re-arms the watchdog at once.
     */
    private long lastDog;             // gedrosseltes Scharfstellen des Wächters

    // Takt alle 250 ms: Lautstärkerampe, Lautstärkeschutz, Wächter und Zeitgrenzen
    private final Runnable tick = new Runnable() {
        // Without running the runnable returns without reposting, which ends the loop even if a
        // callback was already queued.
        public void run() {
            if (!running) return;
            long now = System.currentTimeMillis();
            float ramp;
            // Linear progress plus a small head start: with rampSec 30, after 15 s ramp =
            // 15000/30000 + 0.04 = 0.54, and at second 0 it is 0.04.
            if (rampSec > 0)
                ramp = Math.min(1f, (now - startedAt) / (1000f * rampSec) + 0.04f);
            else ramp = 1f;
            // nach der Rückfrage 30 s leiser
            if (quietUntil > now) ramp = Math.min(ramp, 0.10f);
            // Squaring keeps early steps small: ramp 0.54 gives 0.29; during a quiet window ramp
            // is capped at 0.10, so v is at most 0.01.
            float v = ramp * ramp;   // quadratische Rampe: am Anfang kaum Unterschied
            if (mp != null) {
                try { mp.setVolume(v, v); } catch (Exception ignore) { }
            }
            // Lautstärke-Schutz: wurde der Alarm-Stream heruntergedreht, wieder hochsetzen
            if (volumeLocked && am != null && quietUntil < now
                    && am.getStreamVolume(AudioManager.STREAM_ALARM) < targetVol) {
                // Only outside the quiet window, so the lock doesn't undo a quiet request;
                // targetVol comes from play().
                try {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, targetVol, 0);
                } catch (Exception ignore) { }
            }
            // Fallback beep: startTone runs on each tick inside an even wall-clock second, so the
            // tone sounds in alternating seconds.
            if (tone != null && (now / 1000) % 2 == 0)
                try { tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 400); } catch (Exception ignore) { }
            // Throttles watchdog re-arming to once per 30 s.
            if (now - lastDog > 30_000L) {
                lastDog = now; Scheduler.armWatchdog(RingService.this);
            }
            // Idle time counts from the later of the last touch and the ring start, so a touch
            // before this ring doesn't shorten it.
            long idleMs = now - Math.max(lastTouch, startedAt);
            // A wake check unanswered for 60 s becomes a full alarm; the return skips the repost
            // because begin() posts a fresh tick.
            if (mode == MODE_CHECK && now - startedAt > CHECK_TIMEOUT_MS) {
                escalate(); return;                  // unbeantwortet → hart wecken
            }
            // Timers ring at most 5 minutes and then stop without any snooze or missed handling.
            if (mode == MODE_TIMER && now - startedAt > 5 * 60_000L) {
                stopRinging(); return;               // Timer fragt nicht – still beenden
            }
            if (mode == MODE_ALARM) {
                Alarm a = Store.get(RingService.this, alarmId);
                int snoozeCount = Store.snoozeCount(RingService.this, alarmId);
                // Auto-snooze after 10 idle minutes only if Rules still allows a snooze; otherwise
                // the alarm keeps ringing until the give-up limit.
                if (idleMs > AUTO_SNOOZE_MS && a != null && Rules.canSnooze(a, snoozeCount)) {
                    Ringing.snooze(RingService.this, alarmId); return;
                }
                // 30 minutes after startedAt the ring is reported missed; Ringing.missed stops the
                // service, so no repost follows.
                if (now - startedAt > GIVE_UP_MS) { Ringing.missed(RingService.this, alarmId); return; }
            }
            // Reposting at the end keeps exactly one pending tick per loop.
            h.postDelayed(this, 250);
        }
    };

    /**
     * Prefers a foreground start; if the platform refuses, it falls back to a plain service start.
     */
    static void start(Context c, int mode, int id, long at) {
        Intent i = new Intent(c, RingService.class).setAction(A_START)
                .putExtra("mode", mode).putExtra("id", id).putExtra("at", at);
        try { c.startForegroundService(i); }
        catch (Exception e) { c.startService(i); }
    }

    /**
     * Fire-and-forget: a refused start is ignored.
     */
    static void send(Context c, String action) {
        try {
            c.startService(new Intent(c, RingService.class).setAction(action));
        } catch (Exception ignore) { }
    }

    /**
     * Field 3 of the saved string is startedAt; a ring past the 30-minute limit is dropped instead
     * of resumed, and any parse error also clears the string.
     */
    static void restoreIfNeeded(Context c) {
        // einen gespeicherten Ring wieder aufnehmen
        String rs = Store.ringing(c);
        if (rs.isEmpty() || running) return;
        try {
            String[] p = rs.split("\\|");
            long startedAt = Long.parseLong(p[3]);
            if (System.currentTimeMillis() - startedAt > GIVE_UP_MS) {
                Store.setRinging(c, ""); return;     // die Aufgeben-Grenze gilt auch nach einem Neustart
            }
            start(c, Integer.parseInt(p[0]), Integer.parseInt(p[1]), Long.parseLong(p[2]));
        } catch (Exception e) { Store.setRinging(c, ""); }
    }

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart after START_STICKY and is treated as a start.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : A_START;
        // The service is promoted to the foreground before stopping, which meets the requirement
        // in case it was launched through startForegroundService.
        if (!running && !A_START.equals(action)) {
            goForeground(simpleNotif());
            stopSelf(); return START_NOT_STICKY;
        }
        switch (action) {
            case A_STOP: stopRinging(); return START_NOT_STICKY;
            // Ringing.snooze stops this service through stopNow(), so nothing else is needed here.
            case A_SNOOZE: Ringing.snooze(this, alarmId); return START_NOT_STICKY;
            case A_DISMISS: Ringing.dismiss(this, alarmId, 0); return START_NOT_STICKY;
            // Quiet caps the ramp at 10% and pauses the volume lock for 30 s; it also counts as a
            // touch, which resets the auto-snooze idle time.
            case A_QUIET:
                quietUntil = System.currentTimeMillis() + 30_000L;
                lastTouch = System.currentTimeMillis();
                return START_NOT_STICKY;
            default:
                int m = intent != null ? intent.getIntExtra("mode", MODE_ALARM) : MODE_ALARM;
                int id = intent != null ? intent.getIntExtra("id", 0) : 0;
                long at = intent != null ? intent.getLongExtra("at", 0) : 0;
                if (intent == null) {
                    // Neustart durch Android: den gespeicherten Ring übernehmen
                    String rs = Store.ringing(this);
                    // Nothing saved to resume: the service exits as in the non-start case.
                    if (rs.isEmpty()) { goForeground(simpleNotif()); stopSelf(); return START_NOT_STICKY; }
                    String[] p = rs.split("\\|");
                    m = Integer.parseInt(p[0]); id = Integer.parseInt(p[1]); at = Long.parseLong(p[2]);
                }
                begin(m, id, at);
                // Sticky, so after a kill the system may restart with a null intent, which the
                // branch above resolves from the saved string.
                return START_STICKY;
        }
    }

    /**
     * sameRing means a repeated start of the ring already playing; it keeps startedAt, lastTouch
     * and quietUntil, while the sound is restarted in every case.
     */
    private void begin(int m, int id, long at) {
        boolean sameRing = running && mode == m && alarmId == id;
        stopSound();
        mode = m; alarmId = id; RingService.at = at;
        long now = System.currentTimeMillis();
        // startedAt überlebt den Prozess, sonst beginnt die 30-Minuten-Uhr bei jedem
        // Neustart von vorne
        if (!sameRing) {
            long saved = now;
            String rs = Store.ringing(this);
            try {
                // Prefix match on "mode|id|" reuses the saved start time only for the same ring;
                // e.g. saved "0|7|…|T" and a new start of mode 0, id 7 gives startedAt T.
                if (!rs.isEmpty() && rs.startsWith(m + "|" + id + "|"))
                    saved = Long.parseLong(rs.split("\\|")[3]);
            } catch (Exception ignore) { }
            startedAt = saved;
            lastTouch = now;
            quietUntil = 0;
        }
        // Saved before sound starts, so a crash during setup can still be resumed.
        Store.setRinging(this, m + "|" + id + "|" + at + "|" + startedAt);
        running = true;
        goForeground(buildNotif());

        PowerManager pm = getSystemService(PowerManager.class);
        // Not reference-counted, so repeated acquire calls need a single release; the timeout is
        // the 30-minute give-up plus one minute.
        if (wl == null) { wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wecker:ring"); wl.setReferenceCounted(false); }
        wl.acquire(GIVE_UP_MS + 60_000L);

        // Mode decides sound, volume percent, vibration and ramp; a ring whose alarm no longer
        // exists falls back to fixed defaults.
        Alarm a = Store.get(this, id);
        String snd; int vol; boolean vibe;
        if (m == MODE_TIMER) {
            snd = Store.prefs(this).getString("timerSound", "raw:glocke");
            vol = 75; vibe = true; rampSec = 0;
        } else if (m == MODE_CHECK) {
            snd = "raw:sanft"; vol = 45; vibe = false; rampSec = 5;
        } else if (a != null) {
            snd = a.sound; vol = a.volume; vibe = a.vibrate;
            rampSec = a.rampSec;
            // nach einem Schlummern höchstens 10 s Anstieg
            if (Store.snoozeCount(this, id) > 0) rampSec = Math.min(rampSec, 10);
            if (a.briefing) Briefing.prefetch(this);
        } else { snd = "raw:morgenlicht"; vol = 80; vibe = true; rampSec = 30; }   // Alarm schon weg

        // The volume lock applies only to real alarms, not to checks or timers.
        volumeLocked = (m == MODE_ALARM);
        play(snd, vol);
        if (vibe) vibrate();
        launchUi();
        // Posted after play(), so the first tick already finds the player or tone generator.
        h.post(tick);
        Scheduler.armWatchdog(this);
    }

    private void launchUi() {
        try {
            startActivity(new Intent(this, RingActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (Exception ignore) { }
    }

    // unbeantworteter Weckcheck wird zum vollen Alarm
    private void escalate() {
        // Clearing the saved string before begin() means no old start time is found, so the alarm
        // gets its own 30-minute clock.
        Store.setRinging(this, "");
        running = false;                   // begin() startet die 30-Minuten-Uhr frisch
        begin(MODE_ALARM, alarmId, at);
        // Lets an open RingActivity switch to the alarm view.
        RingActivity.refreshIfOpen();
    }

    /**
     * Sets the stream volume and takes focus first, then tries the chosen sound, the system
     * default alarm and the bundled sound; a tone generator is used only if all three fail. With
     * "silent", volume and focus are still set but nothing plays.
     */
    private void play(String snd, int vol) {
        am = getSystemService(AudioManager.class);
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        try {
            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Captures the user's volume once per session for stopRinging() to restore.
            if (origVol < 0) origVol = am.getStreamVolume(AudioManager.STREAM_ALARM);
            // Percent to stream steps with at least 1: max 7 and vol 75 give round(5.25) = 5, and
            // vol 0 still gives 1.
            targetVol = Math.max(1, Math.round(max * vol / 100f));
            am.setStreamVolume(AudioManager.STREAM_ALARM, targetVol, 0);
        } catch (Exception ignore) { }
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(aa).build();
        try { am.requestAudioFocus(focus); } catch (Exception ignore) { }

        if ("silent".equals(snd)) return;
        if (tryPlay(snd, aa)) return;
        // String.valueOf turns a null default URI into "null", which tryPlay rejects.
        if (tryPlay(String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), aa)) return;
        if (tryPlay("raw:morgenlicht", aa)) return;
        try { tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME); } catch (Exception ignore) { }
    }

    /** "raw:name" aus res/raw oder eine URI. */
    private boolean tryPlay(String snd, AudioAttributes aa) {
        // Empty, null and the string "null" all mean no sound, so the caller moves on to the next
        // fallback.
        if (snd == null || snd.equals("null") || snd.isEmpty()) return false;
        MediaPlayer p = new MediaPlayer();
        try {
            p.setAudioAttributes(aa);
            if (snd.startsWith("raw:")) {
                // getIdentifier returns 0 for an unknown name, which counts as a failure.
                int id = getResources().getIdentifier(snd.substring(4), "raw", getPackageName());
                if (id == 0) { p.release(); return false; }
                AssetFileDescriptor afd = getResources().openRawResourceFd(id);
                p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else p.setDataSource(this, Uri.parse(snd));
            p.setLooping(true);
            p.setVolume(0.02f, 0.02f);   // leise anfangen, in tick() hochfahren
            // mp is set only after a successful start; on any exception the half-built player is
            // released and mp stays unchanged.
            p.prepare(); p.start(); mp = p;
            return true;
        } catch (Exception e) {
            try { p.release(); } catch (Exception ignore) { }
            return false;
        }
    }

    /**
     * API 31 and later get the vibrator through VibratorManager.
     */
    private void vibrate() {
        if (android.os.Build.VERSION.SDK_INT >= 31)
            vib = getSystemService(VibratorManager.class).getDefaultVibrator();
        else vib = getSystemService(Vibrator.class);
        // Timings alternate off and on, starting with off: 0 off, 600 on, 400 off, 600 on, 400
        // off, 1200 on, 800 off; repeat index 1 loops from the first buzz.
        long[] pat = {0, 600, 400, 600, 400, 1200, 800};
        AudioAttributes ua = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build();
        try { vib.vibrate(VibrationEffect.createWaveform(pat, 1), ua); } catch (Exception ignore) { }
    }

    /**
     * Stops only sound, vibration and the tick; volume, focus, wakelock and the saved string stay
     * as they are, which is what begin() and onDestroy need.
     */
    private void stopSound() {
        h.removeCallbacks(tick);
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignore) { }
            try { mp.release(); } catch (Exception ignore) { }
            mp = null;
        }
        if (tone != null) { try { tone.release(); } catch (Exception ignore) { } tone = null; }
        if (vib != null) { try { vib.cancel(); } catch (Exception ignore) { } vib = null; }
    }

    /**
     * Full teardown: running is cleared first so a tick already queued exits, then the stored ring
     * and the watchdog are removed so nothing resumes it.
     */
    void stopRinging() {
        running = false;
        stopSound();
        Store.setRinging(this, "");
        Scheduler.cancelWatchdog(this);
        if (am != null) {
            // Restores the volume captured in play().
            if (origVol >= 0) try { am.setStreamVolume(AudioManager.STREAM_ALARM, origVol, 0); }
                catch (Exception ignore) { }
            if (focus != null) try { am.abandonAudioFocusRequest(focus); } catch (Exception ignore) { }
        }
        // Reset so the next session captures the user's volume afresh.
        origVol = -1;
        if (wl != null && wl.isHeld()) wl.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Publishes the live instance for stopNow().
     */
    @Override public void onCreate() { super.onCreate(); inst = this; }

    @Override
    public void onDestroy() {
        // stirbt der Dienst während des Klingelns, übernimmt der Wächter
        if (running) { stopSound(); Scheduler.armWatchdog(this); }
        running = false;
        // Released here as well, in case the service dies without stopRinging().
        if (wl != null && wl.isHeld()) wl.release();
        inst = null;
        super.onDestroy();
    }

    /**
     * Static entry point for Ringing; with no instance it only resets running.
     */
    static void stopNow() {
        RingService s = inst;
        if (s != null) s.stopRinging(); else running = false;   // ohne Instanz nur den Zustand zurücksetzen
    }

    /**
     * On API 34 and later it tries the system-exempted type, then media playback; any failure ends
     * in an untyped startForeground, and a last failure is ignored.
     */
    private void goForeground(android.app.Notification n) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                try { startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED); }
                catch (Exception e) { startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); }
            }
            else startForeground(NOTIF, n);
        } catch (Exception e) {
            try { startForeground(NOTIF, n); } catch (Exception ignore) { }
        }
    }

    /**
     * Placeholder for the short-lived foreground promotion before stopSelf().
     */
    private Notification simpleNotif() {
        return new Notification.Builder(this, "background")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(L.s(this, R.string.app_name)).build();
    }

    /**
     * Builds the ringing notification: its full-screen and content intents both open RingActivity,
     * and its title and text follow the mode.
     */
    private Notification buildNotif() {
        Context ctx = L.wrap(this);   // Labels in der eigenen App-Sprache
        PendingIntent full = PendingIntent.getActivity(this, 1,
                new Intent(this, RingActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title, sub;
        Alarm a = Store.get(this, alarmId);
        if (mode == MODE_TIMER) {
            title = ctx.getString(R.string.timer_done);
            sub = ctx.getString(R.string.tap_to_stop);
        } else if (mode == MODE_CHECK) {
            title = ctx.getString(R.string.check_title);
            sub = ctx.getString(R.string.check_sub);
        } else {
            title = a != null && !a.label.isEmpty() ? a.label : ctx.getString(R.string.alarm);
            sub = DateFormat.getTimeInstance(DateFormat.SHORT, L.locale(this))
                    .format(new Date(at > 0 ? at : System.currentTimeMillis()));
        }
        Notification.Builder b = new Notification.Builder(this, "ring")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title).setContentText(sub)
                .setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true).setAutoCancel(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setFullScreenIntent(full, true)
                .setContentIntent(full)
                .setColor(0xFFFFB35C);
        // Snooze is offered only when Rules allows it and no mission guards snoozing; dismiss is
        // offered only for alarms without a mission.
        if (mode == MODE_ALARM && a != null) {
            int n = Store.snoozeCount(this, alarmId);
            boolean bare = "none".equals(a.mission);
            // Schlummern nur ohne Mission oder wenn die Mission nicht fürs Schlummern gilt
            if (Rules.canSnooze(a, n) && (bare || !a.missionForSnooze)) {
                // Request codes 2, 3 and 4 keep the snooze, dismiss and stop PendingIntents
                // distinct.
                PendingIntent sn = PendingIntent.getService(this, 2,
                        new Intent(this, RingService.class).setAction(A_SNOOZE),
                        PendingIntent.FLAG_IMMUTABLE);
                b.addAction(new Notification.Action.Builder(null,
                        ctx.getString(R.string.snooze_n, Rules.snoozeLength(a, n)), sn).build());
            }
            if (bare) {
                PendingIntent dis = PendingIntent.getService(this, 3,
                        new Intent(this, RingService.class).setAction(A_DISMISS),
                        PendingIntent.FLAG_IMMUTABLE);
                b.addAction(new Notification.Action.Builder(null,
                        ctx.getString(R.string.dismiss), dis).build());
            }
        } else if (mode == MODE_TIMER) {
            PendingIntent st = PendingIntent.getService(this, 4,
                    new Intent(this, RingService.class).setAction(A_STOP),
                    PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(null,
                    ctx.getString(R.string.stop), st).build());
        }
        return b.build();
    }
}
