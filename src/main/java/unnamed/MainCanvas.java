/*
 * Acts as the single Canvas that owns up to ten Screen objects and passes paint, key and
 * visibility events to the current one. A switch goes through showScreenById: it sets switching,
 * hides the old screen, makes the target current and starts a ScreenLoader thread given this
 * canvas. While switching, a pending id or busy is set, paint shows a loading message and key
 * events are dropped. hideNotify moves state to 3, where paint shows a "press any key" prompt and
 * the next key press only moves state to 4. The static accessors at the end read and write these
 * private flags for code outside the instance.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main canvas of the program.
 *
 * All screens are registered and switched here.
 */
public final class MainCanvas extends Canvas {
    /**
     * The same small system font is used here and by HelpPanel for measuring and drawing text.
     */
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int keyCount = 0;
    public GameMenuPanel gameMenuPanel;
    public GameScreen gameScreen;
    public SceneState sceneState;
    public BattleScreen battleScreen;
    public MenuScreen menuScreen;
    public ScriptScene scriptScene;
    private StartScreen startScreen;
    public HelpPanel helpPanel;
    private Timer timer = null;
    private int key = 0;
    private byte tickCount = 0;
    private long lastTime = 0L;
    private long frameCount = 0L;
    private long checkTime = 0L;
    /**
     * The slot index is the screen's id: addScreen writes i into Screen.id, and showScreenById
     * searches by that id.
     */
    private Screen[] screens = new Screen[10];
    private Screen currentScreen = null;
    private Screen nextScreen = null;
    /**
     * Both the loop thread and the tick task are created with this canvas, but neither runs until
     * start().
     */
    private Thread loopThread = new GameLoop(this);
    private TimerTask tickTask = new TickTask(this);

    private byte state = 0;
    private boolean switching = false;
    private boolean screenLocked = false;
    private boolean paused = false;
    private boolean busy = false;
    private boolean running = true;

    /**
     * Replaces the script scene with a new instance. It finds the slot whose id matches, hides and
     * frees that screen, resets all switching flags and clears ResourceCache. It then registers
     * and shows a new ScriptScene.
     */
    public final void reloadScreen() {
        try {
            // busy makes paint show the loading message and makes the key handlers ignore input
            // while the scene is rebuilt.
            setBusy(true);
            Thread.sleep(30L);

            byte id = scriptScene.id;
            try {
                if (id <= screens.length) {
                    int ix;
                    // If no slot matches, ix ends at 10, the index exception is swallowed by the
                    // inner catch, and the reload goes on.
                    for (ix = 0; ix < 10; ++ix)
                        if (screens[ix] != null && screens[ix].id == id)
                            break;
                    if (screens[ix] != null) {
                        screens[ix].onHide();
                        screens[ix] = null;
                        System.gc();
                    }
                }
            } catch (Exception ignored) {}

            currentScreen = null;
            pendingScreenId = -1;
            screenLocked = false;
            // switching must be false here, or the showScreen call below would return at once.
            switching = false;
            nextScreen = null;
            ResourceCache.clearAll();
            System.gc();
            Thread.sleep(10L);

            scriptScene = new ScriptScene();
            // addScreen fills the lowest empty slot, so the new scene takes that slot's index as
            // its id.
            addScreen(scriptScene);
            showScreen(scriptScene);
            setBusy(false);
        } catch (Exception ignored) {}
    }

    public MainCanvas() {
        setFullScreenMode(true);
        for (byte i = 0; i < screens.length; i = (byte) (i + 1))
            screens[i] = null;
        state = 0;

        painting = false;
    }

    /**
     * Registers a screen in the first empty slot and gives it that slot's index as id plus a
     * reference back to this canvas. When all ten slots are full, the exception is swallowed and
     * the screen stays unregistered.
     */
    private void addScreen(Screen ui) {
        try {
            byte i;
            for (i = 0; i < screens.length; ++i)
                if (screens[i] == null) {
                    screens[i] = ui;
                    screens[i].id = i;
                    screens[i].canvas = this;
                    break;
                }
            if (i >= screens.length)
                throw new IndexOutOfBoundsException("UI's Index Error " + i);
        } catch (Exception ignored) {}
    }

    /**
     * The screen must already be registered through addScreen, because only its id is used.
     */
    public final void showScreen(Screen screen) {
        showScreenById(screen.id);
    }

    /**
     * -1 means no deferred switch. Any other value is a target saved while screenLocked was set,
     * and paint and the key handlers stay blocked until it is cleared.
     */
    private byte pendingScreenId = -1;

    private void showScreenById(byte targetId) {
        try {
            // A request that comes in while a switch is running is dropped, not queued.
            if (switching) return;
            if (screenLocked) {
                pendingScreenId = targetId;
                return;
            }
            switching = true;

            int idx = 0;

            for (int i = 0; i < screens.length; ++i) {
                if (screens[i] == null || screens[i].id != targetId) continue;
                idx = i;
                nextScreen = screens[i];
                loading = true;
                Thread.sleep(30L);
                break;
            }

            // The old screen gets onHide before the new one is handed to the loader thread.
            if (currentScreen != null) {
                currentScreen.onHide();
                currentScreen = null;
                System.gc();
            }

            if (screens[idx] == null)
                throw new NullPointerException("UI's ID is Null");
            currentScreen = null;
            currentScreen = screens[idx];

            (new ScreenLoader(this)).start();
            // Clearing key means a key held through the switch does not block the first press on
            // the new screen.
            key = 0;
        } catch (Exception e) {
            // Resetting the flags after a failure keeps later switches from being blocked forever.
            switching = false;
            loading = false;
            nextScreen = null;
        }
        System.gc();
    }

    private boolean loading = false;
    private boolean alive = true;

    /**
     * Turning busy on repaints right away and yields, so the loading message can appear before a
     * long task starts. Turning it off does not repaint.
     */
    public final void setBusy(boolean b) {
        if (b) {
            loading = true;
            busy = true;
            repaint();
            Thread.yield();
        } else {
            loading = false;
            busy = false;
        }
    }

    public static void ignore(Exception e) {}

    public final void start() {
        timer = new Timer();

        // The tick task first runs after 1 ms and then every 62 ms.
        timer.schedule(tickTask, 1L, 62L);
        loopThread.start();
    }

    public final void stop() {
        // running false makes the key handlers drop input. alive false is exposed through isAlive.
        running = false;

        timer.cancel();
        timer = null;

        tickTask.cancel();
        tickTask = null;
        alive = false;
        loopThread = null;
    }

    /**
     * Guards against re-entering paint. The finally block always clears it, even when a screen's
     * paint throws.
     */
    private boolean painting = false;
    public final void paint(Graphics g) {
        if (painting) return;
        painting = true;
        try {
            g.setFont(defaultFont);
            // The screen paints itself only when no switch is pending or running and the canvas is
            // not busy.
            if (pendingScreenId == -1 && !switching && currentScreen != null && !busy) {
                if (this.state == 3) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(255,255,255);
                    // Anchor 17 is TOP | HCENTER, so the text is centred on x 120.
                    g.drawString("按任意键继续", 120, 152, 17);
                } else
                    currentScreen.paint(g);
            } else if ((!busy || currentScreen == null || !currentScreen.isVisible(g)) && (nextScreen == null || !nextScreen.isVisible(g))) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(255,255,255);
                g.drawString("读取中...", 120, 152, 17);
            }
        } catch (Exception ignored) {
        } finally {
            painting = false;
        }
    }

    public final int getGameAction(int i) {
        // Codes -21 and -22 are turned into 21 and 22, and those are returned as actions instead
        // of going through the platform mapping.
        if (i == -21 || i == -22)
            i = Math.abs(i);
        if (i == 21 || i == 22)
            return i;
        return super.getGameAction(i);
    }

    public final void keyPressed(int i) {
        try {
            // Only one key at a time is handled. key keeps the pressed code until keyReleased
            // clears it, so a second press during that time is ignored.
            if (key != 0) return;
            if (!running) return;
            if (currentScreen == null) return;
            if (switching || pendingScreenId != -1 || busy) return;
            key = i;
            // In state 3, the first key press only moves to state 4 and never reaches the screen.
            if (state == 3) {
                state = 4;
                return;
            }
            currentScreen.onKey(i);
        } catch (Exception ignored) {}
    }

    public final void keyReleased(int i) {
        try {
            // key is cleared before the guards, so even a dropped release lets the next press
            // through.
            key = 0;

            if (!running) return;
            if (currentScreen == null || switching || pendingScreenId != -1 || busy) return;

            if (state != 3)
                currentScreen.onKeyRelease(i);
        } catch (Exception ignored) {}
    }

    public final void hideNotify() {
        if (!running) return;
        // A key still held is released first, so the screen is not left thinking it is down.
        if (key != 0)
            keyReleased(key);
        running = false;
        // The prompt state 3 is not entered when the game was paused through setPaused(true).
        if (!paused)
            state = 3;
        if (currentScreen != null)
            currentScreen.onPause();
    }

    public final void showNotify() {
        // Works only after hideNotify cleared running. state is not reset, so the prompt stays up
        // until a key is pressed.
        if (running) return;
        running = true;
        if (currentScreen != null)
            currentScreen.onResume();

        key = 0;
    }

    public final void setPaused(boolean b) {
        if (paused == b) return;
        paused = b;
    }

    static Screen setNextScreen(MainCanvas canvas, Screen screen) {
        canvas.nextScreen = screen;
        return screen;
    }

    static Screen getCurrentScreen(MainCanvas canvas) {
        return canvas.currentScreen;
    }

    static boolean clearSwitching(MainCanvas canvas) {
        canvas.switching = false;
        return false;
    }

    static byte clearPendingScreen(MainCanvas canvas) {
        canvas.pendingScreenId = -1;
        return -1;
    }

    static boolean clearLoading(MainCanvas canvas) {
        canvas.loading = false;
        return false;
    }

    static boolean isAlive(MainCanvas canvas) {
        return canvas.alive;
    }

    static boolean isLoading(MainCanvas canvas) {
        return canvas.loading;
    }

    static byte getState(MainCanvas canvas) {
        return canvas.state;
    }

    static byte setState(MainCanvas canvas, byte state) {
        canvas.state = state;
        return state;
    }

    /**
     * On an empty table the screens land in slots 0, 1 and 2, in that order. Saved game state is
     * loaded before the start screen is shown.
     */
    static void initScreens(MainCanvas canvas) {
        canvas.startScreen = new StartScreen();
        canvas.scriptScene = new ScriptScene();
        canvas.helpPanel = new HelpPanel();
        canvas.addScreen(canvas.startScreen);
        canvas.addScreen(canvas.scriptScene);
        canvas.addScreen(canvas.helpPanel);
        canvas.scriptScene.loadGameState();
        canvas.showScreen(canvas.startScreen);
    }

    static boolean isRunning(MainCanvas canvas) {
        return canvas.running;
    }

    static boolean isPainting(MainCanvas canvas) {
        return canvas.painting;
    }

    static boolean isSwitching(MainCanvas canvas) {
        return canvas.switching;
    }

    static byte getPendingScreen(MainCanvas canvas) {
        return canvas.pendingScreenId;
    }

    static void switchToScreen(MainCanvas canvas, byte id) {
        canvas.showScreenById(id);
    }

    static boolean setScreenLocked(MainCanvas canvas, boolean locked) {
        canvas.screenLocked = locked;
        return locked;
    }

    static long setLastTime(MainCanvas canvas, long time) {
        canvas.lastTime = time;
        return time;
    }

    static void updateCurrentScreen(MainCanvas canvas) {
        try {
            if (canvas.currentScreen == null) return;
            // Updates are skipped while the paused prompt is showing.
            if (canvas.state == 3) return;
            canvas.currentScreen.update();
        } catch (Exception ignored) {}
    }

    static long incrementFrameCount(MainCanvas canvas) {
        // This is a post-increment, so the caller gets the count from before the increment.
        return canvas.frameCount++;
    }

    static long getLastTime(MainCanvas canvas) {
        return canvas.lastTime;
    }

    static long getCheckTime(MainCanvas canvas) {
        return canvas.checkTime;
    }

    static long resetFrameCount(MainCanvas canvas) {
        canvas.frameCount = 0L;
        return 0L;
    }

    static long setCheckTime(MainCanvas canvas, long time) {
        canvas.checkTime = time;
        return time;
    }

    static byte incrementTickCount(MainCanvas canvas) {
        // tickCount is a byte, so it goes from 127 to -128 as it counts up.
        return canvas.tickCount++;
    }
}
