/*
 * Runs stage 1 out of time and checks the clear rules. The stage holds while kind-4 actors remain,
 * then clears and turns leftover hit points into score. It then loads stage 2, Venus, and running
 * out of time there leads back to stage 1, Mercury.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StageClearTest {
    static void runOutOfTime() {
        // A frameCounter of 1000 makes the stage count as out of time, so a clear follows without
        // waiting.
        SolarGame.frameCounter = 1000;
    }

    static void waitForStage(int number, String planet) throws Exception {
        Phone.waitFor("the next stage to load", () -> SolarGame.gameState == SolarGame.STATE_LOADING && SolarGame.loadProgress == 100);
        assertEquals(number, Phone.game.stageNumber);
        assertEquals(planet, SolarGame.planetNames[Phone.game.stageIndex]);
    }

    @Test
    public void aStageClearsOnceTimeIsUpAndNoLargeEnemyIsLeftThenTheStagesAlternate() throws Exception {
        SolarGame game = Phone.startAtMenu();
        Phone.newGame();
        Phone.waitFor("the first wave", () -> Phone.count(4, -1) > 0);

        runOutOfTime();
        Thread.sleep(200);
        assertTrue(Phone.count(4, -1) > 0);
        assertEquals("large enemies hold the stage", SolarGame.STATE_PLAYING, SolarGame.gameState);
        Phone.waitFor("the stage to clear", () -> SolarGame.gameState == SolarGame.STATE_STAGE_CLEAR);
        int score = game.score, hitPoints = game.player.hitPoints;
        Phone.waitFor("the bonus", () -> SolarGame.stageTimer > 40);
        assertTrue("hit points turn into score", game.score > score && game.player.hitPoints < hitPoints);

        waitForStage(2, "Venus");
        // The key starts stage 2, whose clock is then run out at once.
        Phone.press(Phone.SELECT);
        runOutOfTime();
        waitForStage(1, "Mercury");
    }
}
