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

        exit();
        assertEquals(2345, Phone.startAtMenu("--rms", "file").highScore);
        exit();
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
        exit();
        assertEquals(1000, Phone.startAtMenu("--rms", "file").highScore);
        exit();
    }

    /** Chooses Exit, the entry left of New Game, from the main menu. */
    private static void exit() throws Exception {
        Phone.chooseMenuEntry(0);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the MIDlet to end", () -> !SolarGame.running);
    }
}
