/*
 * Checks that the till screen puts a customer page on a presentation display while one exists, and
 * dismisses it when that display goes. The launch uses an empty temporary folder as
 * nativeLibraryDir, so no server binaries are there and only the views are tested. The page's URL
 * is read from the WebView shadow, so nothing needs to answer on 8090.
 */
package se.welrivia.rgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {

    @Rule
    public TemporaryFolder noServers = new TemporaryFolder();

    /**
     * Creates an 800x480 virtual display at 160 dpi, flagged for presentations. Start also uses it
     * as the second screen.
     */
    static VirtualDisplay addPresentationDisplay() {
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DISPLAY_SERVICE);
        return displays.createVirtualDisplay("kund", 800, 480, 160,
                null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
    }

    @Test
    public void showsTheCustomerPageOnTheSecondDisplayWhileItIsThere() {
        VirtualDisplay second = addPresentationDisplay();
        TillActivityTest.launch(noServers.getRoot().getPath());

        // The latest dialog must be a Presentation placed on that virtual display, and its WebView
        // must be the first child of its content view.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof Presentation);
        assertTrue(shown.isShowing());
        assertEquals(second.getDisplay().getDisplayId(), ((Presentation) shown).getDisplay().getDisplayId());
        WebView page = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8090/customer/", shadowOf(page).getLastLoadedUrl());

        // Releasing the display only takes effect once the main looper has run the removal. After
        // that the presentation must no longer show.
        second.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
    }

    @Test
    public void showsNothingWithoutASecondDisplay() {
        // With no presentation display, no dialog is created at all.
        TillActivityTest.launch(noServers.getRoot().getPath());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
