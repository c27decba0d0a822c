package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** New game and the map screen (one game for the whole class, in test order). */
public class MapTest {
    @Test
    public void newGameWalksCollidesAndChangesScenes() {
        SceneState map = Game.newGame();
        Actor hero = Game.player();
        assertEquals(4, hero.tileX);
        assertEquals(6, hero.tileY);

        Game.press(Canvas.RIGHT);
        Game.pause(300);
        assertEquals(5, hero.tileX);
        assertEquals(6, hero.tileY);

        // the wall row at y 10 stops the hero at y 9
        for (int i = 0; i < 5; i++) {
            Game.press(Canvas.DOWN);
            Game.pause(300);
        }
        assertEquals(9, hero.tileY);

        // the camera follows to the map's east edge and stops there (20 tiles on a 15 tile screen)
        Game.place(17, 7, 1);
        // The map is 20 tiles of 16 px, 320 px, on a 240 px screen, so the camera stops at 240 -
        // 320 = -80.
        assertEquals(-80, map.viewX);
        Game.press(Canvas.RIGHT);
        Game.pause(300);
        assertEquals(-80, map.viewX);

        // the trigger tile at 19, 7 loads scene 2, whose enter script shows its name
        Game.press(Canvas.RIGHT);
        Game.waitFor("scene 2", () -> map.sceneId == 2 && Game.script().session.active);
        assertEquals("森林", Game.script().session.text);
        // Scene 1's trigger script puts the hero at 1, 5 in scene 2.
        assertEquals(1, Game.player().tileX);
        assertEquals(5, Game.player().tileY);
        Game.idle();

        // and its trigger at 0, 5 leads back
        Game.press(Canvas.LEFT);
        Game.waitFor("scene 1", () -> map.sceneId == 1);
        Game.idle();
        // Scene 2's trigger puts the hero at 18, 7, one tile west of the exit tile and off its
        // trigger.
        assertEquals(18, Game.player().tileX);
        assertEquals(7, Game.player().tileY);
    }

    @Test
    public void mapCommandWallsATileAndTriggersAreFoundByPosition() {
        SceneState map = Game.newGame();
        Game.place(5, 6, 1);
        // Walls tile 6, 6, so the step right from 5, 6 is refused.
        Game.run("map;2;6;6;1");
        Game.press(Canvas.RIGHT);
        Game.pause(300);
        assertEquals(5, Game.player().tileX);

        // False where no trigger lies. On the exit tile it is true and loads scene 2.
        assertFalse(Game.script().runTriggerAt(5, 6));
        assertTrue(Game.script().runTriggerAt(19, 7));
        Game.waitFor("scene 2", () -> map.sceneId == 2);
    }

    @Test
    public void actorsStopAtTheMapEdge() {
        SceneState map = Game.newGame();
        // scene 2 opens its west wall at 0, 5 for the exit: west of it is off the map
        Game.run("scene;2;0;5;3");
        Game.place(0, 5, 3);
        Game.press(Canvas.LEFT);
        Game.pause(300);
        assertEquals(2, map.sceneId);
        // Still on tile 0 of scene 2: the refused step neither moves the hero nor runs the trigger
        // under him.
        assertEquals(0, Game.player().tileX);
    }
}
