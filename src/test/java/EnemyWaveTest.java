import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EnemyWaveTest {
    @Test
    public void enemiesSpawnOnTimeFireAndFallToTheAutoFire() throws Exception {
        SolarGame game = Phone.startAtMenu();
        Phone.newGame();
        Phone.waitFor("auto-fire", () -> Phone.count(2, SolarGame.TYPE_PLAYER_SHOT_SMALL) > 0);
        assertTrue("the first wave is due at frame 40", SolarGame.frameCounter < 40);
        assertEquals(0, Phone.count(4, -1));

        Phone.waitFor("the first wave", () -> SolarGame.frameCounter > 40);
        assertEquals("a column of four", 4, Phone.count(4, SolarGame.TYPE_ENEMY_CRUISER));
        Phone.waitFor("enemy fire", () -> Phone.count(5, SolarGame.TYPE_ENEMY_FIGHTER) > 0);
        Phone.waitFor("a kill to score", () -> game.score > 0);
    }
}
