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
    /**
     * Soft keys are raw key codes; press() passes them through without mapping.
     */
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;

    private Game() {
    }

    /** starts the program (or resets a running game, as command reset does) and waits for the title menu */
    static MainCanvas start() {
        if (Midlet.canvas == null) {
            // Only the first call starts the host; later ones reset the game unless it is already
            // at the title.
            Headless.main(new String[]{"--usesystemclassloader", "--device", "game240x320/device.xml", "Engine.Midlet"});
        } else if (!atTitle()) {
            Midlet.canvas.reloadScreen();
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
        // An array lets the lambda move the start time. The game must stay settled for 300 ms
        // without a break.
        long[] since = {System.currentTimeMillis()};
        waitFor("the game to settle", () -> {
            if (!settled()) {
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 300;
        });
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The wait gives up after 20 seconds, polling every 20 ms.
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
        MainCanvas canvas = Midlet.canvas;
        // Soft keys and character codes from '0' up pass as they are; game actions are mapped to
        // this device's key codes.
        int code = key == LEFT_SOFT || key == RIGHT_SOFT || key >= '0' ? key : canvas.getKeyCode(key);
        canvas.keyPressed(code);
        pause(180);
        canvas.keyReleased(code);
        pause(180);
    }

    /** from the title, "new game": event 0 sets the party up and loads scene 1 */
    static SceneState newGame() {
        start();
        idle();
        // Entry 0 is "new game".
        while (((MenuController) field(canvas().menuScreen, "menuList")).cursor != 0) {
            press(Canvas.UP);
        }
        fire();
        waitFor("the map of scene 1", () -> script().activeState == 4 && canvas().sceneState.sceneId == 1
                && canvas().sceneState.scriptActor(0) != null);
        idle();
        return canvas().sceneState;
    }

    static boolean settled() {
        ScriptScene script = script();
        return script.activeEvents <= 0 && script.eventDepth <= 0 && script.session.isIdle() && script.waitCounter == 0
                && ((UnitQueue) field(script, "scriptStack")).list.size() == 0 && !MainCanvas.isSwitching(canvas());
    }

    /** pages every message box that waits for a key, until the game settles */
    static void talkThrough() {
        // The wait gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!settled()) {
            Session box = script().session;
            if (box.active && !box.typing && !box.isCommand) {
                fire();
            }
            pause(50);
            if (System.currentTimeMillis() > end) {
                fail("a script did not end");
            }
        }
        idle();
    }

    /** the first party member */
    static Unit hero() {
        return (Unit) script().activeActors.elementAt(0);
    }

    /** the game menu over the map (left soft key) */
    static MenuController openMenu() {
        press(LEFT_SOFT);
        waitFor("the game menu", () -> script().activeState == 1 && field(canvas().gameMenuPanel, "menu") != null);
        pause(200);
        return (MenuController) field(canvas().gameMenuPanel, "menu");
    }

    /** moves the cursor down to an entry of a menu and chooses it */
    static void choose(int entry) {
        for (int i = 0; i < entry; i++) {
            press(javax.microedition.lcdui.Canvas.DOWN);
        }
        fire();
    }

    static Actor player() {
        return canvas().sceneState.scriptActor(0);
    }

    /** runs script commands, each written as its words separated by ';' */
    static void run(String... commands) {
        Object[] script = new Object[commands.length];
        for (int i = 0; i < commands.length; i++) {
            // A limit of -1 keeps trailing empty words: "a;;" gives {"a", "", ""}.
            script[i] = commands[i].split(";", -1);
        }
        script().enqueueCommands(script, false);
        pause(200);
        idle();
    }

    /** the player on a tile, facing a direction (0 up, 1 right, 2 down, 3 left) */
    static void place(int x, int y, int direction) {
        run("msprite;0;" + x + ";" + y + ";" + direction);
    }

    /** a private field of a screen */
    static Object field(Object owner, String name) {
        try {
            // Only fields declared on the object's own class are found, not those of a superclass.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void fire() {
        press(Canvas.FIRE);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes unchecked, so the lambdas and tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
