/*
 * Growable stack of ints held in an array: push enlarges a full array to one and a half times its
 * length plus one, e.g. 4 becomes 7, and pop and peek return 0 on an empty stack, the same value
 * as a pushed 0.
 */
package unnamed;

public final class IntStack
{
    int[] data;
    private int capacity;
    int size;
    
    public IntStack(final int capacity) {
        this.capacity = capacity;
        this.allocate();
    }
    
    private void allocate() {
        this.data = new int[this.capacity];
    }
    
    public final void push(final int n) {
        if (this.size + 1 > this.data.length) {
            final int[] data = this.data;
            int length;
            if ((length = this.data.length * 3 / 2 + 1) < this.size + 1) {
                length = this.size + 1;
            }
            System.arraycopy(data, 0, this.data = new int[length], 0, data.length);
        }
        this.data[this.size++] = n;
    }
    
    public final int pop() {
        if (this.size > 0) {
            return this.data[--this.size];
        }
        return 0;
    }
    
    public final int peek() {
        if (this.size > 0) {
            return this.data[this.size - 1];
        }
        return 0;
    }
    
    /**
     * Also drops any enlarged array and starts over at the constructor's capacity.
     */
    public final void clear() {
        this.size = 0;
        this.data = null;
        this.allocate();
    }
}
