/*
 * Tests ServiceSupervisor two ways: through the till screen, whose servers come from stubs/, and
 * directly with small shell scripts as server binaries. The helpers are shared with the other
 * tests. launchWithServers waits for web_till's port 8090; stop pauses and stops the activity,
 * then waits until ports 8766, 8090 and 8092 no longer accept. The direct tests count runs by the
 * lines a script appends to a file, which reveals restarts and duplicate starts.
 */
package se.welrivia.rgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServiceSupervisorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The till screen with the stand-ins in stubs/, once web_till answers. */
    static ActivityController<TillActivity> launchWithServers() throws Exception {
        // Pointing nativeLibraryDir at stubs/ gives the supervisor binaries to start. setup has
        // already returned before 8090 accepts, hence the wait.
        ActivityController<TillActivity> till =
                TillActivityTest.launch(new File("stubs").getAbsolutePath());
        Wait.untilPort(8090, true);
        return till;
    }

    /** Stops the till screen as Android does, and waits for its servers to end. */
    static void stop(ActivityController<?> till) throws Exception {
        // Each of the three server ports must stop accepting before this returns, or Wait fails
        // the test after 30 seconds.
        till.pause().stop();
        for (int port : new int[] {8766, 8090, 8092}) {
            Wait.untilPort(port, false);
        }
    }

    @Test
    public void startsWebTillAfterTheReceiptPrinterAndStopsThemAll() throws Exception {
        ActivityController<TillActivity> till = launchWithServers();
        try {
            Wait.untilPort(8766, true);
            Wait.untilPort(8092, true);
            assertEquals(200, ((HttpURLConnection)
                    new URL("http://127.0.0.1:8090/state").openConnection()).getResponseCode());

            // Both stay -1 if their message never appears, which fails the assertion below.
            int portUp = -1;
            int started = -1;
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("rgo.Supervisor");
            // The first of each: supervisors of earlier tests, whose activities were never
            // stopped, may still be waiting for the port too.
            for (int i = logs.size() - 1; i >= 0; i--) {
                if (logs.get(i).msg.equals("web_till: port 8766 is up")) portUp = i;
                if (logs.get(i).msg.startsWith("starting web_till")) started = i;
            }
            // web_till must start only after port 8766 is up, so its start message comes later in
            // the log.
            assertTrue(portUp >= 0 && portUp < started);
        } finally {
            stop(till);
        }
    }

    @Test
    public void restartsAServerThatExits() throws Exception {
        // The script appends one line to the file named by its first argument each time it runs,
        // so the line count equals the number of runs.
        final File runs = folder.newFile("runs");
        File binary = folder.newFile("libonce.so");
        Files.write(binary.toPath(), "#!/bin/sh\necho ran >> \"$1\"\n".getBytes(StandardCharsets.UTF_8));
        binary.setExecutable(true);

        // The arguments are the binaries directory, then the data directory. Each Service gives a
        // name, a binary file name and that binary's arguments.
        ServiceSupervisor supervisor = new ServiceSupervisor(folder.getRoot(), folder.getRoot(),
                Collections.singletonList(new ServiceSupervisor.Service("once", "libonce.so",
                        runs.getAbsolutePath())));
        supervisor.start();
        try {
            // The script exits at once, so a second line appears only if the supervisor starts it
            // again.
            Wait.until("a second run", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return Files.readAllLines(runs.toPath()).size() >= 2;
                }
            });
        } finally {
            supervisor.stop();
        }
    }

    @Test
    public void aStopAndStartWhileWaitingForThePortRunsTheServerOnce() throws Exception {
        final File runs = folder.newFile("runs");
        File binary = folder.newFile("libstays.so");
        // This script stays alive for 30 seconds after writing its line. A second line therefore
        // means a second process.
        Files.write(binary.toPath(),
                "#!/bin/sh\necho ran >> \"$1\"\nexec sleep 30\n".getBytes(StandardCharsets.UTF_8));
        binary.setExecutable(true);
        // Binding port 0 and closing again finds a port that is free now, so nothing accepts on it
        // until the test binds it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();

        // dependsOn makes the supervisor wait until that port accepts before it starts the server.
        ServiceSupervisor supervisor = new ServiceSupervisor(folder.getRoot(), folder.getRoot(),
                Collections.singletonList(new ServiceSupervisor.Service("stays", "libstays.so",
                        runs.getAbsolutePath()).dependsOn(port)));
        // The stop and restart happen while the start is still waiting for the dependency. Only
        // afterwards does the port open.
        supervisor.start();
        supervisor.stop();
        supervisor.start();
        ServerSocket dependency = new ServerSocket(port);
        try {
            Wait.until("a run", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return Files.readAllLines(runs.toPath()).size() >= 1;
                }
            });
            // The extra second gives any leftover start from before the stop time to run. Exactly
            // one line shows that only one process was launched.
            Thread.sleep(1000);
            assertEquals(1, Files.readAllLines(runs.toPath()).size());
        } finally {
            supervisor.stop();
            dependency.close();
        }
    }
}
