import java.nio.file.Files;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HighScoreTest {
    @BeforeClass
    public static void useAnEmptyHome() throws Exception {
        // The file record store lives under user.home, which the emulator reads once per JVM.
        System.setProperty("user.home", Files.createTempDirectory("phone").toFile().getPath());
    }

    @Test
    public void aBeatenHighScoreIsSavedAtGameOverAndReadAtTheNextStart() throws Exception {
        SolarGame game = Phone.startAtMenu("--rms", "file");
        Phone.newGame();

        game.score = 2345;
        game.lives = 1;
        Phone.killPlayer();
        Phone.waitFor("the game over text", () -> SolarGame.gameOverTimer > 20);
        Phone.press(Phone.SELECT);
        assertEquals(2345, game.highScore);

        Phone.exit();
        assertEquals(2345, Phone.startAtMenu("--rms", "file").highScore);
        Phone.exit();
    }

    @Test
    public void aSaveStoreWithoutItsRecordLeavesTheDefaultHighScore() throws Exception {
        Phone.startAtMenu("--rms", "file");
        // What a save leaves when it fails after the old store was deleted: a store without a record.
        try {
            RecordStore.deleteRecordStore("SolarSave");
        } catch (RecordStoreNotFoundException noScoreSavedYet) {
        }
        RecordStore.openRecordStore("SolarSave", true).closeRecordStore();
        Phone.exit();
        assertEquals(1000, Phone.startAtMenu("--rms", "file").highScore);
        Phone.exit();
    }
}
