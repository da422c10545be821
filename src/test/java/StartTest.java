import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet shows the splash, hands over to GameView, plays the intro and opens the main menu. */
public class StartTest extends GameTest {

    @Test
    public void splashIntroThenMainMenu() {
        emu.start(JAD);
        assertEquals("SplashCanvas", emu.current().getClass().getName());
        emu.waitUntil("GameView shown", 15000, () -> emu.current() == emu.field("GameView", "instance"));
        waitState(1);
        assertEquals(0, gameInt("introPhase"));
        emu.waitUntil("intro text page", 10000, () -> gameInt("introPhase") == 1);
        waitState(3);
        assertEquals(0, gameInt("screen"));
        assertEquals("1.0.0", emu.field("GameView", "version"));
        String[] words = (String[]) game("text.words");
        for (int i = 1; i <= 128; i++) {
            assertNotNull("word " + i, words[i]);
        }
        String[][] labels = (String[][]) game("menuLabels");
        assertSame(words[6], labels[0][0]);
        assertSame(words[10], labels[0][6]);
        // the seven entries are drawn in the font between the title bar and the soft-key bar
        assertTrue(whitePixels(0, 20, 128, 95) > 150);
        assertEquals("[]", emu.errors().toString());
    }
}
