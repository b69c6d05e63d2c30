/*
 * Checks the KeySound object that the till page receives as its RgoSound JavaScript interface. It
 * plays click and error tones at a given level, which Robolectric's tone generator shadow records
 * in order.
 */
package se.welrivia.rgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.ToneGenerator;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class KeySoundTest {

    @Rule
    public TemporaryFolder noServers = new TemporaryFolder();

    @Test
    public void thePagePlaysClicksAndErrorsAtItsLevel() {
        TillActivity activity = TillActivityTest.launch(noServers.getRoot().getPath()).get();
        KeySound sound = (KeySound) shadowOf(TillActivityTest.webView(activity))
                .getJavascriptInterface("RgoSound");

        // This machine has no /dev/buzzer, so the tones play.
        assertFalse(sound.buzzer());
        // Levels of 0 and 0.004 play no tone at all.
        sound.click(0f);
        sound.click(0.004f);
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());

        // At audible levels, a click is a 30 ms proprietary beep and an error a 250 ms
        // negative-acknowledge tone, recorded in call order.
        sound.click(0.5f);
        sound.error(1f);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        ShadowToneGenerator.Tone click = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(ToneGenerator.TONE_PROP_BEEP, click.type());
        assertEquals(Duration.ofMillis(30), click.duration());
        ShadowToneGenerator.Tone error = ShadowToneGenerator.getPlayedTones().get(1);
        assertEquals(ToneGenerator.TONE_PROP_NACK, error.type());
        assertEquals(Duration.ofMillis(250), error.duration());
    }
}
