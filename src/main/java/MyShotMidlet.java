/*
 * Starts the game: the constructor stores this MIDlet and a new SolarGame canvas in static fields
 * and makes that canvas the current screen; the lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyShotMidlet extends MIDlet {
    static MyShotMidlet instance;
    static SolarGame canvas;

    public MyShotMidlet() {
        instance = this;
        canvas = new SolarGame(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startApp() {}

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
}
