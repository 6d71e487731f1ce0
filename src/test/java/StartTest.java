/*
 * Starts the MIDlet without skipping the intro and checks what it loaded: both status images,
 * seven sounds, a high score of 1000 and an 88-frame sheet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void startLoadsTheResourcesAndOpensTheMenuWhoseIntroAKeySkips() throws Exception {
        SolarGame game = Phone.start();

        assertNotNull(game.hpImage);
        assertNotNull(game.lifeImage);
        assertEquals(7, ((Object[]) Phone.privateField("sounds")).length);
        assertEquals(1000, game.highScore);
        assertEquals(88, SolarGame.spriteSheet.frameCount);
        // A negative menuTimer marks the intro. The first key only ends it, so the menu stays on
        // entry 0.
        assertTrue("the intro plays", SolarGame.menuTimer < 0);

        Phone.press(Phone.RIGHT);
        assertTrue("the key ended the intro", SolarGame.menuTimer >= 0);
        assertEquals("and did nothing else", 0, SolarGame.menuIndex);
    }
}
