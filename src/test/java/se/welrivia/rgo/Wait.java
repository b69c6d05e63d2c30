/*
 * Polls a condition every 50 ms for up to 30 seconds. Before each check it idles Robolectric's
 * main looper, so work that other threads posted there has run. untilPort builds its condition
 * from a connect attempt.
 */
package se.welrivia.rgo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Runs the main looper until a condition that other threads make true holds. */
final class Wait {

    private Wait() {
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, and a check runs only when a pass starts before it. On
        // timeout the test fails, naming what it was waiting for.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Until a port on 127.0.0.1 accepts connections, or until it no longer does. */
    static void untilPort(final int port, final boolean open) throws Exception {
        until("port " + port + (open ? " to accept" : " to close"), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each check opens a fresh socket with a 250 ms connect timeout and always closes
                // it. A refused or timed-out connect counts as closed.
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress("127.0.0.1", port), 250);
                    return open;
                } catch (IOException e) {
                    return !open;
                } finally {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }
}
