/*
 * Paints the MIDlet-Name property centred on a black 240 by 320 screen, counts update calls from
 * onShow and, on the twentieth, switches to the script scene.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;

/**
 * The start screen: the game's name for a moment, then the game (ScriptScene).
 */
final class StartScreen extends Screen {
    private int frames;

    public final void onShow() {
        frames = 0;
    }

    public final void update() {
        // Only equality triggers the switch, so showScreen runs once for each showing, since
        // onShow resets the count.
        if (++frames == 20) {
            canvas.showScreen(canvas.scriptScene);
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        String name = Midlet.getProperty("MIDlet-Name");
        g.drawString(name == null ? "" : name, 120, 152, Graphics.TOP | Graphics.HCENTER);
    }
}
