/*
 * Chooses Exit from the menu and waits until the emulator's current MIDlet is no longer this
 * game's instance.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheGameLoopAndDestroysTheMidlet() throws Exception {
        Phone.startAtMenu();
        Phone.exit();
        Phone.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != MyShotMidlet.instance);
    }
}
