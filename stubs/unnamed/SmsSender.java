package unnamed;

import java.util.Hashtable;

/**
 * STAND-IN for the SMS billing SDK's sender (the billing service is not part of this game and
 * cannot be reached here). No message is sent: every payment is answered unpaid, unless a test
 * has called setPaid(true) itself.
 */
public final class SmsSender {
    private static boolean paid;
    private static Hashtable records = new Hashtable();

    /** for tests only: how the next payments are answered */
    public static void setPaid(boolean paid) {
        SmsSender.paid = paid;
    }

    /** asks for a payment of price (in tenths of the price code); true when it is paid */
    public static boolean send(Object context, String serviceCode, String info, String company, String game,
            String code, String channel, int price) {
        return paid;
    }

    /** the SDK's own record of a paid code */
    public static void saveRecord(String code, int state) {
        records.put(code, new Integer(state));
    }
}
