/*
 * Runs the in-game pause menu as a tree of lists driven by a MenuController: member stats,
 * equipment changes, item use, item viewing, and a system submenu with continue, help, save, load
 * and return to the main menu. onShow builds the lists and the controller, and onHide drops them
 * and frees the member portraits, so update and paint assume onShow has run first. Each update
 * takes one input result from the controller and, by menu.level, the source level and the cursor,
 * either refills the next list or applies an action to a Unit or to the shared item stock. paint
 * draws the scene underneath and then the menu; menu.paint receives this panel, whose drawItem and
 * drawExtra draw list rows and the stats page.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The static tables hold item type codes that ResourceCache.filterStock matches against; an odd
 * type in usableTypes (1, 3 or 31) is applied to the whole party instead of one member.
 */
public final class GameMenuPanel extends Screen {

    // 確認退出對話框顯示標誌
    private boolean exitConfirm = false;

    // 可使用的道具類別
    private static final short[] usableTypes = {
        0, 1, 2, 3, 31
    };

    // 可查看的道具類別
    private static final short[] viewableTypes = {
        0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 30, 31
    };

    // 各裝備欄位對應的道具類別
    private static final short[][] slotTypes = {
        {
            10
        }, {
            11
        }, {
            12
        }, {
            13
        }, {
            14
        }
    };

    // 空標記
    private Card emptyItem = null;
    // 卸裝標記
    private Card unequipItem = null;
    // 全體使用標記
    private Card useAllItem = null;

    // 角色各欄位的裝備
    private Vector equipSlots = null;
    // 主選單項目
    private Vector mainMenuItems = null;
    // 系統選單項目
    private Vector gameMenuItems = null;
    // 道具清單
    private Vector cardList = null;
    // 角色清單
    private Vector memberList = null;
    // 裝備欄位名稱
    private Vector slotList = null;
    // 角色詳情頁的佔位項目
    private Vector shownList = null;

    // 菜單控制對象
    private MenuController menu = null;
    // 載入的角色圖示ID
    private int[] iconIds = new int[DrawUtil.maxPartySize];

    public final void onShow() {
        exitConfirm = false;
        // -1 marks a party position with no portrait loaded, so onHide removes only the images
        // fillMembers actually stored.
        for (int i = 0; i < DrawUtil.maxPartySize; i++) {
            iconIds[i] = -1;
        }
        mainMenuItems = new Vector(); // 主菜單項目
        gameMenuItems = new Vector(); // 系統菜單項目
        cardList = new Vector(); // 道具
        memberList = new Vector(); // 角色
        slotList = new Vector(); // 裝備欄位名稱
        equipSlots = new Vector(); // 已裝備道具
        // These lists are handed to the MenuController below in a fixed order: position 0 is empty
        // and positions 1 to 7 are the lists whose levels update and paint test, e.g. paint sizes
        // level 1 by mainMenuItems and level 2 by gameMenuItems.
        shownList = new Vector(); // 角色詳情頁

        // 菜單控制對象分配
        menu = new MenuController(new Vector[]{
                null, // 無對應清單
                mainMenuItems, // 主選單
                gameMenuItems, // 系統選單
                cardList, // 道具清單
                memberList, // 角色清單
                slotList, // 裝備欄位
                equipSlots, // 已裝備道具
                shownList // 角色詳情
        });

        // 建立特殊選項
        useAllItem = new Card(0, (byte) 0, "全体使用", "", 0, null, null);
        // emptyItem stands in for unused equipment slots and fills shownList; unequipItem becomes
        // row 0 of the equipment choice list built at level 5.
        emptyItem = new Card(0, (byte) 0, "无", "", 0, null, null);
        unequipItem = new Card(0, (byte) 0, "卸下装备", "", 0, null, null);

        // 填入選單文字
        DrawUtil.fillMenu(mainMenuItems, new String[]{"角色属性", "角色装备", "使用物品", "道具查看", "系统菜单"}, new int[]{4, 4, 3, 3, 2});
        // The number given with each label, here and in the main-menu call above, equals the
        // controller position of the list that item leads to in update: the two member entries use
        // memberList (4), the two item entries cardList (3), the system entry gameMenuItems (2);
        // system entries get 0, the empty position.
        DrawUtil.fillMenu(gameMenuItems, new String[]{"继续游戏", "游戏帮助", "保存进度", "读取进度", "返回主菜单"}, new int[]{
                0, 0, 0, 0, 0
        });
        // Each slot name gets 3, the cardList position, which the level-5 branch refills with
        // items that fit that slot.
        int[] byRef = new int[DrawUtil.slotCount];
        for (int r = 0; r < DrawUtil.slotCount; r++) {
            byRef[r] = 3;
        }

        DrawUtil.fillMenu(slotList, DrawUtil.slotNames, byRef);
        // Preloaded here because drawExtra draws this image at (56, 18) on the stats page.
        ResourceCache.loadImageSized("system_14", 3);

        // Two placeholder rows for the level-7 list; the stats page itself is drawn by drawExtra.
        shownList.addElement(emptyItem);
        shownList.addElement(emptyItem);
        menu.reset();
    }

    public final void onHide() {
        mainMenuItems = null;
        gameMenuItems = null;
        cardList = null;
        memberList = null;
        slotList = null;
        equipSlots = null;
        shownList = null;
        menu = null;
        useAllItem = null;
        emptyItem = null;
        unequipItem = null;
        // Only positions set by fillMembers hold an id other than -1.
        for (int i = 0; i < DrawUtil.maxPartySize; i++) {
            if (iconIds[i] != -1) {
                ResourceCache.removeImage("system_17_" + iconIds[i]);
            }
        }
        System.gc();
    }

    /**
     * 装填欄位對象
     */
    private void fillEquipSlots(Vector v, Unit u) {
        // One row per equipment slot in slot order, so row i lines up with slot name i in drawItem
        // at level 5; an id of 0 or below shows the shared emptyItem.
        v.removeAllElements();
        for (int i = 0; i < DrawUtil.slotCount; i++) {
            Card c = emptyItem;
            if (u.equipment[i] > 0) {
                c = ResourceCache.getItem(u.equipment[i]);
            }
            // listStyle is written on the Card object shared with the item table, so it also
            // changes how that card appears in other lists until they set it again.
            c.listStyle = 0;
            v.addElement(c);
        }
    }

    /**
     * 裝填隊伍角色並載入其圖示
     */
    private void fillMembers(Vector v, int slot) {
        int i;

        Unit u;

        v.removeAllElements();
        // Units go in activeActors order and iconIds[i] records each one's portrait id at the same
        // index, which drawExtra later reads; activeActors must not hold more than
        // DrawUtil.maxPartySize units, the length of iconIds.
        for (i = 0; i < canvas.scriptScene.activeActors.size(); i++) {
            (u = (Unit) canvas.scriptScene.activeActors.elementAt(i)).menuMode = slot;
            v.addElement(u);

            iconIds[i] = ResourceCache.getEntry(u.id).imageIds[0];
            // putImage keeps the first image stored under a key, so reopening the list decodes the
            // file again but the cached copy is kept.
            ResourceCache.putImage(DrawUtil.loadImage("/system/17_" + iconIds[i] + ".png"), "system_17_" + iconIds[i]);
        }

    }

    public final void onKey(int keys) {
        keyAction(keys);
    }

    public final void update() {
        Unit u;
        int select = 0;
        // While the exit dialog is open only keys 5 and 6 are handled, and the early return keeps
        // the menu from processing input behind the dialog.
        if (exitConfirm) {
            if (Input.isPressed(5, false)) {
                canvas.reloadScreen();
            } else if (Input.isPressed(6, false)) {
                exitConfirm = false;
            }
            Input.poll();
            return;
        }
        // Menu input is read only when the scene's session is idle; otherwise the frame does
        // nothing.
        if (canvas.scriptScene.session.isIdle()) {
            select = menu.handleInput();
            // At the top level a result of 2 prepares the list for the chosen entry, passing
            // member modes 6 and 5 and list styles 4 and 0 through unchanged; a result of 3 leaves
            // the menu through switchState(4).
            if (menu.level == 1) {
                if (select == 2) {
                    if (menu.cursor == 0) {
                        fillMembers(memberList, 6);
                    }
                    if (menu.cursor == 1) {
                        fillMembers(memberList, 5);
                    }
                    if (menu.cursor == 2) {
                        ResourceCache.filterStock(usableTypes, cardList, 4);
                    }
                    if (menu.cursor == 3) {
                        ResourceCache.filterStock(viewableTypes, cardList, 0);
                    }
                }
                if (select == 3) {
                    canvas.scriptScene.switchState(4);
                    return;
                }
            }
            if (menu.level == 2) {
                if (select == 2) {
                    switch (menu.cursor) {
                        case 0:
                            canvas.scriptScene.switchState(4);
                            return;
                        case 1:
                            canvas.helpPanel.mode = 0;
                            canvas.showScreen(canvas.helpPanel);
                            break;
                        // Saving uses slot 1; success closes the menu, a refused save leaves it
                        // open with a message.
                        case 2:
                            if (canvas.scriptScene.saveToSlot(1, false)) {
                                canvas.scriptScene.showMessage(-1, "存档完成", null, true);
                                canvas.scriptScene.switchState(4);
                                return;
                            }
                            canvas.scriptScene.showMessage(-1, "此处不行", null, true);
                            break;
                        // Loading also uses slot 1 and returns either way, showing a message only
                        // on failure.
                        case 3:
                            if (!canvas.scriptScene.loadFromSlot(1)) {
                                canvas.scriptScene.showMessage(-1, "无效存档", null, true);
                            }
                            return;
                        // Only raises the flag; paint draws the dialog and the top of update
                        // answers it.
                        case 4:
                            exitConfirm = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (menu.level == 3 && select == 2) {
                // sourceLevel is the list that led to this item list: 1 for the main menu, 5 for
                // an equipment slot.
                int group = menu.sourceLevel();
                int i = menu.cursorAt(1);

                // Odd types act on the whole party, so the target list holds only useAllItem; e.g.
                // type 3 gives 3 % 2 = 1, while type 2 lists each member with mode 0.
                if (group == 1 && i == 2) {
                    if (((Card) this.menu.selected).type % 2 > 0) {
                        this.memberList.removeAllElements();
                        this.memberList.addElement(useAllItem);
                    } else {
                        fillMembers(memberList, 0);
                    }
                }
                if (group == 5) {
                    u = (Unit) menu.selectedAt(2);
                    Card c = (Card) menu.selected;

                    // Row 0 is the unequipItem inserted by the level-5 branch, so cursor 0 removes
                    // what the unit has in slot menu.cursorAt(1); any other row equips the chosen
                    // card, then the slot rows are rebuilt.
                    if (menu.cursor > 0) {
                        u.equip(c, true);
                    } else {
                        u.equip(ResourceCache.getItem(u.equipment[menu.cursorAt(1)]), false);
                    }
                    fillEquipSlots(equipSlots, u);
                    menu.backSteps = 1;
                }
            }
            if (menu.level == 4 && select == 2) {
                int group = menu.sourceLevel();
                int i = menu.cursorAt(1);

                // Row 0 of the main menu refills the member list in mode 7 for the stats page; row
                // 1 loads the selected unit's equipment rows.
                if (group == 1 && i == 0) {
                    fillMembers(memberList, 7);
                }
                if (group == 1 && i == 1) {
                    fillEquipSlots(equipSlots, (Unit) menu.selected);
                }
                if (group == 3) {
                    Card c;
                    // One copy is spent per use even when an odd-type item is applied to every
                    // active actor; rebuilding the usable list afterwards drops a card whose stock
                    // reached zero.
                    if ((c = (Card) menu.selectedAt(1)).type % 2 > 0) {
                        for (i = 0; i < canvas.scriptScene.activeActors.size(); i++) {
                            ((Unit) canvas.scriptScene.activeActors.elementAt(i)).useItem(c);
                        }
                    } else {
                        ((Unit) menu.selected).useItem(c);
                    }
                    ResourceCache.addStock(c.id, -1);
                    ResourceCache.filterStock(usableTypes, cardList, 4);
                    menu.backSteps = 1;
                }
            }

            if (menu.level == 5 && select == 2) {
                // slotTypes is indexed by the slot cursor, so the cursor must stay below its five
                // rows.
                ResourceCache.filterStock(slotTypes[menu.cursor], cardList, 0);
                u = (Unit) menu.selectedAt(1);
                // A card stays only if attributes[1] is 0 or equals u.classId and at least one
                // copy is not equipped; e.g. count 2 with equippedCount 2 is removed, and i--
                // re-checks the element that shifted into its place.
                for (int i = 0; i < cardList.size(); i++) {
                    Card c;
                    short currId;
                    if (((currId = (c = (Card) cardList.elementAt(i)).attributes[1]) == 0 || currId == u.classId) && c.count != c.equippedCount) {
                        continue;
                    }
                    cardList.removeElementAt(i--);
                }
                // Inserted after filtering so the unequip row is always index 0, which drawItem
                // and the level-3 branch depend on.
                cardList.insertElementAt(unequipItem, 0);
            }
        }
    }

    public final void paint(Graphics g) {
        try {
            g.setClip(0, 0, 240, 320);
            // The exit dialog replaces the whole 240 by 320 frame, with 确定 at bottom left and 取消
            // at bottom right.
            if (exitConfirm) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("返回到主菜单？", 120, 151, Graphics.TOP | Graphics.HCENTER);
                g.drawString("确定", 2, 301, Graphics.TOP | Graphics.LEFT);
                g.drawString("取消", 240, 301, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            canvas.sceneState.paint(g);
            // Each level sets the visible row count and top y: the member list shows 3 rows from y
            // 50, the slot list one row per slot, and levels 1 and 2 at most 5 rows, fewer if the
            // list is shorter.
            switch (menu.level) {
                case 3:
                case 6:
                    menu.paint(this, g, 5, 180);
                    break;
                case 4:
                    menu.paint(this, g, 3, 50);
                    break;
                case 5:
                    menu.paint(this, g, DrawUtil.slotCount, 180);
                    break;
                default:
                    if (menu.level == 1) {
                        menu.paint(this, g, mainMenuItems.size() > 5 ? 5 : mainMenuItems.size(), 180);
                        break;
                    }
                    if (menu.level == 2) {
                        menu.paint(this, g, gameMenuItems.size() > 5 ? 5 : gameMenuItems.size(), 180);
                        break;
                    }
                    menu.paint(this, g, 5, 180);
                    break;
            }
            if (ScriptScene.confirmImage != null) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(ScriptScene.confirmImage, 240 - ScriptScene.confirmImage.getWidth(), 320 - ScriptScene.confirmImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            // The level-7 stats page is drawn without tokImage.
            if (menu.level != 7) {
                if (ScriptScene.tokImage != null) {
                    g.drawImage(ScriptScene.tokImage, 0, 320 - ScriptScene.tokImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception exc) {
        }
    }

    public final boolean drawExtra(Graphics g) {
        // The stats page draws a box and moves the origin to its corner, so the coordinates below
        // are relative to (32, 56); the translate is undone before returning true.
        if (menu.level == 7) {
            Unit u = (Unit) menu.selectedAt(1);

            DrawUtil.drawBox(g, 32, 56, 176, 208, DrawUtil.colors);
            g.translate(32, 56);
            g.setColor(255, 255, 255);
            DrawUtil.drawText(g, u.name, 4, 3);
            ResourceCache.getImage("system_14").draw(g, 56, 18);
            ResourceCache.getImage("system_15").draw(g, 9, 73);

            // classId starts at 1, so tile classId - 1 is used, right-aligned to x 80.
            TiledImage classIcons;
            (classIcons = ResourceCache.getImage("system_16")).drawTile(g, u.classId - 1, 80 - classIcons.getTileWidth(), 20);

            // Most values come straight from getStat; the four sums add getStat(n, 0) and
            // getStat(n, 3) for the same n.
            DrawUtil.drawNumber(g, "system_11", 148, 19, u.getStat(0, 0), false, false);
            DrawUtil.drawNumber(g, "system_11", 112, 35, u.getStat(3, 0), false, false);
            DrawUtil.drawNumber(g, "system_11", 150, 35, u.getStat(2, 3), false, false);
            DrawUtil.drawNumber(g, "system_11", 112, 52, u.getStat(5, 0), false, false);
            DrawUtil.drawNumber(g, "system_11", 150, 52, u.getStat(4, 3), false, false);
            DrawUtil.drawNumber(g, "system_11", 61, 72, u.getStat(6, 0) + u.getStat(6, 3), false, false);
            DrawUtil.drawNumber(g, "system_11", 61, 91, u.getStat(8, 0) + u.getStat(8, 3), false, false);
            DrawUtil.drawNumber(g, "system_11", 150, 81, u.getStat(7, 0) + u.getStat(7, 3), false, false);
            DrawUtil.drawNumber(g, "system_11", 150, 100, u.getStat(9, 0) + u.getStat(9, 3), false, false);
            DrawUtil.drawNumber(g, "system_11", 128, 147, u.getStat(1, 0), false, false);
            DrawUtil.drawNumber(g, "system_11", 128, 166, canvas.scriptScene.money, false, false);
            // The portrait key uses the id fillMembers stored at this unit's list position.
            ResourceCache.getImage("system_17_" + iconIds[menu.cursorAt(1)]).draw(g, 20, 40);

            g.translate(-32, -56);
            return true;
        }
        return false;
    }

    public final boolean drawItem(Graphics g, int index, Object o, int x, int y) {
        g.setClip(0, 0, 240, 320);

        // Slot row: slot name at x, then the equipped item's name centred in a 78-pixel column
        // starting 37 pixels further right; e.g. a 40-pixel name starts at x + 37 + 19.
        if (menu.level == 5) {
            DrawUtil.drawText(g, ((Card) o).name, x, y);
            String str = ((Card) equipSlots.elementAt(index)).name;
            DrawUtil.drawText(g, str, x + 32 + 5 + (78 - DrawUtil.textWidth(str)) / 2, y);
            return true;
        }
        if (menu.level == 3) {
            Card c = (Card) o;
            // Integer division gives 4, the downward shift of the count digits.
            int tokenOffset = 9 / 2;

            int[] dt = DrawUtil.drawItemIcon(g, x, y, c);
            int tmW = dt[0] + dt[2];
            int cnt;
            // From an equipment slot the count is copies not yet equipped; a result of 0 or less
            // is shown as 1, e.g. count 3 with 3 equipped.
            if ((cnt = (menu.sourceLevel() == 5 ? c.count - c.equippedCount : c.count)) <= 0) {
                cnt = 1;
            }
            String str = c.name;
            // Row 0 of the slot-sourced list is the unequip entry, centred across 170 pixels with
            // no count.
            if (menu.sourceLevel() == 5 && index == 0) {
                if (index == 0) {
                    DrawUtil.drawText(g, str, dt[0] + (170 - DrawUtil.textWidth(str)) / 2, y);
                } else {
                    DrawUtil.drawText(g, str, tmW + (120 - (DrawUtil.iconW * 3 + 10) - DrawUtil.textWidth(str)) / 2, y);
                    DrawUtil.drawNumber(g, "system_11", x + 180 - (DrawUtil.iconW * 3 + 10) - 5, y + tokenOffset, cnt, true, true);
                }

            } else {
                DrawUtil.drawText(g, str, tmW + (120 - (DrawUtil.iconW * 3 + 10) - DrawUtil.textWidth(str)) / 2, y);
                DrawUtil.drawNumber(g, "system_11", x + 180 - (DrawUtil.iconW * 3 + 10) - 5, y + tokenOffset, cnt, true, true);
            }
            return true;
        }
        return false;
    }

    public final boolean isVisible(Graphics g) {
        return true;
    }
}
