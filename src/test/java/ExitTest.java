import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheGameLoopAndDestroysTheMidlet() throws Exception {
        Phone.startAtMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);

        Phone.waitFor("the game loop to end", () -> !SolarGame.running);
        Phone.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != MyShotMidlet.instance);
    }
}
