package unnamed;

import java.util.TimerTask;

/**
 * The timer of MainCanvas: counts its ticks and, once a key has been pressed on the pause
 * screen, lets the game go on.
 */
final class TickTask extends TimerTask {
    private final MainCanvas canvas;

    TickTask(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * This runs on the Timer's thread, not the event thread.
     */
    public final void run() {
        MainCanvas.incrementTickCount(canvas);
        // State 4 means a key was pressed on the pause screen.
        if (MainCanvas.getState(canvas) == 4) {
            MainCanvas.setState(canvas, (byte) 0);
        }
    }
}
