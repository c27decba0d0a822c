package unnamed;

/**
 * An item or skill of item.bin, also an entry of a menu list.
 */
public final class Card {
    public int id;
    /** 0-5 usable item (odd: on all), 10-14 equipment of slot type-10, 20-25 skill (type-20 as an item) */
    public byte type;
    public String name;
    public String description;
    /** price (0 for a skill) */
    public int cost;
    /** [1] class that may wear it (0 any), [2] MP cost */
    public short[] attributes;
    /** effects as pairs: stat (3 HP, 5 MP, 6-9 ...) and amount; 64 and event id runs that event */
    public short[] script;
    /** in stock, and of those equipped */
    public byte count;
    public byte equippedCount;
    /** the menu level that choosing this entry opens */
    public byte listStyle;

    /**
     * count, equippedCount and listStyle start at 0. The arrays are stored as given, not copied.
     */
    public Card(int id, byte type, String name, String description, int cost, short[] attributes, short[] script) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.cost = cost;
        this.attributes = attributes;
        this.script = script;
    }
}
