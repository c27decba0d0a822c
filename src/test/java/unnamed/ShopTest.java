/*
 * Buys and sells at the merchant from a new game with 100 money and 2 herbs. openShop faces the
 * merchant, answers its question and waits for shop state 2. confirm then picks the entry under
 * the cursor and 确定.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The merchant's shop: buy and sell. */
public class ShopTest {
    /** talks to the merchant and picks "buy" (0) or "sell" (1) */
    private static void openShop(int choice) {
        Game.place(16, 10, 0);
        Game.fire();
        Session box = Game.script().session;
        Game.waitFor("the merchant's question", () -> box.active && !box.typing && box.choices != null);
        // RIGHT moves the question's cursor from 买 to 卖.
        if (choice == 1) {
            Game.press(Canvas.RIGHT);
        }
        Game.fire();
        Game.waitFor("the shop", () -> Game.script().activeState == 2);
        Game.pause(300);
    }

    /** the entry under the cursor, then "确定" */
    private static void confirm() {
        Game.fire();
        Game.fire();
    }

    @Test
    public void buyingWithEnoughMoney() {
        Game.newGame();
        openShop(0);
        confirm();
        // The first entry, the herb at a price of 10, leaves 90 money and 3 herbs.
        assertEquals(90, Game.script().money);
        assertEquals(3, ResourceCache.getItem(20).count);

        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the map", () -> Game.script().activeState == 4);
    }

    @Test
    public void buyingIsRefusedWithTooLittleMoneyOrAFullStock() {
        Game.newGame();
        Game.script().money = 5;
        openShop(0);
        confirm();
        Game.waitFor("the message", () -> Game.script().session.active);
        assertEquals("金钱不足", Game.script().session.text);
        assertEquals(5, Game.script().money);
        assertEquals(2, ResourceCache.getItem(20).count);
        Game.idle();

        Game.script().money = 50;
        // Two plus 97 makes 99 herbs, and there the purchase is refused even with money to spare.
        ResourceCache.addStock(20, 97);
        confirm();
        Game.waitFor("the message", () -> Game.script().session.active);
        assertEquals("物品已满", Game.script().session.text);
        assertEquals(50, Game.script().money);
        assertEquals(99, ResourceCache.getItem(20).count);
    }

    @Test
    public void sellingOneAtHalfPrice() {
        Game.newGame();
        openShop(1);
        confirm();
        // Selling one herb at half of its price of 10 brings 5, for 105 money and one herb left.
        assertEquals(105, Game.script().money);
        assertEquals(1, ResourceCache.getItem(20).count);
    }
}
