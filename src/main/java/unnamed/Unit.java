package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A party member or an enemy, built from its property.bin entry, with its state in battle.
 *
 * Stats are 13 values in 4 parts, getStat(stat, part): 0 level, 1 experience, 2 maximum HP
 * (kept in part 3), 3 HP, 4 maximum MP (part 3), 5 MP, 6 attack, 7 defence, 8 magic, 9 speed
 * (part 3 the equipment bonus), 11 gold an enemy gives; part 3 of 11 and 12 doubles experience
 * and gold. Part 0 of 11 and 12 below 0 keeps a unit from acting or casting.
 */
public final class Unit {
    public int id;
    public String name;
    public boolean isEnemy;
    public int classId;
    /** the menu level choosing this unit opens (MenuController) */
    public int menuMode;
    /**
     * There are 13 stats in each of 4 parts, at index part * 13 + stat. For example, getStat(2, 3)
     * is stats[41].
     */
    public int[] stats = new int[52];
    /** learned skills, 0 marks a free place */
    public short[] skills = new short[8];
    /** item id in each equipment slot, 0 none */
    public short[] equipment = new short[DrawUtil.slotCount];
    /** item id and chance in percent, in turn */
    public short[] dropTable;
    public String spriteKey;
    public String overlayKey;

    // state in battle
    public int x;
    public int y;
    public int frame;
    public int pose;
    public boolean visible = true;
    public boolean selected;
    public boolean cursorVisible;
    public boolean showStatus;
    public int colorIndex;
    public boolean queued;
    public int queueIndex;
    public boolean removed;
    public boolean knockedOut;
    /** has gained a level: healed when the battle ends */
    public boolean leveledUp;
    public int skillIndex;
    public int sortKey;
    public boolean hasOverlay;
    public int overlayFrame;
    public int overlayX;
    public int overlayY;
    /** stats whose part 0 below 0 shows as an animation */
    public int[] animFrames;
    public int animIndex;
    public int[] bobSteps = {-3, -3, -2, 2, 3, 3};
    /** the action under way: its type, target and value */
    public boolean acting;
    public int actionType;
    public int actionArg;
    public int actionParam;
    private Vector actions = new Vector();
    private UnitQueue units;
    private boolean reviving;

    public Unit(int id, boolean isEnemy) {
        this.id = id;
        this.isEnemy = isEnemy;
        FrameData entry = ResourceCache.getEntry(id);
        this.name = entry.name;
        this.spriteKey = "battle_" + entry.imageIds[1];
        // At most 13 values are taken; a shorter entry leaves the rest at 0.
        for (int i = 0; i < entry.stats.length && i < 13; i++) {
            stats[i] = entry.stats[i];
        }
        // The maxima go into part 3: stats[41] is maximum HP and stats[43] is maximum MP.
        stats[41] = stats[2];
        stats[43] = stats[4];
        this.classId = stats[10];
        // Enemies use the entry's array itself. The party copies it into 8 places, so skills
        // learned later stay out of the entry.
        if (isEnemy) {
            skills = entry.skills;
        } else {
            System.arraycopy(entry.skills, 0, skills, 0, Math.min(entry.skills.length, skills.length));
        }
        this.dropTable = entry.drops;
    }

    public final int getStat(int stat, int part) {
        return stats[part * 13 + stat];
    }

    /** sets or adds; HP and MP stay between 0 and their maximum */
    public final void setStat(int stat, int part, int value, boolean absolute) {
        int index = part * 13 + stat;
        stats[index] = absolute ? value : stats[index] + value;
        if (part == 0 && (stat == 3 || stat == 5)) {
            // Index 38 + stat is the maximum in part 3: 41 for HP, 43 for MP. For example, HP 35
            // of 40 plus 20 gives 40.
            stats[index] = Math.max(0, Math.min(stats[38 + stat], stats[index]));
        }
    }

    /** equips (true) the item in the slot of its type, the one there goes off first; or takes it off */
    public final void equip(Card item, boolean on) {
        // Only types 10 to 10 + slotCount - 1 are equipment; slot is type - 10.
        if (item == null || item.type < 10 || item.type >= 10 + equipment.length) {
            return;
        }
        int slot = item.type - 10;
        if (on) {
            // The old item comes off first, so its bonuses leave part 3 before the new ones are
            // added.
            equip(ResourceCache.getItem(equipment[slot]), false);
            equipment[slot] = (short) item.id;
            item.equippedCount++;
        } else {
            // Only the item in the slot comes off; otherwise the counts and stats stay unchanged.
            if (equipment[slot] != item.id) {
                return;
            }
            equipment[slot] = 0;
            item.equippedCount--;
        }
        // The script holds {stat, value} pairs, and a trailing odd value is ignored. Taking an
        // item off subtracts exactly what putting it on added.
        for (int i = 0; item.script != null && i + 1 < item.script.length; i += 2) {
            setStat(item.script[i], 3, on ? item.script[i + 1] : -item.script[i + 1], false);
        }
    }

    /** the item's effects on this unit; returns the HP change */
    public final int useItem(Card item) {
        int change = 0;
        // Only part 0 of stats below 13 changes. The returned change is taken after clamping: HP
        // 35 of 40 plus 20 returns 5.
        for (int i = 0; item.script != null && i + 1 < item.script.length; i += 2) {
            int stat = item.script[i];
            if (stat < 13) {
                int before = getStat(stat, 0);
                setStat(stat, 0, item.script[i + 1], false);
                if (stat == 3) {
                    change = getStat(3, 0) - before;
                }
            }
        }
        // Any HP above 0 revives.
        if (getStat(3, 0) > 0) {
            knockedOut = false;
        }
        return change;
    }

    /**
     * The order must match readFrom: 52 ints, the skills and equipment with their lengths, then
     * knockedOut.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i]);
        }
        writeShorts(out, skills);
        writeShorts(out, equipment);
        out.writeBoolean(knockedOut);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readInt();
        }
        // The arrays take the lengths that were saved.
        skills = DrawUtil.readShorts(in);
        equipment = DrawUtil.readShorts(in);
        knockedOut = in.readBoolean();
        // classId is not written, so it is restored from stat 10.
        classId = stats[10];
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    public final boolean hasAnimation() {
        return animFrames != null && animFrames.length > 0;
    }

    /** joins (true) a battle, or a new round begins (false) */
    public final void setActive(boolean joining) {
        // A new round (false) keeps the queued steps and flags.
        if (joining) {
            actions.removeAllElements();
            acting = false;
            showStatus = false;
            selected = false;
            cursorVisible = false;
        }
    }

    /** queues a step of animation: 4 shows the number, 5/6 moves by it, 7 casts, 8 lunges, 9 flees */
    public final void setAction(int type, int param) {
        // Entries are {type, arg, param}; arg is always 0 here.
        actions.addElement(new int[]{type, 0, param});
    }

    /** starts the next queued step; false when there is none */
    public final boolean advance() {
        // The frame restarts even when nothing is queued.
        frame = 0;
        if (actions.size() == 0) {
            acting = false;
            return false;
        }
        int[] action = (int[]) actions.elementAt(0);
        actions.removeElementAt(0);
        actionType = action[0];
        actionArg = action[1];
        actionParam = action[2];
        acting = true;
        return true;
    }

    /**
     * The unit's turn: 1 attack, 2 skill, 3 item, on the unit with that queue index, or -1 all of
     * the party, -2 all enemies; reviving picks those knocked out.
     */
    public final void performAction(int type, UnitQueue units, int target, boolean reviving, int item) {
        this.units = units;
        this.reviving = reviving;
        // Any queued steps are dropped. The turn becomes a lunge (attack) or cast animation, then
        // the action itself.
        actions.removeAllElements();
        actions.addElement(new int[]{type == 1 ? 8 : 7, 0, 0});
        actions.addElement(new int[]{type, target, item});
        advance();
    }

    private Vector targets(int target) {
        Vector found = new Vector();
        for (int i = 0; i < units.list.size(); i++) {
            Unit unit = (Unit) units.get(i);
            if (unit.removed) {
                continue;
            }
            // A queue index matches whether or not the unit is knocked out. -1 and -2 match only
            // the side whose knockedOut equals reviving.
            if (target >= 0 ? unit.queueIndex == target
                    : unit.isEnemy == (target == -2) && unit.knockedOut == reviving) {
                found.addElement(unit);
            }
        }
        return found;
    }

    /** attack: damage from attack against defence, at least 1 */
    public final boolean attack(int target) {
        Vector found = targets(target);
        for (int i = 0; i < found.size(); i++) {
            Unit unit = (Unit) found.elementAt(i);
            int attack = getStat(6, 0) + getStat(6, 3);
            // For example, attack 12 against defence 3 gives 12 - 1 plus randomInt(12 / 8 + 1 =
            // 2). Bonuses come from part 3.
            int damage = attack - (unit.getStat(7, 0) + unit.getStat(7, 3)) / 2 + DrawUtil.randomInt(attack / 8 + 1);
            unit.hit(-Math.max(1, damage));
        }
        return true;
    }

    /** skill: spends its MP cost, then its effects on the targets, magic adding to damage */
    public final boolean cast(int target, Card skill) {
        // MP is spent even when no target is found; setStat keeps it at 0 or above.
        setStat(5, 0, -skill.attributes[2], false);
        Vector found = targets(target);
        for (int i = 0; i < found.size(); i++) {
            Unit unit = (Unit) found.elementAt(i);
            for (int j = 0; skill.script != null && j + 1 < skill.script.length; j += 2) {
                if (skill.script[j] == 3) {
                    int amount = skill.script[j + 1];
                    if (amount < 0) {
                        // Damage grows by the caster's magic and shrinks by half the target's
                        // part-0 magic, but stays at least 1. For example, -10 with magic 5
                        // against magic 4 gives -13. Amounts of 0 or more are unchanged.
                        amount = Math.min(-1, amount - getStat(8, 0) - getStat(8, 3) + unit.getStat(8, 0) / 2);
                    }
                    unit.hit(amount);
                }
            }
        }
        return true;
    }

    /** item: its effects on the targets; one less in stock */
    public final boolean useItemOn(int target, Card item) {
        Vector found = targets(target);
        for (int i = 0; i < found.size(); i++) {
            Unit unit = (Unit) found.elementAt(i);
            unit.showNumber(unit.useItem(item));
        }
        // Only the party's items come out of stock.
        if (!isEnemy) {
            ResourceCache.addStock(item.id, -1);
        }
        return true;
    }

    /** HP change in battle; at 0 the unit is knocked out */
    private void hit(int amount) {
        setStat(3, 0, amount, false);
        if (amount > 0) {
            knockedOut = false;
        }
        if (getStat(3, 0) <= 0) {
            knockedOut = true;
        }
        showNumber(amount);
        // Damage queues a shake: a move of 1 and then back.
        if (amount < 0) {
            setAction(5, 1);
            setAction(5, -1);
        }
    }

    private void showNumber(int amount) {
        colorIndex = amount < 0 ? 0 : 1;
        setAction(4, Math.abs(amount));
        // A number already shown waits its turn behind the step under way.
        if (!acting) {
            advance();
        }
    }
}
