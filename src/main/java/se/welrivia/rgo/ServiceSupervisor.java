package se.welrivia.rgo;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the local servers alive.
 *
 * <p>Each service runs on its own daemon thread that launches the binary,
 * waits for it to exit and restarts it with an exponential backoff until
 * {@link #stop()} is called.
 *
 * <p>A service may depend on a TCP port on 127.0.0.1; its thread waits for
 * that port to accept connections (up to a timeout) before the first start.
 */
final class ServiceSupervisor {

    private static final String TAG = "rgo.Supervisor";

    /** Don't crash-loop so fast we starve the till. */
    private static final long RESTART_MIN_MS = 1_000;
    private static final long RESTART_MAX_MS = 30_000;
    /** A process that survives this long is healthy - reset the backoff. */
    private static final long HEALTHY_MS = 20_000;
    /** Give up waiting for a dependency after this long, and start anyway. */
    private static final long DEPENDENCY_TIMEOUT_MS = 20_000;

    /** One managed binary. */
    static final class Service {
        final String name;      // also the stdout log tag
        final String libName;   // lib<name>.so inside nativeLibraryDir
        final List<String> args;

        /** 0 = start immediately. Otherwise a TCP port on 127.0.0.1 that must
         *  accept connections before this service is started. */
        int dependsOnPort;

        Service(String name, String libName, String... args) {
            this.name = name;
            this.libName = libName;
            this.args = new ArrayList<>();
            for (String a : args) this.args.add(a);
        }

        Service dependsOn(int port) {
            this.dependsOnPort = port;
            return this;
        }
    }

    private final File nativeLibDir;
    private final File workingDir;
    private final List<Service> services;

    private final List<Thread> threads = new ArrayList<>();
    private final List<Process> running = new ArrayList<>();
    private volatile boolean wanted = false;
    /** Bumped by each start, so that a thread of an earlier start that wakes
     *  after a stop and a new start ends instead of running a second copy. */
    private volatile int generation = 0;

    ServiceSupervisor(File nativeLibDir, File workingDir, List<Service> services) {
        this.nativeLibDir = nativeLibDir;
        this.workingDir = workingDir;
        this.services = services;
    }

    synchronized void start() {
        if (wanted) return;
        wanted = true;
        final int run = ++generation;
        for (final Service s : services) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    superviseUntilStopped(s, run);
                }
            }, "rgo-" + s.name);
            t.setDaemon(true);
            threads.add(t);
            t.start();
        }
    }

    /** Stops the supervised processes. Best-effort. */
    synchronized void stop() {
        wanted = false;
        List<Process> toKill = new ArrayList<>(running);
        running.clear();
        for (Process p : toKill) {
            try {
                p.destroy();
            } catch (Exception e) {
                Log.w(TAG, "could not stop a process", e);
            }
        }
        threads.clear();
    }

    /** Whether the threads of start number {@code run} are still wanted. */
    private boolean wanted(int run) {
        return wanted && run == generation;
    }

    /** Connect-then-close, retried until the port is up, the deadline passes
     *  or the supervisor is stopped. */
    private void awaitPort(String waiter, int port, int run) {
        long deadline = System.currentTimeMillis() + DEPENDENCY_TIMEOUT_MS;
        while (wanted(run) && System.currentTimeMillis() < deadline) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress("127.0.0.1", port), 250);
                Log.i(TAG, waiter + ": port " + port + " is up");
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } finally {
                try { s.close(); } catch (Exception ignored) { }
            }
        }
        if (wanted(run)) {
            Log.w(TAG, waiter + ": port " + port
                    + " never came up; starting anyway");
        }
    }

    private void superviseUntilStopped(Service service, int run) {
        if (service.dependsOnPort != 0) {
            awaitPort(service.name, service.dependsOnPort, run);
        }

        long backoff = RESTART_MIN_MS;
        while (wanted(run)) {
            long startedAt = System.currentTimeMillis();
            Process process = null;
            try {
                process = launch(service);
                synchronized (this) {
                    if (!wanted(run)) {
                        process.destroy();
                        return;
                    }
                    running.add(process);
                }
                int code = process.waitFor();
                Log.w(TAG, service.name + " exited with " + code);
            } catch (IOException e) {
                Log.e(TAG, "could not start " + service.name, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                if (process != null) {
                    synchronized (this) {
                        running.remove(process);
                    }
                }
            }

            if (!wanted(run)) return;

            boolean livedLongEnough = System.currentTimeMillis() - startedAt >= HEALTHY_MS;
            backoff = livedLongEnough
                ? RESTART_MIN_MS
                : Math.min(backoff * 2, RESTART_MAX_MS);
            Log.i(TAG, "restarting " + service.name + " in " + backoff + " ms");
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private Process launch(Service service) throws IOException {
        File binary = new File(nativeLibDir, service.libName);
        if (!binary.exists()) {
            throw new IOException("missing " + binary.getAbsolutePath()
                + " - was the APK built with the binaries in jniLibs?");
        }

        List<String> command = new ArrayList<>();
        command.add(binary.getAbsolutePath());
        command.addAll(service.args);

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workingDir);
        builder.redirectErrorStream(true);

        Log.i(TAG, "starting " + service.name + ": " + command);
        Process process = builder.start();
        // Not optional: stdout wants draining or the child blocks on a full
        // pipe buffer and looks hung.
        LogPump.drain(process.getInputStream(), "rgo." + service.name);
        return process;
    }
}
