/*
 * Checks the screens off the map: the help and about pages filled from help.bin, the news page on
 * the last title entry, the pause screen and the end of the program. Most tests go through
 * titleEntry and wait for the target screen before asserting. Tests that replace the static
 * ScriptScene.news put the old vector back in finally, because later tests share it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Engine.Midlet;

/** Help and about pages, the news page, pause and resume, exit. */
public class PagesTest {
    /**
     * help.bin holds two UTF strings in a row, the help text and then the about text. A which of 0
     * returns the first; any other value reads on to the second.
     */
    private static String helpText(int which) throws Exception {
        DataInputStream in = new DataInputStream(PagesTest.class.getResourceAsStream("/help.bin"));
        String text = in.readUTF();
        return which == 0 ? text : in.readUTF();
    }

    /** the title menu's entry at that cursor */
    private static void titleEntry(int entry) {
        Game.start();
        // Each DOWN moves the cursor one entry from 0, so entry 2 is help, 3 is about and 4 is the
        // news or quit entry.
        for (int i = 0; i < entry; i++) {
            Game.press(Canvas.DOWN);
        }
        Game.fire();
    }

    @Test
    public void helpShowsTheFirstTextOfHelpBinAndScrolls() throws Exception {
        titleEntry(2);
        HelpPanel help = Game.canvas().helpPanel;
        // The wait also needs the screen switch to be over before the help fields are read.
        Game.waitFor("the help page", () -> MainCanvas.getCurrentScreen(Game.canvas()) == help && !MainCanvas.isSwitching(Game.canvas()));
        assertEquals(helpText(0), Game.field(help, "text"));
        assertTrue((Boolean) Game.field(help, "showScrollBar"));
        Game.press(Canvas.DOWN);
        Game.press(Canvas.DOWN);
        // Two downs from 0 leave the first shown line at 2, and one up brings it back to 1.
        assertEquals(2, Game.field(help, "firstLine"));
        Game.press(Canvas.UP);
        assertEquals(1, Game.field(help, "firstLine"));

        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the title", Game::atTitle);

        Game.press(Canvas.DOWN);  // the cursor stayed on help
        Game.fire();
        Game.waitFor("the about page", () -> MainCanvas.getCurrentScreen(Game.canvas()) == help && !MainCanvas.isSwitching(Game.canvas()));
        assertEquals(helpText(1), Game.field(help, "text"));
    }

    @Test
    public void pauseShowsItsScreenAndAKeyGoesOnWhereTheGameWas() throws Exception {
        SceneState map = Game.newGame();
        MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
        // State 3 is still held after startApp, so resuming alone doesn't end the pause.
        assertEquals(3, MainCanvas.getState(Game.canvas()));
        MIDletBridge.getMIDletAccess(Midlet.instance).startApp();
        Game.pause(300);
        assertEquals(3, MainCanvas.getState(Game.canvas()));
        // the first key only ends the pause
        Game.press(Canvas.RIGHT);
        Game.waitFor("the game", () -> MainCanvas.getState(Game.canvas()) == 0);
        // That key ended the pause without moving the hero, who is still on x 4. The next RIGHT
        // moves him to 5, and the same SceneState object is kept.
        assertEquals(4, Game.player().tileX);
        Game.press(Canvas.RIGHT);
        Game.pause(300);
        assertEquals(5, Game.player().tileX);
        assertEquals(4, Game.script().activeState);
        assertTrue(map == Game.canvas().sceneState);
    }

    @Test
    public void theNewsPageShowsAnEntryAndItsKeyExits() {
        titleEntry(4);
        MenuScreen title = Game.canvas().menuScreen;
        // 250 is the title screen's state while the news page shows.
        Game.waitFor("the news page", () -> (Integer) Game.field(title, "state") == 250);
        TextPager pager = (TextPager) Game.field(title, "pager");
        assertEquals(ScriptScene.news.elementAt(0), pager.text);
        assertEquals("下载", Game.field(title, "actionLabel"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the end of the program", () -> Midlet.instance == null);
        assertNull(Midlet.canvas);
    }

    @Test
    public void aNewsEntryWithoutLinkHasNoDownloadKey() {
        Game.start();
        java.util.Vector news = ScriptScene.news;
        try {
            ScriptScene.news = new java.util.Vector();
            // An entry is three elements: text, link and image. With a null link here, no download
            // label is set.
            ScriptScene.news.addElement("没有链接");
            ScriptScene.news.addElement(null);
            ScriptScene.news.addElement("");
            titleEntry(4);
            MenuScreen title = Game.canvas().menuScreen;
            Game.waitFor("the news page", () -> (Integer) Game.field(title, "state") == 250);
            assertNull(Game.field(title, "actionLabel"));
            Game.press(Game.RIGHT_SOFT);
            Game.waitFor("the end of the program", () -> Midlet.instance == null);
        } finally {
            ScriptScene.news = news;
        }
    }

    @Test
    public void pagedTextBreaksWhereTheNextCharacterNoLongerFits() {
        Game.start();
        TextPager pager = new TextPager();
        String text = "新游戏上线了，快来下载试玩吧!";
        // The box is exactly as wide as the first seven characters, so the line breaks right after
        // the comma, where the next character would no longer fit.
        pager.layout(text, 0, 0, DrawUtil.textWidth("新游戏上线了，"), 100);
        assertEquals("新游戏上线了，", text.substring(pager.lineOffsets[0], pager.lineOffsets[1]));
        // a box one character wide
        pager.layout("新游戏", 0, 0, DrawUtil.charWidth('新'), 100);
        // With room for only one character, each of the three characters takes its own line.
        assertEquals(3, pager.lineCount);
    }

    @Test
    public void withoutNewsTheLastTitleEntryQuits() {
        Game.start();
        java.util.Vector news = ScriptScene.news;
        try {
            // With no news at all, entry 4 ends the program instead of opening a page.
            ScriptScene.news = null;
            titleEntry(4);
            Game.waitFor("the end of the program", () -> Midlet.instance == null);
        } finally {
            ScriptScene.news = news;
        }
    }
}
