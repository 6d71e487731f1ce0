/*
 * Plays one new game through hits and deaths: an enemy shot on the player costs a hit point, a
 * kill costs a life and brings the player back shielded, and losing the last life opens a
 * game-over screen that ignores keys until gameOverTimer passes 20.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DeathTest {
    @Test
    public void hitsCostHitPointsThenALifeAndTheLastLifeEndsTheGame() throws Exception {
        SolarGame game = Phone.startAtMenu();
        Phone.newGame();

        Sprite bullet = Phone.placeOnPlayer(SolarGame.TYPE_ENEMY_SHOT);
        Phone.waitFor("the bullet to hit", () -> bullet.kind == 0);
        assertEquals(9, game.player.hitPoints);

        Phone.killPlayer();
        Phone.waitFor("the player to come back", () -> game.player.kind == 1);
        assertEquals(2, game.lives);
        assertEquals("shielded after coming back", -1, game.player.state);

        // Setting lives to 1 makes the next kill the last one.
        game.lives = 1;
        Phone.killPlayer();
        Phone.waitFor("game over", () -> SolarGame.gameState == SolarGame.STATE_GAME_OVER);
        Phone.press(Phone.SELECT);
        assertEquals("keys wait for the text", SolarGame.STATE_GAME_OVER, SolarGame.gameState);
        Phone.waitFor("the text to grow in", () -> SolarGame.gameOverTimer > 20);
        Phone.press(Phone.SELECT);
        assertEquals(SolarGame.STATE_MENU, SolarGame.gameState);
    }
}
