package se.welrivia.rgo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The till screen: puts the till page ({@code http://127.0.0.1:8090/index.es5.html?layout=ecro})
 * on the screen.
 *
 * <p>{@link #onCreate} provisions the data dir and prepares the three servers;
 * {@link #onStart} starts them, loads the page and starts the customer
 * display. {@link #onStop} tears all of that down. Full-screen is re-applied
 * on every focus gain (see {@link #goFullScreen()}).
 */
public final class TillActivity extends Activity {

    private static final String TAG = "rgo.Till";

    private static final String TILL_URL =
        "http://127.0.0.1:8090/index.es5.html?layout=ecro";

    /**
     * Where the servers keep their data. Used when it exists (or can be
     * created) and is writable; otherwise {@link #resolveDataDir()} falls back
     * to a directory inside the app's private files dir.
     */
    private static final String DATA_DIR = "/storage/extsd/rgo";
    private static final String DATA_DIR_FALLBACK_NAME = "rgo-data";

    private WebView webView;
    private final KeySound keySound = new KeySound();
    private CustomerDisplay customerDisplay;
    private ServiceSupervisor supervisor;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A till that darkens mid-sale is unusable.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView = new WebView(this);
        setContentView(webView);
        configureWebView();

        customerDisplay = new CustomerDisplay(this);

        // Has to finish before the servers start, because they read their
        // data from this directory.
        File dataDir = resolveDataDir();
        Log.i(TAG, "data directory: " + dataDir.getAbsolutePath());
        AssetInstaller.install(this, dataDir);

        supervisor = new ServiceSupervisor(
            new File(getApplicationInfo().nativeLibraryDir),
            dataDir,
            buildServices(dataDir));
    }

    /**
     * The three servers the screen talks to. {@code web_till} waits for the
     * receipt printer's cleancash websocket port before it starts.
     */
    private List<ServiceSupervisor.Service> buildServices(File dataDir) {
        List<ServiceSupervisor.Service> services = new ArrayList<>();

        services.add(new ServiceSupervisor.Service("receiptprinter", "libreceiptprinter.so",
            "--serial-http",
            "--serial-port", "/dev/ttymxc4",
            "--serial-baud", "38400",
            "--http", "127.0.0.1:8088",
            "--export-dir", new File(dataDir, "export").getAbsolutePath(),
            "--cleancash-serial-port", "/dev/ttymxc3",
            "--cleancash-serial-baud", "9600",
            "--cleancash-ws", "127.0.0.1:8766"));

        services.add(new ServiceSupervisor.Service("web_till", "libweb_till.so",
            "--data-dir", dataDir.getAbsolutePath(),
            "--http", "0.0.0.0:8090",
            "--ws", "0.0.0.0:8091")
            .dependsOn(8766));

        services.add(new ServiceSupervisor.Service("web_setup", "libweb_setup.so",
            "--data-dir", dataDir.getAbsolutePath(),
            "--http", "0.0.0.0:8092"));

        return services;
    }

    /**
     * Resolves the data dir: SD card when it exists <em>and</em> is writable,
     * app-private files dir otherwise.
     */
    private File resolveDataDir() {
        File sd = new File(DATA_DIR);
        if (sd.isDirectory() || sd.mkdirs()) {
            if (sd.canWrite()) {
                return sd;
            }
            Log.w(TAG, sd + " is not writable");
        }

        File fallback = new File(getFilesDir(), DATA_DIR_FALLBACK_NAME);
        fallback.mkdirs();
        Log.w(TAG, "no usable SD card - falling back to " + fallback);
        return fallback;
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setMediaPlaybackRequiresUserGesture(false);

        webView.addJavascriptInterface(keySound, "RgoSound");

        // Always load the page fresh from web_till instead of a cached copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the main page matters - subresources fail often and
                // retrying on them reloads the whole page mid-sequence.
                if (request != null && request.isForMainFrame()) {
                    Log.i(TAG, "till not up yet, retrying");
                    retryLoadSoon();
                }
            }
        });
    }

    /** Retries the load after a second rather than spinning. */
    private void retryLoadSoon() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(TILL_URL);
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();

        supervisor.start();

        // Route the page's sounds to the till's own speaker before loading it.
        keySound.routeToSpeaker(true);

        webView.loadUrl(TILL_URL);

        customerDisplay.start();
    }

    @Override
    protected void onStop() {
        customerDisplay.stop();
        keySound.release();
        supervisor.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        keySound.shutdown();
        super.onDestroy();
    }

    /** Re-applies full-screen on every focus regain. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            goFullScreen();
        }
    }

    /** Hides status and navigation bars (sticky immersive mode). */
    private void goFullScreen() {
        webView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Back is absorbed. If the page has navigated off the till URL, Back
     * returns to it instead of doing nothing.
     */
    @Override
    public void onBackPressed() {
        String current = webView.getUrl();
        if (current != null && !current.startsWith(TILL_URL)) {
            webView.loadUrl(TILL_URL);
        }
    }
}
