/*
 * Presses star twenty times at the menu and checks that the second stored sound confirms it. A
 * kill in the game that follows then leaves lives at 3.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StarTest {
    @Test
    public void starPressedTwentyTimesKeepsLivesFromBeingLost() throws Exception {
        SolarGame game = Phone.startAtMenu();
        Phone.pressStar(20);
        assertSame("a sound confirms it", ((Object[]) Phone.privateField("sounds"))[1], Phone.privateField("currentSound"));
        Phone.chooseMenuEntry(0);
        Phone.newGame();

        Phone.killPlayer();
        Phone.waitFor("the player to come back", () -> game.player.kind == 1);
        assertEquals(3, game.lives);
    }
}
