/*
 * Random wandering: each move call alternates a pause (direction 4) with a walk in a random
 * direction, and a walk is shortened so the actor stays within stepCode tiles of its start tile.
 */
package unnamed;

public final class WanderBehavior extends Behavior
{
    public WanderBehavior(final ScriptScene scriptScene) {
        super(scriptScene);
    }
    
    public final void move(final Actor actor) {
        actor.direction = (byte)((actor.direction == 4) ? DrawUtil.randomInt(4) : 4);
        actor.moving = true;
        actor.steps = (byte)(DrawUtil.randomInt(4) + 1);
        // A pause lasts twice the random step count.
        if (actor.direction == 4) {
            actor.steps <<= 1;
            actor.setFrameOffset((byte)0);
            return;
        }
        actor.setDirection(actor.direction);
        // keep the walk within the wander range around the home tile
        int n;
        if (actor.direction == 1 || actor.direction == 3) {
            n = actor.stepCode - Math.abs(actor.tileX + ((actor.direction == 1) ? 1 : -1) * actor.steps - actor.startX);
        }
        else {
            n = actor.stepCode - Math.abs(actor.tileY + ((actor.direction == 0) ? -1 : 1) * actor.steps - actor.startY);
        }
        // E.g. stepCode 3, start 4, tile 5, walking right 4 steps would end 5 away, so n is -2 and
        // steps becomes 2.
        if (n < 0) {
            actor.steps += (byte)n;
        }
        actor.setFrameOffset((byte)1);
    }
}
