import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HighScoreTest {
    @Test
    public void aBeatenHighScoreIsSavedAtGameOverAndReadAtTheNextStart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        SolarGame game = Phone.startAtMenu("--rms", "file");
        Phone.newGame();

        game.score = 2345;
        game.lives = 1;
        Phone.killPlayer();
        Phone.waitFor("the game over text", () -> SolarGame.gameOverTimer > 20);
        Phone.press(Phone.SELECT);
        assertEquals(2345, game.highScore);

        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the MIDlet to end", () -> !SolarGame.running);
        assertEquals(2345, Phone.start("--rms", "file").highScore);
    }
}
