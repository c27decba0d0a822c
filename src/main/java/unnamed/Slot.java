package unnamed;

public final class Slot {
    public int id;
    public boolean flag;
    public boolean enabled;
    public Object[] args;

    public Slot(int id, boolean flag, boolean enabled, Object[] args) {
        this.id = id;
        this.flag = flag;
        this.enabled = enabled;
        this.args = args;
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
