/*
 * Record of an id, two flags and a value array. Equality and hash use the id alone, so slots with
 * the same id match even when their flags or values differ.
 */
package unnamed;

public final class Slot {
    public int id;
    public boolean triggered;
    public boolean repeatable;
    public Object[] values;

    public Slot(int id, boolean triggered, boolean repeatable, Object[] values) {
        this.id = id;
        this.triggered = triggered;
        this.repeatable = repeatable;
        this.values = values;
    }

    public final int hashCode() {
        return this.id;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof Slot) {
            Slot other = (Slot) obj;
            return other.id == this.id;
        }
        return false;
    }
}
