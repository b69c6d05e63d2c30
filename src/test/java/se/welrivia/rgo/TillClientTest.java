/*
 * Runs web_till from stubs/ directly under a ServiceSupervisor, with the bundled data installed
 * into a temporary folder minus function_concepts.json. It then checks TillClient's calls against
 * that server. The config still loads, with empty function concepts. Key presses, line selection
 * and tab selection each return the till's new state, and an HTTP error comes back as an exception
 * message.
 */
package se.welrivia.rgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TillClientTest {

    @Rule
    public TemporaryFolder dataDir = new TemporaryFolder();

    @Test
    public void talksToWebTillWithoutFunctionConcepts() throws Exception {
        File dir = dataDir.getRoot();
        // The data is installed first and then one file is deleted, so the server starts without
        // function_concepts.json.
        AssetInstaller.install(RuntimeEnvironment.getApplication(), dir);
        assertTrue(new File(dir, "config/function_concepts.json").delete());
        ServiceSupervisor supervisor = new ServiceSupervisor(new File("stubs"), dir,
                Collections.singletonList(new ServiceSupervisor.Service("web_till", "libweb_till.so",
                        "--data-dir", dir.getAbsolutePath(), "--http", "127.0.0.1:8090")));
        supervisor.start();
        try {
            Wait.untilPort(8090, true);
            TillClient till = new TillClient("http://127.0.0.1:8090/");

            TillClient.Config config = till.fetchConfig();
            assertTrue(config.functionConcepts.isEmpty());
            assertEquals(2, config.tabs.size());
            assertEquals(Integer.valueOf(1), config.groupNumbers.get(5003));
            assertEquals("Livsmedel", config.groupNames.get(1));

            till.keyPress(5040);
            assertEquals(2, till.keyPress(5003).lines.size());
            assertEquals(Long.valueOf(1), till.selectLine(1).selectedLineEventId);
            assertEquals(1, till.selectTab(1).activeTabIndex);
            try {
                till.selectLine(99);
                fail("a line that is not on the receipt was selected");
            } catch (Exception e) {
                // A line that is not on the receipt gives HTTP 404. The exception message carries
                // the method, path, status and the server's text.
                assertEquals("POST /select_line -> HTTP 404: no receipt line 99", e.getMessage());
            }
        } finally {
            supervisor.stop();
            // Waiting for the port to close keeps a later test from reaching this server on 8090.
            Wait.untilPort(8090, false);
        }
    }
}
