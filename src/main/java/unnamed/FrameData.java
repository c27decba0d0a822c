package unnamed;

/**
 * An entry of property.bin: a party member or an enemy.
 */
public final class FrameData {
    public String name;
    /** [0] portrait (/system/4_N.png, /system/17_N.png), [1] battle sprite (battle_N) */
    public short[] imageIds;
    /** stats of part 0 (see Unit), maximum HP and MP at 2 and 4, class at 10, gold given at 11 */
    public short[] stats;
    public short[] skills;
    /** item id, chance in percent, ... */
    public short[] drops;

    /**
     * The arrays are kept as given, not copied.
     */
    public FrameData(String name, short[] imageIds, short[] stats, short[] skills, short[] drops) {
        this.name = name;
        this.imageIds = imageIds;
        this.stats = stats;
        this.skills = skills;
        this.drops = drops;
    }
}
