package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's settings (most read from /set.prm by ScriptScene.loadGameState), its data readers,
 * its text, number and image drawing, and its SMS billing state.
 */
public final class DrawUtil {
    // ---- /set.prm ----
    /** growth of maximum HP and MP per level, by class 1-3 */
    public static int[][] statTable = new int[4][2];
    public static int difficulty;
    public static int stage;
    public static String[] saveNames = new String[5];
    public static String lastSpriteName;
    /** message box and menu colours: border, fill, inner border */
    public static int[] colors = {0xFFFFFF, 0x000080, 0x8080FF};
    public static int textColor = 0xFFFFFF;
    public static int accentColor = 0xFFFF00;
    public static int frameColor = 0x4040C0;
    /** the name of the magic command in battle */
    public static String playerLabel;
    /** screen tile on which the camera keeps its focus actor */
    public static int cameraX;
    public static int cameraY;
    public static int hudMode;
    public static int spawnX;
    public static int spawnY;
    public static int spawnZ;
    public static int spawnW;
    public static int spawnH;
    public static int textSpeedDefault;
    public static byte spriteHeight;
    public static boolean flipped;
    public static byte loadingMode;
    public static byte waitIconFrames;
    public static byte offsetZ;
    public static int[] flags = new int[4];
    public static int seed;
    /** growth of the four stats per level, by class 1-3 */
    public static int[] rates = new int[12];
    /** steps to an encounter: at least stepA, up to stepB more */
    public static int stepA;
    public static int stepB;
    public static int stepC;
    public static int cellSize;
    public static int tileSize;
    public static int fps;
    /** level, kind (0 skill, 1 item), id, unit id: what a unit gains at a level */
    public static Vector mapEntries = new Vector();
    /** 0 the battle transition, 1-12 battle messages, 13-17 shop texts */
    public static String[] menuTexts = new String[18];
    /** title menu with the news page (0) or with the WAP link (1) */
    public static int mainMenu;
    public static boolean hasBilling;
    public static int maxXDefault = -1;
    public static int boxLinesDefault = 3;
    public static int boxXDefault;
    public static int boxYDefault;
    public static int expRate;
    public static int goldRate;
    public static int transitionStyle;
    public static int lightingEnabled;
    /** chance in percent that the party escapes (rateC), that an enemy flees (rateD) */
    public static int rateC;
    public static int rateD;
    public static boolean fullscreen;
    public static int startScene;

    // ---- fixed settings ----
    public static final int maxPartySize = 3;
    public static final int slotCount = 5;
    public static final String[] slotNames = {"武器", "防具", "头盔", "鞋子", "饰品"};
    public static int menuCursorX;
    public static int menuCursorY;
    public static int menuCursorStep;
    public static int menuImageX;
    public static int menuImageY;
    public static boolean iconMode;
    public static int iconX = -1;
    public static int iconY = -1;
    public static boolean showTitle;
    public static int bobOffset;
    public static int offset;
    /** level difference to the enemies past which a member gains 1 experience, 0 off */
    public static int distanceLimit;
    /** scroll bar colours of the help page */
    public static int sTrack = 0x404080;
    public static int sTrackSelect = 0xFFFFFF;
    public static int sThumbShow = 0xFFFF00;

    // ---- state ----
    public static DataInputStream reader;
    public static int frameCount;
    public static int iconW;
    public static int iconH;
    public static TiledImage busyIcon;
    public static TiledImage waitIcon;
    public static int tokenOffset;
    public static boolean cardFlag;
    public static int skipTurns;
    public static int lightLevel;
    public static int[] lightColor = new int[3];
    public static int lastLeft;
    public static int lastRight;
    public static int popupState;
    public static int popupIndex;

    // ---- SMS billing ----
    /** paid flags, read in scripts as msg[N] */
    public static int[] varTable = new int[10];
    public static byte varIndex;
    public static int smsMaxCount;
    /** price (or value) and text of the last billing code */
    public static String billingResult;
    public static String billingInfo;
    /** the hint image of the SMS level-up in battle */
    public static Image cheatImage;

    private static final Random random = new Random();

    // ---- data ----

    public static void openResource(String name) {
        // getResourceAsStream gives null for a missing resource, so reader is then null and
        // callers must check it.
        InputStream in = DrawUtil.class.getResourceAsStream(name);
        reader = in == null ? null : new DataInputStream(in);
    }

    public static void openResource(String name, int index) {
        // The index is appended with no separator: ("map", 3) opens "map3".
        openResource(name + index);
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    public static short[] readShorts(DataInputStream in) throws IOException {
        // The count is a signed short, so a negative count throws NegativeArraySizeException.
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static byte[] readByteArray(DataInputStream in) throws IOException {
        int length = in.readShort();
        // A length of 0 or less gives null, not an empty array.
        if (length <= 0) {
            return null;
        }
        byte[] values = new byte[length];
        in.readFully(values);
        return values;
    }

    /** a script: count, then each command as its count of words and the words; null when empty */
    public static Object[] readObjects(DataInputStream in) throws IOException {
        int count = in.readShort();
        if (count <= 0) {
            return null;
        }
        Object[] commands = new Object[count];
        for (int i = 0; i < count; i++) {
            // The word count is read as a signed byte, so a command holds at most 127 words.
            String[] command = new String[in.readByte()];
            for (int j = 0; j < command.length; j++) {
                command[j] = in.readUTF();
            }
            commands[i] = command;
        }
        return commands;
    }

    public static UnitQueue readUnitQueue(DataInputStream in) throws IOException {
        Object[] path = readObjects(in);
        // An empty script gives no queue at all, not an empty one.
        return path == null ? null : new UnitQueue(path);
    }

    /** "a,b/c,d" as {{"a","b"},{"c","d"}}: commands of a script or steps of a path */
    public static Object[] splitValues(String text, char outer, char inner) {
        Vector parts = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf(outer, start);
            if (end < 0) {
                end = text.length();
            }
            Vector words = new Vector();
            int wordStart = start;
            while (true) {
                int wordEnd = text.indexOf(inner, wordStart);
                // An inner separator past the outer one belongs to the next part, so the word
                // stops at the outer separator.
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                words.addElement(text.substring(wordStart, wordEnd));
                // The last word of a part ends at the outer separator or at the end of the text.
                if (wordEnd >= end) {
                    break;
                }
                wordStart = wordEnd + 1;
            }
            String[] command = new String[words.size()];
            words.copyInto(command);
            parts.addElement(command);
            // Empty text gives {{""}}. A trailing outer separator gives a last part {""}: "a/" is
            // {{"a"},{""}}.
            if (end >= text.length()) {
                break;
            }
            start = end + 1;
        }
        Object[] result = new Object[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** the number between from and to, -1 when there is none */
    public static int parseNumber(String text, int from, int to) {
        try {
            // Any failure, including a bad range, gives -1, so a parsed -1 looks the same as no
            // number.
            return Integer.parseInt(text.substring(from, to).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** the digits (with a leading '-') at index, "" when none */
    public static String numberAt(String text, int index) {
        int end = index;
        // Only one leading '-' is taken. The digits start after it.
        if (end < text.length() && text.charAt(end) == '-') {
            end++;
        }
        int digits = end;
        while (end < text.length() && text.charAt(end) >= '0' && text.charAt(end) <= '9') {
            end++;
        }
        // A lone '-' counts as no number. Otherwise the '-' stays in the result: ("x-12y", 1)
        // gives "-12".
        return end == digits ? "" : text.substring(index, end);
    }

    public static int randomInt(int bound) {
        // The shift clears the sign bit, so the result is 0 to bound-1. A bound of 0 or less gives
        // 0.
        return bound <= 0 ? 0 : (random.nextInt() >>> 1) % bound;
    }

    public static int randomShake() {
        // One of -2, -1, 0, 1, 2.
        return randomInt(5) - 2;
    }

    // ---- images ----

    public static Image loadImage(String path) {
        try {
            // A missing or unreadable image gives null instead of an exception.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** the path of an image: "system_11" is /system/11.png, a name without an index /name.png */
    public static String imagePath(String name, int index) {
        if (index < 0) {
            return "/" + name + ".png";
        }
        // Only the part before the first '_' is used, and the index names the file: ("battle_3",
        // 7) gives /battle/7.png. A name without '_' throws here.
        return "/" + name.substring(0, name.indexOf('_')) + "/" + index + ".png";
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int fromX, int fromY, int width, int height) {
        // The clip is reset to the whole 240x320 screen, since earlier drawing may have narrowed
        // it.
        g.setClip(0, 0, 240, 320);
        g.drawRegion(image, fromX, fromY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** an item's type icon (item, equipment, skill); returns x, y and the width it takes */
    public static int[] drawItemIcon(Graphics g, int x, int y, Card card) {
        TiledImage icons = ResourceCache.getImage("system_10");
        // type / 10 picks the tile: 0-5 gives 0, 10-14 gives 1, 20-25 gives 2.
        icons.drawTile(g, card.type / 10, x, y + 3);
        // The taken width leaves 2 pixels of space after the icon.
        return new int[]{x, y, icons.getTileWidth() + 2};
    }

    // ---- text ----

    public static int textWidth(String text) {
        return MainCanvas.defaultFont.stringWidth(text);
    }

    public static int charWidth(char c) {
        return MainCanvas.defaultFont.charWidth(c);
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** draws the character (unless draw is false); returns its width */
    public static int drawChar(Graphics g, char c, int x, int y, boolean draw) {
        if (draw) {
            Screen.drawChar(g, c, x, y);
        }
        return charWidth(c);
    }

    /** a bottom line of text, as the selling price */
    public static void drawLabel(Graphics g, String text) {
        drawBox(g, 0, 296, 240, 24, colors);
        g.setColor(textColor);
        drawText(g, text, 3, 300);
    }

    /**
     * A number in the digits of an image (frames 0-9, frame 10 the sign before it): from x on, or
     * ending at x.
     */
    public static void drawNumber(Graphics g, String image, int x, int y, int value, boolean fromLeft, boolean sign) {
        TiledImage digits = ResourceCache.getImage(image);
        String text = String.valueOf(Math.abs(value));
        int width = digits.getTileWidth();
        // Ending at x: a tile width of 8 with value 123 and a sign starts at x - 32.
        int left = fromLeft ? x : x - width * (text.length() + (sign ? 1 : 0));
        if (sign) {
            digits.drawTile(g, 10, left, y);
            left += width;
        }
        for (int i = 0; i < text.length(); i++) {
            // A digit character minus '0' is its frame, 0 to 9.
            digits.drawTile(g, text.charAt(i) - '0', left + i * width, y);
        }
    }

    public static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    // ---- shapes ----

    /** a box: colors border, fill, inner border */
    public static void drawBox(Graphics g, int x, int y, int width, int height, int[] colors) {
        g.setClip(0, 0, 240, 320);
        g.setColor(colors[1]);
        g.fillRect(x, y, width, height);
        g.setColor(colors[0]);
        // Outlines are drawn at width-1 and height-1 so that they stay inside the filled area. The
        // inner border sits one pixel in.
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(colors[2]);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /** a triangle with its tip at x, y, pointing up (1) or down (2) */
    public static void drawArrow(Graphics g, int x, int y, int width, int height, int direction) {
        // Direction 1 puts the base below the tip. Any other value puts it above.
        int base = direction == 1 ? y + height : y - height;
        g.fillTriangle(x, y, x - width / 2, base, x + width / 2, base);
    }

    /** the whole screen in the current colour, level 0 clear to 10 opaque */
    public static void drawSlide(Graphics g, int level) {
        // Level 5 gives alpha 127. Levels below 0 or above 10 act as 0 and 10.
        int alpha = Math.max(0, Math.min(255, level * 255 / 10));
        int[] row = new int[240];
        for (int i = 0; i < row.length; i++) {
            // The RGB of the current colour with the level's alpha. One row is reused for all 320
            // lines.
            row[i] = alpha << 24 | (g.getColor() & 0xFFFFFF);
        }
        for (int y = 0; y < 320; y++) {
            // processAlpha is true, so the row blends over what is already drawn.
            g.drawRGB(row, 0, 240, 0, y, 240, 1, true);
        }
    }

    // ---- menus ----

    /** menu entries, each opening the level in next (none when null) */
    public static void fillMenu(Vector entries, String[] labels, int[] next) {
        for (int i = 0; i < labels.length; i++) {
            Card entry = new Card(i, (byte) 0, labels[i], "", 0, null, null);
            // next, when given, must be at least as long as labels. An entry's id is its label
            // index.
            entry.listStyle = (byte) (next == null ? 0 : next[i]);
            entries.addElement(entry);
        }
    }

    // ---- levels ----

    /** experience to gain from the given level to the next */
    public static int getStepSize(int level) {
        // The table is read at level + 1, so the level must be below thresholds.length - 1.
        return LookupTables.thresholds[level + 1];
    }

    /** experience the unit still needs for its next level; 0 or less: it gains one */
    public static int experienceToLevel(Unit unit) {
        return getStepSize(unit.getStat(0, 0)) - unit.getStat(1, 0);
    }

    // ---- SMS billing ----

    /** the paid flags and the SMS count in the record store "setting": written (true) or read */
    public static void saveGame(boolean write) {
        // Any failure of the store or the streams is ignored. A read that fails midway keeps the
        // values read so far.
        try {
            RecordStore store = RecordStore.openRecordStore("setting", true);
            if (write) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Layout: smsMaxCount, then the ten varTable ints, 44 bytes. The read below must
                // keep this order.
                out.writeInt(smsMaxCount);
                for (int i = 0; i < varTable.length; i++) {
                    out.writeInt(varTable[i]);
                }
                byte[] data = bytes.toByteArray();
                // The first save adds the record, which is record 1 in a new store. Later saves
                // overwrite record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                smsMaxCount = in.readInt();
                for (int i = 0; i < varTable.length; i++) {
                    varTable[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** the billing state has changed (true): keep it */
    public static void setLoaded(boolean changed) {
        if (changed) {
            saveGame(true);
        }
    }

    /** a billing code "price,text": billingResult the price, billingInfo the text */
    public static void setBillingCode(String code) {
        int comma = code.indexOf(',');
        // Without a comma the whole code is the price and the text is "": " 2, hi " gives "2" and
        // "hi".
        billingResult = (comma < 0 ? code : code.substring(0, comma)).trim();
        billingInfo = comma < 0 ? "" : code.substring(comma + 1).trim();
    }

    /** the general billing code, when an event has none of its own: {"1", ""}, or {"0", why not} */
    public static String[] queryBilling() {
        String code = Midlet.getProperty("SMS-Billing-Code");
        if (code == null) {
            return new String[]{"0", "没有计费代码，无法发送短信。"};
        }
        setBillingCode(code);
        return new String[]{"1", ""};
    }

    /** pays the SMS of the battle level-up; true when paid */
    public static boolean checkBilling(int index) {
        String code = Midlet.getProperty("SMS-Cheat-Code" + index);
        if (code == null) {
            return false;
        }
        setBillingCode(code);
        // The price must be an integer, or parseInt throws here. It is sent times ten: "2" becomes
        // 20.
        return SmsSender.send(SmsStatus.context, null, billingInfo, "000", "00", "9" + index, "01",
                Integer.parseInt(billingResult) * 10);
    }
}
