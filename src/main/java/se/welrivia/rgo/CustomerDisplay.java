/*
 * Keeps a WebView with the locally served customer page on a presentation display while one
 * exists. start logs all displays, registers a display listener on a main-thread handler and runs
 * update once. Every added, removed or changed display runs update again. update picks the first
 * presentation display and replaces the shown Screen only when the target is a different Display
 * object. stop unregisters the listener and dismisses the Screen, undoing start. The Screen
 * reloads the page one second after each load error, and destroys its WebView when it stops.
 */
package se.welrivia.rgo;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the customer page in a WebView on the first presentation display,
 * following displays as they are added, removed or changed. Without a second
 * display nothing is shown.
 */
final class CustomerDisplay {

    private static final String TAG = "rgo.Customer";
    /** Customer page served on the device itself. */
    private static final String CUSTOMER_URL = "http://127.0.0.1:8090/customer/";

    private final Context context;
    /**
     * Display-listener callbacks and the page reload retries are both delivered on the main thread
     * through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DisplayManager displayManager;

    /**
     * The Presentation currently shown, or null when there is no presentation display or show
     * failed.
     */
    private Screen screen;

    /**
     * The same Context supplies the DisplayManager and becomes the outer context of each Screen.
     */
    CustomerDisplay(Context context) {
        this.context = context;
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    void start() {
        // Log every display the device reports.
        for (Display d : displayManager.getDisplays()) {
            Log.i(TAG, "display " + d.getDisplayId() + ": " + d.getName()
                    + ((d.getFlags() & Display.FLAG_PRESENTATION) != 0 ? " (presentation)" : ""));
        }
        // The listener is registered before the first update, so a display that appears right
        // after the initial check still triggers an update.
        displayManager.registerDisplayListener(listener, handler);
        update();
    }

    void stop() {
        displayManager.unregisterDisplayListener(listener);
        dismiss();
    }

    private final DisplayManager.DisplayListener listener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId) { update(); }
        @Override public void onDisplayRemoved(int displayId) { update(); }
        @Override public void onDisplayChanged(int displayId) { update(); }
    };

    private void update() {
        Display[] presentations = displayManager.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // Only the first presentation display returned is used; any others are ignored.
        Display target = presentations.length > 0 ? presentations[0] : null;

        // An existing Screen on the same Display object is kept as is; every other case, including
        // a null target, goes on to dismiss the old Screen.
        if (null != screen && screen.getDisplay() == target) {
            return; // already showing on this display
        }
        dismiss();

        if (null == target) {
            Log.i(TAG, "no second display - the customer screen (if any) mirrors the till");
            return;
        }

        Log.i(TAG, "customer display on " + target.getName());
        screen = new Screen(context, target);
        try {
            // show throws when the display has vanished; screen is reset to null so that the next
            // display event starts again from scratch.
            screen.show();
        } catch (WindowManager.InvalidDisplayException e) {
            // The display went away between getDisplays and show.
            Log.w(TAG, "display went away: " + e);
            screen = null;
        }
    }

    private void dismiss() {
        if (null != screen) {
            screen.dismiss();
            screen = null;
        }
    }

    /** The customer page on the second display. */
    private final class Screen extends Presentation {

        /**
         * Created in onCreate and set to null after being destroyed in onStop; the retry checks it
         * before loading.
         */
        private WebView webView;

        Screen(Context outer, Display display) {
            super(outer, display);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps the customer display from sleeping while the Presentation is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            webView = new WebView(getContext());
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            // LOAD_NO_CACHE makes each load, including retries, go to the local server instead of
            // a cached copy.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            webView.setWebViewClient(new WebViewClient() {
                // Each error posts one reload, so while the server keeps failing the page is
                // retried about once per second until the WebView is destroyed.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    // Try loading again after a second.
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            // Skips a retry that fires after onStop has destroyed the WebView.
                            if (null != webView) {
                                webView.loadUrl(CUSTOMER_URL);
                            }
                        }
                    }, 1000L);
                }

                @Override
                public void onPageFinished(WebView view, final String url) {
                    // Log the page's viewport size, pixel ratio and font size.
                    view.evaluateJavascript(
                            "innerWidth+'x'+innerHeight+' dpr '+devicePixelRatio+' font '+"
                                    + "getComputedStyle(document.documentElement).fontSize",
                            new ValueCallback<String>() {
                                @Override public void onReceiveValue(String v) {
                                    Log.i(TAG, "page " + url + ": " + v);
                                }
                            });
                }
            });

            setContentView(webView);
            webView.loadUrl(CUSTOMER_URL);
        }

        @Override
        protected void onStop() {
            // Nulling the field after destroy also turns any pending retry into a no-op.
            if (null != webView) {
                webView.destroy();
                webView = null;
            }
            super.onStop();
        }
    }
}
