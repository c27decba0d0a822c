package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The game menu over the map: status, equipment, items, system menu. */
public class GameMenuTest {
    private static MenuController menu() {
        return (MenuController) Game.field(Game.canvas().settingsScreen, "menu");
    }

    private static void openMenu() {
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the game menu", () -> Game.script().activeState == 1 && menu() != null);
        Game.pause(200);
    }

    /** moves the cursor down to an entry and chooses it */
    private static void choose(int entry) {
        for (int i = 0; i < entry; i++) {
            Game.press(Canvas.DOWN);
        }
        Game.fire();
    }

    private static Unit hero() {
        return (Unit) Game.script().activeActors.elementAt(0);
    }

    @Test
    public void theMenuOpensOverTheMapAndGoesBackLevelByLevel() {
        Game.newGame();
        openMenu();
        assertEquals(1, menu().level);
        choose(0);
        choose(0);
        assertEquals(7, menu().level);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(4, menu().level);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, menu().level);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the map", () -> Game.script().activeState == 4);
    }

    @Test
    public void equippingAndTakingOffChangeTheStat() {
        Game.newGame();
        Game.run("item;23;1");
        openMenu();
        choose(1);              // 角色装备
        choose(0);              // the hero
        choose(0);              // 武器
        choose(1);              // 铜剑, after 卸下装备
        Game.pause(200);
        assertEquals(23, hero().equipment[0]);
        assertEquals(5, hero().getStat(6, 3));
        assertEquals(1, ResourceCache.getItem(23).equippedCount);
        assertEquals(5, menu().level);

        choose(0);              // 武器
        choose(0);              // 卸下装备
        Game.pause(200);
        assertEquals(0, hero().equipment[0]);
        assertEquals(0, hero().getStat(6, 3));
        assertEquals(0, ResourceCache.getItem(23).equippedCount);
    }

    @Test
    public void anItemUsedOnAMemberHealsAndLeavesTheStock() {
        Game.newGame();
        Game.run("state;10;-1");
        openMenu();
        choose(2);              // 使用物品
        choose(0);              // 药草
        choose(0);              // the hero
        Game.pause(200);
        assertEquals(40, hero().getStat(3, 0));
        assertEquals(1, ResourceCache.getItem(20).count);
    }

    @Test
    public void theSystemMenuReturnsToTheTitleAfterItsConfirmation() {
        Game.newGame();
        openMenu();
        choose(4);              // 系统菜单
        choose(4);              // 返回主菜单
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, Game.script().activeState);
        choose(0);              // 返回主菜单 again (the cursor stayed)
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the title", Game::atTitle);
    }
}
