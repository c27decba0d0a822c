import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and its placeholder art into src/main/resources, in the formats
 * that ScriptScene.loadGameState / loadScene, ResourceCache, SceneState and DrawUtil read.
 *
 * Run from the project folder: java tools/GameData.java
 *
 * Scripts are written one command a string, its words separated by ';'.
 */
public final class GameData {
    /**
     * Paths are relative, so the tool must run from the project folder.
     */
    static final String OUT = "src/main/resources";

    /**
     * Each step writes its own files. An IOException stops the run and leaves those already
     * written.
     */
    public static void main(String[] args) throws IOException {
        settings();
        properties();
        items();
        events();
        scenes();
        texts();
        images();
    }

    // ---------------------------------------------------------------- set.prm

    static void settings() throws IOException {
        // set.prm carries no names or lengths. Values are read back by position and width, so
        // adding, moving or widening one write shifts every value after it.
        Out o = new Out();
        // Row 0 is never written. The loops go column by column: max HP 8, 6, 10 for classes 1 to
        // 3, then max MP 3, 5, 2.
        int[][] growth = {{0, 0}, {8, 3}, {6, 5}, {10, 2}}; // max HP, max MP per level, by class
        for (int i = 0; i < 2; i++) {
            for (int j = 1; j < 4; j++) {
                o.ubyte(growth[j][i]);
            }
        }
        o.ubyte(0);
        o.ubyte(1);                 // difficulty
        o.i(0xFFFFFF);              // colour of the title menu arrows
        o.ubyte(1);                 // stage: battle menu box shown while choosing a target
        for (int i = 1; i <= 5; i++) {
            o.utf("进度" + i);
        }
        o.utf("4*2*3");             // walk pattern of the hero
        o.i(0xFFFFFF);              // box border, fill, inner border
        o.i(0x000080);
        o.i(0x8080FF);
        o.i(0xFFFFFF);              // text
        o.i(0xFFFF00);              // accent (speaker names)
        o.i(0x4040C0);              // menu cursor bar
        o.ubyte(0);
        o.utf("法术");              // magic command in battle
        o.utf("");
        o.utf("");
        o.ubyte(7);                 // camera: screen tile of the focus actor
        o.ubyte(9);
        o.ubyte(0);                 // hud mode
        for (int i = 0; i < 5; i++) {
            o.s(0);                 // spawn x, y, z, w, h
        }
        o.ubyte(40);                // frames an info box stays
        o.ubyte(24);                // sprite height
        o.ubyte(0);                 // flipped
        o.ubyte(0);                 // loading icon frames
        o.ubyte(0);                 // wait icon frames
        o.ubyte(0);                 // offset z
        for (int i = 0; i < 4; i++) {
            o.i(0);                 // flags
        }
        o.i(0);                     // seed
        // Twelve bytes: four stats for each of three classes.
        int[] rates = {2, 1, 1, 1, 1, 1, 2, 1, 2, 2, 0, 1}; // attack, defence, magic, speed per level, by class
        for (int rate : rates) {
            o.ubyte(rate);
        }
        // Worked: encounters come after 8 to 8 + 8 = 16 steps.
        o.i(8);                     // steps to an encounter: at least 8,
        o.i(8);                     // up to 8 more
        o.i(0);
        // Matches the 16 x 16 tiles of mappic/1, which is 80 px wide for five tiles.
        o.ubyte(16);                // tile size
        o.ubyte(16);                // frames a second
        o.ubyte(1);                 // what units gain at a level: level, kind (0 skill), id, unit
        o.ubyte(2);
        o.b(0);
        o.ubyte(31);
        o.ubyte(1);
        // Read by position into DrawUtil.menuTexts, where the shop's refusals 物品已满 and 金钱不足 sit at
        // 16 and 17. Keep the order and the count of 18.
        String[] texts = {"战斗开始", "逃跑成功", "得到 ", "得到金钱 ", "", "", " 升级了!", " 得到经验 ", "战斗失败",
                "法术被封印了", "不会", "无法使用", "逃跑失败", "售价:", "确定", "取消", "物品已满", "金钱不足"};
        for (String text : texts) {
            o.utf(text);
        }
        o.ubyte(0);                 // title menu with the news page
        o.bool(true);               // SMS billing
        // Each 0 keeps the reader's default; TitleMenuTest expects 3 lines then.
        o.s(0);                     // custom box: max x, lines, x, y (0: defaults)
        o.s(0);
        o.s(0);
        o.s(0);
        o.s(100);                   // experience rate
        o.s(100);                   // gold rate
        o.ubyte(0);                 // transition style
        o.ubyte(1);                 // lighting
        o.ubyte(50);                // chance to escape
        o.ubyte(0);                 // chance that an enemy flees
        o.ubyte(1);                 // full screen
        o.s(1);                     // start scene
        o.write("set.prm");
    }

    // ---------------------------------------------------------------- property.bin

    static void properties() throws IOException {
        Out o = new Out();
        // The record count must equal the unit calls below.
        o.i(4);
        // id, name, images {portrait, battle sprite}, stats {level, exp, max HP, HP, max MP, MP,
        // attack, defence, magic, speed, class, gold, 0}, skills, drops {item, chance}
        unit(o, 1, "阿青", new int[]{1, 1}, new int[]{1, 0, 60, 60, 20, 20, 12, 6, 8, 5, 1, 0, 0}, new int[]{30}, new int[0]);
        unit(o, 2, "小雨", new int[]{2, 2}, new int[]{1, 0, 45, 45, 30, 30, 8, 5, 12, 6, 2, 0, 0}, new int[]{31}, new int[0]);
        unit(o, 10, "史莱姆", new int[]{10, 10}, new int[]{1, 6, 30, 30, 0, 0, 9, 3, 0, 3, 0, 10, 0}, new int[]{0}, new int[]{20, 50});
        unit(o, 11, "野狼", new int[]{11, 11}, new int[]{2, 10, 50, 50, 10, 10, 14, 5, 5, 6, 0, 20, 0}, new int[]{0, 30}, new int[]{21, 30});
        o.write("property.bin");
    }

    static void unit(Out o, int id, String name, int[] images, int[] stats, int[] skills, int[] drops) throws IOException {
        o.i(id);
        o.utf(name);
        o.shorts(images);
        o.shorts(stats);
        o.shorts(skills);
        o.shorts(drops);
    }

    // ---------------------------------------------------------------- item.bin

    static void items() throws IOException {
        Out o = new Out();
        // Must equal the seven item calls below.
        o.i(7);
        // id, type (0 one ally, 1 all allies, 10-14 equipment slot, 20+ skill), name, text, price,
        // attributes {0, class allowed, MP cost}, effects {stat, amount ...}
        item(o, 20, 0, "药草", "恢复30HP", 10, new int[]{0, 0, 0}, new int[]{3, 30});
        item(o, 21, 0, "魔水", "恢复20MP", 20, new int[]{0, 0, 0}, new int[]{5, 20});
        item(o, 22, 1, "群体药", "全体恢复20HP", 40, new int[]{0, 0, 0}, new int[]{3, 20});
        // Type 10 fills equipment[0] in the tests. It is for class 1 only and adds 5 to stat 6.
        item(o, 23, 10, "铜剑", "攻击+5", 50, new int[]{0, 1, 0}, new int[]{6, 5});
        item(o, 24, 11, "布衣", "防御+3", 30, new int[]{0, 0, 0}, new int[]{7, 3});
        item(o, 30, 24, "火球", "火焰伤害", 0, new int[]{0, 0, 5}, new int[]{3, -20});
        item(o, 31, 20, "治疗", "恢复25HP", 0, new int[]{0, 0, 4}, new int[]{3, 25});
        o.write("item.bin");
    }

    static void item(Out o, int id, int type, String name, String text, int price, int[] attributes, int[] effects)
            throws IOException {
        o.i(id);
        o.b(type);
        o.utf(name);
        o.utf(text);
        o.s(price);
        o.shorts(attributes);
        o.shorts(effects);
    }

    // ---------------------------------------------------------------- event.bin

    static void events() throws IOException {
        Out o = new Out();
        // Must equal the six event calls below.
        o.i(6);
        // id, triggered, repeatable, script
        event(o, 0, false, "aplayer;1", "splayer;1", "money;100", "item;20;2", "scene;1;4;6;2", "stage;4;0");
        event(o, 1, false, "item;21;1", "info;得到 魔水");
        event(o, 2, true, "say;5;来比试一下!", "fight;1;0;2;1;10", "if;result=1", "say;5;你赢了。", "end",
                "if;result=0", "say;5;还要多练练。", "end");
        event(o, 3, false, "aplayer;2", "say;-1;小雨加入了队伍。");
        event(o, 4, true, "msginfo;1", "qqmsg;1", "if;result=1", "sendmsg;1;1;1", "end",
                "if;msg[1]", "say;7;已经开通了。", "end");
        // The final setcolor;1;0;0;128 leaves colour 1 at 0x000080, which ScriptTest checks.
        event(o, 5, true, "setwide;1", "sethead;1", "say;0;看，天色暗下来了。", "salpha;5;0;0;64;1",
                "vibra;1", "delay;16", "vibra;0", "pcenter;15;3;4", "delay;8", "scenter;0",
                "setcolor;1;64;0;0", "uface;8;1", "ftext;1", "ftextposx;20", "ftextposy;40", "ftextmaxline;2",
                "say;8;故事讲完了。", "ftextwait", "ftext;0", "setcolor;1;0;0;128", "salpha;0",
                "sethead;-1", "setwide;0");
        o.write("event.bin");
    }

    static void event(Out o, int id, boolean repeatable, String... script) throws IOException {
        o.i(id);
        // Every event starts untriggered.
        o.bool(false);
        o.bool(repeatable);
        o.script(script);
    }

    // ---------------------------------------------------------------- scenes and maps

    static void scenes() throws IOException {
        // village: 20 x 15, walls round it, a wall row in the middle, trees; exit east at 19, 7
        int w = 20;
        int h = 15;
        // Layers are row-major: tile x, y is at y * w + x.
        byte[] ground = fill(w, h, 1);
        byte[] objects = new byte[w * h];
        byte[] walls = new byte[w * h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    walls[y * w + x] = 1;
                    objects[y * w + x] = 4;
                }
            }
        }
        // 7 * 20 + 19 = 159 opens the east exit at 19, 7, where scene1 has its trigger.
        walls[7 * w + 19] = 0;
        objects[7 * w + 19] = 0;
        // A wall row at y 10, x 2 to 5. MapTest walks down from 5, 6 and stops at y 9.
        for (int x = 2; x < 6; x++) {
            walls[10 * w + x] = 1;
            objects[10 * w + x] = 2;
        }
        map(1, w, h, ground, objects, walls);

        // forest: 16 x 12, walls round it; exit west at 0, 5
        w = 16;
        h = 12;
        objects = new byte[w * h];
        walls = new byte[w * h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    walls[y * w + x] = 1;
                    objects[y * w + x] = 4;
                }
            }
        }
        // 5 * 16 = 80 is x 0, y 5, the west exit.
        walls[5 * w] = 0;
        objects[5 * w] = 0;
        map(3, w, h, fill(w, h, 3), objects, walls);

        // battle background: one layer over the whole screen
        map(2, 15, 20, fill(15, 20, 1), null, null);

        Out o = new Out();
        o.us(1);                    // tile image mappic_1
        o.us(1);                    // mapdata1
        // A byte array of length 0, the same short count bytes() writes, so no encounters.
        o.s(0);                     // no encounters
        o.bool(true);               // saving allowed
        // One trigger, at 19, 7. Its script puts the hero at 1, 5 in scene 2.
        o.s(1);                     // triggers
        o.s(1);
        o.s(19);
        o.s(7);
        o.script("scene;2;1;5;1");
        // With no commands, script() writes only a count of 0.
        o.script();                 // enter script
        // Must equal the eight actor calls below.
        o.i(8);                     // actors: id, name, x, y, direction, frame, speed, range, pattern,
                                    // sprite, behaviour, path, flags, script, frame height
        actor(o, 1, "村长", 8, 4, 2, 2, "still", null,
                "choose;1;年轻人，要钱还是要药?;钱|药", "if;choice=0", "money;50", "say;1;拿去吧。", "end",
                "if;choice=1", "item;20;1", "say;1;拿去吧。", "end");
        actor(o, 2, "小狗", 12, 8, 2, 2, "auto", null, "say;2;汪汪!");
        actor(o, 3, "卫兵", 3, 12, 1, 2, "serial", "1;3/3;3", "say;3;我在巡逻。");
        actor(o, 4, "宝箱", 15, 3, 0, 3, "still", null, "if;event[1]", "info;箱子是空的", "end", "trigger;1");
        actor(o, 5, "武士", 10, 11, 3, 2, "still", null, "trigger;2");
        actor(o, 6, "商人", 16, 9, 2, 2, "still", null,
                "choose;6;要买还是要卖?;买|卖", "if;choice=0", "shop;0;20;21;22;23;24", "end", "if;choice=1", "shop;1", "end");
        actor(o, 7, "信使", 6, 3, 2, 2, "still", null, "trigger;4");
        actor(o, 8, "说书人", 12, 3, 2, 2, "still", null, "trigger;5", "trigger;3");
        o.write("scene1");

        o = new Out();
        o.us(1);
        o.us(3);
        // Units 10 and 11 of property.bin, and 60 + 40 = 100.
        o.bytes(new int[]{2, 10, 60, 11, 40});  // battle map 2; slimes 60 %, wolves 40 %
        // Saving is off here, which the refused-save test relies on.
        o.bool(false);
        o.s(1);
        o.s(1);
        o.s(0);
        o.s(5);
        // Lands at 18, 7, one tile west of scene 1's exit at 19, 7 and off its trigger.
        o.script("scene;1;18;7;3");
        o.script("info;森林");
        o.i(0);
        o.write("scene2");
    }

    static void actor(Out o, int id, String name, int x, int y, int direction, int sprite, String behaviour, String path,
            String... script) throws IOException {
        // One byte: only the low 8 bits of the id are kept.
        o.b(id);
        o.utf(name);
        o.s(x);
        o.s(y);
        o.b(direction);
        o.b(0);
        o.b(1);                     // speed 2 pixels a frame
        o.b(2);                     // wanders up to 2 tiles from home
        // Sprite 3, the chest's single 16 x 16 image, takes pattern 1*1*1. The others take 4*2*3.
        o.utf(sprite == 3 ? "1*1*1" : "4*2*3");
        o.utf(String.valueOf(sprite));
        o.utf(behaviour);
        if (path == null) {
            o.script();
        } else {
            // Steps are split on '/', and script() splits each step's words on ';'. "1;3/3;3" is
            // two steps of two words.
            String[] steps = path.split("/");
            o.script(steps);
        }
        o.b(0);
        o.script(script);
        // Frame height: 16 for the chest image, 24 for the 16 x 24 frames of sprite/1 and
        // sprite/2.
        o.ubyte(sprite == 3 ? 16 : 24);
    }

    static byte[] fill(int w, int h, int tile) {
        byte[] layer = new byte[w * h];
        java.util.Arrays.fill(layer, (byte) tile);
        return layer;
    }

    static void map(int id, int w, int h, byte[] ground, byte[] objects, byte[] walls) throws IOException {
        Out o = new Out();
        // Width and height as ints, then w * h bytes per layer.
        o.i(w);
        o.i(h);
        // 1 for ground only, 3 for ground, objects and walls. With objects given, walls must be
        // too.
        o.b(objects == null ? 1 : 3);
        o.out.write(ground);
        if (objects != null) {
            o.out.write(objects);
            o.out.write(walls);
        }
        o.write("mapdata" + id);
    }

    // ---------------------------------------------------------------- help.bin, news, asjad

    static void texts() throws IOException {
        Out o = new Out();
        // writeUTF throws above 65535 encoded bytes, and each Chinese character here takes 3.
        o.utf("方向键行走，确认键对话和调查，左软键打开菜单，右软键返回。\n"
                + "战斗中方向键选择指令和目标，确认键执行。\n"
                + "商店里确认键买卖，右软键离开。\n"
                + "菜单里可以查看角色、装备、使用物品、保存和读取进度。\n"
                + "踩到出口就会进入下一个场景。\n"
                + "森林里会遇到敌人，打败它们可以得到经验、金钱和物品。\n"
                + "经验足够就会升级，升级会提高各项能力并学会新的法术。\n"
                + "【操作】\n"
                + "上下左右：行走、移动光标\n"
                + "确认键：对话、调查、确定\n"
                + "左软键：菜单、确定\n"
                + "右软键：返回、取消\n"
                + "【菜单】\n"
                + "角色属性：查看等级、生命、法力和各项能力\n"
                + "角色装备：为每个部位换上或卸下装备\n"
                + "使用物品：对一名或全体队员使用物品\n"
                + "道具查看：查看所有物品和数量\n"
                + "系统菜单：帮助、保存、读取、返回主菜单\n"
                + "【战斗】\n"
                + "攻击：普通攻击一个敌人\n"
                + "法术：消耗法力施放法术\n"
                + "物品：使用随身的物品\n"
                + "逃跑：有一定机会离开战斗");
        // The second string is the about page's text.
        o.utf("小小冒险\n版本 1.0.0");
        o.write("help.bin");

        o = new Out();
        o.b(1);
        o.utf("新游戏上线了，快来下载试玩吧!");  // text, link, image
        // A link gives the news page its 下载 key, which PagesTest expects.
        o.utf("http://localhost/news");
        o.utf("");
        o.write("news");

        // Plain UTF-8 "key: value" lines, not writeUTF. Midlet.getProperty falls back to this file
        // for keys the JAD lacks.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, "asjad"))) {
            out.write(("SMS-Intro1: 开通全部功能需要发送一条短信，信息费2元。\n"
                    + "SMS-Billing-Code1: 2,开通全部功能\n"
                    + "SMS-Cheat-Code0: 1,升级\n"
                    + "SMS-Cheat-Text0: 发送短信升一级?\n"
                    + "SMS-Cheat-Text2: 升级成功!\n").getBytes("UTF-8"));
        }
    }

    // ---------------------------------------------------------------- placeholder art

    static void images() throws IOException {
        // Flat colours, so only the sizes count. Each noted count divides its side evenly: 192 /
        // 12 = 16 px sprite frames, 168 / 7 = 24 px poses.
        png("logoback", 240, 320, 0x204060);
        // 120 / 5 = 24 px a row.
        png("menu", 96, 120, 0x806020);          // 5 rows, one for each title menu item
        png("tok", 36, 20, 0x404040);
        png("tce", 36, 20, 0x404040);
        png("c", 36, 19, 0x404040);
        png("bean", 120, 120, 0x604080);         // 6 rows
        png("nok", 36, 20, 0x404040);
        png("nce", 36, 20, 0x404040);
        png("system/0", 240, 70, 0x503020);      // battle panel
        png("system/1", 14, 24, 0x705030);
        png("system/2", 40, 80, 0x307050);       // 4 battle commands
        // 55 / 11 = 5 px digits. system/6 and 7 give 84 / 12 = 7 px, and system/11 gives 66 / 11 =
        // 6 px.
        png("system/5", 55, 8, 0xE0E0E0);        // 11 digits
        png("system/6", 84, 10, 0xFF4040);       // 12 digits
        png("system/7", 84, 10, 0x40FF40);
        png("system/8", 8, 8, 0xFFFF00);
        png("system/9", 12, 12, 0xFFFFFF);
        png("system/10", 36, 12, 0xC0A060);      // 3 item icons 12 x 12
        png("system/11", 66, 10, 0xF0F0F0);      // 11 digits
        png("system/12", 48, 12, 0xFFD700);      // 4 icons
        png("system/14", 64, 16, 0x608060);
        png("system/15", 24, 72, 0x608060);
        png("system/16", 36, 12, 0x806080);      // 3 class icons
        png("system/27", 112, 20, 0xC04040);
        png("system/4_1", 48, 48, 0xE0B080);
        png("system/4_2", 48, 48, 0xE0A0C0);
        png("system/17_1", 32, 32, 0xE0B080);
        png("system/17_2", 32, 32, 0xE0A0C0);
        png("mappic/1", 80, 16, 0x40A040);       // 5 tiles 16 x 16
        png("sprite/1", 192, 24, 0xE04040);      // 12 frames 16 x 24
        png("sprite/2", 192, 24, 0x4040E0);
        png("sprite/3", 16, 16, 0xA06020);
        png("battle/1", 168, 32, 0xE04040);      // 7 poses 24 x 32
        png("battle/2", 168, 32, 0xE080C0);
        png("battle/10", 32, 32, 0x40C0C0);
        png("battle/11", 32, 32, 0x808080);
        // Three ".." lead from src/main/resources to the project folder, so this writes
        // device/game240x320/skin.png there.
        png("../../../device/game240x320/skin", 240, 320, 0x000000);  // the emulator's device picture
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        File file = new File(OUT, name + ".png");
        // Creates subfolders such as system/ and sprite/.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    // ---------------------------------------------------------------- writer

    static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        /**
         * writeByte and writeShort keep only the low 8 or 16 bits and raise no error, so 300 as a
         * byte is 44. b and ubyte, and s and us, write the same bits.
         */
        void b(int v) throws IOException { out.writeByte(v); }
        void ubyte(int v) throws IOException { out.writeByte(v); }
        void bool(boolean v) throws IOException { out.writeBoolean(v); }
        void s(int v) throws IOException { out.writeShort(v); }
        void us(int v) throws IOException { out.writeShort(v); }
        void i(int v) throws IOException { out.writeInt(v); }
        void utf(String v) throws IOException { out.writeUTF(v); }

        /** DrawUtil.readShorts */
        void shorts(int[] values) throws IOException {
            // The length as a short, then each value as a short.
            s(values.length);
            for (int v : values) {
                s(v);
            }
        }

        /** DrawUtil.readByteArray */
        void bytes(int[] values) throws IOException {
            s(values.length);
            for (int v : values) {
                b(v);
            }
        }

        /** DrawUtil.readObjects: one command a string, words separated by ';' */
        void script(String... commands) throws IOException {
            // The command count is a short, and each command's word count a byte.
            s(commands.length);
            for (String command : commands) {
                // The -1 limit keeps trailing empty words, so "a;" gives two words and "" one.
                // Without it they would be dropped.
                String[] words = command.split("\\;", -1);
                b(words.length);
                for (String word : words) {
                    utf(word);
                }
            }
        }

        void write(String name) throws IOException {
            File file = new File(OUT, name);
            file.getParentFile().mkdirs();
            try (FileOutputStream f = new FileOutputStream(file)) {
                f.write(bytes.toByteArray());
            }
        }
    }
}
