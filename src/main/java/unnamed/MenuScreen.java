/*
 * Runs the title menu: a list moved with left and right, a fixed action for each entry, and a news
 * page that shows a random text with an optional image and link. The state field steers update,
 * onKey and paint. State 1 is the menu; 251 builds the news page on the next update and switches
 * to 250, where the page is shown and scrolled. onShow must run before painting, because it loads
 * the images and works out the menu geometry that drawMenu and drawBackground use; onHide drops
 * the images again.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Screen {
    private MenuController menuList;

    private Vector items;
    private Vector menuItems;

    /**
     * Label sets for the two main menu layouts. update matches the later entries by these values
     * ("6" and "7"), not by position.
     */
    private static final String[] MENU_LABELS_A = {"1", "2", "3", "4", "6"};
    private static final String[] MENU_LABELS_B = {"1", "2", "", "4", "7", "6"};
    private static final int[] MENU_FLAGS = {0, 2, 0, 0, 0, 0, 0, 0};

    private String[] labels;
    /**
     * Number of entries in labels; onShow divides the menu image height by it to get one entry's
     * height.
     */
    private int labelCount;

    private TextPager pager;

    /**
     * News page data: the link, the optional image and the text box geometry, all set in state
     * 251.
     */
    private String actionUrl;
    private Image pageImage;
    private int pageTop;
    private int pageHeight;
    private int pageGap;
    private int pageY;

    private String actionLabel;
    private boolean hasSaveData;
    private Image menuImage;
    private Image logoImage;

    private int menuX;
    private int menuY;
    private int itemHeight;

    /**
     * Screen mode: 1 is the menu, 250 the shown news page and 251 a pending news page. paint and
     * update accept some other values but do nothing for them.
     */
    private int state;

    public MenuScreen() {
        this.actionUrl = null;
        this.pageImage = null;
        this.pageTop = 0;
        this.pageHeight = 0;
        this.pageGap = 0;
        this.pageY = 0;
        this.actionLabel = null;
        this.hasSaveData = false;
        this.state = 1;

        items = new Vector();
        menuItems = new Vector();
        this.labelCount = 0;
        this.menuX = 0;
        this.menuY = 0;

        // The controller gets the item vectors at indices 1 and 2 of its array; the other slots
        // are null.
        this.menuList = new MenuController(new Vector[]{null, items, menuItems, null, null});

        items.removeAllElements();
        menuItems.removeAllElements();
        // The second list holds three fixed entries and is filled without flags.
        String[] progressLabels = {"\u8fdb\u5ea6 1", "\u8fdb\u5ea6 2", "\u8fdb\u5ea6 3"};
        DrawUtil.fillMenu(menuItems, progressLabels, null);

        // DrawUtil.mainMenu selects the label set; both sets use the same flags array.
        if (DrawUtil.mainMenu == 0) {
            DrawUtil.fillMenu(items, MENU_LABELS_A, MENU_FLAGS);
            this.labels = MENU_LABELS_A;
            this.labelCount = MENU_LABELS_A.length;
        } else {
            DrawUtil.fillMenu(items, MENU_LABELS_B, MENU_FLAGS);
            this.labels = MENU_LABELS_B;
            this.labelCount = MENU_LABELS_B.length;
        }
    }

    // ---- lifecycle ----

    public final void onShow() {
        // Any failure here is swallowed, so a missing image leaves its field null and the geometry
        // unchanged.
        try {
            // A keyCount of 1 left over from an earlier show sends the screen back to the menu
            // state; keyCount is then set to 1 either way.
            if (this.canvas.keyCount == 1) {
                this.state = 1;
            }
            this.canvas.keyCount = 1;

            this.logoImage = DrawUtil.loadImage("/logoback.png");
            this.menuImage = DrawUtil.loadImage("/menu.png");

            // The menu image holds one strip per label, stacked vertically. A 100 by 150 image
            // with 5 labels gives itemHeight 30, menuX 70 on the 240 pixel wide screen, and menuY
            // 280.
            this.itemHeight = this.menuImage.getHeight() / this.labelCount;
            this.menuX = (240 - this.menuImage.getWidth()) / 2;
            this.menuY = 320 - this.itemHeight - 10;

            // hasSaveData is set only when both DrawUtil cursor coordinates are nonzero. The image
            // that drawMenu then draws in place of the menu strip is loaded at that point.
            if (DrawUtil.menuCursorX != 0 && DrawUtil.menuCursorY != 0) {
                this.hasSaveData = true;
                ResourceCache.loadImage("system_9");
            }
        } catch (Exception e) {
        }
    }

    public final void onHide() {
        // Clears the image references; onShow reloads them.
        this.logoImage = null;
        this.menuImage = null;
        Memory.release();
    }

    // ---- input ----

    public final void onKey(int key) {
        int action = this.keyAction(key);
        // Only the menu state and the shown news page react to keys; keys in other states are
        // dropped.
        if (this.state == 1) {
            switch (action) {
                case Canvas.LEFT:
                    this.menuList.move(-1);
                    return;
                case Canvas.RIGHT:
                    this.menuList.move(1);
                    return;
            }
        } else if (this.state == 250) {
            switch (action) {
                case Canvas.UP:
                case Canvas.DOWN:
                    if (action == Canvas.UP) {
                        this.pager.scroll(true);
                    } else if (action == Canvas.DOWN) {
                        this.pager.scroll(false);
                    }
                    return;
                // Action 21 opens the link and then quits, but only when the chosen entry has a
                // nonempty link; action 22 quits straight away.
                case 21:
                    if (this.actionLabel != null) {
                        try {
                            // A failed platform request is ignored and the quit still happens.
                            Midlet.instance.platformRequest(this.actionUrl);
                        } catch (Exception e) {
                        }
                        this.canvas.scriptScene.quit();
                    }
                    return;
                case 22:
                    this.canvas.scriptScene.quit();
                    return;
            }
        }
    }

    // ---- logic ----

    public final void update() {
        switch (this.state) {
            case 1: {
                // Menu input is taken only while the script session is idle, so a running dialog
                // keeps the menu frozen.
                if (this.canvas.scriptScene.session.isIdle()) {
                    int mode = this.menuList.handleInput();
                    int cursor = this.menuList.cursor;

                    // A result of 2 at level 1 acts on the entry under the cursor. Positions 0 to
                    // 3 have fixed actions, and the rest are matched by label.
                    if (mode == 2 && this.menuList.level == 1) {
                        switch (cursor) {
                            case 0:
                                this.canvas.scriptScene.enqueueCommands(new String[]{"trigger", "0"}, false);
                                return;
                            case 1:
                                // A failed load from slot 1 shows a message and resets the
                                // controller's stepIndex to 0.
                                if (!this.canvas.scriptScene.loadFromSlot(1)) {
                                    this.canvas.scriptScene.showMessage(-1, "\u65e0\u6548\u5b58\u6863", null, true);
                                    this.menuList.stepIndex = 0;
                                }
                                return;
                            case 2:
                                this.canvas.helpPanel.mode = 0;
                                this.canvas.showScreen(this.canvas.helpPanel);
                                return;
                            case 3:
                                this.canvas.helpPanel.mode = 1;
                                this.canvas.showScreen(this.canvas.helpPanel);
                                return;
                            default:
                                // Label "7" exists only in the second label set. It opens a URL
                                // read from the application properties, falling back to a second
                                // property when the first is missing or empty. Afterwards it quits
                                // only if the WAPEXIT property is present.
                                if (DrawUtil.mainMenu == 1 && this.labels[cursor] == "7") {
                                    try {
                                        String url = Midlet.getProperty("WAPURL");
                                        if (url == null || url.length() <= 0) {
                                            url = Midlet.getProperty("QQGameUrl");
                                        }
                                        Midlet.instance.platformRequest(url);
                                    } catch (Exception e) {
                                    }
                                    if (Midlet.getProperty("WAPEXIT") != null) {
                                        this.canvas.scriptScene.quit();
                                    }
                                    return;
                                }
                                if (this.labels[cursor] == "6") {
                                    // Label "6" opens the news page when news exists and quits
                                    // otherwise.
                                    if (ScriptScene.news != null) {
                                        this.state = 251;
                                    } else {
                                        this.canvas.scriptScene.quit();
                                    }
                                }
                                return;
                        }
                    }
                }
                return;
            }
            case 3:
                return;
            case 251:
                // Builds the news page once and then switches to state 250, so this runs only one
                // time per visit.
                this.pager = new TextPager();
                this.pageTop = 238;
                this.pageHeight = 72;
                this.pageGap = 2;
                // The text box sits 17 + 10 pixels above the bottom with a gap of 2: 320 - 72 - 2
                // - 17 - 10 = 219. pageTop serves as the text width and pageGap as the left x.
                this.pageY = 320 - this.pageHeight - this.pageGap - 17 - 10;

                // news entries are stored as (text, url, image) triples
                int index = DrawUtil.randomInt(ScriptScene.news.size() / 3);
                try {
                    // The image name sits at offset 2 of the chosen triple. An empty name means no
                    // image, and a failed load keeps the previous image.
                    String imageName = (String) ScriptScene.news.elementAt(index * 3 + 2);
                    if (imageName.length() > 0) {
                        this.pageImage = Image.createImage("/" + imageName);
                    } else {
                        this.pageImage = null;
                    }
                } catch (Exception e) {
                }

                this.actionUrl = (String) ScriptScene.news.elementAt(index * 3 + 1);
                if (this.actionUrl != null) {
                    this.actionLabel = "\u4e0b\u8f7d";
                } else {
                    this.actionLabel = null;
                }
                // A link that is present but empty also hides the action label.
                if (this.actionUrl == null || this.actionUrl.length() <= 0) {
                    this.actionLabel = null;
                }

                String content = (String) ScriptScene.news.elementAt(index * 3);
                TextPager pager = this.pager;
                int textX = this.pageGap;
                int textY = this.pageY;
                int textW = this.pageTop;
                int textH = this.pageHeight;
                pager.scrollVisible = false;
                // The first pass lays out at full width with no bar. If the lines overflow the 4
                // visible ones (72 / 18), the text is laid out again marginX (4) pixels narrower
                // to make room for the scroll bar.
                pager.layout(content, textX, textY, textW, textH);
                if (pager.visibleLines < pager.lineCount) {
                    pager.scrollVisible = true;
                    pager.layout(content, textX, textY, textW - pager.marginX, textH);
                }

                this.state = 250;
                return;
        }
    }

    // ---- rendering ----

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);

        switch (this.state) {
            case 1:
                drawBackground(graphics);
                return;
            case 2:
                return;
            case 3:
                return;
            case 250:
                graphics.setClip(0, 0, 240, 320);
                if (this.pageImage != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // The image is centred horizontally and in the area above the text box. The y
                    // expression reduces to (pageY - height) / 2, so a 100 pixel image gives (219
                    // - 100) / 2 = 59. Anchor 20 is TOP | LEFT.
                    graphics.drawImage(this.pageImage, (240 - this.pageImage.getWidth()) / 2,
                        (320 - (320 - pageY) - pageImage.getHeight()) / 2, 20);
                } else {
                    drawBackground(graphics);
                }

                // Any drawing error ends the frame quietly.
                try {
                    // OR-ing with 0xFF000000 sets the high byte, which setColor ignores, so only
                    // the RGB part of the colour applies.
                    graphics.setColor(DrawUtil.colors[1] | 0xFF000000);
                    graphics.fillRect(0, pageY - 2, 239, pageHeight + 2);

                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(0, pageY - 2, 239, pageHeight + 2);
                    graphics.setColor(DrawUtil.textColor);

                    TextPager pager = this.pager;
                    pager.draw(graphics);

                    graphics.setClip(0, 0, 240, 320);

                    // The left corner box appears only with a link; the right box and its caption
                    // are always drawn.
                    if (this.actionLabel != null) {
                        graphics.setColor(DrawUtil.colors[1] | 0xFF000000);
                        graphics.fillRect(0, 298, 36, 22);
                    }
                    graphics.setColor(DrawUtil.colors[1] | 0xFF000000);
                    graphics.fillRect(204, 298, 36, 22);
                    graphics.setColor(DrawUtil.textColor);

                    if (this.actionLabel != null) {
                        DrawUtil.drawText(graphics, this.actionLabel, 2, 300);
                    }
                    DrawUtil.drawText(graphics, "\u9000\u51fa", 206, 300);
                } catch (Exception e) {
                }
                return;
            case 252:
                return;
            case 253:
                return;
        }
    }

    // ---- drawing helpers ----

    public final boolean drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        int cursor = this.menuList.cursor;

        int x;
        int y;
        // With hasSaveData the DrawUtil cursor coordinates take priority; otherwise the DrawUtil
        // image coordinates do. Each zero coordinate falls back to the one computed in onShow.
        if (this.hasSaveData) {
            x = DrawUtil.menuCursorX != 0 ? DrawUtil.menuCursorX : this.menuX;
            y = DrawUtil.menuCursorY != 0 ? DrawUtil.menuCursorY : this.menuY;
        } else {
            x = DrawUtil.menuImageX != 0 ? DrawUtil.menuImageX : this.menuX;
            y = DrawUtil.menuImageY != 0 ? DrawUtil.menuImageY : this.menuY;
        }

        // Arrows 6 pixels above and below the entry, centred on the menu image, appear only when a
        // cursor step is set and hasSaveData is false.
        if (DrawUtil.menuCursorStep != 0 && !this.hasSaveData) {
            graphics.setColor(this.canvas.scriptScene.arrowColor);
            int indCx = x + this.menuImage.getWidth() / 2;
            int indTy = y - 6;
            DrawUtil.drawArrow(graphics, indCx, indTy, 8, 8, 1);
            int indBy = y + this.itemHeight + 6;
            DrawUtil.drawArrow(graphics, indCx, indBy, 8, 8, 2);
        }

        switch (this.menuList.level) {
            case 1:
                // Draws either the cached image shifted down by cursor * menuCursorStep, or the
                // slice of the menu image for the current entry, cut at cursor * itemHeight.
                if (this.hasSaveData) {
                    ResourceCache.getImage("system_9").draw(graphics, x, y + cursor * DrawUtil.menuCursorStep);
                } else {
                    DrawUtil.drawImage(graphics, this.menuImage, x, y, 0, cursor * this.itemHeight,
                        this.menuImage.getWidth(), this.itemHeight);
                }
                break;
        }

        // Returns true, where the Screen default returns false.
        return true;
    }

    private void drawBackground(Graphics clipGraphics) {
        clipGraphics.setClip(0, 0, 240, 320);
        clipGraphics.drawImage(this.logoImage, 0, 0, 20);

        // With hasSaveData the whole menu image is drawn as a backdrop. It goes 2 pixels up and
        // left of the computed spot unless DrawUtil gives coordinates.
        if (this.hasSaveData) {
            int bx;
            if (DrawUtil.menuImageX != 0) {
                bx = DrawUtil.menuImageX;
            } else {
                bx = this.menuX - 2;
            }
            int by;
            if (DrawUtil.menuImageY != 0) {
                by = DrawUtil.menuImageY;
            } else {
                by = this.menuY - 2;
            }
            clipGraphics.drawImage(this.menuImage, bx, by, 20);
        }

        // The controller paints on top of the backdrop.
        this.menuList.paint(this, clipGraphics, 0, 0);
    }
}
