/*
 * Checks TillActivity with an empty temporary folder as nativeLibraryDir, so no server starts and
 * only the activity's own work is tested. That work covers installing the bundled data without
 * overwriting existing files, loading the till page into a full-screen WebView with the sound
 * interface, reloading after a failed main-frame load, and returning to the till page on back.
 * launch and webView are shared with the other tests. dataDir reads the directory from the
 * activity's log, so it works only after a launch.
 */
package se.welrivia.rgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TillActivityTest {

    /**
     * The page the activity loads first, and loads again after a main-frame error or a back press.
     */
    private static final String TILL_URL = "http://127.0.0.1:8090/index.es5.html?layout=ecro";

    /** As nativeLibraryDir: no binaries, so no servers. */
    @Rule
    public TemporaryFolder noServers = new TemporaryFolder();

    static ActivityController<TillActivity> launch(String nativeLibraryDir) {
        // This is set on the shared application before the activity is built, so that setup sees
        // the folder given.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = nativeLibraryDir;
        return Robolectric.buildActivity(TillActivity.class).setup();
    }

    static WebView webView(android.app.Activity activity) {
        // The WebView is the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The data dir as TillActivity reports it. */
    private static File dataDir() {
        // The last matching log message wins, so after several launches this is the latest one. It
        // is null if none was logged.
        File dir = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("rgo.Till")) {
            if (item.msg.startsWith("data directory: ")) {
                dir = new File(item.msg.substring("data directory: ".length()));
            }
        }
        return dir;
    }

    @Test
    public void installsTheBundledDataAndKeepsWhatIsThere() throws Exception {
        launch(noServers.getRoot().getPath());
        // Each of these files must exist under config/ after the first launch.
        File config = new File(dataDir(), "config");
        for (String name : new String[] {"panel_layout.json", "item_area_grid.json",
                "key_bindings.json", "function_concepts.json", "extended_product_groups.json"}) {
            assertTrue(name, new File(config, name).isFile());
        }

        // Overwriting one file and launching again shows that an existing file is kept rather than
        // replaced by the bundled copy. finally restores the bundled bytes.
        File layout = new File(config, "panel_layout.json");
        byte[] bundled = Files.readAllBytes(layout.toPath());
        Files.write(layout.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        try {
            launch(noServers.getRoot().getPath());
            assertEquals("{}", new String(Files.readAllBytes(layout.toPath()), StandardCharsets.UTF_8));
        } finally {
            Files.write(layout.toPath(), bundled);
        }
    }

    @Test
    public void showsTheTillPageAndReturnsToIt() {
        TillActivity activity = launch(noServers.getRoot().getPath()).get();
        WebView web = webView(activity);
        // The till page must load with JavaScript enabled, the RgoSound interface added and the
        // screen kept on.
        assertEquals(TILL_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("RgoSound") instanceof KeySound);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Gaining window focus must turn on sticky immersive mode.
        activity.onWindowFocusChanged(true);
        assertTrue((web.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        // A failed sub-resource leaves the page alone; a failed page is loaded again a second later.
        web.loadUrl("about:blank");
        // An error for a sub-resource schedules nothing, so a second of idle time still leaves
        // about:blank.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // A main-frame error reloads only after a delay. Straight away the URL is unchanged; after
        // a second, the till page is back.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), null);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(TILL_URL, shadowOf(web).getLastLoadedUrl());

        // Back, pressed on another page, loads the till page URL.
        web.loadUrl("http://127.0.0.1:8090/other.html");
        activity.onBackPressed();
        assertEquals(TILL_URL, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * This is a minimal request for the error callback; only isForMainFrame differs between the
     * two calls.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(TILL_URL); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
