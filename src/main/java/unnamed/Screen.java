/*
 * Base class for the screens a MainCanvas shows. Every hook is a no-op or returns false, so
 * subclasses override only what they need. canvas must be assigned before keyAction is called,
 * because keyAction maps raw key codes through the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
   public MainCanvas canvas;
   public byte id = -1;

   public final int keyAction(int keyCode) {
      return this.canvas.getGameAction(keyCode);
   }

   public boolean drawExtra(Graphics g) {
      return false;
   }

   public boolean drawMenu(Graphics g) {
      return false;
   }

   public boolean drawItem(Graphics g, int index, Object item, int x, int y) {
      return false;
   }

   public boolean drawCaption(Graphics g, String text) {
      return false;
   }

   public void onKey(int keyCode) {
   }

   public void onKeyRelease(int keyCode) {
   }

   public void onShow() {
   }

   public void onHide() {
   }

   public void onResume() {
   }

   public void onPause() {
   }

   public void update() {
   }

   public void paint(Graphics g) {
   }

   /** May this screen paint itself while the program is busy? */
   public boolean isVisible(Graphics g) {
      return false;
   }

   public static final void drawChar(Graphics g, char code, int x, int y) {
      // Skips the ASCII space and the full-width space 12288 (U+3000), and draws everything else
      // one pixel higher with TOP | LEFT anchoring.
      if (code != ' ' && code != 12288) {
         g.drawChar(code, x, y - 1, 20);
      }
   }
}
