package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map screen: the layers of the scene drawn from its tile image, its actors, the camera,
 * the trigger tiles and the random encounters. ScriptScene.loadScene fills it.
 */
public final class SceneState extends Screen {
    public int sceneId;
    public String mapPicName;
    public int mapWidth;
    public int mapHeight;
    public byte[] groundLayer;
    public byte[] objectLayer;
    /** 0 free; a wall, or -1 where an actor stands */
    public byte[] collisionLayer;
    public Vector actors = new Vector();
    /** the actors in drawing order, the lowest on screen last */
    public Vector overlays = new Vector();
    public Vector loadedImages = new Vector();
    public Object[] triggers;
    public Object[] enterScript;
    /** start tiles of the scene's actors, x and y in turn */
    public short[] npcPositions;
    /** battle map id, then unit id and chance in turn */
    public byte[] encounterTable;
    public byte[] encounterChances;
    public int encounterSteps;
    public boolean saveAllowed;
    public Actor focusActor;
    /** screen position of the map's top left corner */
    public int viewX;
    public int viewY;
    public boolean scrolling;
    public int scrollTargetX;
    public int scrollTargetY;
    public int scrollSpeed;
    /** the ground layer around the screen, one tile wider on each side; the battle background */
    public Image[] images;
    public Graphics[] buffers;
    public int bufferIndex;
    public boolean dirty;
    /** lighting (salpha) and letterbox (setwide) stay on after their transition */
    public boolean lit;
    public boolean letterboxed;
    private boolean enabled = true;
    private int drawnX;
    private int drawnY;

    public SceneState() {
        // One tile of margin on each side: tileSize 16 makes a 272x352 buffer. tileSize must be
        // set before construction.
        int margin = DrawUtil.tileSize << 1;
        images = new Image[]{Image.createImage(240 + margin, 320 + margin)};
        buffers = new Graphics[]{images[0].getGraphics()};
    }

    /** mapdata: width, height, layer count, then ground, object and collision layers */
    public final void readLayers(DataInputStream reader) throws IOException {
        mapWidth = reader.readInt();
        mapHeight = reader.readInt();
        // Layers the file lacks stay all zero, which means no tile and free to walk.
        int count = reader.readByte();
        groundLayer = readLayer(reader, true);
        objectLayer = readLayer(reader, count > 1);
        collisionLayer = readLayer(reader, count > 2);
    }

    private byte[] readLayer(DataInputStream reader, boolean present) throws IOException {
        // The width and height must be read before the layers.
        byte[] layer = new byte[mapWidth * mapHeight];
        if (present) {
            reader.readFully(layer);
        }
        return layer;
    }

    /** count, then for each trigger its tiles (count, x, y ...) and its script */
    public static Object[] readTriggers(DataInputStream reader) throws IOException {
        Object[] triggers = new Object[reader.readShort()];
        for (int i = 0; i < triggers.length; i++) {
            Object[] positions = new Object[reader.readShort()];
            for (int j = 0; j < positions.length; j++) {
                // Each tile is x then y.
                positions[j] = new short[]{reader.readShort(), reader.readShort()};
            }
            triggers[i] = new Trigger(positions, DrawUtil.readObjects(reader));
        }
        return triggers;
    }

    /** frame of the tile image for a cell; 0 draws nothing */
    public final int tileFrame(byte cell) {
        // The byte is taken as 0 to 255, so frames above 127 do not turn negative.
        return cell & 0xFF;
    }

    public final Actor scriptActor(int id) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** a scene has been loaded: its actors start from rest */
    public final void initActors() {
        enabled = true;
        scrolling = false;
        overlays.removeAllElements();
        for (int i = 0; i < actors.size(); i++) {
            overlays.addElement(actors.elementAt(i));
        }
    }

    /** new count of steps to the next encounter, camera on the focus actor, map redrawn */
    public final void refresh() {
        // Between stepA and stepA + stepB steps.
        encounterSteps = DrawUtil.stepA + DrawUtil.randomInt(DrawUtil.stepB + 1);
        follow();
        dirty = true;
    }

    /** the focus actor stands at tile cameraX, cameraY of the screen */
    private void follow() {
        if (focusActor != null) {
            // tileSize 16, cameraX 7 and actor x 160 give -48. A map 30 tiles wide cannot go below
            // 240 - 480 = -240.
            viewX = clamp(DrawUtil.cameraX * DrawUtil.tileSize - focusActor.x, 240 - mapWidth * DrawUtil.tileSize);
            viewY = clamp(DrawUtil.cameraY * DrawUtil.tileSize - focusActor.y, 320 - mapHeight * DrawUtil.tileSize);
        }
    }

    /** the camera stops at the map's edges; a map smaller than the screen is centred */
    private static int clamp(int view, int min) {
        // A positive min means the map is smaller than the screen: 10 tiles of 16 give 80, so the
        // offset is 40.
        if (min > 0) {
            return min / 2;
        }
        // Otherwise the offset is kept between min and 0, so no area beyond the map's edges shows.
        return Math.max(min, Math.min(0, view));
    }

    private static int approach(int from, int to, int speed) {
        // Moves by at most speed and lands exactly on the target.
        return from + Math.max(-speed, Math.min(speed, to - from));
    }

    public final void onShow() {
        dirty = true;
    }

    public final void update() {
        ScriptScene script = canvas.scriptScene;
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.activated) {
                // Cleared first, so the actor's script is queued once per activation.
                actor.activated = false;
                script.enqueueCommands(actor.userData, false);
            }
            // Only the actor with id 0 checks triggers, and only when its update returns true. A
            // trigger on its tile takes the place of that step's encounter count.
            if (actor.update(enabled) && actor.id == 0 && enabled && !script.runTriggerAt(actor.tileX, actor.tileY)) {
                script.tickRandomFight();
            }
        }
        if (scrolling) {
            int size = DrawUtil.tileSize;
            // The target is a point on the map: half a cell right and half a sprite height down
            // from it is kept at the camera tile.
            int toX = clamp(DrawUtil.cameraX * size - scrollTargetX - DrawUtil.cellSize / 2, 240 - mapWidth * size);
            int toY = clamp(DrawUtil.cameraY * size - scrollTargetY - DrawUtil.spriteHeight / 2, 320 - mapHeight * size);
            viewX = approach(viewX, toX, scrollSpeed > 0 ? scrollSpeed : 1);
            viewY = approach(viewY, toY, scrollSpeed > 0 ? scrollSpeed : 1);
            if (viewX == toX && viewY == toY) {
                scrolling = false;
                // activeEvents drops once, when the scroll reaches its target.
                script.activeEvents--;
            }
        } else {
            follow();
        }
        if (enabled && Input.isPressed(4, false)) {
            talk(script);
        }
        if (enabled && Input.isPressed(5, false)) {
            // The keys are cleared so the menu state does not take over this press. The early
            // return skips poll.
            Input.clear();
            script.switchState(1);
            return;
        }
        Input.poll();
    }

    /** FIRE: the actor on the tile the player faces (kind) is talked to */
    private void talk(ScriptScene script) {
        Actor player = scriptActor(0);
        if (player == null) {
            return;
        }
        // Taken from the offsets: kind 0 faces up, 1 right, 2 down, 3 left.
        int x = player.tileX + (player.kind == 1 ? 1 : (player.kind == 3 ? -1 : 0));
        int y = player.tileY + (player.kind == 2 ? 1 : (player.kind == 0 ? -1 : 0));
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            // Matched on col and row, which attach set from the actor's position.
            if (actor != player && actor.col == x && actor.row == y) {
                script.talkTo(actor.id, player.kind);
                return;
            }
        }
    }

    public final void paint(Graphics g) {
        int size = DrawUtil.tileSize;
        // The buffer is redrawn only when the view has moved or dirty is set. Otherwise the last
        // one is reused.
        if (dirty || drawnX != viewX || drawnY != viewY) {
            Graphics buffer = buffers[0];
            buffer.setClip(0, 0, 240 + (size << 1), 320 + (size << 1));
            buffer.setColor(0);
            buffer.fillRect(0, 0, 240 + (size << 1), 320 + (size << 1));
            // Drawn one tile right and down, since the buffer is shown at -size, -size below.
            drawLayer(buffer, groundLayer, viewX + size, viewY + size);
            drawnX = viewX;
            drawnY = viewY;
            dirty = false;
        }
        g.setClip(0, 0, 240, 320);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(images[0], -size, -size, 20);

        // lowest on screen drawn last
        for (int i = 1; i < overlays.size(); i++) {
            Actor actor = (Actor) overlays.elementAt(i);
            int j = i;
            while (j > 0 && ((Actor) overlays.elementAt(j - 1)).y > actor.y) {
                overlays.setElementAt(overlays.elementAt(j - 1), j);
                j--;
            }
            overlays.setElementAt(actor, j);
        }
        for (int i = 0; i < overlays.size(); i++) {
            drawActor(g, (Actor) overlays.elementAt(i));
        }
        // The object layer is drawn over the actors.
        drawLayer(g, objectLayer, viewX, viewY);

        g.setClip(0, 0, 240, 320);
        if (lit) {
            g.setColor(DrawUtil.lightColor[0], DrawUtil.lightColor[1], DrawUtil.lightColor[2]);
            DrawUtil.drawSlide(g, DrawUtil.lightLevel);
        }
        if (letterboxed) {
            // the height SlideTransition opens the letterbox to
            int bar = Math.max(2, 320 / DrawUtil.cellSize / 2 - 1) / 2 * DrawUtil.cellSize;
            g.setColor(0);
            g.fillRect(0, 0, 240, bar);
            g.fillRect(0, 320 - bar, 240, bar);
        }
    }

    /** the tiles of a layer that show on a screen whose map origin is at x, y */
    private void drawLayer(Graphics g, byte[] layer, int x, int y) {
        TiledImage tiles = ResourceCache.getImage(mapPicName);
        if (tiles == null || layer == null) {
            return;
        }
        int size = DrawUtil.tileSize;
        // One extra tile on each side. viewX -48 with size 16 starts at column 2. The range
        // follows the view even when x, y are shifted for the buffer.
        int firstCol = Math.max(0, -viewX / size - 1);
        int lastCol = Math.min(mapWidth - 1, (240 - viewX) / size + 1);
        int firstRow = Math.max(0, -viewY / size - 1);
        int lastRow = Math.min(mapHeight - 1, (320 - viewY) / size + 1);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int frame = tileFrame(layer[row * mapWidth + col]);
                if (frame > 0) {
                    tiles.drawTile(g, frame, x + col * size, y + row * size);
                }
            }
        }
    }

    private void drawActor(Graphics g, Actor actor) {
        TiledImage sprite = ResourceCache.getImage(actor.name);
        if (sprite == null || !actor.visible) {
            return;
        }
        int size = DrawUtil.tileSize;
        short[] pattern = (short[]) actor.definition.patterns.get(actor.frame);
        // pattern[3] is the first frame and pattern[2] the frame count, which must be positive.
        // The frame advances every 4 ticks.
        int frame = pattern == null ? 0 : pattern[3] + (actor.frameTick >> 2) % pattern[2];
        // Centred across the tile, with the sprite's bottom on the tile's bottom, so tall sprites
        // reach up into the tile above.
        int x = viewX + actor.x + (size - sprite.getTileWidth()) / 2;
        int y = viewY + actor.y + size - sprite.getTileHeight();
        if (actor.shadow != 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            // A 6 pixel high ellipse at the tile's bottom, inset 2 pixels on each side.
            g.fillArc(x + 2, viewY + actor.y + size - 5, sprite.getTileWidth() - 4, 6, 0, 360);
        }
        sprite.drawTile(g, frame, x, y);
    }
}
