package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu of several levels, each a list (Vector) of Card or Unit entries indexed by level; level 1
 * is the top. Choosing an entry opens the level its Card.listStyle (Unit.menuMode) names, on the
 * next handleInput; the levels walked through are kept with their cursors and choices.
 * UP/DOWN move, FIRE and the left soft key choose, the right soft key goes back one level
 * (also on the next handleInput, so that the caller still sees the level it leaves).
 */
public final class MenuController {
    /**
     * Indexed by level number. Index 0 goes unused, since the top level is 1.
     */
    private Vector[] lists;
    /** levels, cursors and chosen entries of the walk from the top, [rows - 1] the current */
    private int[] levels = new int[8];
    private int[] cursors = new int[8];
    private Object[] choices = new Object[8];
    public int rows;
    public int level;
    public int cursor;
    /** the entry under the cursor, or the one just chosen */
    public Object selected;
    /** 1 while the level of the entry just chosen is to open; 0 keeps the menu where it is */
    public int stepIndex;
    /** levels to go back on the next handleInput */
    public int backSteps;
    /** y of the menu box; 0 centres it */
    public int top;
    /** every row is highlighted once (a choice that acts on all) */
    public boolean redraw;

    public MenuController(Vector[] lists) {
        this.lists = lists;
        reset();
    }

    /** back to the top level, cursor on the first entry */
    public final void reset() {
        rows = 1;
        levels[0] = level = 1;
        cursors[0] = cursor = 0;
        stepIndex = 0;
        backSteps = 0;
        selected = entry(0);
    }

    /** the level this one was opened from, 0 at the top */
    public final int sourceLevel() {
        return rows > 1 ? levels[rows - 2] : 0;
    }

    /** the cursor that many levels back, 0 before the top */
    public final int cursorAt(int back) {
        if (back == 0) {
            return cursor;
        }
        // Cursors are saved when a level is opened, so back 1 is the cursor on the level this one
        // came from.
        return rows - 1 - back >= 0 ? cursors[rows - 1 - back] : 0;
    }

    /** the entry chosen that many levels back */
    public final Object selectedAt(int back) {
        if (back == 0) {
            return selected;
        }
        return rows - 1 - back >= 0 ? choices[rows - 1 - back] : null;
    }

    /** the cursor of the top level */
    public final int getSubCursor() {
        // Once deeper, the top level's cursor lives in cursors[0], not in cursor.
        return rows > 1 ? cursors[0] : cursor;
    }

    public final int getItemCount() {
        Vector list = lists[level];
        return list == null ? 0 : list.size();
    }

    private Object entry(int index) {
        Vector list = level < lists.length ? lists[level] : null;
        return list != null && index < list.size() ? list.elementAt(index) : null;
    }

    public final void move(int delta) {
        int count = getItemCount();
        if (count > 0) {
            // Adding count keeps a step of -1 from row 0 positive: cursor 0 of 5 rows goes to 4.
            cursor = (cursor + delta + count) % count;
            selected = entry(cursor);
        }
    }

    private static String nameOf(Object entry) {
        if (entry instanceof Card) {
            return ((Card) entry).name;
        }
        return entry instanceof Unit ? ((Unit) entry).name : "";
    }

    /**
     * Once a frame: 0 nothing, 1 the cursor moved, 2 an entry was chosen, 3 back (from the top
     * level: leave the menu).
     */
    public final int handleInput() {
        int result = 0;
        // The level opens one call after the choice, so the caller sees result 2 while still on
        // the old level.
        if (stepIndex > 0) {
            stepIndex = 0;
            int next = selected instanceof Card ? ((Card) selected).listStyle
                    : (selected instanceof Unit ? ((Unit) selected).menuMode : 0);
            // The level must exist and the walk must stay within 8 levels. Otherwise the choice
            // leaves the menu on this level.
            if (next > 0 && next < lists.length && lists[next] != null && rows < levels.length) {
                // The current cursor and choice are saved for cursorAt, selectedAt and going back.
                cursors[rows - 1] = cursor;
                choices[rows - 1] = selected;
                levels[rows] = level = next;
                cursor = 0;
                rows++;
            }
        }
        // At the top level nothing is popped. The caller acts on result 3.
        for (; backSteps > 0; backSteps--) {
            if (rows > 1) {
                rows--;
                level = levels[rows - 1];
                cursor = cursors[rows - 1];
            }
        }
        // The list may have shrunk since the last call, for instance when an item was used up.
        if (cursor >= getItemCount()) {
            cursor = 0;
        }
        selected = entry(cursor);

        if (Input.isPressed(0, false)) {
            move(-1);
            result = 1;
        } else if (Input.isPressed(1, false)) {
            move(1);
            result = 1;
        } else if (Input.isPressed(4, false) || Input.isPressed(5, false)) {
            if (selected != null) {
                stepIndex = 1;
                result = 2;
            }
        } else if (Input.isPressed(6, false)) {
            backSteps = 1;
            result = 3;
        }
        // Presses are consumed here, so a second call in the same frame sees none.
        Input.poll();
        return result;
    }

    /**
     * Draws the current level as a box of rows (at most the given count; width -1 fits the
     * entries). The screen's hooks may draw it instead: drawMenu the whole menu, drawCaption the
     * name of the entry chosen before, drawItem a row, drawExtra what goes over it.
     */
    public final void paint(Screen screen, Graphics g, int shown, int width) {
        if (!screen.drawMenu(g)) {
            Vector list = lists[level];
            int count = list == null ? 0 : Math.min(shown, list.size());
            if (count > 0) {
                if (width < 0) {
                    for (int i = 0; i < list.size(); i++) {
                        width = Math.max(width, DrawUtil.textWidth(nameOf(list.elementAt(i))));
                    }
                    // 16 pixels of margin beyond the widest name.
                    width += 16;
                }
                // 19 pixels a row plus 4 above and 4 below inside the box.
                int height = count * 19 + 8;
                int x = (240 - width) / 2;
                int y = top > 0 ? top : (320 - height) / 2;
                if (rows > 1) {
                    screen.drawCaption(g, nameOf(choices[rows - 2]));
                }
                g.setClip(0, 0, 240, 320);
                DrawUtil.drawBox(g, x, y, width, height, DrawUtil.colors);
                // The window scrolls so that the cursor is at most on its last row: 5 shown of 10
                // with cursor 7 shows rows 3-7.
                int first = Math.max(0, Math.min(cursor - count + 1, list.size() - count));
                for (int i = first; i < first + count; i++) {
                    int rowY = y + 4 + (i - first) * 19;
                    g.setClip(0, 0, 240, 320);
                    // With redraw set, every visible row gets the highlight.
                    if (i == cursor || redraw) {
                        g.setColor(DrawUtil.frameColor);
                        g.fillRect(x + 3, rowY, width - 6, 19);
                    }
                    g.setColor(DrawUtil.textColor);
                    if (!screen.drawItem(g, i, list.elementAt(i), x + 6, rowY + 1)) {
                        DrawUtil.drawText(g, nameOf(list.elementAt(i)), x + 6, rowY + 1);
                    }
                }
            }
        }
        // redraw holds for one paint only.
        redraw = false;
        screen.drawExtra(g);
    }
}
