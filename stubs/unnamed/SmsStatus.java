package unnamed;

/**
 * STAND-IN for the SMS billing SDK's status: the context it sends from and whether a payment
 * has ended.
 */
public final class SmsStatus {
    public static Object context;
    public static boolean done;

    public static void setDone(boolean done) {
        SmsStatus.done = done;
    }
}
