package unnamed;

/**
 * Shows the screen that MainCanvas switches to: calls its onShow away from the event thread, then
 * ends the switch and takes up a switch that was asked for meanwhile.
 */
final class ScreenLoader extends Thread {
    private final MainCanvas canvas;

    ScreenLoader(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // There may be no screen to show; the switch is still ended below.
        Screen screen = MainCanvas.getCurrentScreen(canvas);
        if (screen != null) {
            screen.onShow();
        }
        MainCanvas.setNextScreen(canvas, null);
        MainCanvas.clearLoading(canvas);
        MainCanvas.clearSwitching(canvas);
        // The pending switch is read only after the switch flags are cleared, so a switch asked
        // for during onShow starts once this one has ended.
        byte pending = MainCanvas.getPendingScreen(canvas);
        if (pending != -1) {
            MainCanvas.clearPendingScreen(canvas);
            MainCanvas.switchToScreen(canvas, pending);
        }
    }
}
