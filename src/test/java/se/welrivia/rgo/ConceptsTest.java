/*
 * Checks the colour lookup in Concepts. Names it does not match exactly, including null, get the
 * gray gradient with black text, while "red" gets its own gradient with white text.
 */
package se.welrivia.rgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConceptsTest {

    private static final int[] GRAY = {0xFF7C8491, 0xFF6B7280};

    @Test
    public void unknownNullAndOtherCaseGetTheGrayFallback() {
        // "Red" gets the fallback too, so only the exact lower-case name matches.
        for (String concept : new String[] {"nosuch", null, "Red"}) {
            assertArrayEquals(concept, GRAY, Concepts.background(concept).getColors());
            assertEquals(concept, 0xFF000000, Concepts.textColor(concept));
        }
        assertArrayEquals(new int[] {0xFFFFCDD2, 0xFFE53935}, Concepts.background("red").getColors());
        assertEquals(0xFFFFFFFF, Concepts.textColor("red"));
    }
}
