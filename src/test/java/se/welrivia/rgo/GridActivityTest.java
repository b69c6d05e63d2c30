package se.welrivia.rgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GridActivityTest {

    /**
     * Builds and sets up GridActivity with the till's base URL in the "till" extra. The cells
     * appear only after the till has answered, so callers wait for them.
     */
    static GridActivity launchGrid() {
        return Robolectric.buildActivity(GridActivity.class,
                new Intent().putExtra("till", "http://127.0.0.1:8090")).setup().get();
    }

    static ViewGroup content(GridActivity grid) {
        return (ViewGroup) grid.findViewById(android.R.id.content);
    }

    /** The button with this label, else null. */
    static Button button(GridActivity grid, String label) {
        // The content's first child holds every cell. The first button whose text equals the label
        // wins, so an empty label finds the first disabled, unlabelled cell.
        ViewGroup cells = (ViewGroup) content(grid).getChildAt(0);
        for (int i = 0; i < cells.getChildCount(); i++) {
            View cell = cells.getChildAt(i);
            if (cell instanceof Button && label.contentEquals(((Button) cell).getText())) {
                return (Button) cell;
            }
        }
        return null;
    }

    /** The receipt display: seven rows, then the buffer. */
    static LinearLayout display(GridActivity grid) {
        ViewGroup cells = (ViewGroup) content(grid).getChildAt(0);
        // The receipt display is the last cell, after all the buttons.
        return (LinearLayout) cells.getChildAt(cells.getChildCount() - 1);
    }

    static String row(GridActivity grid, int index) {
        // Indexes 0 to 6 are receipt rows; index 7 is the buffer.
        return ((TextView) display(grid).getChildAt(index)).getText().toString();
    }

    @Test
    public void keysGoToTheTillAndItsAnswersAreDrawn() throws Exception {
        ActivityController<TillActivity> till = ServiceSupervisorTest.launchWithServers();
        final GridActivity grid = launchGrid();
        try {
            Wait.until("the grid", new Callable<Boolean>() {
                @Override public Boolean call() { return null != button(grid, "7"); }
            });
            // Tab 0: group names for empty labels, the placement under the display dropped.
            assertNull(button(grid, "Kvitto"));
            // The empty label finds an unlabelled cell on tab 0, which must be disabled. Digit
            // keys get larger text than function keys, and group keys smaller.
            assertFalse(button(grid, "").isEnabled());
            assertTrue(button(grid, "7").getTextSize() > button(grid, "Mer").getTextSize());
            assertTrue(button(grid, "Livsmedel").getTextSize() < button(grid, "Mer").getTextSize());
            // Colour by override, then group, then function.
            assertArrayEquals(Concepts.background("red").getColors(),
                    ((GradientDrawable) button(grid, "C").getBackground()).getColors());
            assertArrayEquals(Concepts.background("green").getColors(),
                    ((GradientDrawable) button(grid, "Livsmedel").getBackground()).getColors());
            assertArrayEquals(Concepts.background("darkblue").getColors(),
                    ((GradientDrawable) button(grid, "Mer").getBackground()).getColors());

            // Typing 1 and 2, then a group key, books 12 on that group. Row 1 filling in with the
            // total shows that the till's answer has been drawn.
            button(grid, "1").performClick();
            button(grid, "2").performClick();
            button(grid, "Livsmedel").performClick();
            Wait.until("the sale", new Callable<Boolean>() {
                @Override public Boolean call() { return !row(grid, 1).isEmpty(); }
            });
            // Rows pad the name to 30 characters before the amount. The total row is bold, and the
            // buffer (index 7) is empty again after the sale.
            assertEquals(String.format("%-30s%s", "Livsmedel", "12"), row(grid, 0));
            assertEquals(String.format("%-30s%s", "Totalt", "12"), row(grid, 1));
            assertEquals(Typeface.BOLD, ((TextView) display(grid).getChildAt(1)).getTypeface().getStyle());
            assertEquals("", ((TextView) display(grid).getChildAt(7)).getText().toString());

            // A group key pressed with an empty buffer makes the till answer with an error, which
            // is shown as a toast.
            button(grid, "Dryck").performClick();
            Wait.until("the till's error", new Callable<Boolean>() {
                @Override public Boolean call() {
                    return "Ange ett belopp först".equals(ShadowToast.getTextOfLatestToast());
                }
            });

            // Tapping a receipt row selects it on the till. The selection comes back drawn as a
            // solid 0xFFB26A00 background on that row.
            final TextView sale = (TextView) display(grid).getChildAt(0);
            sale.performClick();
            Wait.until("the selection", new Callable<Boolean>() {
                @Override public Boolean call() {
                    return sale.getBackground() instanceof ColorDrawable
                            && 0xFFB26A00 == ((ColorDrawable) sale.getBackground()).getColor();
                }
            });

            // "Mer" switches to tab 1. This replaces the buttons ("7" is gone) but keeps the
            // receipt rows as they were.
            button(grid, "Mer").performClick();
            Wait.until("tab 1", new Callable<Boolean>() {
                @Override public Boolean call() { return null != button(grid, "Tidningar"); }
            });
            assertNull(button(grid, "7"));
            assertEquals(String.format("%-30s%s", "Livsmedel", "12"), row(grid, 0));

            // Once the servers are stopped, a press cannot reach the till, and the failure
            // surfaces as a toast starting with "Kassan svarar inte: ".
            ServiceSupervisorTest.stop(till);
            button(grid, "Tillbaka").performClick();
            Wait.until("the failed press", new Callable<Boolean>() {
                @Override public Boolean call() {
                    return ShadowToast.getTextOfLatestToast().startsWith("Kassan svarar inte: ");
                }
            });
        } finally {
            // Stopping again in finally ends the servers even when an assertion failed earlier in
            // the test.
            ServiceSupervisorTest.stop(till);
        }
    }

    @Test
    public void aTillThatDoesNotAnswerGivesTheFatalScreen() throws Exception {
        // No servers are started here, so nothing answers on 8090. The grid's content becomes a
        // text naming the address it could not reach.
        final GridActivity grid = launchGrid();
        Wait.until("the fatal screen", new Callable<Boolean>() {
            @Override public Boolean call() {
                View shown = content(grid).getChildAt(0);
                return shown instanceof TextView && ((TextView) shown).getText().toString()
                        .startsWith("Når inte kassan på http://127.0.0.1:8090");
            }
        });
    }
}
