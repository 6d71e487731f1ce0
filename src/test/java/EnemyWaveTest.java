/*
 * Checks stage 1's timed waves against the actor pool: the first wave falls due at frame 40 and
 * brings four cruisers that fire and fall to the player's auto-fire. A wave that finds every actor
 * slot taken is dropped, and later waves still spawn once slots are freed.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EnemyWaveTest {
    @After
    public void endTheMidlet() throws Exception {
        SolarGame.running = false;
        // lets the game loop end its last frame and the host destroy the MIDlet
        Thread.sleep(500);
    }

    @Test
    public void enemiesSpawnOnTimeFireAndFallToTheAutoFire() throws Exception {
        SolarGame game = Phone.startAtMenu();
        Phone.newGame();
        Phone.waitFor("auto-fire", () -> Phone.count(2, SolarGame.TYPE_PLAYER_SHOT_SMALL) > 0);
        // This runs just after the first auto-fire shot and before frame 40, so no kind-4 actor
        // may exist yet.
        assertTrue("the first wave is due at frame 40", SolarGame.frameCounter < 40);
        assertEquals(0, Phone.count(4, -1));

        Phone.waitFor("the first wave", () -> SolarGame.frameCounter > 40);
        assertEquals("a column of four", 4, Phone.count(4, SolarGame.TYPE_ENEMY_CRUISER));
        Phone.waitFor("enemy fire", () -> Phone.count(5, SolarGame.TYPE_ENEMY_SHOT) > 0);
        Phone.waitFor("a kill to score", () -> game.score > 0);
    }

    @Test
    public void aSpawnIntoAFullActorPoolIsDroppedAndLaterWavesStillCome() throws Exception {
        SolarGame game = Phone.startAtMenu();
        Phone.newGame();
        // Scouts have no movement pattern: with no speed they stay put, clear of the player's fire.
        for (Sprite actor : game.actors) {
            actor.copyFrom(game.templates[SolarGame.TYPE_ENEMY_SCOUT]);
            actor.setPosition(5 * SolarGame.fixedOne, 20 * SolarGame.fixedOne);
            actor.setVelocity(0, 0);
        }
        assertTrue("the first wave is still to come", SolarGame.frameCounter < 40);

        Phone.waitFor("the first wave's frame to pass", () -> SolarGame.frameCounter > 45);
        // stageDataIndex moving past 0 while the count stays 0 shows the wave's entry was used up,
        // not held back until a slot frees.
        assertTrue("the first wave's entry is used up", game.stageDataIndex > 0);
        assertEquals(0, Phone.count(4, -1));
        // Emptying every slot lets the next entry spawn, counted as kind 4 or kind 6.
        for (Sprite actor : game.actors) {
            actor.reset();
        }
        Phone.waitFor("the next wave", () -> Phone.count(4, -1) + Phone.count(6, -1) > 0);
    }
}
