package unnamed;

/**
 * Gives back the memory that a screen has let go of.
 */
public final class Memory {
    public static void release() {
        // Only a request, and the VM may collect later or not at all.
        System.gc();
    }
}
