package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the SMS billing SDK's session: the MIDlet it works for, its record buffer, and
 * the settings it reads from the MIDlet's properties.
 */
public final class Session2 {
    public static MIDlet midlet;
    public static byte[] data;

    public static String readRecord(String key) {
        return midlet == null ? null : midlet.getAppProperty(key);
    }

    /** empties the record buffer, unless kept */
    public static void reset(boolean keep) {
        for (int i = 0; !keep && data != null && i < data.length; i++) {
            data[i] = 0;
        }
    }
}
