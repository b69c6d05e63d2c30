/*
 * Shows a till keyboard as a 12 by 7 grid of buttons, with a receipt display over the right half
 * of the top three rows. On start, config and state are fetched on a background HandlerThread, and
 * the main thread then builds the grid and draws the state. Button presses and taps on receipt
 * rows post requests to that same worker. Each returned State is handed back through the
 * main-thread handler to render, and a change of active tab rebuilds the grid first. The fields
 * config, activeTab, receiptRows and bufferView are written only on the main thread, and render
 * needs buildGrid to have run before it.
 */
package se.welrivia.rgo;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Till keyboard as a grid of buttons with the receipt display in the top
 * right corner. Key presses and line selections go to the till through
 * TillClient; every answer is a new state that is drawn.
 */
public final class GridActivity extends Activity {
    private static final String TAG = "GridActivity";

    // Till used when the intent gives none.
    private static final String DEV_TILL_URL = "http://172.16.10.54:8092";

    /**
     * The display covers columns 6 to 11 and rows 0 to 2, so it ends at the grid's right edge;
     * overlapsDisplay and the display's own cell params both read these four values.
     */
    private static final int DISPLAY_COL = 6;
    private static final int DISPLAY_COL_SPAN = 6;
    private static final int DISPLAY_ROW = 0;
    private static final int DISPLAY_ROW_SPAN = 3;

    /**
     * The window is divided by these counts to get cell pixel sizes, and the display creates ROWS
     * receipt rows.
     */
    private static final int COLUMNS = 12;
    private static final int ROWS = 7;

    private static final float DISPLAY_TEXT_SP = 19.5f;
    private static final float BUFFER_TEXT_SP = 33f;

    /** Background and text of the selected receipt line. */
    private static final int SELECTED_BG = 0xFFB26A00;
    private static final int SELECTED_FG = 0xFFFFFFFF;

    /**
     * A button is a digit key when config.functions maps its scancode to this function name.
     */
    private static final String TENKEY_FUNCTION = "tenkey_digit";

    private TillClient till;

    /**
     * This stays null until load succeeds, and buildGrid and buildButton dereference it.
     */
    private TillClient.Config config;
    /**
     * This is the tab whose placements are drawn; it is replaced from each State that carries a
     * different tab.
     */
    private int activeTab = 0;
    /**
     * Both sizes are set in buildGrid from the window size and multiplied by spans in cellParams.
     */
    private int cellWidthPx;
    private int cellHeightPx;

    private GridLayout grid;

    /**
     * A new display box and buffer view are created on each buildGrid, replacing the old ones.
     */
    private LinearLayout displayBox;
    private TextView bufferView;

    private Handler net; // worker thread for till requests
    private HandlerThread netThread;
    /**
     * Every view change is posted through this handler, because the till requests finish on the
     * worker thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * buildDisplay fills this list and buildGrid clears it; render matches list index to on-screen
     * row.
     */
    private final List<TextView> receiptRows = new ArrayList<>(); // top to bottom

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The till URL may come as the "till" extra; otherwise the dev till.
        String url = getIntent() != null ? getIntent().getStringExtra("till") : null;
        till = new TillClient(url != null ? url : DEV_TILL_URL);

        // A HandlerThread runs its posted tasks one after another, so till requests are sent in
        // the order they were posted.
        netThread = new HandlerThread("till-io");
        netThread.start();
        net = new Handler(netThread.getLooper());

        grid = new GridLayout(this);
        grid.setColumnCount(COLUMNS);
        grid.setRowCount(ROWS);
        grid.setBackgroundColor(0xFF1A1A1F);

        setContentView(grid, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (netThread != null) netThread.quit();
    }

    /** Fetches config and state from the till on the worker thread. */
    private void load() {
        // Config is fetched before state, and an exception from either one takes the error branch.
        net.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final TillClient.Config cfg = till.fetchConfig();
                    final TillClient.State state = till.fetchState();
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            // config and activeTab must be set before buildGrid reads them, and
                            // render must come after it because render writes to bufferView.
                            config = cfg;
                            activeTab = state.activeTabIndex;
                            buildGrid();
                            render(state);
                        }
                    });
                } catch (final Exception e) {
                    // No retry is made; the whole screen is replaced by the error text.
                    Log.e(TAG, "could not reach the till at " + till.base(), e);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            showFatal("Når inte kassan på " + till.base() + "\n\n" + e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private void showFatal(String message) {
        // Replacing the content view removes the grid, so no keys can be pressed after this.
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setTextColor(0xFFFFFFFF);
        tv.setBackgroundColor(0xFF7F1D1D);
        tv.setPadding(40, 40, 40, 40);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        setContentView(tv);
    }

    private void buildGrid() {
        // The grid is rebuilt from nothing, and receiptRows is cleared because buildDisplay adds a
        // fresh set of rows.
        grid.removeAllViews();
        receiptRows.clear();

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Integer division drops any remainder; a 1920 by 1080 window gives cells of 160 by 154
        // pixels, leaving 2 pixels unused at the bottom.
        cellWidthPx = size.x / COLUMNS;
        cellHeightPx = size.y / ROWS;

        // Buttons of the active tab; those under the receipt display are left out.
        for (TillClient.Placement p : config.placements) {
            if (p.tabIndex != activeTab) continue;
            // A button that touches the display in even one cell is left out completely.
            if (overlapsDisplay(p)) continue;
            grid.addView(buildButton(p), cellParams(p.x, p.y, p.width, p.height));
        }

        // The display is added last, so it sits on top of the grid's cells 6 to 11 by 0 to 2.
        grid.addView(buildDisplay(), cellParams(
                DISPLAY_COL, DISPLAY_ROW, DISPLAY_COL_SPAN, DISPLAY_ROW_SPAN));
    }

    private static boolean overlapsDisplay(TillClient.Placement p) {
        // Two half-open ranges overlap when each one starts before the other ends. For x=4 and
        // width=2, the test 6 > 6 is false, so there is no overlap; for x=5, width=2, y=2,
        // height=1, both tests pass and the button is skipped.
        boolean cols = p.x < DISPLAY_COL + DISPLAY_COL_SPAN
                && p.x + p.width > DISPLAY_COL;
        boolean rows = p.y < DISPLAY_ROW + DISPLAY_ROW_SPAN
                && p.y + p.height > DISPLAY_ROW;
        return cols && rows;
    }

    private GridLayout.LayoutParams cellParams(int x, int y, int width, int height) {
        // The row spec comes first and the column spec second; width and height are fixed to whole
        // multiples of the cell size.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                GridLayout.spec(y, height, GridLayout.FILL),
                GridLayout.spec(x, width, GridLayout.FILL));
        lp.width = cellWidthPx * width;
        lp.height = cellHeightPx * height;
        return lp;
    }

    private View buildButton(final TillClient.Placement p) {
        final int scancode = p.scancode();

        // Both lookups are keyed by scancode and may return null, which the fallbacks below allow
        // for.
        String function = config.functions.get(scancode);
        Integer groupNumber = config.groupNumbers.get(scancode);
        // Placements whose id starts with "free-" are empty slots.
        final boolean free = p.buttonId.startsWith("free-");

        // The button's own label first, else the name of its group.
        String label = config.labels.get(p.buttonId);
        if ((null == label || label.isEmpty()) && null != groupNumber) {
            label = config.groupNames.get(groupNumber);
        }
        if (null == label) label = "";

        // The concept is chosen in order: placement override, then group concept, then function
        // concept; it may still be null here.
        String concept = p.conceptOverride;
        if (null == concept && null != groupNumber) {
            concept = config.groupConcepts.get(groupNumber);
        }
        if (null == concept && null != function) {
            concept = config.functionConcepts.get(function);
        }

        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setPadding(2, 2, 2, 2);

        // Digit keys get a larger text.
        float textSize = TENKEY_FUNCTION.equals(function)
                ? TENKEY_TEXT_SP : TILE_TEXT_SP;
        // The base size shrinks only when the longest word is too wide for the button's width in
        // cells.
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, shrinkToFit(textSize, label, p.width));
        b.setTypeface(Typeface.DEFAULT_BOLD);

        if (free) {
            // Free slots are drawn dim and cannot be pressed.
            b.setBackgroundColor(0x14FFFFFF);
            b.setTextColor(0x59FFFFFF);
            b.setEnabled(false);
        } else {
            b.setBackground(Concepts.background(concept));
            b.setTextColor(Concepts.textColor(concept));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(scancode);
                }
            });
        }
        return b;
    }

    private static final float TILE_TEXT_SP = 19.5f;
    private static final float TENKEY_TEXT_SP = 26f;

    /**
     * Shrinks the text size so that the longest word of the label fits the
     * button's width, but not below 13sp.
     *
     * @param cellsWide button width in cells
     */
    private static float shrinkToFit(float sizeSp, String label, int cellsWide) {
        // An empty label skips the word scan and keeps the base size.
        if (null == label || label.isEmpty()) {
            return sizeSp;
        }
        int longest = 0;
        for (String word : label.split("\\s+")) {
            longest = Math.max(longest, word.length());
        }
        // The budget is 7 characters per cell. A one-cell button with a 9-letter word at 19.5sp
        // gets 7*19.5/9 = about 15.2sp, and a 12-letter word would give 11.4sp, which is raised to
        // 13.
        int budget = cellsWide * TILE_MAX_CHARS;
        if (longest <= budget) {
            return sizeSp;
        }
        return Math.max(budget * sizeSp / longest, 13f);
    }

    /** Characters of one word that fit in one cell at full size. */
    private static final int TILE_MAX_CHARS = 7;

    private View buildDisplay() {
        displayBox = new LinearLayout(this);
        displayBox.setOrientation(LinearLayout.VERTICAL);
        displayBox.setBackgroundColor(0xFFFFFFFF);
        displayBox.setPadding(12, 8, 12, 8);

        // ROWS rows with zero height and weight 1 share the space left above the buffer view
        // equally.
        for (int i = 0; i < ROWS; i++) {
            final TextView row = new TextView(this);
            row.setTextColor(0xFF111111);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, DISPLAY_TEXT_SP);
            row.setTypeface(Typeface.MONOSPACE);
            row.setMaxLines(1);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a row whose tag render set to a Long row id sends a selection; empty
                    // rows have a null tag and do nothing.
                    Object id = row.getTag();
                    if (id instanceof Long) {
                        selectLine((Long) id);
                    }
                }
            });
            displayBox.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            receiptRows.add(row);
        }

        bufferView = new TextView(this);
        bufferView.setTextColor(0xFF111111);
        bufferView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BUFFER_TEXT_SP);
        bufferView.setTypeface(Typeface.DEFAULT_BOLD);
        bufferView.setGravity(Gravity.START | Gravity.BOTTOM);
        // The buffer view wraps its own content at the bottom, so the receipt rows get the rest of
        // the box's height.
        displayBox.addView(bufferView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return displayBox;
    }

    // -- Till -----------------------------------------------------------------

    private void press(final int scancode) {
        // When the tab changes, the grid is rebuilt before render so that render writes into the
        // new display views; a failure only shows a toast and leaves the screen as it was.
        net.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final TillClient.State s = till.keyPress(scancode);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            if (s.activeTabIndex != activeTab) {
                                activeTab = s.activeTabIndex;
                                buildGrid();
                            }
                            render(s);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "key " + scancode + " failed", e);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GridActivity.this,
                                    "Kassan svarar inte: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void selectLine(final long rowId) {
        net.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed selection is only logged, and the screen is left unchanged.
                    final TillClient.State s = till.selectLine(rowId);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            render(s);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "select_line " + rowId + " failed", e);
                }
            }
        });
    }

    //-- Rendering ------------------------------------------------------------

    private void render(final TillClient.State s) {
        // bufferView and receiptRows must already exist from buildGrid.
        bufferView.setText(s.buffer);

        int shown = Math.min(s.lines.size(), receiptRows.size());
        int first = s.lines.size() - shown; // show the last lines

        for (int i = 0; i < receiptRows.size(); i++) {
            TextView row = receiptRows.get(i);
            if (i < shown) {
                TillClient.DisplayLine line = s.lines.get(first + i);
                row.setText(formatRow(line));

                boolean bold = "bold_total".equals(line.style)
                        || "header".equals(line.style);
                row.setTypeface(Typeface.MONOSPACE, bold ? Typeface.BOLD : Typeface.NORMAL);

                // The click listener in buildDisplay reads this tag back to choose the line to
                // select.
                row.setTag(line.rowId);
                // A line with no row id can never be drawn as selected.
                boolean selected = null != line.rowId && line.rowId.equals(s.selectedLineEventId);
                row.setBackgroundColor(selected ? SELECTED_BG : 0x00000000);
                row.setTextColor(selected ? SELECTED_FG : 0xFF111111);
            } else {
                row.setText("");
                // Clearing the tag stops an empty row from selecting a line that is no longer
                // shown.
                row.setTag(null);
                row.setBackgroundColor(0x00000000);
            }
        }

        // A non-empty lastError appears as a toast on every render of that state.
        if (null != s.lastError && !s.lastError.isEmpty()) {
            Toast.makeText(this, s.lastError, Toast.LENGTH_SHORT).show();
        }
    }

    /** Characters per receipt row. */
    private static final int DISPLAY_COLUMNS = 32;

    /**
     * Lays the line's texts out on one row: each text starts at its percent
     * of the row width, right-aligned texts end at the row's end.
     */
    private static String formatRow(TillClient.DisplayLine line) {
        char[] buf = new char[DISPLAY_COLUMNS];
        Arrays.fill(buf, ' ');

        for (int i = 0; i < line.texts.size(); i++) {
            String text = line.texts.get(i);
            if (null == text || text.isEmpty()) continue;
            // The percent is scaled to the 32-column row and rounded, so 50 gives column 16 and 75
            // gives column 24.
            int start = (int) Math.round(line.percents.get(i) * DISPLAY_COLUMNS / 100.0);
            if ("right".equals(line.aligns.get(i))) {
                // A right-aligned text ends in the last column, so "12,50" starts at column 27; a
                // text longer than 32 characters becomes negative and is clamped to 0 below.
                start = DISPLAY_COLUMNS - text.length();
            }
            if (start < 0) start = 0;
            // Characters past column 31 are cut off, and a later text overwrites an earlier one
            // where they overlap.
            for (int c = 0; c < text.length() && start + c < DISPLAY_COLUMNS; c++) {
                buf[start + c] = text.charAt(c);
            }
        }
        // Trailing spaces are trimmed, so an empty line gives an empty string.
        return new String(buf).replaceAll("\\s+$", "");
    }
}
