/*
 * Runs one turn-based battle between a player party and enemies, from setup through per-frame
 * animation to the settlement of rewards. addUnit fills the shared UnitQueue and the two side
 * counts, then onShow loads images, lays the units out in two columns and paints the static bottom
 * panel into the background buffer. Each update either steps the SMS level-up prompt, or animates
 * queued actions and reads menu input while a player unit is choosing or any unit is busy, or else
 * re-syncs the queue, hands the next turn to the enemy AI or the player menu, and settles the
 * battle once one side is empty. paint, drawCaption, drawMenu and drawItem draw the scene and
 * shape the menu, while onHide frees the images and zeroes the state for the next battle.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 战斗界面：菜单、敌方 AI、行动队列、战斗结算
public final class BattleScreen extends Screen {
    public String title;
    TiledImage cursorSprite;
    byte[] savedBytes = null;
    int lastStage;
    int selectedIndex;
    // 己方单位图标缓存，释放资源用
    private int[] unitIconIds = null;
    /**
     * Set by drawUnits only on a panel pass (flag false or escaped), as 320 minus the panel tile
     * height. drawUnits(true) and the button column default in paint reuse it, so the panel pass
     * that onShow makes has to run first.
     */
    private int screenBottomY;
    // 当前地图图片资源 ID，非 0 时释放时清除 mappic_ 缓存
    public int mapIconId = 0;
    // 战斗地图：ScriptScene.startBattle 读入并画进背景
    public int width;
    public int height;
    public byte[] cells;
    public TiledImage tiles;
    public String mapPicName;
    /**
     * Set when the level-up flow finishes. The next paint then repaints the background buffer with
     * drawUnits(false), so the fixed numbers of the leveled unit are shown.
     */
    private boolean pendingIntro = false;
    // 物品子菜单使用的槽位表
    private short[] slotOrder = {0, 1, 2, 3, 4, 5};
    /**
     * Holds every battle unit in addUnit order, so a unit's queueIndex equals its list position.
     * update walks the turns through next(), and the other methods scan the list by index.
     */
    private UnitQueue units = new UnitQueue();
    /**
     * Number of units per side that are currently in play (queued). addUnit and revival raise it,
     * and knockout or removal lowers it. The battle goes on only while both counts are above zero,
     * and onShow also divides the vertical space by it.
     */
    private int playerUnitCount;
    private int enemyUnitCount;
    // 己方单位条布局参数
    // 己方单位条数值起点 X
    private int valueX = 26;
    // 第一行数值 Y
    private int hpRowY = 43;
    // 数值列 X
    private int maxValueX = 50;
    // 数值标签列 X
    private int slashX = 0;
    // 第二行数值 Y
    private int mpRowY = 54;
    /**
     * Main menu entries. handleMenuResult reads the sub cursor as 0 attack, 1 magic, 2 items and 3
     * flee.
     */
    private Vector mainMenuItems = null;
    // 魔法子菜单项列表
    private Vector itemList = null;
    // 物品子菜单项列表
    private Vector cardList = null;
    // 目标子菜单项列表
    private Vector targetList = null;
    // 主菜单控制器，查询统一入口
    private MenuController menu = null;
    /**
     * The player unit waiting for a command. While it is non-null, update only animates and reads
     * menu input, so no new turn starts. A confirmed action, a flee attempt or a successful flee
     * clears it.
     */
    private Unit selectedUnit;
    /**
     * Recomputed on each animation pass as true when any unit is still acting. It is also set true
     * right after an enemy turn, so the following update animates that action instead of starting
     * another turn.
     */
    private boolean busy;
    /**
     * Set by a successful flee. It makes drawUnits repaint the panel every frame, skips the
     * rewards, and keeps the defeat reset branch from being taken.
     */
    private boolean escaped;
    /**
     * True only while onHide runs. During that time paint clears the screen to black, and update
     * stays in the animation branch.
     */
    private boolean hidden;
    /**
     * Guards the settlement block in update so that end commands and rewards are issued once per
     * battle; onHide resets it.
     */
    private boolean turnEnded;
    /**
     * Zeroed whenever a unit takes its turn and counted up once per painted frame.
     */
    private int idleFrames;
    /**
     * Cycles 1, 2, 3, 0 in paint and shifts the button cursor right by that many pixels, which
     * makes it sway.
     */
    private int animTick;
    // 秘籍输入流程：0 待机 / 1 发确认 / 2 等回复 / 3 发计费 / 4 确认生效
    private int cheatState = 0;

    // 释放战斗资源并重置状态
    public final void onHide() {
        // The menu lists and controller are dropped here and rebuilt only by onShow, so the screen
        // must be shown again before the menu is used.
        animTick = 0;
        hidden = true;
        mainMenuItems = null;
        itemList = null;
        cardList = null;
        targetList = null;
        menu = null;
        canvas.sceneState.dirty = true;
        savedBytes = null;
        ResourceCache.removeImage("system_2");     // 菜单按钮图标
        ResourceCache.removeImage("system_4");
        ResourceCache.removeImage("system_1");
        ResourceCache.removeImage("system_8");     // 目标标记
        ResourceCache.removeImage("system_0");     // 底部面板
        ResourceCache.removeImage("system_6");     // 红色数字
        ResourceCache.removeImage("system_7");     // 绿色数字
        // 按单位释放立绘与特效图
        for (int index = 0; index < units.list.size(); index++) {
            Unit unit;
            // A unit that leveled up during the battle is fully healed as the battle closes. Its
            // flag is cleared so the heal is not repeated in a later battle.
            if ((unit = (Unit) units.get(index)).leveledUp) {
                ScriptScene.healFully(unit);
                unit.leveledUp = false;
            }
            ResourceCache.removeImage(unit.spriteKey);
            ResourceCache.removeImage(unit.overlayKey);
        }
        // 图标模式下释放各单位图标
        if (DrawUtil.iconMode) {
            // Icon images are loaded only in icon mode. Slots still holding -1 (fewer players than
            // maxPartySize) have nothing to remove.
            for (int index = 0; index < DrawUtil.maxPartySize; index++) {
                if (unitIconIds[index] != -1) {
                    ResourceCache.removeImage("system_4_" + unitIconIds[index]);
                }
            }
        }
        // 释放地图对应的 mappic_<mapId> 缓存
        if (mapIconId != 0) {
            ResourceCache.removeImage("mappic_" + mapIconId);
        }
        // Counts and flags go back to zero so that the next series of addUnit calls starts a fresh
        // battle. hidden is cleared last, after everything is released.
        unitIconIds = null;
        units.clear();
        playerUnitCount = 0;
        enemyUnitCount = 0;
        escaped = false;
        turnEnded = false;
        hidden = false;
    }

    // 进入战斗界面
    public final void onShow() {
        try {
            // A new battle always starts with the level-up flow idle.
            cheatState = 0;
            // One entry per party slot, filled in the order player units appear in the queue.
            // drawUnits reads it in the same order, so the two loops must stay aligned.
            unitIconIds = new int[DrawUtil.maxPartySize];
            // 主菜单容器，第 2 项用玩家名称显示
            mainMenuItems = new Vector<>(4);
            itemList = new Vector<>();
            cardList = new Vector<>();
            targetList = new Vector<>(6);
            // 菜单控制器按菜单深度索引子列表
            menu = new MenuController(new Vector[]{
                    null, mainMenuItems, itemList, cardList, targetList
            });
            // 主菜单：攻击 / 玩家名 / 物品 / 逃跑
            DrawUtil.fillMenu(mainMenuItems, new String[]{"攻击", DrawUtil.playerLabel, "物品", "逃跑"},
                    new int[]{4, 2, 3, 0});
            ResourceCache.loadImageSized("system_2", -4);
            ResourceCache.loadImage("system_0");       // 底部面板
            ResourceCache.loadImage("system_1");
            ResourceCache.loadImageSized("system_5", 11);  // 数值字体
            ResourceCache.loadImageSized("system_6", 12);  // 红色数字
            ResourceCache.loadImageSized("system_7", 12);  // 绿色数字
            ResourceCache.loadImage("system_8");       // 目标标记
            ResourceCache.loadImage("system_9");       // 光标素材
            // 图标模式下先把图标编号置为 -1
            int iconCursor = 0;
            // -1 marks empty slots so that onHide skips them when freeing icon images.
            if (DrawUtil.iconMode) {
                for (int index = 0; index < DrawUtil.maxPartySize; index++) {
                    unitIconIds[index] = -1;
                }
            }
            // 加载单位立绘；己方单位同时记录图标
            for (int index = 0; index < units.list.size(); index++) {
                Unit unit;
                if ((unit = (Unit) units.get(index)).isEnemy) {
                    ResourceCache.loadImage(unit.spriteKey);
                } else {
                    ResourceCache.loadImageSized(unit.spriteKey, 7);
                    // 记录单位图标编号
                    FrameData entry = ResourceCache.getEntry(unit.id);
                    // The first image id of the unit's frame entry names its panel icon. In icon
                    // mode that icon is loaded as system_4_<id>.
                    unitIconIds[iconCursor++] = entry.imageIds[0];
                    if (DrawUtil.iconMode) {
                        ResourceCache.putImage(DrawUtil.loadImage("/system/4_" + entry.imageIds[0] + ".png"), "system_4_" + entry.imageIds[0]);
                    }
                }
            }
            // Raised while the battle runs; the settlement in update lowers it again.
            canvas.scriptScene.activeEvents++;
            // 重新布置单位槽位像素坐标
            int playerSlot = 0;
            int enemySlot = 0;
            for (int index = 0; index < units.list.size(); index++) {
                Unit unit;
                // Sprite tile height, used to fit each sprite into its vertical band.
                int height = ResourceCache.getImage((unit = (Unit) units.get(index)).spriteKey).getTileHeight();
                if (unit.isEnemy) {
                    // Despite its name, this is the x coordinate. Enemies stand in the column at
                    // 36 and players at 190, and the middle unit of exactly three on a side is
                    // moved DrawUtil.offset toward the centre.
                    int baseY = 36;
                    if (enemyUnitCount == 3 && enemySlot == 1) {
                        baseY = 36 + DrawUtil.offset;
                    }
                    // Each side splits 202 px below y 32 into equal bands, and unit.y is the
                    // sprite's bottom. Example with two enemies 60 high: the band is 101 and the
                    // offset is (101-60)/2 = 20, so y is 112 for slot 0 and 213 for slot 1. A
                    // sprite taller than its band gets a negative offset, which puts its bottom at
                    // the band's end.
                    int xOffset = (202 / enemyUnitCount > height) ? (202 / enemyUnitCount - height) / 2 : 202 / enemyUnitCount - height;
                    unit.y = 32 + 202 / enemyUnitCount * enemySlot + xOffset + height;
                    unit.x = baseY;
                    enemySlot++;
                } else {
                    int baseY = 190;
                    if (playerUnitCount == 3 && playerSlot == 1) {
                        baseY = 190 - DrawUtil.offset;
                    }
                    int xOffset = (202 / playerUnitCount > height) ? (202 / playerUnitCount - height) / 2 : 202 / playerUnitCount - height;
                    unit.y = 32 + 202 / playerUnitCount * playerSlot + xOffset + height;
                    unit.x = baseY;
                    playerSlot++;
                }
            }
            // Paints the panel, portraits and fixed numbers into the background buffer once, and
            // sets the screenBottomY that later passes rely on.
            drawUnits(canvas.sceneState.buffers[0], false);
            System.gc();
            Thread.yield();
        } catch (Exception e) {
            MainCanvas.ignore(e);
        }
    }

    // 按键输入：脚本空闲且有选中单位时响应
    public final void onKey(int keyCode) {
        // Keys are ignored while a script runs or when no player unit awaits a command.
        if (!canvas.scriptScene.session.isIdle()) {
            return;
        }
        if (selectedUnit == null) {
            return;
        }
        // 触发秘籍：仅主菜单按 0 键，且条件全部满足才启动秘籍流程
        if (cheatState == 0 && keyCode == Canvas.KEY_NUM0 && menu.level == 1) {
            // Every unmet condition returns, so the 0 key never reaches the left/right handling.
            // The flow needs billing support, the hint image, a configured code property and a
            // unit whose getStat(0, 0) is under 49 (the same test paint uses for the hint).
            if (!DrawUtil.hasBilling) {
                return;
            }
            if (DrawUtil.cheatImage == null) {
                return;
            }
            if (selectedUnit.getStat(0, 0) >= 49) {
                return;
            }
            if (Midlet.getProperty("SMS-Cheat-Code0") == null) {
                return;
            }
            // update picks up state 1 on its next tick.
            cheatState = 1;
            return;
        }
        // Left and right move the cursor only on the main menu (level 1) and the target list
        // (level 4).
        if (menu.level == 1 || menu.level == 4) {
            int action;
            if ((action = keyAction(keyCode)) == Canvas.LEFT) {
                menu.move(-1);
            } else if (action == Canvas.RIGHT) {
                menu.move(1);
            }
        }
    }

    // 单位入队：标记 queued 并加入战斗队列
    public final void addUnit(Unit unit) {
        // queueIndex is the list size before the add, so it equals the unit's position; targeting
        // and performAction name units by it. onShow computes positions from the side counts, so
        // all units must be added before it runs.
        unit.queued = true;
        unit.queueIndex = units.list.size();
        if (unit.isEnemy) {
            enemyUnitCount++;
        } else {
            playerUnitCount++;
        }
        unit.setActive(true);
        unit.queued = true;
        unit.removed = false;
        units.add(unit);
    }

    // 按阵营与 knockedOut 标志收集未移除的单位
    private boolean collectTargets(Vector list, boolean isEnemy, boolean knockedOut) {
        // The list is cleared first so that repeated calls do not pile up entries, and each
        // collected unit has sortKey reset to 0. The result tells whether any unit qualified.
        list.removeAllElements();
        for (int index = 0; index < units.list.size(); index++) {
            Unit unit;
            if ((unit = (Unit) units.get(index)).isEnemy == isEnemy && unit.knockedOut == knockedOut && !unit.removed) {
                unit.sortKey = 0;
                list.addElement(unit);
            }
        }
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    // 随机选取一个己方单位，返回其 queueIndex
    private int pickUnitIndex() {
        // Counts living player units until the random draw runs out. Example: with a draw of 1 and
        // three living players, the first decrements 1 to 0 without matching, and the second
        // matches on 0 <= 0, so its queueIndex is returned. Enemies and knocked-out players are
        // skipped before the decrement, and -1 comes back when nothing matched.
        int remaining = DrawUtil.randomInt(playerUnitCount);
        for (int index = 0; index < units.list.size(); index++) {
            Unit unit;
            if (!(unit = (Unit) units.get(index)).isEnemy && !unit.knockedOut
                    && remaining-- <= 0) {
                return unit.queueIndex;
            }
        }
        return -1;
    }

    // 根据目标编号标记单位
    // -1 = 己方，-2 = 敌方，其他为具体 queueIndex
    private void markTargets(int targetId, boolean flag) {
        // A unit matches when targetId is -1 and it is a player, -2 and it is an enemy, or equal
        // to its queueIndex. Non-matching units are unselected, while matching ones are selected
        // only if knockedOut equals flag and otherwise keep their mark. queueIndex is never
        // negative, so -3 matches nothing and clears every mark.
        for (int index = 0; index < units.list.size(); index++) {
            Unit unit = (Unit) units.get(index);
            if ((targetId != -1 || unit.isEnemy) && (targetId != -2 || !unit.isEnemy) && targetId != unit.queueIndex) {
                unit.selected = false;
            } else if (unit.knockedOut == flag) {
                unit.selected = true;
            }
        }
    }

    // 菜单选择结果处理：把主菜单选择分发到子菜单准备和目标求取
    private void handleMenuResult() {
        // Menu input is read only while no script runs.
        if (!canvas.scriptScene.session.isIdle()) {
            return;
        }
        // Values below 2 are handled as cursor moves and 2 as confirmation; at the target level, 3
        // only clears the marks.
        int cursor = menu.handleInput();
        // 主菜单确认（cursor == 2）准备子菜单
        if (menu.level == 1 && cursor == 2) {
            // Attack targets living enemies. They are collected now so that level 4 can list them.
            if (menu.getSubCursor() == 0) {
                collectTargets(targetList, true, false);
            }
            if (menu.getSubCursor() == 1 || menu.getSubCursor() == 2) {
                // 魔法子菜单：无魔法时提示
                if (menu.getSubCursor() == 1) {
                    // A negative stats[12] blocks magic. Setting stepIndex to 0 after showing the
                    // reason is the shared response whenever a submenu cannot open.
                    if (selectedUnit.stats[12] < 0) {
                        canvas.scriptScene.showMessage(-1, DrawUtil.menuTexts[9], null, true);
                        menu.stepIndex = 0;
                    } else if (selectedUnit.skills.length <= 0) {
                        canvas.scriptScene.showMessage(-1, DrawUtil.menuTexts[10] + DrawUtil.playerLabel, null, true);
                        menu.stepIndex = 0;
                    } else {
                        ResourceCache.loadItems(selectedUnit.skills, itemList);
                        // 过滤掉消耗超过当前值的魔法
                        for (int index = 0; index < itemList.size(); index++) {
                            // After a removal the index steps back, so the element that slid into
                            // this slot is checked too. Example: costs 3, 8 and 5 against a value
                            // of 6 leave 3 and 5.
                            if (((Card) itemList.elementAt(index)).attributes[2] > selectedUnit.getStat(5, 0)) {
                                itemList.removeElementAt(index--);
                            }
                        }
                        if (itemList.size() <= 0) {
                            canvas.scriptScene.showMessage(-1, DrawUtil.menuTexts[11], null, true);
                            menu.stepIndex = 0;
                        }
                    }
                } else {
                    // 物品子菜单
                    ResourceCache.filterStock(slotOrder, cardList, 4);
                }
            }
            // 逃跑：按概率判定成败
            if (menu.getSubCursor() == 3) {
                // Fleeing needs fleeAllowed equal to 1 and a random roll out of 100 at or below
                // DrawUtil.rateC.
                if (canvas.scriptScene.fleeAllowed == 1 && DrawUtil.randomInt(100) <= DrawUtil.rateC) {
                    // 逃跑成功：己方单位执行离场动作
                    selectedUnit.cursorVisible = false;
                    selectedUnit = null;
                    escaped = true;
                    for (int index = 0; index < units.list.size(); index++) {
                        Unit unit;
                        // Only living player units get action 9, which update plays as a move off
                        // screen before marking them removed.
                        if (!(unit = (Unit) units.get(index)).isEnemy && !unit.knockedOut) {
                            unit.setAction(9, 0);  // 飞出屏幕
                            unit.advance();
                        }
                    }
                } else {
                    // A failed attempt still clears selectedUnit, so the unit's turn is spent.
                    selectedUnit.cursorVisible = false;
                    selectedUnit = null;
                    canvas.scriptScene.showMessage(-1, DrawUtil.menuTexts[12], null, true);
                }
            }
        }
        // 魔法/物品子菜单选择后：刷新目标列表
        if ((menu.level == 2 || menu.level == 3) && cursor == 2) {
            // Magic types are stored 20 higher than item types, so subtracting 20 puts both on one
            // scale. Values 0 to 3 aim at the player side and values above 3 at enemies, while
            // index % 4 above 1 picks knocked-out units. Example: magic type 22 gives 2 and lists
            // knocked-out players; type 24 gives 4 and lists living enemies.
            Card item = (Card) menu.selected;
            int index;
            if ((index = menu.level == 2 ? item.type - 20 : item.type) > 3) {
                collectTargets(targetList, true, index % 4 > 1);
            } else {
                collectTargets(targetList, false, index % 4 > 1);
            }
            // An empty target list shows the message and sets stepIndex to 0, as for the other
            // failures.
            if (targetList.size() <= 0) {
                canvas.scriptScene.showMessage(-1, DrawUtil.menuTexts[11], null, true);
                menu.stepIndex = 0;
            }
        }
        // 目标选择确认：执行玩家单位的行动
        if (menu.level == 4) {
            // Sub cursor 0 is attack, which always marks a single enemy.
            int subCursor = menu.getSubCursor();
            // 移动光标：高亮目标或整个阵营
            if (cursor < 2) {
                if (subCursor == 0) {
                    markTargets(((Unit) menu.selected).queueIndex, false);
                }
                if (subCursor > 0) {
                    Card card = (Card) menu.selectedAt(1);
                    // The level is 4 here, so the type is used unshifted. Because 20 is a multiple
                    // of 4, index % 4 matches the shifted value, and the checks list both 1/3/5
                    // and 21/23/25 to catch items and magic. Odd types highlight a whole side: 1,
                    // 3, 21 and 23 the players, 5 and 25 the enemies.
                    int index = menu.level == 2 ? card.type - 20 : card.type;
                    int targetId = ((Unit) menu.selected).queueIndex;
                    if (index == 1 || index == 3 || index == 21 || index == 23) {
                        targetId = -1;
                    } else if (index == 5 || index == 25) {
                        targetId = -2;
                    }
                    markTargets(targetId, index % 4 > 1);
                }
            }
            if (cursor == 2) {
                // Marks are cleared before the action starts.
                markTargets(-3, false);
                int slot;
                // slot 0 is an attack, 1 is magic and 2 is an item, which is why only 1 gets the
                // 20 shift.
                if ((slot = menu.cursorAt(2)) == 0) {
                    selectedUnit.performAction(1, units, ((Unit) menu.selected).queueIndex, false, 0);
                }
                if (slot > 0) {
                    Card card = (Card) menu.selectedAt(1);
                    int index = (slot == 1) ? card.type - 20 : card.type;
                    int targetId = ((Unit) menu.selected).queueIndex;
                    boolean flag = false;
                    if (index == 1 || index == 3) {
                        targetId = -1;
                    } else if (index == 5) {
                        targetId = -2;
                    }
                    // Types 2 and 3 aim at knocked-out units, matching how the target list was
                    // collected.
                    if (index == 2 || index == 3) {
                        flag = true;
                    }
                    // Action code slot + 1 gives 2 for magic and 3 for items, the cases that
                    // update animates with cast and useItemOn.
                    selectedUnit.performAction(slot + 1, units, targetId, flag, card.id);
                }
                // Clearing the unit ends its turn and lets update move on once the action
                // finishes.
                selectedUnit.cursorVisible = false;
                selectedUnit = null;
            }
            if (cursor == 3) {
                markTargets(-3, false);
            }
        }
    }

    // 战斗逻辑更新：秘籍状态机 → 主菜单执行 → 收集敌我单位 → 施行动作动画
    public final void update() {
        // States 1 to 3 each return, so the battle is frozen while the prompt, the confirmation
        // and the billing check run.
        if (cheatState == 1) {
            cheatState = 2;
            String text = Midlet.getProperty("SMS-Cheat-Text0");
            if (text == null) {
                text = "发送短信升级？";
            }
            // Shows the prompt text from the application property, or a built-in question when the
            // property is absent.
            canvas.scriptScene.enqueueCommands(new String[]{"ptext", "0", text}, true);
            canvas.scriptScene.runScript();
            return;
        }
        if (cheatState == 2) {
            if (!canvas.scriptScene.session.isIdle()) {
                return;
            }
            // A resultCode of 1 from the prompt counts as confirmation; anything else drops back
            // to idle without billing.
            if (canvas.scriptScene.resultCode == 1) {
                // 确认后显示发送中提示
                canvas.scriptScene.enqueueCommands(new String[]{"info", "发送中..", "10", "1"}, true);
                canvas.scriptScene.runScript();
                cheatState = 3;
                return;
            }
            // 不确认：重置为待机
            cheatState = 0;
            return;
        }
        if (cheatState == 3) {
            if (!canvas.scriptScene.session.isIdle()) {
                return;
            }
            String text = Midlet.getProperty("SMS-Cheat-Text2");
            // Only a successful checkBilling(0) levels up the selected unit. An optional message
            // from SMS-Cheat-Text2 follows.
            if (DrawUtil.checkBilling(0)) {
                canvas.scriptScene.levelUpActor(selectedUnit);
                if (text != null) {
                    canvas.scriptScene.enqueueCommands(new String[]{"say", "-1", text}, true);
                    canvas.scriptScene.runScript();
                }
                cheatState = 4;
                return;
            }
            // A failed billing check returns to idle with no message.
            cheatState = 0;
            return;
        }
        if (cheatState == 4) {
            if (!canvas.scriptScene.session.isIdle()) {
                return;
            }
            // 流程结束，下次绘制时刷新
            cheatState = 0;
            // There is no return here, so the same tick continues into the battle logic.
            pendingIntro = true;
        }
        // While a player unit is choosing, a unit is acting or the screen is being released, only
        // input and animation run and no new turn starts.
        if (hidden || selectedUnit != null || busy) {
            if (selectedUnit != null) {
                handleMenuResult();
            }
            busy = false;
            for (int index = 0; index < units.list.size(); index++) {
                Unit step = (Unit) units.get(index);
                step.frame++;
                // advance is tried only for idle units. When it has nothing to start, the pose
                // falls back to 0 for units in play and to 6 for those out of it.
                if (!step.acting && !step.advance()) {
                    // 未行动时按是否在队列选择姿态 0 或 6
                    step.pose = step.queued ? 0 : 6;
                }
                if (step.acting) {
                    // actionType selects the running animation. Types 1 to 3 run attack, cast and
                    // useItemOn until they return true, and 4 to 9 are fixed-length moves or
                    // number displays counted by frame.
                    switch (step.actionType) {
                        // 普通攻击
                        case 1:
                            if (step.attack(step.actionArg)) {
                                step.advance();
                            }
                            break;
                        // 魔法
                        case 2:
                            if (step.cast(step.actionArg, ResourceCache.getItem(step.actionParam))) {
                                step.advance();
                            }
                            break;
                        // 物品
                        case 3:
                            if (step.useItemOn(step.actionArg, ResourceCache.getItem(step.actionParam))) {
                                step.advance();
                            }
                            break;
                        // 前 17 帧显示数值
                        case 4:
                            if (step.frame < 17) {
                                step.pose = 0;
                                step.showStatus = true;
                            } else {
                                step.showStatus = false;
                                step.advance();
                            }
                            break;
                        // x 方向位移，pose 0
                        case 5:
                            if (step.frame < 5) {
                                // The sign makes player units (right column) move left and enemies
                                // move right, so a positive actionParam points toward the other
                                // side; case 6 applies the same rule to y.
                                step.x -= 4 * (step.isEnemy ? -1 : 1) * step.actionParam;
                                step.pose = 0;
                            } else {
                                step.advance();
                            }
                            break;
                        // y 方向位移，pose 0
                        case 6:
                            if (step.frame < 5) {
                                step.y -= 4 * (step.isEnemy ? -1 : 1) * step.actionParam;
                                step.pose = 0;
                            } else {
                                step.advance();
                            }
                            break;
                        // 按 bobSteps 序列位移 6 帧，pose 4
                        case 7:
                            if (step.frame < 6) {
                                // bobSteps is indexed by frame for frames below 6, so it needs at
                                // least six entries.
                                step.x += step.bobSteps[step.frame] * (step.isEnemy ? -1 : 1);
                                step.pose = 4;
                            } else {
                                step.advance();
                            }
                            break;
                        // 前冲 20 后逐帧回退
                        case 8:
                            if (step.frame < 6) {
                                if (step.frame == 1) {
                                    // On frame 1 the unit jumps 20 px away from its opponents, and
                                    // each other frame below 6 brings it back 4 px.
                                    step.x += 20 * (step.isEnemy ? -1 : 1);
                                    step.pose = 0;
                                } else {
                                    step.x -= 4 * (step.isEnemy ? -1 : 1);
                                }
                            } else {
                                step.advance();
                            }
                            break;
                        // 飞出屏幕，标记被移除
                        case 9:
                            if (step.frame < 8) {
                                // Players leave to the right and enemies to the left, at 12 px per
                                // frame. After frame 8 the unit is marked removed, and the next
                                // turn pass then takes it out of play.
                                step.x += 12 * (step.isEnemy ? -1 : 1);
                                step.pose = 0;
                            } else {
                                step.removed = true;
                                step.advance();
                            }
                            break;
                    }
                }
                // busy ends up true if any unit is still acting after this pass.
                if (step.acting) {
                    busy = true;
                }
            }
            return;
        }
        for (int index = 0; index < units.list.size(); index++) {
            Unit unit;
            // 移出已倒下或离场的单位
            if ((unit = (Unit) units.get(index)).queued && (unit.knockedOut || unit.removed)) {
                // Knocked-out or removed units leave play: enemies are hidden, players switch to
                // pose 6, and the side count drops.
                unit.queued = false;
                unit.setActive(true);
                if (unit.isEnemy) {
                    unit.visible = false;
                    enemyUnitCount--;
                } else {
                    unit.pose = 6;
                    playerUnitCount--;
                }
            }
            // 重新加入可行动的单位
            if (!unit.knockedOut && !unit.queued && !unit.removed) {
                // A unit that is fit again and not removed, such as one brought back from a
                // knockout, re-enters play and is counted again.
                unit.queued = true;
                if (unit.isEnemy) {
                    unit.visible = true;
                    enemyUnitCount++;
                } else {
                    playerUnitCount++;
                }
            }
        }
        // 行动指令队列：双方单位都还在场
        if (playerUnitCount > 0 && enemyUnitCount > 0) {
            Unit next;
            do {
                // When next() returns to the first unit, setActive(false) on every unit marks the
                // start of a new round. Units that are knocked out, removed or have a negative
                // stats[11] are passed over, so the loop relies on at least one unit passing those
                // tests.
                if ((next = (Unit) units.next()) == units.get(0)) {
                    for (int index = 0; index < units.list.size(); index++) {
                        ((Unit) units.get(index)).setActive(false);
                    }
                }
            } while (next.knockedOut || next.removed || next.stats[11] < 0);
            // 敌方单位 AI 行动：选攻击方式、发动技能
            if (next.isEnemy) {
                // An enemy may leave the battle outright when fleeing is allowed and a roll out of
                // 100 falls below DrawUtil.rateD.
                Unit target = next;
                // 按概率直接离场
                if (canvas.scriptScene.fleeAllowed == 1 && DrawUtil.randomInt(100) < DrawUtil.rateD) {
                    target.setAction(9, 0);
                    target.advance();
                } else {
                    short skillId;
                    int actionType;
                    // The skill at skillIndex decides: id 0 is a plain attack, and anything else
                    // is tried as magic.
                    if ((skillId = target.skills[target.skillIndex]) == 0) {
                        // 技能为 0 时普通攻击
                        actionType = 1;
                    } else {
                        actionType = 2;
                    }
                    // Default target: a random living player.
                    int targetId = pickUnitIndex();
                    if (actionType == 2) {
                        Card card;
                        // The enemy falls back to attack when the card is unknown, when the cost
                        // reaches or exceeds its getStat(5, 0), or when its stats[12] is negative.
                        // The player menu drops only spells whose cost is strictly greater.
                        if ((card = ResourceCache.getItem(skillId)) == null || card.attributes[2] >= target.getStat(5, 0) || target.stats[12] < 0) {
                            // 无法施放魔法：回退到普通攻击
                            actionType = 1;
                        } else {
                            // kind > 21 作用于己方单位，否则作用于敌方阵营
                            if (card.type > 21) {
                                targetId = (card.type % 2 == 0) ? pickUnitIndex() : -1;
                            } else {
                                targetId = (card.type % 2 == 0) ? target.queueIndex : -2;
                            }
                        }
                    }
                    // 轮换到下一个技能
                    target.skillIndex = ++target.skillIndex % target.skills.length;
                    // skillIndex has just moved one step with wrap-around (2 becomes 0 with three
                    // skills), so an enemy cycles through its list. skillId is passed even when
                    // the action fell back to attack.
                    target.performAction(actionType, units, targetId, false, skillId);
                }
                busy = true;
            } else {
                // 己方单位：重置菜单，等待玩家选择行动
                menu.reset();
                // The player unit gets the cursor and a reset menu, and update waits in the
                // animation branch until it acts.
                selectedUnit = next;
                selectedUnit.cursorVisible = true;
            }
            idleFrames = 0;
            return;
        }
        if (turnEnded) {
            return;
        }
        turnEnded = true;
        try {
            // Balances the increment made in onShow.
            canvas.scriptScene.activeEvents--;
            // 战斗结束：发出后续脚本指令
            if (!escaped && playerUnitCount <= 0 && canvas.scriptScene.defeatResets != 0) {
                if (!escaped && playerUnitCount == 0) {
                    // 己方全灭时重置
                    canvas.scriptScene.enqueueCommands(new String[]{"reset"}, true);
                }
            } else {
                canvas.scriptScene.enqueueCommands(new String[]{"stage", String.valueOf(4), "0"}, true);
            }
            // A flee ends with resultCode 0 and a message, and nothing is handed out.
            if (escaped) {
                // 逃跑成功：不发经验/金钱
                canvas.scriptScene.resultCode = 0;
                canvas.scriptScene.enqueueCommands(new String[]{"info", DrawUtil.menuTexts[1]}, true);
                return;
            }
            // Victory sets resultCode 1 and then hands out drops, money and experience.
            if (playerUnitCount > 0) {
                canvas.scriptScene.resultCode = 1;
                int expTotal = 0;
                int sumHp = 0;
                int sumAtk = 0;
                int sumDef = 0;
                int aliveCount = 0;
                Card card = null;
                IntStack drops = new IntStack(20);
                int attackMul = 1;
                int defenseMul = 1;
                // 汇总：敌方属性和、数量、掉落；己方：倍率标记
                for (int index = 0; index < units.list.size(); index++) {
                    Unit unit;
                    // Enemies that left the battle (removed) give nothing, while knocked-out ones
                    // count. Their stat 0 is averaged later, stat 1 is summed into experience and
                    // stat 11 into money.
                    if ((unit = (Unit) units.get(index)).isEnemy && !unit.removed) {
                        aliveCount++;
                        sumHp += unit.getStat(0, 0);
                        expTotal += unit.getStat(1, 0);
                        sumAtk += unit.getStat(11, 0);
                        // dropTable holds pairs of item id and percent chance. Example: {7, 30}
                        // pushes item 7 when the roll out of 100 is below 30.
                        for (int dropIndex = 0; unit.dropTable != null && dropIndex < unit.dropTable.length; dropIndex += 2) {
                            if (DrawUtil.randomInt(100) < unit.dropTable[dropIndex + 1]) {
                                drops.push(unit.dropTable[dropIndex]);
                            }
                        }
                    }
                    // A living player with stats[50] above 0 doubles experience through attackMul,
                    // and one with stats[51] above 0 doubles money through defenseMul.
                    if (!unit.isEnemy && !unit.knockedOut) {
                        if (unit.stats[50] > 0) {
                            attackMul = 2;
                        }
                        if (unit.stats[51] > 0) {
                            defenseMul = 2;
                        }
                    }
                }
                // Each drop is added to stock once and announced.
                for (int index = 0; index < drops.size; index++) {
                    ResourceCache.addStock((card = ResourceCache.getItem(drops.data[index])).id, 1);
                    canvas.scriptScene.enqueueCommands(new String[]{"info",
                            DrawUtil.menuTexts[2] + card.name}, true);
                }
                // Example: stat 11 values of 10 and 15 with one doubling unit give 50 money.
                int moneyGain = sumAtk * defenseMul;
                canvas.scriptScene.money += moneyGain;
                if (moneyGain > 0) {
                    canvas.scriptScene.enqueueCommands(new String[]{"info",
                            DrawUtil.menuTexts[3] + moneyGain + "\\d"}, true);
                }
                // Each living player receives the full total rather than a split. Example: stat 1
                // values of 10 and 15 with stats[50] set give 50 each.
                int expGain = expTotal * attackMul;
                for (int index = 0; index < units.list.size(); index++) {
                    Unit unit;
                    if (!(unit = (Unit) units.get(index)).isEnemy && expGain > 0 && !unit.knockedOut) {
                        int share = expGain;
                        // 与敌方平均值相差超过 distanceLimit 时只得 1
                        if (DrawUtil.distanceLimit > 0 && Math.abs(unit.getStat(0, 0) - (sumHp / aliveCount)) > DrawUtil.distanceLimit) {
                            share = 1;
                        }
                        unit.setStat(1, 0, share, false);
                        // 结算后检查单位状态
                        int recovery;
                        // An experienceToLevel result at or below 0 lets gainLevel run. When it
                        // succeeds, leveledUp makes onHide fully heal the unit later.
                        if ((recovery = DrawUtil.experienceToLevel(unit)) <= 0 && canvas.scriptScene.gainLevel(unit, recovery)) {
                            unit.leveledUp = true;
                            canvas.scriptScene.enqueueCommands(new String[]{"info",
                                    unit.name + DrawUtil.menuTexts[6]}, true);
                        }
                        canvas.scriptScene.enqueueCommands(new String[]{"info",
                                unit.name + DrawUtil.menuTexts[7] + share}, true);
                    }
                }
            } else {
                // All players are down: resultCode 0 and the defeat message.
                canvas.scriptScene.resultCode = 0;
                canvas.scriptScene.enqueueCommands(new String[]{"info", DrawUtil.menuTexts[8]}, true);
            }
        } catch (Exception e) {
        }
    }

    // 渲染：背景 → 单位 → 底部面板 → 菜单 → 提示图
    public final void paint(Graphics graphics) {
        try {
            animTick++;
            if (animTick % 4 == 0) {
                animTick = 0;
            }
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            // A screen being released is only cleared to black.
            if (hidden) {
                graphics.fillRect(0, 0, 240, 320);
                return;
            }
            if (pendingIntro) {
                pendingIntro = false;
                drawUnits(canvas.sceneState.buffers[0], false);
            }
            // Anchor 20 is TOP | LEFT in MIDP Graphics.
            graphics.drawImage(canvas.sceneState.images[0], 0, 0, 20);
            for (int index = 0; index < units.list.size(); index++) {
                Unit unit = (Unit) units.get(index);
                Graphics g = graphics;
                Unit u = unit;
                try {
                    Unit u2 = u;
                    // Invisible units, such as hidden enemies, are skipped. A failure while
                    // drawing one unit is swallowed, so the other units still draw.
                    if (!u2.visible) {
                        continue;
                    }
                    TiledImage body = ResourceCache.getImage(u2.spriteKey);
                    if (u2.cursorVisible) {
                        g.setClip(0, 0, 240, 320);
                        TiledImage cursor = ResourceCache.getImage("system_9");
                        // The cursor sits left of the sprite, 20 px above its bottom, swaying 0, 2
                        // or 4 px with frame % 3 plus the shared bobOffset.
                        cursor.draw(g, ((u2.x - body.getTileWidth() / 2) - cursor.getTileWidth()) + ((u2.frame % 3) << 1) + DrawUtil.bobOffset, u2.y - 20);
                    }
                    // x is the sprite's horizontal centre and y its bottom edge. Enemies draw
                    // their whole image, players the tile for their current pose.
                    int drawX = u2.x - body.getTileWidth() / 2;
                    int drawY = u2.y - body.getTileHeight();
                    if (u2.isEnemy) {
                        body.draw(g, drawX, drawY);
                    } else {
                        body.drawTile(g, u2.pose, drawX, drawY);
                    }
                    if (u2.showStatus) {
                        int statusX = u2.x;
                        // The number rises one pixel per frame and shows actionParam, in red from
                        // system_6 for colorIndex 0 and in green from system_7 otherwise.
                        int statusY = u2.y - u2.frame - 12;
                        if (u2.colorIndex == 0) {
                            g.setColor(255, 0, 0);
                            DrawUtil.drawNumber(g, "system_6", statusX, statusY, u2.actionParam, true, false);
                        } else {
                            g.setColor(0, 255, 0);
                            DrawUtil.drawNumber(g, "system_7", statusX, statusY, u2.actionParam, true, false);
                        }
                    }
                    if (u2.selected) {
                        g.setClip(0, 0, 240, 320);
                        TiledImage img = ResourceCache.getImage("system_8");
                        // The target mark sits 4 px outward from the unit's centre and bobs with
                        // frame % 4.
                        img.draw(g, u2.isEnemy ? u2.x - 4 : u2.x + 4, u2.y - body.getTileHeight() + u2.frame % 4);
                    }
                    if (u2.hasOverlay) {
                        TiledImage overlay;
                        if ((overlay = ResourceCache.getImage(u2.overlayKey)) != null) {
                            int overlayX;
                            if (u2.isEnemy) {
                                overlayX = u2.overlayX - overlay.getTileWidth() / 2;
                            } else {
                                overlayX = u2.overlayX - overlay.getTileWidth() / 2 + 4;
                            }
                            // The overlay is centred on overlayX (4 px further right for players)
                            // and lifted by half the height difference. Example: a body 60 high
                            // and an overlay 40 high put the overlay's top at overlayY - 50.
                            int overlayY = u2.overlayY - overlay.getTileHeight() - ((body.getTileHeight() - overlay.getTileHeight()) / 2);
                            overlay.drawTile(g, u2.overlayFrame, overlayX, overlayY);
                        }
                    }
                    Unit u3 = u2;
                    if (u3.hasAnimation()) {
                        // Every 16 frames the animation moves one entry, then skips entries whose
                        // referenced stat is 0 or more, for at most one full lap, so it settles on
                        // an entry with a negative stat if one exists.
                        if (u3.frame % 16 == 15) {
                            u3.animIndex = (u3.animIndex + 1) % u3.animFrames.length;
                        }
                        if (u3.stats[u3.animFrames[u3.animIndex]] >= 0) {
                            for (int i = 0; i < u3.animFrames.length && u3.stats[u3.animFrames[u3.animIndex]] >= 0; i++) {
                                u3.animIndex = (u3.animIndex + 1) % u3.animFrames.length;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            // The current numbers are drawn over the cached panel every frame.
            drawUnits(graphics, true);
            // The highlighted button row follows the cursor of the controller's last row.
            int focusRow = menu.cursorAt(menu.rows - 1);
            int iconX = DrawUtil.iconX;
            int iconY = DrawUtil.iconY;
            // -1 in DrawUtil means use the defaults: x 195 and the panel top.
            if (iconX == -1) {
                iconX = 195;
            }
            if (iconY == -1) {
                iconY = screenBottomY;
            }
            // 菜单按钮图标 4 行
            for (int row = 0; row < 4; row++) {
                // Four button tiles sit 20 px apart, and the cursor is drawn 18 px left of the
                // selected one plus the animTick sway.
                ResourceCache.getImage("system_2").drawTile(graphics, row, iconX, iconY + 3 + row * 20);
                // 选中行前绘制光标
                if (row == focusRow) {
                    ResourceCache.getImage("system_9").draw(graphics, iconX - 18 + animTick, iconY + 8 + row * 20);
                }
            }
            graphics.setClip(0, 0, 240, 320);
            if (selectedUnit != null) {
                Card card;
                // At the target level, an odd effective type (one that hits a whole side) sets
                // menu.redraw.
                if (menu.level == 4 && (((card = (Card) menu.selectedAt(1)).type > 20) ? (card.type - 20) : card.type) % 2 == 1) {
                    menu.redraw = true;
                }
                // Levels 2 and 3 (the magic and item lists) get 5 rows at width 180; the other
                // levels get 3 rows at the default width.
                if (menu.level != 2 && menu.level != 3) {
                    // 主菜单：固定 3 行
                    menu.paint(this, graphics, 3, -1);
                } else {
                    // 魔法/物品子菜单：宽 180
                    menu.paint(this, graphics, 5, 180);
                }
            }
            // 秘籍提示图：选中单位 getStat(0, 0) < 49 时绘制在右上角
            if (DrawUtil.hasBilling && DrawUtil.cheatImage != null
                    && selectedUnit != null && selectedUnit.getStat(0, 0) < 49) {
                // Skips the first 56 px of the hint image and draws the rest at the top right. An
                // image 100 wide gives a 44 px part placed at x 195.
                int cheatX = DrawUtil.cheatImage.getWidth() - 56;
                DrawUtil.drawImage(graphics, DrawUtil.cheatImage, 240 - cheatX - 1, 0, 56, 0, cheatX, DrawUtil.cheatImage.getHeight());
            }
            if (menu.level > 1) {
                // Stage 0 at the target level shows no corner hints.
                if (DrawUtil.stage == 0 && menu.level == 4) {
                    return;
                }
                // 绘制底部两角的提示图
                if (ScriptScene.confirmImage != null) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(ScriptScene.confirmImage, 240 - ScriptScene.confirmImage.getWidth(), 320 - ScriptScene.confirmImage.getHeight(), 20);
                }
                if (ScriptScene.tokImage != null) {
                    graphics.drawImage(ScriptScene.tokImage, 0, 320 - ScriptScene.tokImage.getHeight(), 20);
                }
            }
            idleFrames++;
        } catch (Exception e) {
        }
    }

    // 绘制战斗标题栏（showTitle 为真时才绘制）
    public final boolean drawCaption(Graphics graphics, String text) {
        // The bar spans the full 240 px width and is 25 px high, with the text starting at 4, 4.
        // The method returns false when the title bar is turned off.
        if (DrawUtil.showTitle) {
            DrawUtil.drawBox(graphics, 0, 0, 240, 25, DrawUtil.colors);
            graphics.setColor(DrawUtil.textColor);
            DrawUtil.drawText(graphics, text, 4, 4);
            return true;
        }
        return false;
    }

    // 菜单布局：设置菜单纵向位置
    public final boolean drawMenu(Graphics graphics) {
        // Returns true without touching the layout while a script runs, at stage 0 on the target
        // level, or for a single-row menu.
        if (!canvas.scriptScene.session.isIdle()) {
            return true;
        }
        if (DrawUtil.stage == 0 && menu.level == 4) {
            return true;
        }
        // Otherwise the menu is centred in the space above the panel at 19 px per item. A 90 px
        // panel and 4 items give top = (320 - 90 - 10 - 76) / 2 = 72.
        if (menu.rows == 1) {
            return true;
        }
        // 多行菜单：居中定位
        menu.top = (320 - ResourceCache.getImage("system_0").getTileHeight() - 10 - menu.getItemCount() * 19) / 2;
        return false;
    }

    // 菜单项渲染：魔法/物品子菜单项绘制为图标、名称与数值
    public final boolean drawItem(Graphics graphics, int index, Object item, int x, int y) {
        // Main and target rows return false and are left to default drawing. Non-card items, and
        // every row at stage 0 on the target level, return true without drawing.
        if (DrawUtil.stage == 0 && menu.level == 4) {
            return true;
        }
        if (menu.level != 2 && menu.level != 3) {
            return false;
        }
        if (!(item instanceof Card)) {
            return true;
        }
        Card card = (Card) item;
        int[] frame;
        int textX = (frame = DrawUtil.drawItemIcon(graphics, x, y, card))[0];
        int nameWidth = frame[2];
        // 居中绘制名称
        String name = card.name;
        // The name is centred in a 154 px field after the icon. An icon 16 wide and text 48 wide
        // give textX + 16 + 39.
        DrawUtil.drawText(graphics, name, textX + nameWidth + ((154 - nameWidth - 12) - DrawUtil.textWidth(name)) / 2, y);
        // 魔法项：消耗数值与标签
        if (menu.level == 2) {
            // Magic rows show the cost, attributes[2], with label tile 1 from system_12 at x +
            // 155.
            DrawUtil.drawNumber(graphics, "system_11", x + 154, y + 4, card.attributes[2], false, false);
            ResourceCache.getImage("system_12").drawTile(graphics, 1, (x + 180) - 25, y + 4);
        }
        // 物品项：数值至少显示 1
        if (menu.level == 3) {
            byte bonus;
            // Item rows show the card count, raised to 1 when it is 0 or below.
            if ((bonus = card.count) <= 0) {
                bonus = 1;
            }
            DrawUtil.drawNumber(graphics, "system_11", x + 165, y + 4, bonus, false, false);
        }
        return true;
    }

    // 绘制底部面板与己方单位的立绘和数值
    private void drawUnits(Graphics graphics, boolean flag) {
        // A pass with flag false (or after a flee) draws the panel, the portraits or icons, the
        // name background, and the fixed numbers getStat(2, 3) and getStat(4, 3) next to tile 10
        // of system_5. A pass with flag true draws the changing getStat(3, 0) and getStat(5, 0),
        // so the static part can stay cached in the background buffer.
        if (!flag || escaped) {
            TiledImage bar = ResourceCache.getImage("system_0");
            screenBottomY = 320 - bar.getTileHeight();
            bar.draw(graphics, 0, screenBottomY);
        }
        int unitIndex = 0;
        TiledImage nameBg = ResourceCache.getImage("system_1");
        TiledImage barImg = ResourceCache.getImage("system_5");
        int playerX = 0;
        for (int index = 0; index < units.list.size(); index++) {
            Unit unit;
            if (!(unit = (Unit) units.get(index)).isEnemy) {
                // The number columns are laid out per player: value x right after the name
                // background, tile 10 three digit widths further on, and the fixed number seven
                // digit widths further on.
                valueX = playerX + nameBg.getTileWidth() + 1;
                maxValueX = valueX + 7 * barImg.getTileWidth();
                slashX = valueX + 3 * barImg.getTileWidth();
                // The two rows straddle screenBottomY + 45. With digit tiles 10 high and a name
                // background 20 high, hpRowY is screenBottomY + 44 and mpRowY is screenBottomY +
                // 57.
                hpRowY = (screenBottomY + 45) - ((barImg.getTileHeight() - nameBg.getTileHeight() / 2) / 2) - 1;
                mpRowY = ((screenBottomY + 45) + nameBg.getTileHeight() / 2) - ((barImg.getTileHeight() - nameBg.getTileHeight() / 2) / 2) + 2;
                if (!flag || escaped) {
                    // Portraits are centred in a 66 px column with their bottom on screenBottomY +
                    // 45. Icon mode instead draws the icon recorded in onShow for this player
                    // position, 12 px below the panel top.
                    if (!DrawUtil.iconMode) {
                        // 绘制单位立绘
                        graphics.setColor(110, 50, 24);
                        graphics.setClip(0, 0, 240, 320);
                        TiledImage portrait;
                        (portrait = ResourceCache.getImage(unit.spriteKey)).drawTile(graphics, 0, playerX + (66 - portrait.getTileWidth()) / 2, screenBottomY + 45 - portrait.getTileHeight());
                    } else {
                        TiledImage icon;
                        (icon = ResourceCache.getImage("system_4_" + unitIconIds[unitIndex])).draw(graphics, playerX + (66 - icon.getTileWidth()) / 2, screenBottomY + 12);
                    }
                    // 随后绘制底图和数值
                    nameBg.draw(graphics, playerX, screenBottomY + 45);
                    DrawUtil.drawNumber(graphics, "system_5", maxValueX, hpRowY, unit.getStat(2, 3), false, false);
                    barImg.drawTile(graphics, 10, slashX, hpRowY);
                    DrawUtil.drawNumber(graphics, "system_5", maxValueX, mpRowY, unit.getStat(4, 3), false, false);
                    barImg.drawTile(graphics, 10, slashX, mpRowY);
                }
                if (escaped || flag) {
                    int statX = valueX + 3 * barImg.getTileWidth();
                    DrawUtil.drawNumber(graphics, "system_5", statX, hpRowY, unit.getStat(3, 0), false, false);
                    DrawUtil.drawNumber(graphics, "system_5", statX, mpRowY, unit.getStat(5, 0), false, false);
                }
                unitIndex++;
                // The first column starts at 0 and each later one at 1 + 66 times its position.
                playerX = 1 + unitIndex * 66;
            }
        }
    }
}
