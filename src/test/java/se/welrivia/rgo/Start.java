package se.welrivia.rgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app on Robolectric, which stands in for the device, with the
 * servers in stubs/. It only does the host's part: a second screen, the launcher
 * activity, then GridActivity pressed by the labels in the "press" property
 * ("#n" taps receipt row n). Not a test: the plain test command leaves it out.
 *
 * <pre>mvn -q test -Dtest=Start -Dpress="1,2,Livsmedel,Dryck,#1,Mer"</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric leaves it null; the device points it at the APK's jniLibs.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        CustomerDisplayTest.addPresentationDisplay();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> till = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher).setup();
        Wait.untilPort(8090, true);
        System.out.println("== till page: " + shadowOf(TillActivityTest.webView(till.get())).getLastLoadedUrl());
        Dialog customer = ShadowDialog.getLatestDialog();
        if (null != customer) {
            View page = ((ViewGroup) customer.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("== customer page on the second screen: "
                    + shadowOf((WebView) page).getLastLoadedUrl());
        }

        ActivityController<GridActivity> controller = Robolectric.buildActivity(GridActivity.class,
                new Intent().putExtra("till", "http://127.0.0.1:8090")).setup();
        final GridActivity grid = controller.get();
        Wait.until("the grid", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return content(grid) instanceof TextView || ((ViewGroup) content(grid)).getChildCount() > 0;
            }
        });
        if (content(grid) instanceof TextView) {
            System.out.println("== " + ((TextView) content(grid)).getText());
        } else {
            printGrid(grid);
            printDisplay(grid);
            for (String label : System.getProperty("press", "").split(",")) {
                if (!label.trim().isEmpty()) {
                    press(grid, label.trim());
                }
            }
        }

        controller.pause().stop().destroy();
        ServiceSupervisorTest.stop(till);
        till.destroy();
        System.out.println("== stopped; the servers have ended");
    }

    private static View content(GridActivity grid) {
        return GridActivityTest.content(grid).getChildAt(0);
    }

    private static void press(GridActivity grid, String label) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        View firstCell = ((ViewGroup) content(grid)).getChildAt(0);
        View target = label.startsWith("#")
                ? GridActivityTest.display(grid).getChildAt(Integer.parseInt(label.substring(1)) - 1)
                : GridActivityTest.button(grid, label);
        System.out.println("== press " + label);
        if (null == target) {
            System.out.println("   (no such button on this tab)");
            return;
        }
        target.performClick();
        // The press goes out on the till thread and its answer comes back to the main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("till-io".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A new tab rebuilds the grid.
        if (firstCell != ((ViewGroup) content(grid)).getChildAt(0)) {
            printGrid(grid);
        }
        printDisplay(grid);
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Each button's label in its cell of the 12x7 grid. */
    private static void printGrid(GridActivity grid) {
        ViewGroup cells = (ViewGroup) content(grid);
        // Cells as GridActivity sizes them, from the whole display.
        Point size = new Point();
        grid.getWindowManager().getDefaultDisplay().getSize(size);
        String[][] shown = new String[7][12];
        for (int i = 0; i < cells.getChildCount(); i++) {
            View cell = cells.getChildAt(i);
            if (cell instanceof Button) {
                int x = cell.getLeft() / (size.x / 12);
                int y = cell.getTop() / (size.y / 7);
                shown[y][x] = cell.isEnabled() ? ((Button) cell).getText().toString() : "(ledig)";
            }
        }
        System.out.println("== grid (receipt display in columns 7-12, rows 1-3)");
        for (String[] row : shown) {
            StringBuilder line = new StringBuilder("   |");
            for (String label : row) {
                line.append(String.format("%-10s|", null == label ? "" : label));
            }
            System.out.println(line);
        }
    }

    /** The receipt display's rows, the selected one marked, then the buffer. */
    private static void printDisplay(GridActivity grid) {
        ViewGroup display = GridActivityTest.display(grid);
        for (int i = 0; i < display.getChildCount() - 1; i++) {
            TextView row = (TextView) display.getChildAt(i);
            boolean selected = 0xFFFFFFFF == row.getCurrentTextColor() && !row.getText().toString().isEmpty();
            System.out.println("   " + (selected ? ">" : " ") + (i + 1) + " " + row.getText());
        }
        System.out.println("   buffer: " + ((TextView) display.getChildAt(display.getChildCount() - 1)).getText());
    }
}
