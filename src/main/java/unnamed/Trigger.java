package unnamed;

/**
 * A trigger of a scene: tiles (short[]{x, y}) that run a script when the player steps on them.
 */
public final class Trigger {
    /**
     * Each element is a short[]{x, y} tile.
     */
    public Object[] positions;
    public Object[] script;

    public Trigger(Object[] positions, Object[] script) {
        this.positions = positions;
        this.script = script;
    }
}
