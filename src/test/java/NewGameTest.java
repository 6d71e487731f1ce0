/*
 * Starts a new game from the menu and checks that loading fills its bar to 100 and builds a
 * 128-pixel-wide stage image. The game then waits for a key before stage 1, Mercury, starts to
 * scroll.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class NewGameTest {
    @Test
    public void newGameLoadsStageOneAndAKeyStartsItsScrollingBackground() throws Exception {
        SolarGame game = Phone.startAtMenu();
        Phone.press(Phone.SELECT);
        Phone.waitFor("the loading bar to fill", () -> SolarGame.loadProgress == 100);
        // The pause gives the loop time to leave loading by itself, so the next assert shows that
        // it waits.
        Thread.sleep(300);
        assertEquals("it waits for a key", SolarGame.STATE_LOADING, SolarGame.gameState);
        assertEquals(128, game.stageImage.getWidth());
        assertEquals(SolarGame.stageHeight, game.stageImage.getHeight());

        Phone.press(Phone.SELECT);
        assertEquals(SolarGame.STATE_PLAYING, SolarGame.gameState);
        assertEquals(1, game.stageNumber);
        assertEquals("Mercury", SolarGame.planetNames[game.stageIndex]);
        int scroll = SolarGame.scrollOffset;
        Thread.sleep(200);
        assertNotEquals(scroll, SolarGame.scrollOffset);
    }
}
