/*
 * Turns a colour concept name into the three colours of a till button: the top and bottom of a
 * vertical gradient, and the text colour. A static table is filled once when the class loads and
 * holds one array per name. Both background and textColor go through lookup, so a button's
 * gradient and its text colour always come from the same entry, or from the gray fallback.
 */
package se.welrivia.rgo;

import android.graphics.drawable.GradientDrawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a colour concept name to a button's colours: a top-to-bottom
 * gradient and a text colour. Unknown or missing concepts get a gray.
 */
final class Concepts {

    // underlag (topp, botten), textfarg
    private static final Map<String, int[]> TABLE = new HashMap<>();

    /**
     * Used for a null or unknown concept, with the same layout as the table entries: top, bottom,
     * text.
     */
    private static final int[] FALLBACK =
            {0xFF7C8491, 0xFF6B7280, 0xFF000000};

    static {
        // Names are matched exactly and case-sensitively by the HashMap, so "Green" or "green "
        // gets the gray fallback.
        put("bright",       0xFFFFFFFF, 0xFFECEFF1, 0xFF000000);
        put("dark",         0xFF546E7A, 0xFF37474F, 0xFFFFFFFF);
        put("black",        0xFF424242, 0xFF000000, 0xFFFFFFFF);
        put("green",        0xFFC8E6C9, 0xFF66BB6A, 0xFF000000);
        put("red",          0xFFFFCDD2, 0xFFE53935, 0xFFFFFFFF);
        put("blue",         0xFFB3E5FC, 0xFF29B6F6, 0xFF000000);
        put("yellow",       0xFFFFF59D, 0xFFFBC02D, 0xFF000000);
        put("purple",       0xFFCE93D8, 0xFFAB47BC, 0xFFFFFFFF);
        put("orange",       0xFFFFE0B2, 0xFFFB8C00, 0xFF000000);
        put("gray",         0xFFE0E0E0, 0xFF9E9E9E, 0xFF000000);
        put("white",        0xFFFFFFFF, 0xFFF5F5F5, 0xFF000000);
        put("darkblue",     0xFF1565C0, 0xFF0D47A1, 0xFFFFFFFF);
        put("darkred",      0xFFC62828, 0xFF8E0000, 0xFFFFFFFF);
        put("darkgreen",    0xFF2E7D32, 0xFF1B5E20, 0xFFFFFFFF);
        put("darkyellow",   0xFFF9A825, 0xFFB28900, 0xFF000000);
        put("darkorange",   0xFFEF6C00, 0xFFB34700, 0xFFFFFFFF);
        put("lightblue",    0xFFE1F5FE, 0xFF90CAF9, 0xFF000000);
        put("lightred",     0xFFFFEBEE, 0xFFEF9A9A, 0xFF000000);
        put("lightyellow",  0xFFFFFDE7, 0xFFFFF59D, 0xFF000000);
        put("lightorange",  0xFFFFF3E0, 0xFFFFCC80, 0xFF000000);
        put("cyan",         0xFF80DEEA, 0xFF00ACC1, 0xFF000000);
        put("magenta",      0xFFF48FB1, 0xFFD81B60, 0xFFFFFFFF);
        put("darkcyan",     0xFF00838F, 0xFF006064, 0xFFFFFFFF);
        put("darkmagenta",  0xFFAD1457, 0xFF880E4F, 0xFFFFFFFF);
        put("lightcyan",   0xFFE0F7FA, 0xFFB2EBF2, 0xFF000000);
        put("lightmagenta", 0xFFFCE4EC, 0xFFF8BBD0, 0xFF000000);
    }

    private static void put(String name, int top, int bottom, int text) {
        // Stores a new array per name in the order top, bottom, text; a second put under the same
        // name would replace the first.
        TABLE.put(name, new int[]{top, bottom, text});
    }

    private Concepts() {
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that wrote into it would change
     * that concept for every later lookup.
     */
    private static int[] lookup(String concept) {
        if (null == concept) {
            return FALLBACK;
        }
        int[] found = TABLE.get(concept);
        return null != found ? found : FALLBACK;
    }

    /** Gradient background with a thin dark border. */
    static GradientDrawable background(String concept) {
        int[] c = lookup(concept);
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{c[0], c[1]});
        // A 1-pixel black border at 0x40 of 0xFF alpha (about a quarter), drawn on every concept
        // including the fallback.
        d.setStroke(1, 0x40000000);
        return d;
    }

    static int textColor(String concept) {
        // Index 2 of the same entry: for example white for "red", and black for an unknown name
        // through the fallback.
        return lookup(concept)[2];
    }
}
