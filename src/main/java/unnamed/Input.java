package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state of the program, fed by ScriptScene from the canvas key events.
 *
 * Keys are kept by index: 0 up, 1 down, 2 left, 3 right, 4 fire,
 * 5 left soft key, 6 right soft key.
 */
public final class Input {
    /** game action of each key index */
    private static final int[] ACTIONS = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, 21, 22};
    /** keys held down */
    private static int held;
    /** keys pressed since the last poll */
    private static int pressed;

    public static void clear() {
        held = 0;
        pressed = 0;
    }

    public static void setKey(boolean down, int action) {
        for (int i = 0; i < ACTIONS.length; i++) {
            // An action not in the table is ignored.
            if (ACTIONS[i] == action) {
                if (down) {
                    held |= 1 << i;
                    // A press stays set until poll, even if the key is released first, so a short
                    // tap is not lost.
                    pressed |= 1 << i;
                } else {
                    // A release clears only held, never a press that has not yet been polled.
                    held &= ~(1 << i);
                }
                return;
            }
        }
    }

    /** held: is the key down now; else: was it pressed since the last poll */
    public static boolean isPressed(int index, boolean held) {
        // The parameter hides the field, hence Input.held.
        return ((held ? Input.held : pressed) & (1 << index)) != 0;
    }

    /** the presses of this frame have been handled */
    public static void poll() {
        pressed = 0;
    }
}
