package se.welrivia.rgo;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Key click and error sounds for the web page: the /dev/buzzer device when
 * it is writable, otherwise a ToneGenerator beep.
 */
final class KeySound {

    private static final String TAG = "rgo.Sound";

    /** AudioSystem.FOR_MEDIA. */
    private static final int FOR_MEDIA = 1;
    /** AudioSystem.FORCE_NONE and FORCE_SPEAKER, used through reflection. */
    private static final int FORCE_NONE = 0;
    private static final int FORCE_SPEAKER = 1;

    /** Hardware buzzer; writing a length in ms sounds it. */
    private static final File BUZZER = new File("/dev/buzzer");

    /** Kept while the volume stays the same. */
    private ToneGenerator tones;
    private int volume = -1; // volume of tones, -1 before the first

    /**
     * Forces media output to the speaker, or restores the routing, through
     * the hidden AudioSystem.setForceUse.
     */
    void routeToSpeaker(boolean on) {
        // If the class or method is missing or the call is refused, the failure is only logged.
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            audioSystem.getMethod("setForceUse", int.class, int.class)
                    .invoke(null, FOR_MEDIA, on ? FORCE_SPEAKER : FORCE_NONE);
            Log.i(TAG, "media " + (on ? "forced to the speaker" : "routing restored"));
        } catch (Exception e) {
            Log.w(TAG, "cannot route media to the speaker: " + e);
        }
    }

    /** @param level 0 (mute) to 1. A short click. */
    @JavascriptInterface
    public void click(float level) {
        if (level <= 0) {
            return;
        }
        // With the buzzer, level only decides mute or not; the buzzer has a length but no volume.
        if (hasBuzzer) {
            buzz(30);
        } else {
            play(level, ToneGenerator.TONE_PROP_BEEP, 30);
        }
    }

    /** A longer sound for errors. */
    @JavascriptInterface
    public void error(float level) {
        if (level <= 0) {
            return;
        }
        if (hasBuzzer) {
            buzz(250);
        } else {
            play(level, ToneGenerator.TONE_PROP_NACK, 250);
        }
    }

    /** Whether the hardware buzzer is used. */
    @JavascriptInterface
    public boolean buzzer() {
        return hasBuzzer;
    }

    // -- /dev/buzzer ----------------------------------------------------------

    private final boolean hasBuzzer =
            BUZZER.exists() && BUZZER.canWrite();

    /** Writes to the buzzer off the calling thread. */
    private final ExecutorService buzzerThread = Executors.newSingleThreadExecutor();

    // The length is kept between 25 and 375 ms.
    private void buzz(int ms) {
        // Examples: 30 stays 30, 500 becomes 375, and 10 becomes 25.
        final int length = Math.max(25, Math.min(375, ms));
        buzzerThread.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(BUZZER);
                    // The length is written as plain decimal ASCII digits, with no newline.
                    out.write(Integer.toString(length).getBytes("US-ASCII"));
                } catch (Exception e) {
                    Log.w(TAG, "buzzer failed: " + e);
                } finally {
                    if (null != out) {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Synchronized because JavaScript interface calls arrive on a WebView background thread and
     * share tones and volume.
     */
    private synchronized void play(float level, int tone, int ms) {
        // Examples: 0.3 gives 30, 1.7 is capped at 100, and 0.004 rounds to 0 and plays nothing.
        int wanted = Math.max(0, Math.min(100, Math.round(level * 100)));
        if (wanted == 0) {
            return;
        }
        try {
            // A ToneGenerator is only rebuilt when the volume changes, because the volume is fixed
            // when it is created.
            if (null == tones || volume != wanted) {
                if (null != tones) {
                    tones.release();
                }
                tones = new ToneGenerator(AudioManager.STREAM_MUSIC, wanted);
                volume = wanted;
            }
            tones.startTone(tone, ms);
        } catch (RuntimeException e) {
            Log.w(TAG, "tone failed: " + e);
            // The next call builds a fresh generator.
            tones = null;
        }
    }

    synchronized void release() {
        // Routing is restored as well as the tone generator released.
        routeToSpeaker(false);
        if (null != tones) {
            tones.release();
            tones = null;
        }
    }

    /** Ends the buzzer thread. Only when the owner is destroyed: release() runs on every stop. */
    void shutdown() {
        buzzerThread.shutdown();
    }
}
