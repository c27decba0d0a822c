package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import Engine.Midlet;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM (one game a JVM: surefire
 * forks one for each test class) and presses its keys.
 */
final class Game {
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;

    private Game() {
    }

    /** starts the program and waits for the title menu */
    static MainCanvas start() {
        if (Midlet.canvas == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--device", "game240x320/device.xml", "Engine.Midlet"});
        }
        waitFor("the title menu", Game::atTitle);
        pause(300);
        return Midlet.canvas;
    }

    static MainCanvas canvas() {
        return Midlet.canvas;
    }

    static ScriptScene script() {
        return Midlet.canvas.scriptScene;
    }

    static boolean atTitle() {
        MainCanvas canvas = Midlet.canvas;
        return canvas != null && canvas.scriptScene != null && canvas.scriptScene.activeState == 0
                && canvas.menuScreen != null && MainCanvas.getCurrentScreen(canvas) == canvas.scriptScene
                && !MainCanvas.isSwitching(canvas);
    }

    /** waits until nothing runs: no script, box, transition or battle step */
    static void idle() {
        waitFor("the game to settle", () -> script().activeEvents <= 0 && script().eventDepth <= 0
                && script().session.isActive() && !MainCanvas.isSwitching(canvas()));
        pause(200);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** presses a game action (Canvas.UP, ...) or a soft key code, long enough for a frame to see it */
    static void press(int key) {
        int code = key == LEFT_SOFT || key == RIGHT_SOFT ? key : Midlet.canvas.getKeyCode(key);
        Midlet.canvas.keyPressed(code);
        pause(180);
        Midlet.canvas.keyReleased(code);
        pause(180);
    }

    static void fire() {
        press(Canvas.FIRE);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
