/*
 * Drives the in-game menu from a fresh new game and checks the menu's level, the hero's equipment
 * and stats, item counts and the script state. Each test opens the menu and picks entries by
 * index, so every index below depends on the order of the menu's entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game menu over the map: status, equipment, items, system menu. */
public class GameMenuTest {
    /**
     * Reads the panel's menu field so the tests can see how deep the menu is.
     */
    private static MenuController menu() {
        return (MenuController) Game.field(Game.canvas().gameMenuPanel, "menu");
    }



    @Test
    public void theMenuOpensOverTheMapAndGoesBackLevelByLevel() {
        Game.newGame();
        Game.openMenu();
        assertEquals(1, menu().level);
        Game.choose(0);
        Game.choose(0);
        // Two picks take the menu from level 1 to 7, and each right soft key steps back from 7 to
        // 4 to 1, before the last one leaves for the map.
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
        Game.openMenu();
        Game.choose(1);              // 角色装备
        Game.choose(0);              // the hero
        Game.choose(0);              // 武器
        Game.choose(1);              // 铜剑, after 卸下装备
        Game.pause(200);
        assertEquals(23, Game.hero().equipment[0]);
        // The copper sword's bonus of 5 shows as stat 6 of the hero, and its equipped count
        // becomes 1. After unequipping, both fall back to 0.
        assertEquals(5, Game.hero().getStat(6, 3));
        assertEquals(1, ResourceCache.getItem(23).equippedCount);
        assertEquals(5, menu().level);

        Game.choose(0);              // 武器
        Game.choose(0);              // 卸下装备
        Game.pause(200);
        assertEquals(0, Game.hero().equipment[0]);
        assertEquals(0, Game.hero().getStat(6, 3));
        assertEquals(0, ResourceCache.getItem(23).equippedCount);
    }

    @Test
    public void anItemUsedOnAMemberHealsAndLeavesTheStock() {
        Game.newGame();
        Game.run("state;10;-1");
        Game.openMenu();
        Game.choose(2);              // 使用物品
        Game.choose(0);              // 药草
        Game.choose(0);              // the hero
        Game.pause(200);
        // The herb's 30 added to the 10 left by the state command gives 40 HP, and the stock drops
        // from 2 to 1.
        assertEquals(40, Game.hero().getStat(3, 0));
        assertEquals(1, ResourceCache.getItem(20).count);
    }

    @Test
    public void theSystemMenuReturnsToTheTitleAfterItsConfirmation() {
        Game.newGame();
        Game.openMenu();
        Game.choose(4);              // 系统菜单
        Game.choose(4);              // 返回主菜单
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, Game.script().activeState);
        Game.choose(0);              // 返回主菜单 again (the cursor stayed)
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the title", Game::atTitle);
    }
}
