/*
 * Starts the game in the emulator host and checks the title menu's cursor, the properties read
 * from the JAD or the asjad resource, and the values DrawUtil takes from set.prm.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import Engine.Midlet;

/** Start in the host and the title menu. */
public class TitleMenuTest {
    @Test
    public void startShowsTheTitleMenuAndDownMovesItsCursor() {
        MainCanvas canvas = Game.start();
        MenuController menu = (MenuController) Game.field(canvas.menuScreen, "menuList");
        assertEquals(0, menu.cursor);
        Game.press(Canvas.DOWN);
        assertEquals(1, menu.cursor);
        Game.press(Canvas.UP);
        Game.press(Canvas.UP);
        // Two UPs from 1 pass 0 and wrap to the last entry, 4.
        assertEquals(4, menu.cursor);
    }

    @Test
    public void propertiesMissingFromTheJadAreReadFromTheAsjadFile() {
        Game.start();
        assertNull(Midlet.instance.getAppProperty("SMS-Cheat-Text2"));
        // The JAD lacks this key, so getProperty falls back to the asjad file. A key found in
        // neither gives null.
        assertEquals("升级成功!", Midlet.getProperty("SMS-Cheat-Text2"));
        assertEquals("2,开通全部功能", Midlet.getProperty("SMS-Billing-Code1"));
        assertNull(Midlet.getProperty("SMS-Billing-Code9"));
    }

    @Test
    public void theLastPropertyNeedsNoLineEnd() throws Exception {
        // loadProperties is private and is reached by reflection. The last line of /unterminated
        // has no line end, yet B is still read as 23.
        java.lang.reflect.Method load = Midlet.class.getDeclaredMethod("loadProperties", String.class);
        load.setAccessible(true);
        java.util.Hashtable properties = (java.util.Hashtable) load.invoke(null, "/unterminated");
        assertEquals("1", properties.get("A"));
        assertEquals("23", properties.get("B"));
    }

    @Test
    public void theSettingsOfSetPrmAreReadIntoDrawUtil() {
        Game.start();
        assertEquals(16, DrawUtil.tileSize);
        assertEquals(16, DrawUtil.cellSize);
        // The values 8 and 2 are the growth written for class 1's max HP and class 3's max MP.
        // menuTexts[17] is the eighteenth text written.
        assertEquals(8, DrawUtil.statTable[1][0]);
        assertEquals(2, DrawUtil.statTable[3][1]);
        assertEquals("4*2*3", DrawUtil.lastSpriteName);
        assertEquals("法术", DrawUtil.playerLabel);
        assertEquals(7, DrawUtil.cameraX);
        assertEquals("金钱不足", DrawUtil.menuTexts[17]);
        assertTrue(DrawUtil.hasBilling);
        assertEquals(1, DrawUtil.startScene);
        // 0 in the file keeps the default
        assertEquals(3, DrawUtil.boxLinesDefault);
    }
}
