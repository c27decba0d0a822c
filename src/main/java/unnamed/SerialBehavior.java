/*
 * Each move call takes the next {direction, steps} entry off the actor's path and starts it
 * walking; with no path or an empty one the frame offset goes to 0 and the actor stands.
 */
package unnamed;

/**
 * Walks the actor's path (its UnitQueue of {direction, steps}; direction 4 waits), then stands.
 */
public final class SerialBehavior extends Behavior {
    public SerialBehavior(ScriptScene scene) {
        super(scene);
    }

    public final void move(Actor actor) {
        String[] step = actor.animation == null ? null : (String[]) actor.animation.pop();
        if (step == null) {
            actor.setFrameOffset((byte) 0);
            return;
        }
        actor.direction = (byte) Integer.parseInt(step[0]);
        actor.steps = (byte) Integer.parseInt(step[1]);
        actor.moving = true;
        // A direction of 4 or more keeps the old facing and uses frame offset 0, so the actor
        // waits in place.
        if (actor.direction < 4) {
            actor.setDirection(actor.direction);
        }
        actor.setFrameOffset((byte) (actor.direction < 4 ? 1 : 0));
    }
}
