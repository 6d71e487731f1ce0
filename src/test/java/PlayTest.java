/*
 * Checks the eight-way movement keys in a stage-1 game started once for the class: each digit and
 * arrow key, held for 200 ms, must move the player in its listed direction.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlayTest {
    static SolarGame game;

    @BeforeClass
    public static void playStageOne() throws Exception {
        game = Phone.startAtMenu();
        Phone.newGame();
    }

    @Test
    public void digitsAndArrowsMoveThePlayerStraightAndDiagonally() throws Exception {
        int[][] keys = { // key, then the signs of the x and y steps
            { Canvas.KEY_NUM2, 0, -1 }, { Canvas.KEY_NUM8, 0, 1 }, { Canvas.KEY_NUM4, -1, 0 }, { Canvas.KEY_NUM6, 1, 0 },
            { Canvas.KEY_NUM1, -1, -1 }, { Canvas.KEY_NUM9, 1, 1 }, { Canvas.KEY_NUM3, 1, -1 }, { Canvas.KEY_NUM7, -1, 1 },
            { Phone.UP, 0, -1 }, { Phone.DOWN, 0, 1 }, { Phone.LEFT, -1, 0 }, { Phone.RIGHT, 1, 0 },
        };
        for (int[] key : keys) {
            int x = game.player.posX, y = game.player.posY;
            Phone.hold(key[0], 200);
            Thread.sleep(60);
            // Only the sign of each change is compared, so speed and frame timing don't matter; a
            // sign of 0 means that axis must not move.
            assertEquals("x after key " + key[0], key[1], Integer.signum(game.player.posX - x));
            assertEquals("y after key " + key[0], key[2], Integer.signum(game.player.posY - y));
        }
    }
}
