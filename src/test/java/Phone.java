/*
 * Starts MyShotMidlet in MicroEmulator's Headless host, the way the emulator starts it, and
 * drives the game's canvas through keyPressed and keyReleased. The pom runs every test class in a
 * JVM of its own, so each class gets the freshly started MIDlet that a phone would give it.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static SolarGame game;

    /** Starts the MIDlet and waits until its main menu has opened. */
    static SolarGame start(String... hostOptions) throws Exception {
        String[] args = new String[hostOptions.length + 3];
        System.arraycopy(hostOptions, 0, args, 0, hostOptions.length);
        args[hostOptions.length] = "--appclassloader";
        args[hostOptions.length + 1] = "system";
        args[hostOptions.length + 2] = "MyShotMidlet";
        SolarGame previous = MyShotMidlet.canvas;
        Headless.main(args);
        // player is the last thing initResources makes before it opens the menu
        waitFor("the main menu", () -> MyShotMidlet.canvas != previous && MyShotMidlet.canvas.player != null
            && SolarGame.gameState == SolarGame.STATE_MENU);
        game = MyShotMidlet.canvas;
        return game;
    }

    /** Starts the MIDlet and skips the menu's intro. */
    static SolarGame startAtMenu(String... hostOptions) throws Exception {
        start(hostOptions);
        press(RIGHT_SOFT);
        return game;
    }

    /** From the main menu's first entry, starts a new game and waits until stage 1 is played. */
    static void newGame() throws Exception {
        press(SELECT);
        waitFor("the stage to load", () -> SolarGame.gameState == SolarGame.STATE_LOADING && SolarGame.loadProgress == 100);
        Thread.sleep(100);
        press(SELECT);
        waitFor("the stage to start", () -> SolarGame.gameState == SolarGame.STATE_PLAYING);
    }

    /** A press long enough for the game loop to read it once. */
    static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 120);
        Thread.sleep(60);
    }

    static void hold(int keyCode, int millis) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(millis);
        game.keyReleased(keyCode);
    }

    static void pressStar(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(Canvas.KEY_STAR);
        }
    }

    /** Steps right through the main menu until the given entry is chosen. */
    static void chooseMenuEntry(int index) throws InterruptedException {
        while (SolarGame.menuIndex != index) {
            press(RIGHT);
        }
    }

    /** Chooses Exit, the entry left of New Game, from the main menu, and waits for the game loop to end. */
    static void exit() throws InterruptedException {
        chooseMenuEntry(0);
        press(LEFT);
        press(SELECT);
        waitFor("the game loop to end", () -> !SolarGame.running);
    }

    /** Puts a copy of the template on the player, in the last actor slot, as the game spawns one. */
    static Sprite placeOnPlayer(int type) {
        Sprite actor = game.actors[game.actors.length - 1];
        actor.copyFrom(game.templates[type]);
        actor.setPosition(game.player.posX, game.player.posY);
        actor.setVelocity(0, 0);
        actor.pause = 0;
        return actor;
    }

    /** The number of actors of a kind, and of a state unless state is negative. */
    static int count(int kind, int state) {
        int n = 0;
        for (Sprite actor : game.actors) {
            if (actor.kind == kind && (state < 0 || actor.state == state)) {
                n++;
            }
        }
        return n;
    }

    /** Kills the player with an enemy bullet, as handleEnemyContact does, and waits for the explosion. */
    static void killPlayer() throws Exception {
        waitFor("a player who can be hit", () -> game.player.kind == 1 && game.player.state == 0);
        game.player.hitPoints = 1;
        placeOnPlayer(SolarGame.TYPE_ENEMY_SHOT);
        waitFor("the player to explode", () -> game.player.kind == 10);
    }

    static Object privateField(String name) throws Exception {
        Field field = SolarGame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
