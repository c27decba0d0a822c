package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void startShowsTheTitleMenuAndDownMovesItsCursor() throws Exception {
        MainCanvas canvas = Game.start();
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("menuList");
        f.setAccessible(true);
        MenuController menu = (MenuController) f.get(canvas.menuScreen);
        assertEquals(0, menu.cursor);
        Game.press(Canvas.DOWN);
        assertEquals(1, menu.cursor);
    }
}
