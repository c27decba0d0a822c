/*
 * Runs the messenger's payment event with SmsSender refusing or paying, and checks variable 1 of
 * varTable, the result code and the message. askTheMessenger places the player facing the
 * messenger, pages the intro until popupState is 1, confirms with the left soft key and talks
 * through the rest. A battle test presses key 0 to start a level-up purchase and checks that the
 * refused payment gives no level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The SMS payment points, through the billing stand-in (stubs/SmsSender). */
public class BillingTest {
    /** the messenger's event 4: intro, confirm popup (left soft key: yes), then sendmsg 1 1 1 */
    private static void askTheMessenger() {
        Game.place(6, 4, 0);
        Game.fire();
        Game.waitFor("the confirm popup", () -> {
            Session box = Game.script().session;
            if (box.active && !box.typing) {
                Game.fire();
            }
            return DrawUtil.popupState == 1;
        });
        Game.press(Game.LEFT_SOFT);
        Game.talkThrough();
    }

    @Test
    public void aPaymentTheServiceRefusesLeavesThePaidFlagOff() {
        Game.newGame();
        askTheMessenger();
        assertEquals(0, DrawUtil.varTable[1]);
        assertEquals(0, Game.script().resultCode);
    }

    @Test
    public void aPaidPaymentSetsThePaidFlagWhichSurvivesARestart() {
        Game.newGame();
        // setPaid is turned off again in finally, so later tests start with payments refused.
        SmsSender.setPaid(true);
        try {
            askTheMessenger();
        } finally {
            SmsSender.setPaid(false);
        }
        assertEquals(1, DrawUtil.varTable[1]);
        assertEquals("已经开通了。", Game.script().session.text);

        // Clearing the flag and then loading the saved state proves the flag was saved; it is then
        // cleared and saved again so the next start sees it off.
        DrawUtil.varTable[1] = 0;
        Game.script().loadGameState();
        assertEquals(1, DrawUtil.varTable[1]);
        DrawUtil.varTable[1] = 0;
        DrawUtil.saveGame(true);
    }

    @Test
    public void theBattleLevelUpRefusedGivesNoLevel() {
        Game.newGame();
        Game.script().enqueueCommands(new String[]{"fight", "0", "0", "2", "1", "10"}, false);
        BattleScreen battle = Game.canvas().battleScreen;
        Game.waitFor("the battle menu", () -> Game.script().activeState == 3 && Game.field(battle, "selectedUnit") != null);
        Game.pause(300);
        Game.press('0');
        Game.waitFor("the SMS level-up to start", () -> (Integer) Game.field(battle, "cheatState") > 0);
        Game.waitFor("it to end", () -> (Integer) Game.field(battle, "cheatState") == 0);
        assertEquals(1, Game.hero().getStat(0, 0));
    }
}
