package unnamed;

/**
 * The player: walks one tile at a time while an arrow key is held.
 */
public final class ManualBehavior extends Behavior {
    /** Input key index of up, down, left, right and the direction each walks */
    private static final byte[] DIRECTIONS = {0, 2, 3, 1};

    public ManualBehavior(ScriptScene scene) {
        super(scene);
    }

    public final void move(Actor actor) {
        // Keys are checked in table order, so when several are held the lowest key index wins.
        for (int i = 0; i < DIRECTIONS.length; i++) {
            if (Input.isPressed(i, true)) {
                actor.setDirection(DIRECTIONS[i]);
                actor.steps = 1;
                actor.moving = true;
                actor.setFrameOffset((byte) 1);
                return;
            }
        }
        // With no arrow key held the actor stands, on frame offset 0.
        actor.setFrameOffset((byte) 0);
    }
}
