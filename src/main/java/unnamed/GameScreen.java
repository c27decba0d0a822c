/*
 * Draws and drives a card shop screen that either buys or sells depending on the static buying
 * flag. onShow builds a two-level menu, cards at level 1 and a two-entry confirm list at level 2,
 * and onHide drops it. update acts on input only while the script session is idle: a level-1 cmd 3
 * switches the scene state, and confirming cursor 0 at level 2 moves money in scriptScene and
 * stock in ResourceCache. paint and drawItem render that shared money and stock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public  final class GameScreen extends Screen {
	/**
	 * Static, so it must be set before the screen is shown; drawing, onShow and update all branch
	 * on it.
	 */
	public static boolean buying = true;

	private Vector pending = null;

	public Vector cards = new Vector();
	
	private MenuController controller = null;
	
	private TiledImage moneyIcon;

	/**
	 * Returns true only after drawing a level-1 card row; at level 2 while selling it draws the
	 * resale price label instead.
	 */
	public final boolean drawItem(Graphics g, int index, Object user, int x, int y) {
		
		g.setClip(0, 0, 240, 320);
		// Integer division gives a vertical offset of 4.
		int off = 9 / 2;
		if (controller.level == 1) {
			Card card = (Card) user;
			int[] view = DrawUtil.drawItemIcon(g, x, y, card);
			// Centres the name in the 180-pixel row after subtracting four icon widths plus 22,
			// less the view[2] value returned for the drawn icon.
			DrawUtil.drawText(g, card.name, x + ((180 - ((DrawUtil.iconW << 2) + 12 + 10 - view[2]) - DrawUtil.textWidth(card.name))) / 2, y);
			int cost;
			if (buying) {
				cost = card.cost;
				this.moneyIcon.drawTile(g, 0, x + 180 - 10 - 1 - 2 - this.moneyIcon.getTileWidth(), y + off);
			} else {
				// Selling shows the unequipped copies; a negative result is clamped to 0 below.
				cost = card.count - card.equippedCount;
			}
			if (cost < 0) cost = 0;
			DrawUtil.drawNumber(g, "system_11", x + 180 - 10 - this.moneyIcon.getTileWidth() - 4, y + off, cost, !buying, false);
			return true;
		}
		if (controller.level == 2 && !buying) {
			Card card = (Card) controller.selectedAt(1);
			// Resale price is half the cost with integer division, so cost 15 shows 7, matching
			// the credit given in update.
			String cost = DrawUtil.menuTexts[13] + (card.cost / 2);
			DrawUtil.drawLabel(g, cost);
			ResourceCache.getImage("system_12").drawTile(g, 0, 5 + DrawUtil.textWidth(cost), 288 + 13 + 2);
		}
		return false;
	}

	private static final short[] sortKeys = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};

	private void removeEmpty() {
		ResourceCache.filterStock(sortKeys, cards, 2);

		for(int i = 0; i < cards.size(); ++i) {
			Card card = (Card) cards.elementAt(i);
			
			if (card.count == card.equippedCount) {
				// Decrementing i keeps the loop on the element that shifted into the removed slot.
				cards.removeElementAt(i--);
			}
		}
	}

	public final void paint(Graphics g) {
		this.canvas.sceneState.paint(g);
		if (controller.level != 2) {
			controller.paint(this, g, 5, 180);
		} else {
			controller.paint(this, g, 2, -1);
		}
		
		// The money box is six icon widths plus 12 wide and anchored to the right edge at x 240.
		int w = 6 * DrawUtil.iconW + 12;
		DrawUtil.drawBox(g, 240 - w, 5, w, 16, DrawUtil.colors);
		
		g.setColor(0xffffff);
		
		DrawUtil.drawNumber(g, "system_11", 224, 9, this.canvas.scriptScene.money, false, false);
		this.moneyIcon.drawTile(g, 0, 226, 7);
		if (ScriptScene.confirmImage != null) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(ScriptScene.confirmImage, 240 - ScriptScene.confirmImage.getWidth(), 320 - ScriptScene.confirmImage.getHeight(), 20);
		}
		if (ScriptScene.tokImage != null) {
			g.drawImage(ScriptScene.tokImage, 0, 320 - ScriptScene.tokImage.getHeight(), 20);
		}
		
	}

	public final boolean isVisible(Graphics g) {
		return true;
	}

	public final void onShow() {
		try {
			this.pending = new Vector();
			// The array is indexed by menu level: index 1 lists the cards, index 2 the confirm
			// entries.
			this.controller = new MenuController(new Vector[]{null, this.cards, this.pending});
			DrawUtil.fillMenu(this.pending, new String[]{DrawUtil.menuTexts[14], DrawUtil.menuTexts[15]}, null);
			this.moneyIcon = ResourceCache.getImage("system_12");
			this.controller.reset();
			// Selling hides cards whose every copy is equipped.
			if (!buying) {
				this.removeEmpty();
			}
		} catch (Exception e) {
			MainCanvas.ignore(e);
		}
	}

	public final void onHide() {
		this.pending = null;
		this.controller = null;
		this.moneyIcon = null;
	}

	public final void update() {
		// Input waits while the script session is busy.
		if (!this.canvas.scriptScene.session.isIdle()) return;
		int cmd = this.controller.handleInput();
		if (this.controller.level == 1 && cmd == 3) {
			this.canvas.scriptScene.switchState(4);
		} else if (this.controller.level == 2 && cmd == 2) {
			if (this.controller.cursor == 0) {
				Card item = (Card) this.controller.selectedAt(1);
				if (buying) {
					if (this.canvas.scriptScene.money >= item.cost) {
						boolean manip = false;
						if (item.script != null) {
							// Scans the script as pairs; the first pair starting with 64 enqueues
							// a trigger with its second entry and replaces the purchase, so no
							// money is taken and no stock is added.
							for(int i = 0; i < item.script.length; i += 2) {
								if (item.script[i] == 64) {
									manip = true;
									this.canvas.scriptScene.enqueueCommands(new String[]{"trigger", "" + item.script[i+1]}, true);
									break;
								}
							}
						}
						if (manip) {
							this.controller.backSteps = 1;
							return;
						}

						// A false result from addStock charges the cost; true leaves money
						// unchanged and shows message 16.
						if (!ResourceCache.addStock(item.id, 1)) {
							this.canvas.scriptScene.money -= item.cost;
						} else {
							this.canvas.scriptScene.showMessage(-1, DrawUtil.menuTexts[16], null, true);
						}
					} else {
						this.canvas.scriptScene.showMessage(-1, DrawUtil.menuTexts[17], null, true);
					}
				} else {
					// Credits half the cost before taking one copy out of stock; removeEmpty then
					// drops cards left with no free copies.
					this.canvas.scriptScene.money += item.cost / 2;

					ResourceCache.addStock(item.id, -1);
					this.removeEmpty();
				}
			}
			// Any level-2 confirm steps back one level, including cursor positions other than 0.
			this.controller.backSteps = 1;
		}
	}
}
