/*
 * Saves and loads through the game menu, the title's continue entry and the save and load script
 * commands, then checks what comes back. The tests share the record store named record, so some
 * delete it to start from nothing or to prove it was closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving to and loading from the record store "record". */
public class SaveLoadTest {
    /** game menu, 系统菜单, then an entry of it */
    private static void systemMenu(int entry) {
        // Index 4 is the 系统菜单 entry of the game menu. The entry argument then picks within it: 2
        // saves and 3 loads in these tests.
        Game.openMenu();
        Game.choose(4);
        Game.choose(entry);
    }


    @Test
    public void loadingBringsBackWhatWasSaved() {
        Game.newGame();
        Game.run("equip;23;1", "state;50;-1");
        Game.place(5, 6, 1);
        systemMenu(2);
        Game.waitFor("the message", () -> Game.script().session.active);
        assertEquals("存档完成", Game.script().session.text);
        assertEquals(4, Game.script().activeState);
        Game.idle();

        // Money, stock, equipment, HP, flag 1 and position are all changed after the save. Loading
        // must bring back 100 money, 2 herbs, 50 HP, the sword, a clear flag and tile 5, 6 in
        // scene 1.
        Game.script().money = 999;
        ResourceCache.addStock(20, 3);
        Game.hero().equip(ResourceCache.getItem(23), false);
        Game.run("state;10;-1", "trigger;1");
        Game.place(10, 10, 2);

        systemMenu(3);
        Game.waitFor("the saved game", () -> Game.script().activeState == 4 && Game.player() != null
                && Game.player().tileX == 5);
        Game.idle();
        assertEquals(100, Game.script().money);
        assertEquals(2, ResourceCache.getItem(20).count);
        assertEquals(50, Game.hero().getStat(3, 0));
        assertEquals(23, Game.hero().equipment[0]);
        assertEquals(5, Game.hero().getStat(6, 3));
        assertTrue(!ResourceCache.isFlagSet(1));
        assertEquals(6, Game.player().tileY);
        assertEquals(1, Game.player().kind);
        assertEquals(1, Game.canvas().sceneState.sceneId);
    }

    @Test
    public void continueOnTheTitleLoadsTheSavedGame() {
        Game.newGame();
        Game.place(7, 7, 2);
        Game.run("money;23", "save;1");
        // resultCode 1 means the save succeeded. Money of 100 plus 23 is the 123 expected after
        // continue.
        assertEquals(1, Game.script().resultCode);
        Game.start();
        // One DOWN from the first title entry selects continue.
        Game.press(Canvas.DOWN);
        Game.fire();
        Game.waitFor("the saved game", () -> Game.script().activeState == 4 && Game.player() != null);
        Game.idle();
        assertEquals(123, Game.script().money);
        assertEquals(7, Game.player().tileX);
        assertEquals(7, Game.player().tileY);
    }

    @Test
    public void continueWithoutASaveSaysSo() throws Exception {
        Game.start();
        try {
            RecordStore.deleteRecordStore("record");
        } catch (Exception noneYet) {
            // nothing saved in this run
        }
        Game.press(Canvas.DOWN);
        Game.fire();
        Game.waitFor("the message", () -> Game.script().session.active);
        assertEquals("无效存档", Game.script().session.text);
        assertEquals(0, Game.script().activeState);
    }

    @Test
    public void anEmptyOrMissingSlotFailsAndLeavesTheStoreClosed() throws Exception {
        Game.newGame();
        // Slot 2 was never written, so loading it fails with resultCode 0.
        Game.run("save;1", "load;2");
        assertEquals(0, Game.script().resultCode);
        // The delete succeeds only if the failed command left the store closed, so it doubles as a
        // check. Slot 6 fails both to load and to save.
        RecordStore.deleteRecordStore("record");  // refused while the store is open
        Game.run("save;1", "load;6");
        assertEquals(0, Game.script().resultCode);
        RecordStore.deleteRecordStore("record");
        Game.run("save;1", "save;6");
        assertEquals(0, Game.script().resultCode);
        RecordStore.deleteRecordStore("record");
    }

    @Test
    public void savingIsRefusedWhereTheSceneForbidsIt() {
        Game.newGame();
        // Scene 2's data forbids saving, so the save entry shows 此处不行 and menu state 1 stays.
        Game.run("scene;2;3;3;2");
        systemMenu(2);
        Game.waitFor("the message", () -> Game.script().session.active);
        assertEquals("此处不行", Game.script().session.text);
        assertEquals(1, Game.script().activeState);
    }
}
