/*
 * Walks the main menu of one MIDlet started once for the whole class. The six entries wrap both
 * ways, Sound and Vibration toggle both their label and their effect, and Controls and About open
 * the help screen on different pages. The tests share the menu state, so each one first steps to
 * the entry it needs.
 */
import java.lang.reflect.Method;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainMenuTest {
    @BeforeClass
    public static void startAtMenu() throws Exception {
        Phone.startAtMenu();
    }

    @Test
    public void leftAndRightStepThroughTheEntriesAndWrapAtBothEnds() throws Exception {
        Phone.chooseMenuEntry(0);
        Phone.press(Phone.LEFT);
        assertEquals("Exit", SolarGame.mainMenuLabels[SolarGame.menuIndex]);
        Phone.press(Phone.RIGHT);
        assertEquals("New Game", SolarGame.mainMenuLabels[SolarGame.menuIndex]);
        // From index 0, six presses right pass through 1 to 5 and then wrap to 0, which is what
        // expected % 6 gives on the last step.
        for (int expected = 1; expected <= 6; expected++) {
            Phone.press(Phone.RIGHT);
            assertEquals(expected % 6, SolarGame.menuIndex);
        }
    }

    @Test
    public void soundAndVibrationToggleTheirLabelAndWhetherTheyAreUsed() throws Exception {
        // playSound is private, so reflection calls it. The null receiver works only because it is
        // static.
        Method playSound = SolarGame.class.getDeclaredMethod("playSound", int.class, boolean.class);
        playSound.setAccessible(true);

        Phone.chooseMenuEntry(1);
        Phone.press(Phone.SELECT);
        assertFalse(SolarGame.soundOn);
        assertEquals("Sound Off", SolarGame.mainMenuLabels[1]);
        playSound.invoke(null, SolarGame.SOUND_ENEMY_DESTROYED, false);
        // With sound off, the call leaves no Sound in currentSound.
        assertNull("no sound plays", Phone.privateField("currentSound"));

        Phone.press(Phone.SELECT);
        assertEquals("Sound On", SolarGame.mainMenuLabels[1]);
        playSound.invoke(null, SolarGame.SOUND_ENEMY_DESTROYED, false);
        // The stub Sound reports 0 only after play, so 0 shows the call played it.
        assertEquals(0, ((Sound) Phone.privateField("currentSound")).getState());

        Phone.chooseMenuEntry(2);
        Phone.press(Phone.SELECT);
        assertFalse(Phone.game.vibrationOn);
        assertEquals("Vibration Off", SolarGame.mainMenuLabels[2]);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.game.vibrationOn);
        assertEquals("Vibration On", SolarGame.mainMenuLabels[2]);
    }

    @Test
    public void controlsAndAboutOpenHelpPagesThatUpDownAndSelectSwitch() throws Exception {
        Phone.chooseMenuEntry(3);
        Phone.press(Phone.SELECT);
        assertEquals(SolarGame.STATE_HELP, SolarGame.gameState);
        // The help screen keeps one page index. Down, up and select move it between pages 0 and 1,
        // and the right soft key goes back to the menu.
        assertEquals("Controls open on the controls page", 0, SolarGame.helpIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, SolarGame.helpIndex);
        Phone.press(Phone.UP);
        assertEquals(0, SolarGame.helpIndex);
        Phone.press(Phone.SELECT);
        assertEquals(1, SolarGame.helpIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(SolarGame.STATE_MENU, SolarGame.gameState);

        Phone.chooseMenuEntry(4);
        Phone.press(Phone.SELECT);
        assertEquals("About opens on the about page", 1, SolarGame.helpIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(SolarGame.STATE_MENU, SolarGame.gameState);
    }
}
