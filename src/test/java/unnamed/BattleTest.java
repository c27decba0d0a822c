/*
 * Drives fights through the script command fight and the battle menu keys, then checks the rules
 * by their results: money, experience, HP, MP, item stock, escape and levels. fight queues the
 * command, and waitForCommand blocks until a party member's command menu is up with no message box
 * busy. attackUntilTheEnd keeps pressing FIRE until the battle state is left and the game settles.
 * The last test calls Unit methods directly to check the damage formula.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Scripted fights and the battle rules. */
public class BattleTest {
    private static BattleScreen battle() {
        return Game.canvas().battleScreen;
    }


    /** a fight from a script: escape allowed, x; after a loss y 1 resets, 0 returns with result 0 */
    private static void fight(String escape, String reset, String enemy) {
        Game.script().enqueueCommands(new String[]{"fight", escape, reset, "2", "1", enemy}, false);
        waitForCommand();
    }

    /** the battle's command menu for a party member */
    private static void waitForCommand() {
        // State 3 is the battle; a selected unit with an idle session means the command menu waits
        // for keys, and the pause lets it take them.
        Game.waitFor("the battle menu", () -> Game.script().activeState == 3 && Game.field(battle(), "selectedUnit") != null
                && Game.script().session.isIdle());
        Game.pause(200);
    }

    /** FIRE on every menu and message until the battle is over and the map is back */
    private static void attackUntilTheEnd() {
        Game.waitFor("the end of the battle", () -> {
            // FIRE is pressed only when no box is open or the box is neither typing nor a command
            // prompt, so it confirms menus and pages messages without skipping text.
            if (Game.script().activeState == 3 || !Game.settled()) {
                Session box = Game.script().session;
                if (!box.active || !box.typing && !box.isCommand) {
                    Game.fire();
                }
                return false;
            }
            return true;
        });
    }

    @Test
    public void aScriptedFightWonByAttacking() {
        Game.newGame();
        Game.place(10, 10, 2);
        Game.fire();
        attackUntilTheEnd();
        // State 4 is the map again; the result code is 1 after this win, against 0 after an escape
        // below.
        assertEquals(4, Game.script().activeState);
        assertEquals(1, Game.script().resultCode);
        assertEquals(110, Game.script().money);
        assertEquals(6, Game.hero().getStat(1, 0));
        assertEquals("你赢了。", Game.script().session.text);
    }

    @Test
    public void aLostFightReturnsToTheTitle() {
        Game.newGame();
        Game.run("state;1;-1");
        // Reset 1 makes a loss go back to the title instead of the map.
        fight("0", "1", "11");
        attackUntilTheEnd();
        Game.waitFor("the title", Game::atTitle);
    }

    @Test
    public void magicSpendsMp() {
        Game.newGame();
        fight("0", "0", "11");
        Game.press(Canvas.DOWN);
        Game.fire();
        Game.fire();
        Game.fire();
        waitForCommand();
        assertEquals(15, Game.hero().getStat(5, 0));
    }

    @Test
    public void blockedMagicKeepsTheCommandMenu() {
        Game.newGame();
        fight("0", "0", "11");
        // stats[12] is stat 12, part 0; below 0 it blocks casting, so choosing magic shows message
        // 9 and the menu stays at level 1.
        Game.hero().stats[12] = -1;
        Game.press(Canvas.DOWN);
        Game.fire();
        Game.waitFor("the message", () -> Game.script().session.active);
        assertEquals(DrawUtil.menuTexts[9], Game.script().session.text);
        waitForCommand();
        assertEquals(1, ((MenuController) Game.field(battle(), "menu")).level);
    }

    @Test
    public void anItemHealsAndLeavesTheStock() {
        Game.newGame();
        Game.run("state;10;-1");
        fight("0", "0", "10");
        // Two DOWNs reach the item command; the FIREs choose it, the item and the target.
        Game.press(Canvas.DOWN);
        Game.press(Canvas.DOWN);
        Game.fire();
        Game.fire();
        Game.fire();
        Game.waitFor("the potion", () -> Game.hero().getStat(3, 0) >= 40);
        // HP may reach 40 but no more, as setStat caps it at the maximum, and item 20 has a count
        // of 1 after the use.
        assertTrue(Game.hero().getStat(3, 0) <= 40);
        assertEquals(1, ResourceCache.getItem(20).count);
    }

    @Test
    public void escapeSucceedsOrFailsByItsChance() {
        Game.newGame();
        fight("1", "0", "11");
        // rateC is static and would stay changed for later tests in this JVM, so it is restored in
        // finally.
        int chance = DrawUtil.rateC;
        try {
            // The asserts expect -1 to make the escape fail and 100 to make it succeed.
            DrawUtil.rateC = -1;
            Game.press(Canvas.UP);
            Game.fire();
            Game.waitFor("the message", () -> Game.script().session.active);
            assertEquals("逃跑失败", Game.script().session.text);
            waitForCommand();

            DrawUtil.rateC = 100;
            Game.press(Canvas.UP);
            Game.fire();
            Game.waitFor("the map", () -> Game.script().activeState == 4);
            assertEquals(0, Game.script().resultCode);
        } finally {
            DrawUtil.rateC = chance;
        }
    }

    @Test
    public void experienceAboveTheThresholdGainsALevel() {
        Game.newGame();
        Unit hero = Game.hero();
        // With 20 experience experienceToLevel gives 14 - 20 = -6. A result below 0 lets gainLevel
        // raise the level to 2, leaving 20 - 14 = 6 experience, maximum HP part 3 at 60 + 8,
        // attack 12 + 2 and skill 31 in slot 1.
        hero.setStat(1, 0, 20, true);
        int recovery = DrawUtil.experienceToLevel(hero);
        assertEquals(14 - 20, recovery);
        assertTrue(Game.script().gainLevel(hero, recovery));
        assertEquals(2, hero.getStat(0, 0));
        assertEquals(6, hero.getStat(1, 0));
        assertEquals(60 + 8, hero.getStat(2, 3));
        assertEquals(12 + 2, hero.getStat(6, 0));
        assertEquals(31, hero.skills[1]);

        // At 10 experience the result is above 0, and at level 50 gainLevel refuses.
        hero.setStat(1, 0, 10, true);
        assertTrue(DrawUtil.experienceToLevel(hero) > 0);
        hero.setStat(0, 0, 50, true);
        assertTrue(!Game.script().gainLevel(hero, 0));
    }

    @Test
    public void attackDamageIsAttackLessHalfTheDefenceAtLeastOne() {
        Game.newGame();
        Unit hero = new Unit(1, false);
        Unit slime = new Unit(10, true);
        UnitQueue units = new UnitQueue();
        units.add(hero);
        units.add(slime);
        slime.queueIndex = 1;
        // performAction sets the queue and reviving false that targets needs; queueIndex 1 picks
        // the slime.
        hero.performAction(1, units, 1, false, 0);
        hero.attack(1);
        int damage = 30 - slime.getStat(3, 0);
        // Attack 12 against defence 3 gives 12 - 3 / 2 = 11, plus randomInt(12 / 8 + 1), which the
        // assert expects to be 0 or 1, taken from 30 HP.
        assertTrue(damage >= 12 - 3 / 2 && damage <= 12 - 3 / 2 + 1);

        // A defence bonus of 100 makes the damage negative, so Math.max gives 1 and HP falls from
        // 30 to 29.
        slime.setStat(7, 3, 100, true);
        slime.setStat(3, 0, 30, true);
        hero.attack(1);
        assertEquals(29, slime.getStat(3, 0));

        // From 1 HP, setStat keeps HP at 0 or more, and hit marks the slime knocked out.
        slime.setStat(3, 0, 1, true);
        hero.attack(1);
        assertEquals(0, slime.getStat(3, 0));
        assertTrue(slime.knockedOut);
    }
}
