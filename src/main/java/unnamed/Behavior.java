package unnamed;

/**
 * Behaviour of an actor on the map, registered by name in command init.
 * This base ("still") stands where it is placed.
 */
public class Behavior {
    protected final ScriptScene scene;

    public Behavior(ScriptScene scene) {
        this.scene = scene;
    }

    /** Places the actor on the tile under its position and marks that tile as taken. */
    public void attach(Actor actor) {
        int size = DrawUtil.tileSize;
        // Integer division picks the tile that holds the pixel, e.g. x 50 with tileSize 16 gives
        // column 3.
        actor.tileX = actor.targetX = actor.col = (short) (actor.x / size);
        actor.tileY = actor.targetY = actor.row = (short) (actor.y / size);
        int cell = actor.row * actor.cols + actor.col;
        // The cell's own value is kept before a blocking actor overwrites it with -1.
        actor.frameValue = actor.frameData[cell];
        if (actor.blocking) {
            actor.frameData[cell] = -1;
        }
    }

    /** Chooses the next move of an actor that stands. */
    public void move(Actor actor) {
        actor.setFrameOffset((byte) 0);
    }
}
