package unnamed;

import java.util.Vector;

/**
 * A queue of objects: the script queue of ScriptScene (commands run first in, first out),
 * the path of an actor (String[]{direction, steps} entries) and the turn order of a battle.
 */
public final class UnitQueue {
    public Vector list = new Vector();
    /** the entry that next() gives */
    private int index;

    public UnitQueue() {
    }

    public UnitQueue(byte index) {
        this.index = index;
    }

    public UnitQueue(Object[] entries) {
        for (int i = 0; i < entries.length; i++) {
            list.addElement(entries[i]);
        }
    }

    public final void push(Object entry) {
        list.addElement(entry);
    }

    /** takes the first entry, null when empty */
    public final Object pop() {
        if (list.size() == 0) {
            return null;
        }
        Object entry = list.elementAt(0);
        list.removeElementAt(0);
        return entry;
    }

    public final void add(Unit unit) {
        list.addElement(unit);
    }

    public final Object get(int i) {
        return list.elementAt(i);
    }

    /** the entries in turn, from the first again after the last */
    public final Object next() {
        if (list.size() == 0) {
            return null;
        }
        // This also wraps when entries were removed below the index.
        if (index >= list.size()) {
            index = 0;
        }
        return list.elementAt(index++);
    }

    public final void clear() {
        list.removeAllElements();
        // This resets the index so next() starts from the first entry again.
        index = 0;
    }
}
