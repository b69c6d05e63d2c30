/*
 * Forwards each line of a stream to logcat at info level on a new daemon thread, and returns at
 * once.
 */
package se.welrivia.rgo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Copies a stream line by line into logcat on its own daemon thread.
 */
final class LogPump {

    private LogPump() {
    }

    /**
     * Each call starts its own thread named after the tag. As a daemon, that thread does not keep
     * the process alive.
     */
    static void drain(final InputStream stream, final String tag) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                try {
                    String line;
                    while (null != (line = reader.readLine())) {
                        Log.i(tag, line);
                    }
                } catch (Exception e) {
                    // A read error ends the loop just like end of stream, logged at debug level.
                    Log.d(tag, "output closed: " + e.getMessage());
                } finally {
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, tag + "-log");
        t.setDaemon(true);
        t.start();
    }
}
