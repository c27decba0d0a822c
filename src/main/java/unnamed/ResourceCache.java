/*
 * Static caches for loaded assets and data tables: images, animations and sprites keyed by name,
 * and item cards, frame entries, flag slots and the item stock keyed by integer id. Each read
 * method rebuilds a table from a stream with records in a fixed field order, and stops quietly at
 * the first read error, keeping what it read so far. The stock table holds the same Card objects
 * as the item table, so counts set through addStock or readStock show wherever that card is
 * listed. readItems must run before readStock, and readFlags before readFlagStates, because both
 * look records up by id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceCache
{
    private static Hashtable images;
    private static Hashtable animations;
    private static Hashtable sprites;
    private static Hashtable items;
    private static Hashtable entries;
    private static Hashtable flags;
    private static Hashtable stock;
    /**
     * Reused for every integer lookup to avoid allocating a key; puts always use a fresh IntKey,
     * because a table keeps the key object and this one changes on the next lookup.
     */
    private static IntKey lookupKey;
    
    static {
        ResourceCache.images = new Hashtable();
        ResourceCache.animations = new Hashtable();
        ResourceCache.sprites = new Hashtable();
        ResourceCache.items = new Hashtable();
        ResourceCache.entries = new Hashtable();
        ResourceCache.flags = new Hashtable();
        ResourceCache.stock = new Hashtable();
        ResourceCache.lookupKey = new IntKey();
    }
    
    /**
     * Hashtable.get throws on a null key, hence the check.
     */
    public static TiledImage getImage(final String s) {
        if (s == null) {
            return null;
        }
        try {
            return (TiledImage)ResourceCache.images.get(s);
        }
        catch (Exception exception) {
            MainCanvas.ignore(exception);
            return null;
        }
    }
    
    /**
     * Every image load method and putImage keep the first image stored under a name; later calls
     * with that name do nothing.
     */
    public static void loadImage(final String s) {
        if (!ResourceCache.images.containsKey(s)) {
            final TiledImage tiledImage = new TiledImage(DrawUtil.imagePath(s, parseIndexSuffix(s)));
            ResourceCache.images.put(s, tiledImage);
        }
    }
    
    /**
     * A failed load is swallowed and nothing is stored, so getImage then returns null for that
     * name.
     */
    public static void loadImageFrames(final String s, final int n, final int n2) {
        try {
            if (!ResourceCache.images.containsKey(s)) {
                ResourceCache.images.put(s, new TiledImage(DrawUtil.imagePath(s, parseIndexSuffix(s)), n, n2));
                System.gc();
            }
        }
        catch (Exception ex) {}
    }
    
    public static void putImage(final Image image, final String s) {
        if (!ResourceCache.images.containsKey(s)) {
            ResourceCache.images.put(s, new TiledImage(image));
        }
    }
    
    public static void loadImageSized(final String s, final int n) {
        if (!ResourceCache.images.containsKey(s)) {
            ResourceCache.images.put(s, new TiledImage(DrawUtil.imagePath(s, parseIndexSuffix(s)), n));
        }
    }
    
    public static void removeImage(final String s) {
        if (s == null) {
            return;
        }
        ResourceCache.images.remove(s);
        System.gc();
    }
    
    /**
     * Hands parseNumber the text after the first underscore, e.g. "14" for "system_14"; a name
     * without an underscore gives -1.
     */
    private static int parseIndexSuffix(final String s) {
        final int index;
        if ((index = s.indexOf('_', 0)) < 0) {
            return -1;
        }
        return DrawUtil.parseNumber(s, index + 1, s.length());
    }
    
    public static PatternTable getAnimation(final String s) {
        return (PatternTable)ResourceCache.animations.get(s);
    }
    
    /**
     * As with images, the first object put under a name is kept.
     */
    public static void putAnimation(final String s, final PatternTable patternTable) {
        if (!ResourceCache.animations.containsKey(s)) {
            ResourceCache.animations.put(s, patternTable);
        }
    }
    
    public static Behavior getSprite(final String s) {
        return (Behavior)ResourceCache.sprites.get(s);
    }
    
    public static void putSprite(final String s, final Behavior behavior) {
        if (!ResourceCache.sprites.containsKey(s)) {
            ResourceCache.sprites.put(s, behavior);
        }
    }
    
    public static FrameData getEntry(final int value) {
        ResourceCache.lookupKey.value = value;
        return (FrameData)ResourceCache.entries.get(ResourceCache.lookupKey);
    }
    
    /**
     * Record layout: int id, string, then four short arrays.
     */
    public static void readEntries(final DataInputStream dataInputStream) {
        ResourceCache.entries.clear();
        try {
            for (int n = dataInputStream.readInt(), i = 0; i < n; ++i) {
                final int int1 = dataInputStream.readInt();
                final String name = DrawUtil.readString(dataInputStream);
                final short[] shorts1 = DrawUtil.readShorts(dataInputStream);
                final short[] shorts2 = DrawUtil.readShorts(dataInputStream);
                final short[] shorts3 = DrawUtil.readShorts(dataInputStream);
                final short[] shorts4 = DrawUtil.readShorts(dataInputStream);
                ResourceCache.entries.put(new IntKey(int1), new FrameData(name, shorts1, shorts2, shorts3, shorts4));
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Record layout: int id, two booleans passed to Slot in that order, then an object array;
     * writeFlags later saves only the id and triggered state.
     */
    public static void readFlags(final DataInputStream dataInputStream) {
        ResourceCache.flags.clear();
        try {
            for (int n = dataInputStream.readInt(), i = 0; i < n; ++i) {
                final int int1 = dataInputStream.readInt();
                final IntKey key = new IntKey(int1);
                final boolean boolean1 = dataInputStream.readBoolean();
                final boolean boolean2 = dataInputStream.readBoolean();
                final Object[] values = DrawUtil.readObjects(dataInputStream);
                ResourceCache.flags.put(key, new Slot(int1, boolean1, boolean2, values));
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Writes the count, then id and triggered for each slot in Hashtable order; readFlagStates
     * reads the same pairs back.
     */
    public static void writeFlags(final DataOutputStream dataOutputStream) {
        try {
            final Enumeration<Slot> elements = (Enumeration<Slot>)ResourceCache.flags.elements();
            dataOutputStream.writeInt(ResourceCache.flags.size());
            while (elements.hasMoreElements()) {
                final Slot slot = elements.nextElement();
                dataOutputStream.writeInt(slot.id);
                dataOutputStream.writeBoolean(slot.triggered);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Applies saved states to slots readFlags already built; an id missing there yields null, the
     * resulting exception ends the loop, and later states are not applied.
     */
    public static void readFlagStates(final DataInputStream dataInputStream) {
        try {
            for (int n = dataInputStream.readInt(), i = 0; i < n; ++i) {
                ResourceCache.lookupKey.value = dataInputStream.readInt();
                ((Slot)ResourceCache.flags.get(ResourceCache.lookupKey)).triggered = dataInputStream.readBoolean();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns null for an unknown id or a non-repeatable slot already triggered. Otherwise a
     * non-repeatable slot becomes triggered, while a repeatable one flips its state each call,
     * false to true and true to false, and still returns its values.
     */
    public static Object[] takeFlagValues(final int n) {
        ResourceCache.lookupKey.value = n;
        final Slot slot;
        if ((slot = (Slot)ResourceCache.flags.get(ResourceCache.lookupKey)) == null || (!slot.repeatable && slot.triggered)) {
            return null;
        }
        slot.triggered = !slot.repeatable || !slot.triggered;
        return slot.values;
    }
    
    public static boolean isFlagSet(final int n) {
        ResourceCache.lookupKey.value = n;
        final Slot slot;
        if ((slot = (Slot)ResourceCache.flags.get(ResourceCache.lookupKey)) != null) {
            return slot.triggered;
        }
        return false;
    }
    
    public static Card getItem(final int value) {
        ResourceCache.lookupKey.value = value;
        return (Card)ResourceCache.items.get(ResourceCache.lookupKey);
    }
    
    /**
     * Reads ids until the array ends or an id of 0 or below appears; unknown ids are skipped and
     * each card found gets listStyle 4.
     */
    public static void loadItems(final short[] array, final Vector vector) {
        vector.removeAllElements();
        for (int i = 0; i < array.length && array[i] > 0; ++i) {
            final Card item;
            if ((item = getItem(array[i])) != null) {
                item.listStyle = 4;
                vector.addElement(item);
            }
        }
    }
    
    /**
     * Record layout: int id, byte, two strings, short, then two short arrays, passed to Card in
     * that order.
     */
    public static void readItems(final DataInputStream dataInputStream) {
        ResourceCache.items.clear();
        try {
            for (int n = dataInputStream.readInt(), i = 0; i < n; ++i) {
                final int int1 = dataInputStream.readInt();
                final byte byte1 = dataInputStream.readByte();
                final String text1 = DrawUtil.readString(dataInputStream);
                final String text2 = DrawUtil.readString(dataInputStream);
                final short short1 = dataInputStream.readShort();
                final short[] shorts1 = DrawUtil.readShorts(dataInputStream);
                final short[] shorts2 = DrawUtil.readShorts(dataInputStream);
                ResourceCache.items.put(new IntKey(int1), new Card(int1, byte1, text1, text2, short1, shorts1, shorts2));
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * n2 is a signed change; an unknown id returns false. A card enters stock only on a positive
     * change, with both counts reset first. The count is clamped at 0, which also removes it from
     * stock, and at 99, which returns true; e.g. 97 plus 5 stores 99 and returns true.
     */
    public static boolean addStock(final int n, final int n2) {
        ResourceCache.lookupKey.value = n;
        final Card item;
        if ((item = getItem(n)) == null) {
            return false;
        }
        if (!ResourceCache.stock.containsKey(ResourceCache.lookupKey) && n2 > 0) {
            item.count = 0;
            item.equippedCount = 0;
            ResourceCache.stock.put(new IntKey(n), item);
        }
        item.count += n2;
        if (item.count <= 0) {
            item.count = 0;
            ResourceCache.stock.remove(ResourceCache.lookupKey);
        }
        if (item.count >= 99) {
            item.count = 99;
            return true;
        }
        return false;
    }
    
    public static boolean hasStock(final int n, final int n2) {
        ResourceCache.lookupKey.value = n;
        return ResourceCache.stock.containsKey(ResourceCache.lookupKey) && ((Card)ResourceCache.stock.get(ResourceCache.lookupKey)).count >= n2;
    }
    
    /**
     * Refills the vector with every stocked card whose type appears in the array, each added once
     * and given listStyle n; order follows Hashtable enumeration.
     */
    public static void filterStock(final short[] array, final Vector vector, final int n) {
        vector.removeAllElements();
        final Enumeration<Card> elements = (Enumeration<Card>)ResourceCache.stock.elements();
        while (elements.hasMoreElements()) {
            final Card card = elements.nextElement();
            for (int i = 0; i < array.length; ++i) {
                if (card.type == array[i]) {
                    card.listStyle = (byte)n;
                    vector.addElement(card);
                    break;
                }
            }
        }
    }
    
    /**
     * Both counts are written as single bytes; addStock keeps count at 99 or less.
     */
    public static void writeStock(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(ResourceCache.stock.size());
            final Enumeration<Card> elements = (Enumeration<Card>)ResourceCache.stock.elements();
            while (elements.hasMoreElements()) {
                final Card card = elements.nextElement();
                dataOutputStream.writeInt(card.id);
                dataOutputStream.writeByte(card.count);
                dataOutputStream.writeByte(card.equippedCount);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Mirror of writeStock; each id is looked up in the item table, so an id readItems did not
     * load ends the read.
     */
    public static void readStock(final DataInputStream dataInputStream) {
        ResourceCache.stock.clear();
        try {
            for (int n = dataInputStream.readInt(), i = 0; i < n; ++i) {
                final Card item;
                (item = getItem(dataInputStream.readInt())).count = dataInputStream.readByte();
                item.equippedCount = dataInputStream.readByte();
                ResourceCache.stock.put(new IntKey(item.id), item);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Items and frame entries are left in place; only assets, flags and stock are cleared.
     */
    public static void clearAll() {
        ResourceCache.images.clear();
        ResourceCache.animations.clear();
        ResourceCache.sprites.clear();
        ResourceCache.flags.clear();
        ResourceCache.stock.clear();
        ResourceCache.images.clear();
        System.gc();
    }
}
