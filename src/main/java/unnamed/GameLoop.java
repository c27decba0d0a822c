package unnamed;

/**
 * The game loop: sets the screens up, then updates and paints the current screen at the frame
 * rate of set.prm (16 frames a second when it names none); not while a screen is loading, whose
 * onShow runs on its own thread.
 */
final class GameLoop extends Thread {
    private final MainCanvas canvas;

    GameLoop(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        MainCanvas.initScreens(canvas);
        while (MainCanvas.isAlive(canvas)) {
            // The frame's start time, used to find how long this frame has taken.
            long start = MainCanvas.setLastTime(canvas, System.currentTimeMillis());
            if (!MainCanvas.isLoading(canvas)) {
                MainCanvas.updateCurrentScreen(canvas);
            }
            // Loading is checked again because update may have started a load. A screen being
            // loaded is never painted.
            if (!MainCanvas.isLoading(canvas)) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            MainCanvas.incrementFrameCount(canvas);
            DrawUtil.frameCount++;
            // Frame length 1000 / fps, or 62 ms (about 16 a second) when fps is 0. With fps 20 and
            // 30 ms spent, the wait is 20 ms.
            long wait = (DrawUtil.fps > 0 ? 1000 / DrawUtil.fps : 62) - (System.currentTimeMillis() - start);
            try {
                // At least 1 ms, even after a late frame, so that other threads get to run.
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                return;
            }
        }
    }
}
