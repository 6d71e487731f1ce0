/*
 * Drives the pause menu through one game: pausing freezes the frame counter, the right soft key
 * and Continue resume play, two entries toggle sound and vibration, and End Game returns to the
 * main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class PauseTest {
    /**
     * Waits for menuTimer to drop to 0 or below before the left soft key, and to pass 10 after it,
     * so later keys reach a menu that is open.
     */
    static void pause() throws Exception {
        Phone.waitFor("the pause menu to close", () -> SolarGame.menuTimer <= 0);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(SolarGame.STATE_PAUSE, SolarGame.gameState);
        Phone.waitFor("the pause menu to open", () -> SolarGame.menuTimer > 10);
    }

    @Test
    public void thePauseMenuFreezesPlayResumesTogglesAndEndsTheGame() throws Exception {
        SolarGame game = Phone.startAtMenu();
        Phone.newGame();

        pause();
        int frame = SolarGame.frameCounter;
        Thread.sleep(300);
        assertEquals("play is frozen", frame, SolarGame.frameCounter);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("play to resume", () -> SolarGame.frameCounter > frame);

        pause();
        Phone.press(Phone.SELECT);
        assertEquals("Continue", SolarGame.STATE_PLAYING, SolarGame.gameState);

        pause();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertFalse(SolarGame.soundOn);
        assertEquals("Sound Off", SolarGame.pauseMenuLabels[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertFalse(game.vibrationOn);
        assertEquals("Vibration Off", SolarGame.pauseMenuLabels[2]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("End Game", SolarGame.STATE_MENU, SolarGame.gameState);
    }
}
