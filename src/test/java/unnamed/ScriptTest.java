/*
 * Exercises the script engine on the village map: talk with choices, a one-time chest, name
 * placeholders, the conditions of if, a wandering NPC, an actor made and removed by script, and a
 * letterboxed scene. Commands run through Game.run or by facing an actor and pressing fire. Each
 * test then waits on the Session's active, typing and choices before reading its text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** NPCs, talking and the script language on the map. */
public class ScriptTest {
    @Test
    public void talkingToTheVillageHeadOffersAChoiceAndItsBranchRuns() {
        Game.newGame();
        Game.place(8, 5, 0);
        Game.fire();
        Session box = Game.script().session;
        Game.waitFor("the choice", () -> box.active && !box.typing && box.choices != null);
        assertEquals("村长", box.speaker);
        Game.press(Canvas.RIGHT);
        assertEquals(1, box.selected);
        Game.fire();
        Game.waitFor("the answer", () -> box.active && box.choices == null && !box.typing);
        assertEquals("拿去吧。", box.text);
        Game.fire();
        Game.idle();
        // Choice 1 is the herb branch, so the stock goes from 2 to 3 while money stays at 100.
        assertTrue(ResourceCache.hasStock(20, 3));
        assertEquals(100, Game.script().money);
        assertTrue(holds("choice=1"));
    }

    @Test
    public void theChestGivesItsItemOnce() {
        Game.newGame();
        Game.place(15, 4, 0);
        Game.fire();
        Game.waitFor("the chest's message", () -> Game.script().session.active);
        assertEquals("得到 魔水", Game.script().session.text);
        Game.idle();
        assertTrue(ResourceCache.isFlagSet(1));
        assertEquals(1, ResourceCache.getItem(21).count);

        // Flag 1, set by the first look, makes the second look show the empty message, and the
        // count stays at 1.
        Game.fire();
        Game.waitFor("the chest's message", () -> Game.script().session.active);
        assertEquals("箱子是空的", Game.script().session.text);
        Game.idle();
        assertEquals(1, ResourceCache.getItem(21).count);
    }

    @Test
    public void aMessageShowsTheNameThatReplacesItsPlaceholder() {
        Game.newGame();
        // $$10 is replaced by the name of unit 10.
        Game.script().enqueueCommands(new Object[]{new String[]{"say", "-1", "遇到$$10"}}, false);
        Session box = Game.script().session;
        Game.waitFor("the whole message", () -> box.active && !box.typing);
        assertEquals("遇到史莱姆", box.text);
    }

    /** true when "if expression" runs the commands up to its end */
    private static boolean holds(String expression) {
        // Wraps the condition in an if around money;1. Money rises by exactly 1 only when the
        // condition held, which is why tests about money reset it first.
        int money = Game.script().money;
        Game.run("if;" + expression, "money;1", "end");
        return Game.script().money == money + 1;
    }

    @Test
    public void conditionsOfIf() {
        Game.newGame();
        Game.script().money = 100;
        // operators, precedence (> < before & and |, & and | left to right, = last), ! and parentheses
        assertTrue(holds("2>1"));
        assertTrue(!holds("2<1"));
        assertTrue(holds("3=3"));
        assertTrue(holds("!(1>2)"));
        assertTrue(holds("1>2|2>1"));
        assertTrue(!holds("2>1&1>2"));
        // & and | go left to right, so 1|1&0 is (1|1)&0, which is 0.
        assertTrue(!holds("1|1&0"));
        assertTrue(holds("1|(1&0)"));
        assertTrue(holds("!0&!0"));
        // operands
        assertTrue(!holds("event[1]"));
        // The new game gives two herbs, so item[20,2] holds and item[20,3] does not.
        assertTrue(holds("item[20,2]"));
        assertTrue(!holds("item[20,3]"));
        Game.script().money = 100;
        assertTrue(holds("money>99"));
        Game.script().money = 100;
        assertTrue(holds("money[5]=105"));
        assertTrue(holds("(status[3]=4)&(status[4]=6)"));
        // = binds loosest: 1=1&0 is 1=(1&0)
        assertTrue(!holds("1=1&0"));
        Game.script().resultCode = 7;
        assertTrue(holds("result=7"));
        assertTrue(!holds("msg[1]"));
        // msg[1] reads DrawUtil.varTable[1] and is false while that is 0. It is put back to 0
        // afterwards for later tests.
        DrawUtil.varTable[1] = 1;
        assertTrue(holds("msg[1]"));
        DrawUtil.varTable[1] = 0;
    }

    @Test
    public void aWanderingNpcStaysWithinItsRange() {
        SceneState map = Game.newGame();
        Actor dog = map.scriptActor(2);
        boolean moved = false;
        for (int i = 0; i < 150; i++) {
            // The dog's home is 12, 8. Over 150 checks 50 ms apart, it must never be more than 2
            // tiles away on either axis, and it must move at least once.
            assertTrue(Math.abs(dog.tileX - 12) <= 2 && Math.abs(dog.tileY - 8) <= 2);
            moved |= dog.tileX != 12 || dog.tileY != 8;
            Game.pause(50);
        }
        assertTrue(moved);
    }

    @Test
    public void anActorAddedByScriptWalksItsPathTalksAndLeaves() {
        SceneState map = Game.newGame();
        Game.run("cserial;0;1,2/2,1", "cevent;1;money,5",
                "csprite;9;路人;3;3;2;0;1;2;4*2*3;2;still;-1;0;1;24", "control;9;serial", "sserial;9;0");
        Actor walker = map.scriptActor(9);
        Game.waitFor("the end of the path", () -> walker.tileX == 5 && walker.tileY == 4 && !walker.moving);
        // The collision layer is indexed y * mapWidth + x. The walker's tile at 5, 4 holds -1, and
        // its start at 3, 3 is back to 0.
        assertEquals(-1, map.collisionLayer[4 * map.mapWidth + 5]);
        assertEquals(0, map.collisionLayer[3 * map.mapWidth + 3]);

        Game.place(5, 5, 0);
        Game.fire();
        Game.idle();
        // Talking to the walker runs its event, money,5, which takes money from 100 to 105.
        assertEquals(105, Game.script().money);

        Game.run("dsprite;9");
        assertEquals(null, map.scriptActor(9));
        assertEquals(0, map.collisionLayer[4 * map.mapWidth + 5]);
    }

    @Test
    public void theStorytellersScriptedSceneRunsItsEffectsAndEnds() {
        SceneState map = Game.newGame();
        Game.place(12, 4, 0);
        Game.fire();
        Game.waitFor("the letterbox", () -> map.letterboxed);
        Game.talkThrough();
        assertTrue(!map.letterboxed);
        assertTrue(!map.lit);
        // setcolor;1;0;0;128 near the end of the storyteller's script gives colour 1 the value
        // 0x000080.
        assertEquals(0x000080, DrawUtil.colors[1]);
        assertEquals(1, map.scriptActor(8).shadow);
        assertEquals(2, Game.script().activeActors.size());
        assertTrue(map.focusActor == Game.player());
    }
}
