/*
 * Runs a line-based command script that drives a tile-map game with menus, shops, battles, dialogs
 * and SMS purchases. onShow builds the sub-screens and queues a first command, and update runs
 * once per frame to step transitions, the dialog box and a payment wait. update only calls
 * runScript when activeEvents is zero and waitCounter has run out. runScript pops commands from
 * scriptStack and dispatches each through commandTable until a handler returns to wait for an
 * effect. Handlers that wait raise activeEvents and eventDepth, and update, paint and onKey lower
 * them again when the dialog, transition, payment or popup ends; while eventDepth is positive the
 * scene's own input is disabled.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Each handler in runScript reads its arguments from the String[] command by position, so the
 * field order of a command is part of its contract with the script data.
 */
public final class ScriptScene extends Screen {

    private Image[] menuButtons;
    private Image menuFrame;
    private String leftButtonText, rightButtonText;
    private String billingCpid;
    private GameSetup smsBilling;
    /**
     * When true, a successful payment marks DrawUtil.varTable[billingId] as 1 and saves. Set or
     * cleared only when the payment command has a fourth field.
     */
    private boolean billingFlag = false;
    private int billingId = 0;
    /**
     * While true, update only polls smsBilling.result, onKey discards every key, and paint only
     * sets the billing font.
     */
    private boolean waitingPayment = false;
    /**
     * Built by the popup handler and painted only while DrawUtil.popupState is 1.
     */
    private HelpPanel popupMenu;

    /**
     * Static, but loadGameState assigns it through the instance. Holds three strings per news item
     * and is null when the /news resource is absent or fails to read.
     */
    public static Vector news = null;

    int arrowColor = 0;
    private int loadingFrame = 0;
    private int textDelay = 1;
    private boolean busy = false;
    /**
     * Recomputed at the start of every normal update as activeEvents > 0. Outside update,
     * showMessageAt sets it to true.
     */
    private boolean hasPendingText;
    /**
     * Set by handler 48. runScript then returns at once on every call until the session has no
     * portrait or reports idle.
     */
    private boolean waitingForText = false;
    /**
     * Counts effects the script must wait for: a dialog without portrait, a camera scroll, a
     * transition, a payment or the popup. While it is positive, update does not call runScript.
     */
    public int activeEvents;
    /**
     * Frames left before the script may resume. Handler 57 sets it, and startBattle sets it to 16;
     * update lowers it by one per frame.
     */
    public int waitCounter;
    /**
     * Counts effects that should freeze scene input. update disables the scene while it is
     * positive and enables it again when it returns to zero.
     */
    public int eventDepth;
    /**
     * Records whether setEnabled(false) has already been sent, so update calls setEnabled only
     * once on each change of eventDepth.
     */
    private boolean sceneBlocked;
    /**
     * Party Units in order; element 0 gives the player actor its name in loadScene. Units are
     * matched by id in the recruit, leave and equip handlers.
     */
    public Vector activeActors = new Vector();
    /**
     * Reserve Units. The recruit handler moves a unit from here into activeActors before it
     * creates a new one.
     */
    private Vector inactiveActors = new Vector();
    private String spriteName;
    /**
     * Passed as the player actor's dirCode argument in loadScene and saved with each slot.
     */
    private byte speedLevel = 2;
    public int money;
    /**
     * Last choice picked in a dialog; the "choice" operand in if expressions reads it.
     */
    private int pendingChoice;
    /**
     * fleeAllowed and defeatResets come from fields 1 and 2 of a battle command. resultCode is
     * read by the "result" operand and written by save, load, payment, popup and dialog choices.
     */
    public int fleeAllowed, resultCode, defeatResets;
    /**
     * Guard set by talkTo so a second talk cannot start while one is pending. update clears it
     * just before it runs queued commands.
     */
    public boolean refreshing;

    /**
     * 32 script variable slots, filled by handlers 5 and 15 with split value arrays or UnitQueues.
     * Handler 16 and addSprite read them back by index, with -1 meaning no slot.
     */
    public Object[] variables = new Object[32];

    /**
     * Queue of pending commands, each a String[] whose element 0 is the command name. The
     * if-skipping loop in runScript treats each pop as the next command in script order.
     */
    private UnitQueue scriptStack = new UnitQueue((byte) 0);
    /**
     * Only ever cleared here, in onShow.
     */
    private UnitQueue pendingStack = new UnitQueue((byte) 0);

    /**
     * runScript sets it whenever a command other than "end" reaches dispatch. runTriggerAt clears
     * it first so it can tell whether anything ran.
     */
    private boolean commandExecuted;

    /**
     * One-slot wrapper, reused on every call, that lets enqueueCommands treat a single String[]
     * command like an array of commands.
     */
    private Object[] argBuffer = new Object[1];

    /**
     * Index into states: 0 menu, 1 game menu panel, 2 game screen, 3 battle, 4 scene. -1 means no
     * state has been entered yet.
     */
    int lastState = -1;
    int activeState = -1;

    public Session session;
    /**
     * Stepped in update and drawn in paint. paint releases one activeEvents and one eventDepth
     * when it finds the transition no longer busy.
     */
    private SlideTransition transition;
    /**
     * One parser reused by every if command; runScript resets its position and stacks before each
     * evaluation.
     */
    private ExpressionParser conditionParser;
    private Vector states;
    /**
     * Screen whose update, paint and key handlers are forwarded. It is the element of states at
     * activeState.
     */
    private Screen currentScreen;

    private boolean initialized = false;
    private int shakeX = 0;
    private int shakeY = 0;
    private boolean shaking = false;
    /**
     * Gates random encounters in tickRandomFight. Set by handler 58 and saved with each slot.
     */
    private boolean autoPlay = true;

    /**
     * Loaded once in onShow; if loading throws, the error is swallowed and the image may stay
     * unset.
     */
    public static Image tokImage;
    public static Image confirmImage;

    // hash code of a command name paired with its handler index in runScript
    private static final int[][] commandTable = {
        {113643, 0}, {-1361218025, 1}, {3237038, 2}, {97429520, 3}, {-1059891784, 4},
        {-1363789801, 5}, {3194945, 6}, {1004631328, 7}, {88498496, 8}, {-1637069502, 9},
        {-5706639, 10}, {3242771, 11}, {104079552, 12}, {2121976803, 13}, {107868, 14},
        {1057679383, 15}, {-1922130905, 16}, {1914661512, 17}, {-747849531, 18}, {1067838696, 19},
        {1955342377, 20}, {951543133, 21}, {1352940914, 22}, {-797241726, 23}, {1985579330, 24},
        {-1800520736, 25}, {1865269317, 26}, {861990307, 27}, {-2002044652, 28}, {109757585, 29},
        {3237136, 30}, {109757182, 31}, {109254796, 32}, {-1306084975, 33}, {3522941, 34},
        {3327206, 35}, {108404047, 36}, {3529462, 37}, {103655853, 38}, {96757808, 39},
        {-1859183013, 40}, {1648456269, 41}, {1986030133, 42}, {-909705013, 43}, {585718215, 44},
        {1419108417, 45}, {111187026, 46}, {112201342, 47}, {-679366008, 48}, {-679560777, 49},
        {-679560776, 50}, {-1378228891, 51}, {-1313396661, 52}, {97755795, 53}, {-905767035, 54},
        {1344365487, 55}, {1979927289, 56}, {95467907, 57}, {-120288704, 58}, {550689101, 59},
        {1431111278, 60}, {1421917923, 61}, {-1081119371, 62}, {107832673, 63}, {950398559, 64},
        {106991005, 65}
    };

    /**
     * Builds all shared objects on the first call only; later calls just clear the canvas busy
     * flag. Any exception stops the remaining steps and is passed to MainCanvas.ignore.
     */
    public final void onShow() {
        try {
            if (this.initialized) {
                this.canvas.setBusy(false);
                return;
            }
            this.initialized = true;
            this.canvas.setBusy(true);
            this.conditionParser = new ExpressionParser(this.canvas);
            this.transition = new SlideTransition(this.canvas);
            // Session receives this screen so it can raise and lower activeEvents and eventDepth
            // through box.screen.
            this.session = new Session(this);
            this.states = new Vector();
            this.canvas.gameMenuPanel = new GameMenuPanel();
            this.canvas.battleScreen = new BattleScreen();
            this.canvas.gameScreen = new GameScreen();
            this.canvas.sceneState = new SceneState();
            this.canvas.menuScreen = new MenuScreen();
            this.canvas.gameMenuPanel.canvas = this.canvas;
            this.canvas.battleScreen.canvas = this.canvas;
            this.canvas.gameScreen.canvas = this.canvas;
            this.canvas.sceneState.canvas = this.canvas;
            this.canvas.menuScreen.canvas = this.canvas;
            // The order of these additions fixes the state indices 0 to 4 that switchState and the
            // handlers use.
            this.states.addElement(this.canvas.menuScreen);
            this.states.addElement(this.canvas.gameMenuPanel);
            this.states.addElement(this.canvas.gameScreen);
            this.states.addElement(this.canvas.battleScreen);
            this.states.addElement(this.canvas.sceneState);
            // Soft-key labels come from application properties, with built-in labels used when a
            // property is absent.
            this.leftButtonText = Midlet.getProperty("PayLeft");
            if (this.leftButtonText == null) {
                this.leftButtonText = "\u70b9\u64ad";
            }
            this.rightButtonText = Midlet.getProperty("PayRight");
            if (this.rightButtonText == null) {
                this.rightButtonText = "\u8fd4\u56de";
            }
            // hasBilling is read from /set.prm by loadGameState, so the billing objects are built
            // only if that flag is already set when onShow first runs.
            if (DrawUtil.hasBilling) {
                // The property goes through setBillingCode, and the value it leaves in
                // billingResult becomes the cpid; a missing property gives the fixed "00000".
                String fetch = Midlet.getProperty("bw_cpid");
                if (fetch != null) {
                    DrawUtil.setBillingCode(fetch);
                    this.billingCpid = DrawUtil.billingResult;
                } else {
                    this.billingCpid = "00000";
                }
                this.smsBilling = new GameSetup(this.billingCpid, DrawUtil.varTable.length, Midlet.instance, Midlet.canvas, MainCanvas.defaultFont);
            }
            this.currentScreen = null;
            DrawUtil.setLoaded(false);
            // A present SMS-MaxCount goes through the same setBillingCode step before it is
            // parsed. A non-numeric result throws, and the outer catch then skips the queue setup
            // below.
            String cl = Midlet.getProperty("SMS-MaxCount");
            if (cl != null) {
                DrawUtil.setBillingCode(cl);
                DrawUtil.smsMaxCount = Integer.parseInt(DrawUtil.billingResult);
            }
            this.scriptStack.clear();
            this.pendingStack.clear();
            // Seeds the queue so the first runScript call handles "init" before any other command.
            this.scriptStack.push(new String[]{"init"});
            try {
                // tokenOffset is one less than the height of tok.png. A missing image leaves both
                // static images without new values, and the exception is ignored.
                if ((tokImage = Image.createImage("/tok.png")) != null) {
                    DrawUtil.tokenOffset = tokImage.getHeight() - 1;
                }
                confirmImage = Image.createImage("/tce.png");
            } catch (Exception exception) {
            }
            this.canvas.setBusy(false);
            return;
        } catch (Exception exception) {
            MainCanvas.ignore(exception);
            return;
        }
    }

    public final void quit() {
        Midlet.exit();
    }

    /**
     * Reads the game settings from /set.prm in one fixed binary order, then the property, item and
     * optional news tables, and finally calls saveGame(false). An exception inside the first block
     * stops reading, and every later field keeps its previous value. The property and item tables
     * are read afterwards in any case.
     */
    public final void loadGameState() {
        try {
            DrawUtil.openResource("/set.prm");
            // Six bytes filled column first: rows 1 to 3 of column 0, then rows 1 to 3 of column
            // 1. gainLevel reads statTable[classId][0] and [1] as per-level growth.
            for (int i = 0; i < 2; i++) {
                for (int j = 1; j < 4; j++) {
                    DrawUtil.statTable[j][i] = DrawUtil.reader.readUnsignedByte();
                }
            }
            // Discarded bytes and strings like this one must still be read to keep the stream
            // aligned with the file layout.
            DrawUtil.reader.readUnsignedByte();
            DrawUtil.difficulty = DrawUtil.reader.readUnsignedByte();
            this.arrowColor = DrawUtil.reader.readInt();
            DrawUtil.stage = DrawUtil.reader.readUnsignedByte();
            // Always reads five strings, storing only as many as saveNames can hold, so a shorter
            // array still leaves the stream aligned.
            for (int i = 0; i < 5; i++) {
                if (i < DrawUtil.saveNames.length) {
                    DrawUtil.saveNames[i] = DrawUtil.reader.readUTF();
                } else {
                    DrawUtil.reader.readUTF();
                }
            }
            DrawUtil.lastSpriteName = null;
            DrawUtil.lastSpriteName = DrawUtil.reader.readUTF();
            DrawUtil.colors[0] = DrawUtil.reader.readInt();
            DrawUtil.colors[1] = DrawUtil.reader.readInt();
            DrawUtil.colors[2] = DrawUtil.reader.readInt();
            DrawUtil.textColor = DrawUtil.reader.readInt();
            DrawUtil.accentColor = DrawUtil.reader.readInt();
            DrawUtil.frameColor = DrawUtil.reader.readInt();
            DrawUtil.reader.readUnsignedByte();
            DrawUtil.playerLabel = DrawUtil.reader.readUTF();
            DrawUtil.reader.readUTF();
            DrawUtil.reader.readUTF();
            DrawUtil.cameraX = DrawUtil.reader.readUnsignedByte();
            DrawUtil.cameraY = DrawUtil.reader.readUnsignedByte();
            DrawUtil.hudMode = DrawUtil.reader.readUnsignedByte();
            DrawUtil.spawnX = DrawUtil.reader.readShort();
            DrawUtil.spawnY = DrawUtil.reader.readShort();
            DrawUtil.spawnZ = DrawUtil.reader.readShort();
            DrawUtil.spawnW = DrawUtil.reader.readShort();
            DrawUtil.spawnH = DrawUtil.reader.readShort();
            DrawUtil.textSpeedDefault = DrawUtil.reader.readUnsignedByte();
            DrawUtil.spriteHeight = (byte) DrawUtil.reader.readUnsignedByte();
            DrawUtil.flipped = DrawUtil.reader.readUnsignedByte() == 1;
            DrawUtil.loadingMode = (byte) DrawUtil.reader.readUnsignedByte();
            DrawUtil.waitIconFrames = (byte) DrawUtil.reader.readUnsignedByte();
            DrawUtil.offsetZ = (byte) DrawUtil.reader.readUnsignedByte();
            // The length of flags decides how many ints are read. The same length sets the start
            // of every save slot record.
            for (int i = 0; i < DrawUtil.flags.length; i++) {
                DrawUtil.flags[i] = DrawUtil.reader.readInt();
            }
            DrawUtil.seed = DrawUtil.reader.readInt();
            // gainLevel indexes this as rates[(classId - 1) * 4 + k] with k from 0 to 3, so it
            // holds four values per class.
            for (int i = 0; i < DrawUtil.rates.length; i++) {
                DrawUtil.rates[i] = DrawUtil.reader.readUnsignedByte();
            }
            DrawUtil.stepA = DrawUtil.reader.readInt();
            DrawUtil.stepB = DrawUtil.reader.readInt();
            DrawUtil.stepC = DrawUtil.reader.readInt();
            // A single byte sets both cellSize and tileSize.
            DrawUtil.cellSize = DrawUtil.tileSize = DrawUtil.reader.readUnsignedByte();
            DrawUtil.fps = DrawUtil.reader.readUnsignedByte();
            // Each entry is read as level, kind, value, unitId but stored as [value, kind, level,
            // unitId]. gainLevel matches [2] against the unit's level and [3] against its id, then
            // uses [1] to pick a skill or an item and [0] as its id.
            int mapEntryCount = DrawUtil.reader.readUnsignedByte();
            DrawUtil.mapEntries.removeAllElements();
            for (int i = 0; i < mapEntryCount; i++) {
                int level = DrawUtil.reader.readUnsignedByte();
                byte kind = DrawUtil.reader.readByte();
                int value = DrawUtil.reader.readUnsignedByte();
                int unitId = DrawUtil.reader.readUnsignedByte();
                int[] entry = new int[4];
                entry[0] = value;
                entry[1] = kind;
                entry[2] = level;
                entry[3] = unitId;
                DrawUtil.mapEntries.addElement(entry);
            }
            // menuTexts[0] is also the caption paint shows during transition type 4.
            DrawUtil.menuTexts = new String[18];
            for (int i = 0; i < DrawUtil.menuTexts.length; i++) {
                DrawUtil.menuTexts[i] = DrawUtil.reader.readUTF();
            }
            DrawUtil.mainMenu = DrawUtil.reader.readUnsignedByte();
            DrawUtil.hasBilling = DrawUtil.reader.readBoolean();
            // Each box-layout value replaces its default only when positive. For example, 0 or -1
            // keeps the previous maxXDefault.
            short maxX = DrawUtil.reader.readShort();
            DrawUtil.maxXDefault = maxX > 0 ? maxX : DrawUtil.maxXDefault;
            short lineCount = DrawUtil.reader.readShort();
            DrawUtil.boxLinesDefault = lineCount > 0 ? lineCount : DrawUtil.boxLinesDefault;
            short boxX = DrawUtil.reader.readShort();
            DrawUtil.boxXDefault = boxX > 0 ? boxX : DrawUtil.boxXDefault;
            short boxY = DrawUtil.reader.readShort();
            DrawUtil.boxYDefault = boxY > 0 ? boxY : DrawUtil.boxYDefault;
            DrawUtil.expRate = DrawUtil.reader.readShort();
            DrawUtil.goldRate = DrawUtil.reader.readShort();
            DrawUtil.transitionStyle = DrawUtil.reader.readUnsignedByte();
            DrawUtil.lightingEnabled = DrawUtil.reader.readUnsignedByte();
            DrawUtil.rateC = DrawUtil.reader.readUnsignedByte();
            DrawUtil.rateD = DrawUtil.reader.readUnsignedByte();
            DrawUtil.fullscreen = DrawUtil.reader.readUnsignedByte() > 0;
            DrawUtil.startScene = DrawUtil.reader.readShort();
        } catch (Exception exception) {
        }
        // Runs even when /set.prm failed partway. reader is set to null after each table so the gc
        // call can drop the stream.
        DrawUtil.openResource("/property.bin");
        ResourceCache.readEntries(DrawUtil.reader);
        DrawUtil.reader = null;
        System.gc();
        DrawUtil.openResource("/item.bin");
        ResourceCache.readItems(DrawUtil.reader);
        DrawUtil.reader = null;
        System.gc();
        try {
            // A signed count byte is followed by three strings per item. A count read as negative
            // adds nothing, and any exception leaves news null.
            DrawUtil.openResource("/news");
            if (DrawUtil.reader != null) {
                byte count = DrawUtil.reader.readByte();
                this.news = new Vector();
                for (int i = 0; i < count; i++) {
                    this.news.addElement(DrawUtil.reader.readUTF());
                    this.news.addElement(DrawUtil.reader.readUTF());
                    this.news.addElement(DrawUtil.reader.readUTF());
                }
            } else {
                this.news = null;
            }
        } catch (Exception ex) {
            this.news = null;
        }
        DrawUtil.reader = null;
        // Runs last, after every table above has been read.
        DrawUtil.saveGame(false);
    }

    /**
     * Adds commands to scriptStack and returns false only for null or empty input. With
     * clearFirst, the queued entries are taken out and pushed back after the new ones, so the new
     * batch runs first. For example, a queue A,B plus a new "scene" command becomes effect 0, the
     * scene command, A, B.
     */
    public final boolean enqueueCommands(Object[] commands, boolean clearFirst) {
        if (commands == null || commands.length <= 0) {
            return false;
        }
        // A String[] is also an Object[], so this test tells one command apart from an array of
        // commands.
        if (commands instanceof String[]) {
            this.argBuffer[0] = commands;
            commands = this.argBuffer;
        }
        Object[] preserved = null;
        if (clearFirst && scriptStack.list.size() > 0) {
            preserved = new Object[this.scriptStack.list.size()];
            for (int i = 0; i < preserved.length; i++) {
                preserved[i] = scriptStack.pop();
            }
        }
        for (int i = 0; i < commands.length; i++) {
            String[] command = (String[]) commands[i];
            // Scene and fight commands each get an effect command queued just before them, with
            // arguments 0 and 2.
            if (command[0].equals("scene")) {
                this.scriptStack.push(new String[]{"effect", String.valueOf(0)});
            }
            if (command[0].equals("fight")) {
                this.scriptStack.push(new String[]{"effect", String.valueOf(2)});
            }
            this.scriptStack.push(command);
        }
        if (preserved != null) {
            for (int i = 0; i < preserved.length; i++) {
                this.scriptStack.push((String[]) preserved[i]);
            }
        }
        return true;
    }

    /**
     * Pops and executes commands until the queue is empty or a handler sets proceed to false. On
     * false it returns and leaves the rest for a later update. An if command evaluates its
     * expression with an operator-precedence parse over two stacks. A false result drops commands
     * up to the matching end, and a true one lets the following commands run; their later end is
     * ignored by dispatch.
     */
    public final void runScript() {
        // While a text wait is pending, nothing is popped. The flag clears once the session has no
        // portrait or is idle, and the next call proceeds.
        if (this.waitingForText) {
            if (!this.session.hasPortrait || this.session.isIdle()) {
                this.waitingForText = false;
            }
            return;
        }
        nextCommand:
        while (this.scriptStack.list.size() > 0) {
            String[] command = (String[]) this.scriptStack.pop();
            if (command[0].equals("if")) {
                // Counts the open if blocks while skipping, starting with this one.
                int depth = 1;
                ExpressionParser parser = this.conditionParser;
                String expression = command[1];
                parser.expression = expression;
                parser.pos = 0;
                // end is the last index, inclusive.
                parser.end = expression.length() - 1;
                parser.operands.clear();
                parser.operators.clear();
                // '#' marks the bottom of the operator stack and the end of the expression
                parser.operators.push('#');
                while (true) {
                    int result;
                    // Evaluation ends once the input is used up and only the '#' sentinel is left.
                    // Any positive value on top of the operand stack counts as true.
                    if (parser.pos > parser.end && parser.operators.peek() == '#') {
                        result = parser.operands.pop() > 0 ? 1 : 0;
                    } else {
                        char c;
                        if (parser.pos <= parser.end) {
                            c = parser.expression.charAt(parser.pos);
                        } else {
                            // Past the end of the text a virtual '#' is fed in, which reduces the
                            // remaining operators.
                            c = '#';
                        }
                        int opIndex;
                        // A character that is not in operatorChars starts an operand. The loop
                        // below advances pos over letters, digits, brackets and commas.
                        if ((opIndex = parser.operatorChars.indexOf(c)) < 0) {
                            int start = parser.pos;
                            // skip over the operand token
                            for (char ch = parser.expression.charAt(parser.pos); parser.pos <= parser.end && (ch >= 'a'
                                    && ch <= 'z' || ch >= 'A' && ch <= 'Z'
                                    || ch >= '0' && ch <= '9' || ch == '[' || ch == ']'
                                    || ch == ',') && ++parser.pos <= parser.end; ch = parser.expression.charAt(parser.pos)) {
                            }
                            // Resolves the operand. event[n] is a flag test, item[a,b] a stock
                            // test, choice and result read fields, msg[n] or msg[%var%] tests
                            // varTable for 1, and money or money[n] gives money or n plus money.
                            // status[k] reads a field of actor 0, and anything else is a literal
                            // number. For example, money[5] with money 20 pushes 25.
                            String expr = parser.expression;
                            int stop = parser.pos;
                            int index = start;
                            int value;
                            if (expr.indexOf("event[", index) == index) {
                                index += 6;
                                value = ResourceCache.isFlagSet(DrawUtil.parseNumber(expr, index, expr.indexOf(']', index))) ? 1 : 0;
                            } else if (expr.indexOf("item[", index) == index) {
                                index += 5;
                                int close = expr.indexOf(']', index);
                                int comma = expr.indexOf(",", index);
                                value = ResourceCache.hasStock(DrawUtil.parseNumber(expr, index, comma), DrawUtil.parseNumber(expr, comma + 1, close)) ? 1 : 0;
                            } else if (expr.indexOf("choice", index) == index) {
                                value = parser.canvas.scriptScene.pendingChoice;
                            } else if (expr.indexOf("result", index) == index) {
                                value = parser.canvas.scriptScene.resultCode;
                            } else if (expr.indexOf("msg[", index) == index) {
                                index += 4;
                                int close = expr.indexOf(']', index);
                                int msgIndex;
                                if (expr.substring(index, close).equals("%var%")) {
                                    msgIndex = DrawUtil.varIndex;
                                } else {
                                    msgIndex = DrawUtil.parseNumber(expr, index, close);
                                }
                                value = DrawUtil.varTable[msgIndex] == 1 ? 1 : 0;
                            } else if (expr.indexOf("money", index) == index) {
                                index += 5;
                                value = expr.charAt(index) == '[' ? DrawUtil.parseNumber(expr, index + 1, expr.indexOf(']', index + 1)) + parser.canvas.scriptScene.money
                                        : parser.canvas.scriptScene.money;
                            } else if (expr.indexOf("status[", index) == index) {
                                index += 7;
                                int stat;
                                // status indexes 0 to 6 pick kind, startX, startY, tileX, tileY,
                                // phase and frameTick of script actor 0; any other index gives -1.
                                value = (stat = DrawUtil.parseNumber(expr, index, expr.indexOf(']', index))) == 0 ? (int) parser.canvas.sceneState.scriptActor(0).kind
                                        : stat == 1 ? (int) parser.canvas.sceneState.scriptActor(0).startX
                                        : stat == 2 ? (int) parser.canvas.sceneState.scriptActor(0).startY
                                        : stat == 3 ? (int) parser.canvas.sceneState.scriptActor(0).tileX
                                        : stat == 4 ? (int) parser.canvas.sceneState.scriptActor(0).tileY
                                        : stat == 5 ? (int) parser.canvas.sceneState.scriptActor(0).phase
                                        : stat == 6 ? (int) parser.canvas.sceneState.scriptActor(0).frameTick : -1;
                            } else {
                                value = DrawUtil.parseNumber(expr, index, stop);
                            }
                            parser.operands.push(value);
                            continue;
                        }
                        // The precedence table compares the operator on top of the stack with the
                        // incoming one. '<' pushes it, '=' pops a matching pair such as brackets,
                        // '>' applies the top operator, and 'E' ends the evaluation as false.
                        switch (parser.precedence[parser.operatorChars.indexOf(parser.operators.peek())][opIndex]) {
                            case '<':
                                parser.operators.push(c);
                                parser.pos++;
                                continue;
                            case '=':
                                parser.operators.pop();
                                parser.pos++;
                                continue;
                            case '>': {
                                // '!' is unary and takes one operand; the others pop right, then
                                // left. Every result is 0 or 1, for example 3 > 2 pushes 1, and
                                // '|' gives 0 only when both sides are 0 or less.
                                int op = parser.operators.pop();
                                int right = 0;
                                if (op != '!') {
                                    right = parser.operands.pop();
                                }
                                int left = parser.operands.pop();
                                switch (op) {
                                    case '!':
                                        left = left > 0 ? 0 : 1;
                                        break;
                                    case '&':
                                        left = left > 0 && right > 0 ? 1 : 0;
                                        break;
                                    case '<':
                                        left = left < right ? 1 : 0;
                                        break;
                                    case '=':
                                        left = left == right ? 1 : 0;
                                        break;
                                    case '>':
                                        left = left > right ? 1 : 0;
                                        break;
                                    case '|':
                                        left = left <= 0 && right <= 0 ? 0 : 1;
                                        break;
                                    default:
                                        break;
                                }
                                parser.operands.push(left);
                                continue;
                            }
                            case 'E':
                                result = 0;
                                break;
                            default:
                                continue;
                        }
                    }
                    // False: pop and discard commands while tracking nested if and end until depth
                    // reaches zero, which also drops the matching end. For example, with if A, if
                    // B, x, end, y, end, z, a false A resumes at z.
                    if (result == 0) {
                        String[] skipped;
                        do {
                            if ((skipped = (String[]) this.scriptStack.pop())[0].equals("if")) {
                                depth++;
                            }
                            if (skipped[0].equals("end")) {
                                depth--;
                            }
                        } while (skipped != null && depth != 0);
                        continue nextCommand;
                    }
                    break;
                }
            }
            // Commands are found by hashing the name and scanning commandTable. A name with no
            // entry does nothing and lets the loop continue.
            if (!command[0].equals("end")) {
                this.commandExecuted = true;
                int commandIndex = -1;
                int hash = command[0].hashCode();
                for (int i = 0; i < commandTable.length; i++) {
                    if (hash == commandTable[i][0]) {
                        commandIndex = commandTable[i][1];
                        break;
                    }
                }
                if (commandIndex != -1) {
                    boolean proceed = true;
                    String text;
                    switch (commandIndex) {
                        // Handler 0: dialog with speaker cmd[1] and text cmd[2]. Returning leaves
                        // the script waiting on the dialog's activeEvents count.
                        case 0:
                            proceed = false;
                            showMessage(Integer.parseInt(command[1]), command[2], null, false);
                            break;
                        // Handler 1: dialog with choices in cmd[3], separated by '|'. An optional
                        // cmd[4] names a GameInfo-Text property that replaces the text when
                        // present.
                        case 1:
                            proceed = false;
                            if (command.length >= 5) {
                                text = Midlet.getProperty("GameInfo-Text" + Integer.parseInt(command[4]));
                                if (text != null) {
                                    command[2] = text;
                                }
                            }
                            showMessage(Integer.parseInt(command[1]), command[2], command[3], false);
                            break;
                        // Handler 2: a centered, timed command box. Two fields use speaker -1 and
                        // the default speed. Three fields use speaker -2 (no frame) and duration
                        // cmd[2]. Four fields add cmd[3], where 1 means framed. Longer commands
                        // show nothing but still stop the loop.
                        case 2:
                            proceed = false;
                            if (command.length <= 2) {
                                showMessage(-1, command[1], null, true);
                            } else if (command.length <= 3) {
                                showMessageAt(-2, command[1], null, true, Integer.parseInt(command[2]));
                            } else if (command.length <= 4) {
                                showMessageAt(Integer.parseInt(command[3]) == 1 ? -1 : -2, command[1], null, true, Integer.parseInt(command[2]));
                            }
                            break;
                        case 3:
                            proceed = false;
                            startBattle(command);
                            break;
                        // Handler 4: slot 0 also empties both party lists before the values from
                        // takeFlagValues are queued in front of the remaining commands.
                        case 4: {
                            int slot = Integer.parseInt(command[1]);
                            if (slot == 0) {
                                this.activeActors.removeAllElements();
                                this.inactiveActors.removeAllElements();
                            }
                            enqueueCommands(ResourceCache.takeFlagValues(slot), true);
                            break;
                        }
                        // Handler 5: splits cmd[2] with '/' and ',' and stores the result in the
                        // variable slot cmd[1].
                        case 5:
                            this.variables[Integer.parseInt(command[1])] = DrawUtil.splitValues(command[2], '/', ',');
                            break;
                        // Handler 6: drops every queued command.
                        case 6:
                            proceed = false;
                            this.scriptStack.clear();
                            break;
                        // Handlers 7 and 8 both set the camera tile, then refresh the scene.
                        case 7:
                        case 8:
                            DrawUtil.cameraX = Integer.parseInt(command[1]);
                            DrawUtil.cameraY = Integer.parseInt(command[2]);
                            this.canvas.sceneState.refresh();
                            break;
                        // Handlers 9 and 10 store the pattern name in lastSpriteName, which
                        // loadScene and the save record also use. The pattern is applied to actor
                        // 0 only when ResourceCache has it.
                        case 9:
                        case 10: {
                            DrawUtil.lastSpriteName = null;
                            PatternTable definition = ResourceCache.getAnimation(DrawUtil.lastSpriteName = command[1]);
                            if (definition != null) {
                                this.canvas.sceneState.scriptActor(0).setDefinition(definition);
                            }
                            break;
                        }
                        case 11:
                            ResourceCache.addStock(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                            break;
                        // Money may go outside 0 to 99999 here; the next update clamps it.
                        case 12:
                            this.money += Integer.parseInt(command[1]);
                            break;
                        case 13:
                            this.canvas.sceneState.scriptActor(Integer.parseInt(command[1])).activated = true;
                            this.canvas.sceneState.refresh();
                            proceed = false;
                            break;
                        // Handler 14: writes one tile into layer 0 ground, 1 objects or any other
                        // value collision, at index tileY * mapWidth + tileX. For example, width
                        // 20 with tile 3,2 gives 43. Ground tiles above 0 are also drawn at once
                        // into the current buffer.
                        case 14: {
                            SceneState scene = this.canvas.sceneState;
                            int layer = Integer.parseInt(command[1]);
                            int tileX = Integer.parseInt(command[2]);
                            int tileY = Integer.parseInt(command[3]);
                            int tile = Integer.parseInt(command[4]);
                            byte[] layerData;
                            switch (layer) {
                                case 0:
                                    layerData = scene.groundLayer;
                                    if (tile > 0) {
                                        int drawX = scene.viewX + (tileX + 1) * DrawUtil.tileSize;
                                        int drawY = scene.viewY + (tileY + 1) * DrawUtil.tileSize;
                                        ResourceCache.getImage(scene.mapPicName).drawTile(scene.buffers[scene.bufferIndex], tile, drawX, drawY);
                                    }
                                    break;
                                case 1:
                                    layerData = scene.objectLayer;
                                    break;
                                default:
                                    layerData = scene.collisionLayer;
                                    break;
                            }
                            layerData[tileY * scene.mapWidth + tileX] = (byte) tile;
                            scene.dirty = true;
                            break;
                        }
                        // Handler 15: like handler 5, but wraps the values in a UnitQueue, the
                        // form handler 16 and addSprite expect.
                        case 15:
                            this.variables[Integer.parseInt(command[1])] = new UnitQueue(DrawUtil.splitValues(command[2], '/', ','));
                            break;
                        case 16:
                            this.canvas.sceneState.scriptActor(Integer.parseInt(command[1])).setAnimation((UnitQueue) this.variables[Integer.parseInt(command[2])]);
                            proceed = false;
                            break;
                        case 17:
                            this.canvas.sceneState.focusActor = this.canvas.sceneState.scriptActor(Integer.parseInt(command[1]));
                            break;
                        // Handler 18: four fields give an explicit tile and speed; three give an
                        // actor id whose current tile becomes the target. The target in pixels is
                        // tile * tileSize minus half the cell or sprite size, so tile 5 with size
                        // 16 gives 72. A scroll already running is left alone.
                        case 18: {
                            int actorId = 0;
                            int tileX;
                            int tileY;
                            int speed;
                            if (command.length == 4) {
                                tileX = Integer.parseInt(command[1]);
                                tileY = Integer.parseInt(command[2]);
                                speed = Integer.parseInt(command[3]);
                            } else {
                                actorId = Integer.parseInt(command[1]);
                                tileX = -1;
                                tileY = -1;
                                speed = Integer.parseInt(command[2]);
                            }
                            if (tileX == -1) {
                                tileX = this.canvas.sceneState.scriptActor(actorId).tileX;
                            }
                            if (tileY == -1) {
                                tileY = this.canvas.sceneState.scriptActor(actorId).tileY;
                            }
                            SceneState scene = this.canvas.sceneState;
                            int targetX = tileX * DrawUtil.tileSize - DrawUtil.cellSize / 2;
                            int targetY = tileY * DrawUtil.tileSize - DrawUtil.spriteHeight / 2;
                            if (!scene.scrolling) {
                                scene.scrollTargetX = targetX;
                                scene.scrollTargetY = targetY;
                                scene.scrollSpeed = speed;
                                scene.focusActor = null;
                                scene.scrolling = true;
                                scene.canvas.scriptScene.activeEvents++;
                            }
                            proceed = false;
                            break;
                        }
                        // Handler 19: the script goes on only when addSprite returns true, meaning
                        // the new actor has no command queue.
                        case 19:
                            proceed = addSprite(command);
                            break;
                        case 20: {
                            SceneState scene = this.canvas.sceneState;
                            Actor actor;
                            if ((actor = scene.scriptActor(Integer.parseInt(command[1]))) != null) {
                                actor.flushFrame();
                                scene.actors.removeElementAt(scene.actors.indexOf(actor));
                            }
                            break;
                        }
                        case 21:
                            this.canvas.sceneState.scriptActor(Integer.parseInt(command[1])).setState(ResourceCache.getSprite(command[2]));
                            break;
                        // Handler 22: moves an actor to a tile, converted to pixels with tileSize,
                        // re-attaches its behavior and sets its facing.
                        case 22: {
                            int actorId = Integer.parseInt(command[1]);
                            int tileX = Integer.parseInt(command[2]);
                            int tileY = Integer.parseInt(command[3]);
                            byte dir = (byte) Integer.parseInt(command[4]);
                            Actor actor = this.canvas.sceneState.scriptActor(actorId);
                            actor.flushFrame();
                            actor.x = tileX * DrawUtil.tileSize;
                            actor.y = tileY * DrawUtil.tileSize;
                            actor.state.attach(actor);
                            actor.direction = dir;
                            actor.setDirection(dir);
                            break;
                        }
                        // Handler 23: recruits a unit, taking it from the reserve list when found
                        // there, otherwise creating a new Unit.
                        case 23: {
                            boolean found = false;
                            int unitId = Integer.parseInt(command[1]);
                            for (int i = 0; i < this.inactiveActors.size(); i++) {
                                if (((Unit) this.inactiveActors.elementAt(i)).id == unitId) {
                                    this.activeActors.addElement(this.inactiveActors.elementAt(i));
                                    this.inactiveActors.removeElementAt(i);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                this.activeActors.addElement(new Unit(unitId, false));
                            }
                            break;
                        }
                        // Handler 24: cmd[1] of -1 only removes the "say_head" portrait. Any other
                        // value replaces it with /system/4_<n>.png, which paint draws for speaker
                        // 0.
                        case 24:
                            if (command[1] != null) {
                                if (ResourceCache.getImage("say_head") != null || Integer.parseInt(command[1]) == -1) {
                                    ResourceCache.removeImage("say_head");
                                }
                                if (Integer.parseInt(command[1]) != -1) {
                                    ResourceCache.putImage(DrawUtil.loadImage("/system/4_" + command[1]
                                            + ".png"), "say_head");
                                }
                            }
                            break;
                        // Handler 25: adds the matching active unit to the reserve list without
                        // removing it from the party.
                        case 25: {
                            int unitId = Integer.parseInt(command[1]);
                            for (int i = 0; i < this.activeActors.size(); i++) {
                                Unit unit = (Unit) this.activeActors.elementAt(i);
                                if (unit.id == unitId) {
                                    this.inactiveActors.addElement(unit);
                                    break;
                                }
                            }
                            break;
                        }
                        case 26: {
                            int unitId = Integer.parseInt(command[1]);
                            for (int i = 0; i < this.activeActors.size(); i++) {
                                if (((Unit) this.activeActors.elementAt(i)).id == unitId) {
                                    this.activeActors.removeElementAt(i);
                                    break;
                                }
                            }
                            break;
                        }
                        case 27: {
                            int unitId = Integer.parseInt(command[1]);
                            for (int i = 0; i < this.inactiveActors.size(); i++) {
                                if (((Unit) this.inactiveActors.elementAt(i)).id == unitId) {
                                    this.inactiveActors.removeElementAt(i);
                                    break;
                                }
                            }
                            break;
                        }
                        // Handler 28: sets the player's sprite name and loads its frames once,
                        // recording the name in loadedImages.
                        case 28: {
                            this.spriteName = "sprite_" + command[1];
                            SceneState scene = this.canvas.sceneState;
                            String name = this.spriteName;
                            Actor player;
                            if ((player = scene.scriptActor(0)) != null) {
                                player.name = name;
                                if (scene.loadedImages.indexOf(name) == -1) {
                                    ResourceCache.loadImageFrames(name, DrawUtil.cellSize, player.layer);
                                    scene.loadedImages.addElement(name);
                                }
                            }
                            break;
                        }
                        case 29:
                            setPartyHpMp(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                            break;
                        // Handler 30: registers the built-in patterns and behaviors, loads icons,
                        // event flags and system images, then enters state 0. An exception skips
                        // the rest of the block without a message.
                        case 30:
                            proceed = false;
                            this.canvas.setBusy(true);
                            try {
                                ResourceCache.putAnimation("1*1*1", new PatternTable("1*1*1"));
                                ResourceCache.putAnimation("4*1*1", new PatternTable("4*1*1"));
                                ResourceCache.putAnimation("4*2*2", new PatternTable("4*2*2"));
                                ResourceCache.putSprite("still", new Behavior(this));
                                ResourceCache.putSprite("manual", new ManualBehavior(this));
                                ResourceCache.putAnimation("1*2*2", new PatternTable("1*2*2"));
                                ResourceCache.putAnimation("4*2*3", new PatternTable("4*2*3"));
                                ResourceCache.putAnimation("4*2*4", new PatternTable("4*2*4"));
                                ResourceCache.putSprite("auto", new WanderBehavior(this));
                                ResourceCache.putSprite("serial", new SerialBehavior(this));
                                if (DrawUtil.loadingMode != 0) {
                                    int frames;
                                    // The magnitude of loadingMode is the busy icon's frame count;
                                    // isVisible uses its sign to choose the layout.
                                    if ((frames = DrawUtil.loadingMode) < 0) {
                                        frames = -frames;
                                    }
                                    ResourceCache.loadImageSized("system_18", frames);
                                    DrawUtil.busyIcon = ResourceCache.getImage("system_18");
                                }
                                if (DrawUtil.waitIconFrames > 0) {
                                    ResourceCache.loadImageSized("system_19", DrawUtil.waitIconFrames);
                                    DrawUtil.waitIcon = ResourceCache.getImage("system_19");
                                }
                                DrawUtil.openResource("/event.bin");
                                ResourceCache.readFlags(DrawUtil.reader);
                                DrawUtil.reader = null;
                                System.gc();
                                ResourceCache.loadImageFrames("system_10", 12, 12);
                                ResourceCache.loadImageSized("system_11", 11);
                                DrawUtil.iconW = ResourceCache.getImage("system_11").getTileWidth();
                                DrawUtil.iconH = ResourceCache.getImage("system_11").getTileHeight();
                                ResourceCache.loadImageSized("system_12", 4);
                                ResourceCache.loadImage("system_14");
                                ResourceCache.loadImage("system_15");
                                ResourceCache.loadImageSized("system_16", 3);
                                ResourceCache.loadImage("system_1");
                                ResourceCache.loadImage("system_8");
                                ResourceCache.loadImage("system_9");
                                ResourceCache.loadImageSized("system_5", 11);
                                if (DrawUtil.hasBilling) {
                                    ResourceCache.loadImage("system_27");
                                    DrawUtil.cheatImage = ResourceCache.getImage("system_27").image;
                                }
                                this.canvas.setBusy(false);
                                switchState(0);
                            } catch (Exception exception) {
                            }
                            break;
                        // Handler 31: enters the state index in cmd[1]. cmd[2] is parsed only, so
                        // it must still be a number.
                        case 31: {
                            int state = Integer.parseInt(command[1]);
                            Integer.parseInt(command[2]);
                            switchState(state);
                            break;
                        }
                        // Handler 32: loads scene cmd[1], using cmd[2] and cmd[3] as both the tile
                        // position and the start position, and cmd[4] as direction.
                        case 32:
                            loadScene(Integer.parseInt(command[1]), Integer.parseInt(command[2]), Integer.parseInt(command[3]),
                                    Integer.parseInt(command[2]), Integer.parseInt(command[3]), Integer.parseInt(command[4]));
                            break;
                        case 33:
                            proceed = false;
                            triggerTransition(Integer.parseInt(command[1]));
                            break;
                        // Handlers 34 and 35 use slot 1 when no slot is given and report success
                        // in resultCode as 1 or 0.
                        case 34: {
                            int slot = 1;
                            if (command.length >= 2) {
                                slot = Integer.parseInt(command[1]);
                            }
                            this.resultCode = saveToSlot(slot, true) ? 1 : 0;
                            break;
                        }
                        case 35: {
                            int slot = 1;
                            if (command.length >= 2) {
                                slot = Integer.parseInt(command[1]);
                            }
                            this.resultCode = loadFromSlot(slot) ? 1 : 0;
                            break;
                        }
                        case 36:
                            proceed = false;
                            this.canvas.reloadScreen();
                            break;
                        case 37:
                            proceed = false;
                            openShop(command);
                            break;
                        case 38:
                            learnSkill(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                            break;
                        // Handler 39: adds one of item cmd[1] to stock, then equips it on active
                        // unit cmd[2]. Nothing happens if that unit is not in the party.
                        case 39: {
                            Unit unit = null;
                            int unitId = Integer.parseInt(command[2]);
                            for (int i = 0; i < this.activeActors.size(); i++) {
                                if (((Unit) this.activeActors.elementAt(i)).id == unitId) {
                                    unit = (Unit) this.activeActors.elementAt(i);
                                    break;
                                }
                            }
                            if (unit != null) {
                                ResourceCache.addStock(Integer.parseInt(command[1]), 1);
                                unit.equip(ResourceCache.getItem(Integer.parseInt(command[1])), true);
                            }
                            break;
                        }
                        case 40:
                            break;
                        case 41:
                            break;
                        // Handler 42: starts transition type 5, the letterbox bars, with cmd[1] as
                        // the parameter.
                        case 42:
                            proceed = false;
                            if (command[1] != null) {
                                this.transition.startTransition(5, Integer.parseInt(command[1]), 0);
                            }
                            break;
                        // Handler 43: ignored while lighting is disabled. With color fields it
                        // starts a type 7 light fade toward the new level, with direction 1 by
                        // default. A bare level applies at once, and level 0 switches the lit flag
                        // off.
                        case 43: {
                            if (DrawUtil.lightingEnabled == 0) {
                                break;
                            }
                            proceed = false;
                            int direction = 1;
                            DrawUtil.lightLevel = Integer.parseInt(command[1]);
                            if (command.length >= 3) {
                                DrawUtil.lightColor[0] = Integer.parseInt(command[2]);
                                DrawUtil.lightColor[1] = Integer.parseInt(command[3]);
                                DrawUtil.lightColor[2] = Integer.parseInt(command[4]);
                                if (command.length >= 6) {
                                    direction = Integer.parseInt(command[5]);
                                }
                                this.transition.startTransition(7, DrawUtil.lightLevel, direction);
                                break;
                            }
                            if (DrawUtil.lightLevel == 0) {
                                this.canvas.sceneState.lit = false;
                            }
                            break;
                        }
                        case 44:
                            this.canvas.sceneState.scriptActor(Integer.parseInt(command[1])).visible = Integer.parseInt(command[2]) != 0;
                            break;
                        // Packs RGB into one int, for example 255,128,0 gives 0xFF8000.
                        case 45:
                            DrawUtil.colors[Integer.parseInt(command[1])] = Integer.parseInt(command[2]) << 16
                                    | Integer.parseInt(command[3]) << 8 | Integer.parseInt(command[4]);
                            break;
                        case 46: {
                            Actor actor = this.canvas.sceneState.scriptActor(Integer.parseInt(command[1]));
                            if (actor != null) {
                                actor.shadow = (byte) Integer.parseInt(command[2]);
                            }
                            break;
                        }
                        case 47:
                            this.shaking = Integer.parseInt(command[1]) != 0;
                            break;
                        case 48:
                            proceed = false;
                            this.waitingForText = true;
                            break;
                        case 49:
                            this.session.customX = Integer.parseInt(command[1]);
                            break;
                        case 50:
                            this.session.customY = Integer.parseInt(command[1]);
                            break;
                        case 51:
                            this.session.customLines = Integer.parseInt(command[1]);
                            break;
                        case 52:
                            this.session.customMaxX = Integer.parseInt(command[1]);
                            break;
                        // Handler 53: switches custom box layout. Optional fields set cardFlag and
                        // the portrait mode, which also gives actor 0 the "still" behavior. With
                        // fewer than three fields both flags are cleared.
                        case 53:
                            this.session.customLayout = Integer.parseInt(command[1]) != 0;
                            if (command.length >= 3 && command[2] != null) {
                                DrawUtil.cardFlag = Integer.parseInt(command[2]) != 0;
                            }
                            if (command.length >= 4 && command[3] != null) {
                                this.session.hasPortrait = Integer.parseInt(command[3]) != 0;
                                if (this.session.hasPortrait) {
                                    this.canvas.sceneState.scriptActor(0).setState(ResourceCache.getSprite("still"));
                                }
                            }
                            if (command.length < 3) {
                                DrawUtil.cardFlag = false;
                                this.session.hasPortrait = false;
                            }
                            proceed = false;
                            break;
                        // Handler 54: sets the index that "%var%" stands for in msg[...] operands
                        // and in the billing handlers.
                        case 54:
                            DrawUtil.varIndex = (byte) Integer.parseInt(command[1]);
                            break;
                        // Handler 55: queues the SMS-Intro text for an item in front of the queue.
                        // It is skipped when billing is off, or when cmd[2] is 1 and the item is
                        // already paid for.
                        case 55: {
                            if (!DrawUtil.hasBilling) {
                                break;
                            }
                            int index;
                            if (command[1].equals("%var%")) {
                                index = DrawUtil.varIndex;
                            } else {
                                index = Integer.parseInt(command[1]);
                            }
                            if (command.length > 2 && Integer.parseInt(command[2]) == 1 && DrawUtil.varTable[index] == 1) {
                                break;
                            }
                            text = Midlet.getProperty("SMS-Intro" + index);
                            if (text != null) {
                                enqueueCommands(new String[]{"say", "-1", text}, true);
                            }
                            break;
                        }
                        // Handler 56, the purchase: resultCode is 0 without billing, and it stays
                        // 3 when the item is already marked paid. Otherwise it starts an SMS send,
                        // raises the wait counters, pauses the canvas and returns. update later
                        // reads the "2" or "3" status to set resultCode and release the counters.
                        case 56: {
                            this.resultCode = 0;
                            if (!DrawUtil.hasBilling) {
                                break;
                            }
                            this.resultCode = 3;
                            boolean payFlag = false;
                            int index;
                            if (command[1].equals("%var%")) {
                                index = DrawUtil.varIndex;
                            } else {
                                index = Integer.parseInt(command[1]);
                            }
                            if (DrawUtil.varTable[index] == 0) {
                                String billingCode = Midlet.getProperty("SMS-Billing-Code" + index);
                                if (billingCode == null) {
                                    // Without a configured code, queryBilling decides. A first
                                    // field of 0 shows its message and reports failure.
                                    String[] query = DrawUtil.queryBilling();
                                    if (Integer.parseInt(query[0]) == 0) {
                                        enqueueCommands(new String[]{"say", "-1", query[1]}, true);
                                        this.resultCode = 0;
                                        break;
                                    }
                                    payFlag = true;
                                }
                                if (billingCode != null || payFlag) {
                                    if (!payFlag) {
                                        DrawUtil.setBillingCode(billingCode);
                                    }
                                    this.activeEvents++;
                                    this.eventDepth++;
                                    this.waitingPayment = true;
                                    this.canvas.setPaused(true);
                                    this.billingId = index;
                                    if (command.length >= 4) {
                                        if (Integer.parseInt(command[3]) == 1) {
                                            this.billingFlag = true;
                                        } else {
                                            this.billingFlag = false;
                                        }
                                    }
                                    if (command.length >= 5) {
                                        Integer.parseInt(command[4]);
                                    }
                                    System.out.println("pric=" + Integer.parseInt(DrawUtil.billingResult) + " id=" + this.billingId + " info=" + DrawUtil.billingInfo);
                                    GameSetup billing = this.smsBilling;
                                    int price = Integer.parseInt(DrawUtil.billingResult);
                                    int id = this.billingId;
                                    String info = DrawUtil.billingInfo;
                                    proceed = false;
                                    try {
                                        billing.result[0] = null;
                                        billing.result[1] = null;
                                        String code;
                                        // The id is zero-padded to two digits, so 7 becomes "07".
                                        if (id < 10) {
                                            code = "0" + id;
                                        } else {
                                            code = "" + id;
                                        }
                                        boolean sent;
                                        // The price passed is ten times the parsed billingResult,
                                        // so "2" gives 20.
                                        if (sent = SmsSender.send(SmsStatus.context, billing.serviceCode, info, billing.title.substring(0, 3),
                                                billing.title.substring(3, 5), code, "01", price * 10)) {
                                            billing.result[0] = "2";
                                            if (sent) {
                                                SmsSender.saveRecord("" + id, 0);
                                            }
                                            SmsStatus.setDone(true);
                                            break;
                                        }
                                        billing.result[0] = "3";
                                        break;
                                    } catch (Exception exception) {
                                        break;
                                    }
                                }
                                this.resultCode = 0;
                            }
                            // Each clearFirst insertion goes to the front, so the failure message
                            // ends up queued ahead of the reset command.
                            if (this.resultCode == 0 && Integer.parseInt(command[2]) == 0) {
                                enqueueCommands(new String[]{"reset"}, true);
                                text = Midlet.getProperty("SMS-Faile");
                                if (text == null) {
                                    enqueueCommands(new String[]{"say", "-1", "发送短信失败,无法继续游戏，游戏将退出。"},
                                            true);
                                } else {
                                    enqueueCommands(new String[]{"say", "-1", text}, true);
                                }
                            }
                            break;
                        }
                        // Handler 57: pauses the script for cmd[1] frames through waitCounter.
                        case 57:
                            proceed = false;
                            this.waitCounter = Integer.parseInt(command[1]);
                            break;
                        case 58:
                            proceed = false;
                            this.autoPlay = Integer.parseInt(command[1]) == 1;
                            this.canvas.sceneState.refresh();
                            break;
                        case 59:
                            this.canvas.sceneState.saveAllowed = Integer.parseInt(command[1]) != 0;
                            break;
                        case 60:
                            this.textDelay = Integer.parseInt(command[1]);
                            proceed = false;
                            break;
                        case 61:
                            proceed = false;
                            this.resultCode = 1;
                            break;
                        case 62:
                            proceed = false;
                            DrawUtil.smsMaxCount = Integer.parseInt(command[1]);
                            DrawUtil.setLoaded(true);
                            break;
                        // Handler 63: opens the two-button popup showing the SMS-Intro<n> text, or
                        // a fixed fallback. The counters raised here are released when onKey sees
                        // action 21 or 22. The text area's height is 320 minus the button height
                        // minus 4.
                        case 63:
                            proceed = false;
                            DrawUtil.popupState = 1;
                            this.popupMenu = new HelpPanel();
                            text = Midlet.getProperty("SMS-Intro" + Integer.parseInt(command[1]));
                            if (text == null) text = "缺少提示信息";
                            this.menuFrame = DrawUtil.loadImage("/bean.png");
                            this.menuButtons = null;
                            this.menuButtons = new Image[2];
                            this.menuButtons[0] = DrawUtil.loadImage("/nok.png");
                            this.menuButtons[1] = DrawUtil.loadImage("/nce.png");
                            this.popupMenu.showText(text, 240, 320 - this.menuButtons[1].getHeight() - 4, 20);
                            this.activeEvents++;
                            this.eventDepth++;
                            break;
                        case 64:
                            proceed = false;
                            break;
                        case 65:
                            this.resultCode = 1;
                            break;
                        default:
                            break;
                    }
                    // Stop here; the remaining queued commands wait for a later update.
                    if (!proceed) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Puts skillId into the first zero slot of the first active unit with this id. A full skill
     * list or a unit outside the party changes nothing.
     */
    private void learnSkill(int unitId, int skillId) {
        int index = 0;
        while (index < this.activeActors.size()) {
            Unit unit = (Unit) this.activeActors.elementAt(index);
            if (unit.id == unitId) {
                for (int i = 0; i < unit.skills.length; i++) {
                    if (unit.skills[i] == 0) {
                        unit.skills[i] = (short) skillId;
                        return;
                    }
                }
                return;
            }
            index++;
        }
    }

    /**
     * Battle fields: flee flag, defeat flag, map record id, enemy count, then the enemy ids. A
     * negative map id also loads its own mappic_<id> tile sheet; otherwise the scene's sheet is
     * used. The map is drawn into the scene's first buffer, party and enemies are added, and state
     * 3 is entered after a 16-frame wait.
     */
    private void startBattle(String[] parts) {
        this.fleeAllowed = Integer.parseInt(parts[1]);
        this.defeatResets = Integer.parseInt(parts[2]);
        DrawUtil.openResource("/mapdata", Math.abs(Integer.parseInt(parts[3])));
        if (Integer.parseInt(parts[3]) < 0) {
            // The negative id is kept and turned positive at 1137. A later positive id leaves the
            // stored value positive, so the scene sheet is used.
            this.canvas.battleScreen.mapIconId = Integer.parseInt(parts[3]);
        }
        this.canvas.battleScreen.mapPicName = null;
        this.canvas.battleScreen.mapPicName = this.canvas.sceneState.mapPicName;
        BattleScreen map = this.canvas.battleScreen;
        DataInputStream reader = DrawUtil.reader;
        try {
            map.width = reader.readInt();
            map.height = reader.readInt();
            reader.readByte();
            int visibleWidth = map.width;
            int visibleHeight = map.height;
            // Column and row counts are capped at 240 and 320 for drawing only; cells still holds
            // the full map.
            if (map.width > 240) {
                visibleWidth = 240;
            }
            if (map.height > 320) {
                visibleHeight = 320;
            }
            int size = map.height * map.width;
            map.cells = null;
            map.cells = new byte[size];
            reader.read(map.cells, 0, map.width * map.height);
            map.tiles = null;
            if (map.mapIconId < 0) {
                map.mapIconId = -map.mapIconId;
                ResourceCache.loadImageFrames("mappic_" + map.mapIconId, DrawUtil.tileSize, DrawUtil.tileSize);
                map.tiles = ResourceCache.getImage("mappic_" + map.mapIconId);
            } else {
                map.tiles = ResourceCache.getImage(map.mapPicName);
            }
            int drawY = 0;
            for (int row = 0; row < visibleHeight; row++) {
                int drawX = 0;
                int rowStart = row * map.width;
                for (int col = 0; col < visibleWidth; col++) {
                    byte cell = map.cells[rowStart + col];
                    int frame;
                    // tileFrame maps a cell byte to a frame, and frames of 0 or less are not
                    // drawn.
                    if ((frame = map.canvas.sceneState.tileFrame(cell)) > 0) {
                        map.tiles.drawTile(map.canvas.sceneState.buffers[0], frame, drawX, drawY);
                    }
                    drawX += DrawUtil.tileSize;
                }
                drawY += DrawUtil.tileSize;
            }
        } catch (Exception exception) {
        }
        DrawUtil.reader = null;
        // Party units come first with skillIndex reset to 0, then one new enemy Unit for each id
        // in parts[5] onward.
        for (int i = 0; i < this.activeActors.size(); i++) {
            Unit unit = (Unit) this.activeActors.elementAt(i);
            unit.skillIndex = 0;
            this.canvas.battleScreen.addUnit(unit);
        }
        int count = Integer.parseInt(parts[4]);
        for (int i = 0; i < count; i++) {
            this.canvas.battleScreen.addUnit(new Unit(Integer.parseInt(parts[i + 5]), true));
        }
        this.waitCounter = 16;
        switchState(3);
    }

    /**
     * cmd[1] of 0 opens buy mode listing the item ids from cmd[2] onward. Any other value opens
     * sell mode and leaves the card list untouched. Both enter state 2.
     */
    private void openShop(String[] command) {
        if (Integer.parseInt(command[1]) == 0) {
            GameScreen.buying = true;
            this.canvas.gameScreen.cards.removeAllElements();
            for (int i = 2; i < command.length; i++) {
                Card card = ResourceCache.getItem(Integer.parseInt(command[i]));
                card.listStyle = 2;
                this.canvas.gameScreen.cards.addElement(card);
            }
        } else {
            GameScreen.buying = false;
        }
        switchState(2);
    }

    /**
     * For every party unit, hp of 0 or more sets stat 3 to hp and clears knockedOut, and -1 copies
     * getStat(2, 3) instead. Other negatives leave HP alone. mp works the same way on stat 5,
     * using getStat(4, 3).
     */
    private void setPartyHpMp(int hp, int mp) {
        int i = 0;
        while (i < this.activeActors.size()) {
            Unit unit = (Unit) this.activeActors.elementAt(i);
            if (hp >= 0) {
                unit.setStat(3, 0, hp, true);
                if (hp >= 0) {
                    unit.knockedOut = false;
                } else {
                    unit.knockedOut = true;
                }
            }
            if (hp == -1) {
                unit.setStat(3, 0, unit.getStat(2, 3), true);
                unit.knockedOut = false;
            }
            if (mp >= 0) {
                unit.setStat(5, 0, mp, true);
            }
            if (mp == -1) {
                unit.setStat(5, 0, unit.getStat(4, 3), true);
            }
            i++;
        }
    }

    /**
     * Types 0 and 1 center on the player's tile in screen pixels; viewX 0, tileX 4 and tileSize 16
     * give x 72. Types 2, 3 and 6 start at 0, and 4 uses 32. Other types start nothing here.
     */
    private void triggerTransition(int type) {
        if (type == 0 || type == 1) {
            Actor actor = null;
            if (this.canvas.sceneState != null) {
                actor = this.canvas.sceneState.scriptActor(0);
            }
            if (actor != null) {
                int tileSize = DrawUtil.tileSize;
                int x = this.canvas.sceneState.viewX + actor.tileX * tileSize + tileSize / 2;
                int y = this.canvas.sceneState.viewY + actor.tileY * tileSize + tileSize / 2;
                this.transition.startTransition(type, x, y);
            }
        }
        if (type == 2 || type == 3) {
            this.transition.startTransition(type, 0, 0);
        }
        if (type == 4) {
            this.transition.startTransition(type, 32, 0);
        }
        if (type == 6) {
            this.transition.startTransition(type, 0, 0);
        }
    }

    /**
     * Loads scene record sceneId. It reads the map sheet id, the layer record, encounters, the
     * save flag, triggers, the enter script and the NPCs, then adds the player built from party
     * unit 0. Images not needed by the new scene are released, and the needed ones loaded. The
     * enter script is queued in front. Exceptions are swallowed, but the queueing and busy reset
     * still run.
     */
    private void loadScene(int sceneId, int tileX, int tileY, int startX, int startY, int direction) {
        try {
            this.canvas.setBusy(true);
            DrawUtil.openResource("/scene", sceneId);
            SceneState playState = this.canvas.sceneState;
            DataInputStream reader = DrawUtil.reader;
            try {
                playState.canvas.setBusy(true);
                if (playState.actors != null) {
                    playState.actors.removeAllElements();
                }
                if (playState.overlays != null) {
                    playState.overlays.removeAllElements();
                }
                if (playState.triggers != null) {
                    playState.enterScript = null;
                    playState.triggers = null;
                }
                playState.collisionLayer = null;
                playState.objectLayer = null;
                playState.groundLayer = null;
                System.gc();
                playState.sceneId = sceneId;
                Vector vector = new Vector();
                // Names collected in vector are the images the new scene keeps; the purge below
                // releases every other loaded image.
                int mapPic = reader.readUnsignedShort();
                playState.mapPicName = "mappic_" + mapPic;
                vector.addElement(playState.mapPicName);
                DrawUtil.openResource("/mapdata", reader.readUnsignedShort());
                playState.readLayers(DrawUtil.reader);
                DrawUtil.reader = null;
                // Byte 0 is the battle map id. Pairs after it hold an enemy id and a weight, and
                // encounterChances keeps running sums of the weights. For example, [m,5,30,6,50]
                // gives chances [30,80].
                playState.encounterTable = DrawUtil.readByteArray(reader);
                if (playState.encounterTable != null) {
                    playState.encounterChances = new byte[playState.encounterTable.length / 2];
                    byte total = 0;
                    for (int i = 0; i < playState.encounterTable.length / 2; i++) {
                        playState.encounterChances[i] = (byte) (total + playState.encounterTable[(i << 1) + 2]);
                        total = playState.encounterChances[i];
                    }
                }
                playState.saveAllowed = reader.readBoolean();
                playState.triggers = SceneState.readTriggers(reader);
                playState.enterScript = DrawUtil.readObjects(reader);
                int actorCount = reader.readInt();
                playState.npcPositions = null;
                if (actorCount > 0) {
                    // Two shorts per NPC, x then y. saveToSlot refuses to save while the player
                    // stands on one of these positions.
                    playState.npcPositions = new short[actorCount << 1];
                }
                for (int i = 0; i < actorCount; i++) {
                    byte actorType = reader.readByte();
                    String actorName = DrawUtil.readString(reader);
                    short posX = reader.readShort();
                    playState.npcPositions[i << 1] = posX;
                    short posY = reader.readShort();
                    playState.npcPositions[(i << 1) + 1] = posY;
                    byte kind = reader.readByte();
                    byte frameOffset = reader.readByte();
                    byte dirCode = reader.readByte();
                    byte stepCode = reader.readByte();
                    PatternTable animation = ResourceCache.getAnimation(DrawUtil.readString(reader));
                    String scriptName = "sprite_" + DrawUtil.readString(reader);
                    vector.addElement(scriptName);
                    Behavior behaviorScript = ResourceCache.getSprite(DrawUtil.readString(reader));
                    UnitQueue commandQueue = DrawUtil.readUnitQueue(reader);
                    byte flags = reader.readByte();
                    Object[] commands = DrawUtil.readObjects(reader);
                    byte frameHeight = (byte) reader.readUnsignedByte();
                    Actor actor = new Actor(actorType, actorName, posX, posY, kind, frameOffset, dirCode, stepCode, animation, scriptName, behaviorScript, commandQueue, flags, commands, frameHeight);
                    actor.setFrameData(playState.mapWidth, playState.mapHeight, playState.collisionLayer);
                    playState.actors.addElement(actor);
                }
                vector.addElement(playState.canvas.scriptScene.spriteName);
                // Needs at least one party unit. The player gets the "manual" behavior, the
                // pattern named by lastSpriteName and the saved sprite name.
                Actor player = new Actor(0, ((Unit) playState.canvas.scriptScene.activeActors.elementAt(0)).name, tileX, tileY, (byte) direction, (byte) 0,
                        playState.canvas.scriptScene.speedLevel, (byte) 2, ResourceCache.getAnimation(DrawUtil.lastSpriteName), playState.canvas.scriptScene.spriteName,
                        ResourceCache.getSprite("manual"), null, (byte) 0, null, DrawUtil.spriteHeight);
                player.setFrameData(playState.mapWidth, playState.mapHeight, playState.collisionLayer);
                player.startX = (short) startX;
                player.startY = (short) startY;
                playState.actors.addElement(player);
                playState.focusActor = player;
                playState.initActors();
                reader.close();
                // Removes cached images that are not in vector. i-- offsets the shift after each
                // removal.
                for (int i = 0; i < playState.loadedImages.size(); i++) {
                    if (vector.indexOf(playState.loadedImages.elementAt(i)) == -1) {
                        ResourceCache.removeImage((String) playState.loadedImages.elementAt(i));
                        playState.loadedImages.removeElementAt(i--);
                    }
                }
                System.gc();
                for (int i = 0; i < vector.size(); i++) {
                    String name = (String) vector.elementAt(i);
                    if (name.indexOf("mappic") >= 0) {
                        ResourceCache.loadImageFrames(name, DrawUtil.tileSize, DrawUtil.tileSize);
                    }
                    if (playState.loadedImages.indexOf(name) == -1) {
                        playState.loadedImages.addElement(name);
                    }
                }
                // Loads the frames of every actor, the new player included, by its sprite name.
                for (int i = 0; i < playState.actors.size(); i++) {
                    Actor actor = (Actor) playState.actors.elementAt(i);
                    ResourceCache.loadImageFrames(actor.name, DrawUtil.cellSize, actor.layer);
                }
                vector.removeAllElements();
                playState.refresh();
                playState.dirty = true;
                playState.bufferIndex = 0;
                // Clears the first buffer to black so no tiles from the previous map remain.
                if (playState.buffers != null) {
                    playState.buffers[playState.bufferIndex].setColor(0);
                    playState.buffers[playState.bufferIndex].setClip(0, 0, 240, 320);
                    playState.buffers[playState.bufferIndex].fillRect(0, 0, 240, 320);
                }
                playState.canvas.setBusy(false);
            } catch (Exception exception) {
            }
            this.sceneBlocked = false;
            if (this.canvas.sceneState.enterScript != null) {
                enqueueCommands(this.canvas.sceneState.enterScript, true);
            }
            DrawUtil.reader = null;
            Input.clear();
            System.gc();
            Thread.yield();
            this.canvas.setBusy(false);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Hides the current screen and shows states[newState]. busy stays set meanwhile, so update and
     * paint skip the screen. The spinner is suppressed when either state is 1 or 2. Leaving the
     * scene for battle plays transition 3. A bad index throws, and the finally block still clears
     * both busy flags.
     */
    public final void switchState(int newState) {
        this.busy = true;
        try {
            this.lastState = newState;
            if (this.lastState != 1 && this.lastState != 2 && this.activeState != 1 && this.activeState != 2) {
                this.canvas.setBusy(true);
            }
            Thread.sleep(30L);
            if (this.activeState != -1 && this.currentScreen != null) {
                this.currentScreen.onHide();
            }
            if (this.activeState == 4 && newState == 3) {
                triggerTransition(3);
            }
            this.activeState = newState;
            this.currentScreen = (Screen) this.states.elementAt(newState);
            if (this.currentScreen != null) {
                this.currentScreen.onShow();
            }
        } catch (Exception ex) {
            return;
        } finally {
            Input.clear();
            this.busy = false;
            this.canvas.setBusy(false);
        }
    }

    /**
     * Field layout is id, name, x, y, kind, frameOffset, dirCode, stepCode, pattern, sprite,
     * behavior, queue slot, flags, command slot and an optional frame height that defaults to 24.
     * Slot -1 or an empty slot gives null. Returns false only when the actor got a command queue;
     * a parse failure returns true.
     */
    private boolean addSprite(String[] command) {
        try {
            int actorId = Integer.parseInt(command[1]);
            String actorName = command[2];
            int x = Integer.parseInt(command[3]);
            int y = Integer.parseInt(command[4]);
            byte kind = (byte) Integer.parseInt(command[5]);
            byte frameOffset = (byte) Integer.parseInt(command[6]);
            byte dirCode = (byte) Integer.parseInt(command[7]);
            byte stepCode = (byte) Integer.parseInt(command[8]);
            PatternTable animation = ResourceCache.getAnimation(command[9]);
            String scriptName = "sprite_" + command[10];
            Behavior behaviorScript = ResourceCache.getSprite(command[11]);
            UnitQueue commandQueue;
            if (Integer.parseInt(command[12]) != (-1) && this.variables[Integer.parseInt(command[12])] != null) {
                commandQueue = (UnitQueue) this.variables[Integer.parseInt(command[12])];
            } else {
                commandQueue = null;
            }
            byte flags = (byte) Integer.parseInt(command[13]);
            Object[] commands;
            if (Integer.parseInt(command[14]) != (-1) && this.variables[Integer.parseInt(command[14])] != null) {
                commands = (Object[]) this.variables[Integer.parseInt(command[14])];
            } else {
                commands = null;
            }
            byte frameHeight = 24;
            if (command.length == 16 && command[15] != null) {
                frameHeight = (byte) Integer.parseInt(command[15]);
            }
            this.canvas.sceneState.loadedImages.addElement(scriptName);
            ResourceCache.loadImageFrames(scriptName, DrawUtil.cellSize, frameHeight);
            Actor actor = new Actor(actorId, actorName, x, y, kind, frameOffset, dirCode, stepCode, animation, scriptName, behaviorScript, commandQueue, flags, commands, frameHeight);
            actor.setFrameData(this.canvas.sceneState.mapWidth, this.canvas.sceneState.mapHeight, this.canvas.sceneState.collisionLayer);
            SceneState scene = this.canvas.sceneState;
            if (scene.actors.indexOf(actor) < 0) {
                scene.actors.addElement(actor);
            }
            return commandQueue == null;
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Uses the default text speed from DrawUtil.
     */
    public final void showMessage(int speaker, String text, String choices, boolean isCommand) {
        showMessageAt(speaker, text, choices, isCommand, DrawUtil.textSpeedDefault);
    }

    /**
     * Fills the shared Session only when no box is active; otherwise just hasPendingText is set.
     * Speakers 0 and above show the actor label, -1 is framed and unnamed, and -2 has no frame.
     * Command boxes are centered and sized to the text, while dialogs use the bottom box or the
     * custom layout.
     */
    private void showMessageAt(final int speakerId, String text, String choices, boolean isCommand, int duration) {
        String speakerName = null;
        Actor actor = this.canvas.sceneState.scriptActor(speakerId);
        if (actor != null && speakerId >= 0) {
            speakerName = actor.label;
        }
        Session box = this.session;
        boolean framed = speakerId != -2;
        if (!box.active) {
            if (!box.hasPortrait) {
                box.screen.activeEvents++;
            }
            box.screen.eventDepth++;
            box.speakerId = speakerId;
            box.showFrame = framed;
            box.speaker = speakerName;
            box.text = text;
            box.choices = choices;
            box.isCommand = isCommand;
            box.finished = false;
            box.lineCount = 1;
            int index = 0;
            StringBuffer buffer = new StringBuffer();
            buffer.append(text);
            // replace every "$$<number>" with an entry name or an actor label
            while (true) {
                box.text = buffer.toString();
                if ((index = box.text.indexOf("$$", index)) == -1) {
                    break;
                }
                String number;
                if ((number = DrawUtil.numberAt(box.text, index + 2)).length() > 0) {
                    buffer.delete(index, index + (number.length() + 2));
                    int id;
                    String name;
                    if ((id = Integer.parseInt(number)) > 0) {
                        name = ResourceCache.getEntry(id).name;
                    } else {
                        name = box.screen.canvas.sceneState.scriptActor(-id).label;
                    }
                    buffer.insert(index, name);
                }
            }
            // Checks only the first backslash-n pair, so a command box has at most two lines. The
            // widths use the text before substitution.
            if (isCommand) {
                int i;
                for (i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                        box.lineCount++;
                        break;
                    }
                }
                if (box.lineCount > 1) {
                    int secondWidth = DrawUtil.textWidth(text.substring(i + 2, text.length()));
                    box.lineWidth = DrawUtil.textWidth(text.substring(0, i));
                    // A positive width is the narrower second line, used to center wrapped lines.
                    // A negative value is the first line's width, used to center the first line.
                    // Widths 100 and 60 give 60, while 60 and 100 give -60.
                    box.lineWidth = secondWidth < box.lineWidth ? secondWidth : -box.lineWidth;
                } else {
                    box.lineWidth = DrawUtil.textWidth(text);
                }
            }
            // A duration of 0 falls back to the default text speed.
            box.duration = duration == 0 ? DrawUtil.textSpeedDefault : duration;
            box.typing = true;
            box.active = true;
            box.elapsed = 0;
            box.textLength = 0;
            box.pageStart = 0;
            box.textLength = box.text.length();
            if (choices != null) {
                box.cursor = ResourceCache.getImage("system_9");
            }
            // Command box: a text width of 100 gives a 105-wide box at x 67, and two lines give
            // height 40 at y 140.
            if (isCommand) {
                box.boxWidth = DrawUtil.textWidth(text) + 5;
                box.boxHeight = 17 * box.lineCount + 6;
                box.boxX = (240 - box.boxWidth) / 2;
                box.boxY = (320 - box.boxHeight) / 2;
                box.textLength = box.text.length();
            } else {
                // Standard box: three lines give height 61 at y 258, right above the bottom edge.
                // Custom layout uses the custom values when positive, else the defaults.
                box.boxWidth = 239;
                if (!box.customLayout) {
                    box.lines = 3;
                } else {
                    box.lines = (byte) (box.customLines > 0 ? box.customLines : DrawUtil.boxLinesDefault);
                }
                box.boxHeight = 17 * box.lines + 10;
                box.boxX = 0;
                if (!box.customLayout) {
                    box.boxY = 320 - box.boxHeight - 1;
                } else {
                    box.boxX = box.customX > 0 ? box.customX : DrawUtil.boxXDefault;
                    box.boxY = box.customY > 0 ? box.customY : DrawUtil.boxYDefault;
                }
            }
            // One more than the number of '|' separators; counting stops once it passes 4, so
            // "Yes|No" gives 2.
            if (choices != null) {
                box.choiceCount = 1;
                box.selected = 0;
                for (int i = 0; i < choices.length(); i++) {
                    if (choices.charAt(i) == '|') {
                        box.choiceCount++;
                        if (box.choiceCount > 4) {
                            break;
                        }
                    }
                }
            }
        }
        this.hasPendingText = true;
    }

    /**
     * Writes the game state into one slot of the "record" store; the write order must match
     * loadFromSlot's read order exactly. Saving is refused when the scene forbids it without
     * force, or when the player stands on an NPC start position. Any failure closes the store and
     * returns false.
     */
    public final boolean saveToSlot(int slot, boolean force) {
        Actor player = this.canvas.sceneState.scriptActor(0);
        if (!this.canvas.sceneState.saveAllowed && !force) {
            return false;
        }
        if (this.canvas.sceneState.npcPositions != null) {
            for (int j = 0; j < this.canvas.sceneState.npcPositions.length / 2; j++) {
                if (player.tileX == this.canvas.sceneState.npcPositions[j << 1]
                        && player.tileY == this.canvas.sceneState.npcPositions[(j << 1) + 1]) {
                    return false;
                }
            }
        }
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(bytesOut);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("record", true);
            for (int j = 0; j < DrawUtil.flags.length; j++) {
                writer.writeInt(DrawUtil.flags[j]);
            }
            writer.writeInt(this.activeActors.size());
            for (int j = 0; j < this.activeActors.size(); j++) {
                Unit unit = (Unit) this.activeActors.elementAt(j);
                writer.writeInt(unit.id);
                unit.writeTo(writer);
            }
            writer.writeInt(this.inactiveActors.size());
            for (int j = 0; j < this.inactiveActors.size(); j++) {
                Unit unit = (Unit) this.inactiveActors.elementAt(j);
                writer.writeInt(unit.id);
                unit.writeTo(writer);
            }
            ResourceCache.writeFlags(writer);
            ResourceCache.writeStock(writer);
            writer.writeInt(this.money);
            writer.writeUTF(DrawUtil.lastSpriteName);
            writer.writeUTF(this.spriteName);
            writer.writeByte(this.speedLevel);
            writer.writeInt(this.canvas.sceneState.sceneId);
            writer.writeInt(player.tileX);
            writer.writeInt(player.tileY);
            writer.writeInt(player.startX);
            writer.writeInt(player.startY);
            writer.writeInt(player.direction);
            writer.writeInt(this.canvas.sceneState.encounterSteps);
            writer.writeInt(DrawUtil.skipTurns);
            writer.writeByte(DrawUtil.cameraX);
            writer.writeByte(DrawUtil.cameraY);
            writer.writeInt(this.textDelay);
            writer.writeBoolean(this.autoPlay);
            // With more than two records the slot is overwritten in place. Otherwise records 1 to
            // 5 are added, and slots other than this one get a 4-byte placeholder that
            // loadFromSlot treats as empty.
            if (store.getNumRecords() > 2) {
                store.setRecord(slot, bytesOut.toByteArray(), 0, bytesOut.toByteArray().length);
            } else {
                for (int j = 1; j < 6; j++) {
                    if (j == slot) {
                        store.addRecord(bytesOut.toByteArray(), 0, bytesOut.toByteArray().length);
                    } else {
                        store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                    }
                }
            }
            bytesOut.close();
            store.closeRecordStore();
            // Marks that saved data now exists.
            DrawUtil.setLoaded(true);
        } catch (Exception exception) {
            try {
                store.closeRecordStore();
            } catch (Exception notOpen) {
            }
            return false;
        }
        return true;
    }

    /**
     * Restores a slot written by saveToSlot, then loads its scene and enters state 4. A record of
     * 4 bytes or less counts as empty. A stored unit count of 0 keeps the current list, and
     * encounterSteps is applied only after loadScene and switchState have run.
     */
    public final boolean loadFromSlot(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("record", false);
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(store.getRecord(slot));
            DataInputStream reader = new DataInputStream(bytesIn);
            if (bytesIn.available() <= 4) {
                store.closeRecordStore();
                return false;
            }
            for (int j = 0; j < DrawUtil.flags.length; j++) {
                DrawUtil.flags[j] = reader.readInt();
            }
            int count = reader.readInt();
            if (count > 0) {
                System.gc();
                this.activeActors.removeAllElements();
                for (int j = 0; j < count; j++) {
                    Unit unit = new Unit(reader.readInt(), false);
                    unit.readFrom(reader);
                    this.activeActors.addElement(unit);
                }
            }
            count = reader.readInt();
            if (count > 0) {
                System.gc();
                this.inactiveActors.removeAllElements();
                for (int j = 0; j < count; j++) {
                    Unit unit = new Unit(reader.readInt(), false);
                    unit.readFrom(reader);
                    this.inactiveActors.addElement(unit);
                }
            }
            ResourceCache.readFlagStates(reader);
            ResourceCache.readStock(reader);
            this.money = reader.readInt();
            DrawUtil.lastSpriteName = null;
            DrawUtil.lastSpriteName = reader.readUTF();
            this.spriteName = reader.readUTF();
            this.speedLevel = reader.readByte();
            int mapId = reader.readInt();
            int playerX = reader.readInt();
            int playerY = reader.readInt();
            int startX = reader.readInt();
            int startY = reader.readInt();
            int direction = reader.readInt();
            int encounterSteps = reader.readInt();
            DrawUtil.skipTurns = reader.readInt();
            DrawUtil.cameraX = reader.readByte();
            DrawUtil.cameraY = reader.readByte();
            this.textDelay = reader.readInt();
            this.autoPlay = reader.readBoolean();
            bytesIn.close();
            store.closeRecordStore();
            System.gc();
            loadScene(mapId, playerX, playerY, startX, startY, direction);
            System.gc();
            switchState(4);
            this.canvas.sceneState.encounterSteps = encounterSteps;
            return true;
        } catch (Exception exception) {
            // On any failure the step counter is reset. The close is guarded, since store may be
            // null when opening failed.
            this.canvas.sceneState.encounterSteps = 0;
            try {
                store.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }
        return false;
    }

    /**
     * Starts an interaction with an actor that has userData. The refreshing guard stays set until
     * update next runs the script, so repeated calls in between do nothing.
     */
    public final void talkTo(int actorId, int direction) {
        if (this.refreshing) {
            return;
        }
        this.refreshing = true;
        Actor actor = this.canvas.sceneState.scriptActor(actorId);
        if (actor == null || actor.userData == null || actor.userData.length <= 0) {
            this.refreshing = false;
        } else {
            actor.interact((byte) direction);
        }
    }

    public final void refreshScene() {
        this.canvas.sceneState.refresh();
    }

    /**
     * Queues the script of the first trigger found at (x, y) behind any queued commands and runs
     * the script at once. Returns whether any command executed, including ones that were already
     * queued, and clears input in that case. No trigger means null, which enqueueCommands ignores.
     */
    public final boolean runTriggerAt(int x, int y) {
        SceneState scene = this.canvas.sceneState;
        Object[] command = null;
        search:
        {
            if (scene.triggers != null) {
                for (int i = 0; i < scene.triggers.length; i++) {
                    Trigger trigger = (Trigger) scene.triggers[i];
                    for (int j = 0; j < trigger.positions.length; j++) {
                        short[] position = (short[]) trigger.positions[j];
                        if (position[0] == x && position[1] == y) {
                            command = trigger.script;
                            break search;
                        }
                    }
                }
            }
        }
        enqueueCommands(command, false);
        this.commandExecuted = false;
        runScript();
        if (this.commandExecuted) {
            Input.clear();
            return true;
        }
        return false;
    }

    /**
     * Counts down skipTurns first, then encounterSteps. When the value before decrement was
     * negative, it builds a battle command with one to three enemies from the scene's weighted
     * table and queues it at the end.
     */
    public final void tickRandomFight() {
        SceneState scene;
        if ((scene = this.canvas.sceneState).encounterTable != null && scene.canvas.scriptScene.autoPlay) {
            if (DrawUtil.skipTurns > 0) {
                DrawUtil.skipTurns--;
                return;
            }
            if (scene.encounterSteps-- < 0) {
                scene.refresh();
                int encounterCount = DrawUtil.randomInt(3) + 1;
                int[] candidates = new int[scene.encounterChances.length + 1];
                String[] command = new String[encounterCount + 5];
                command[0] = "fight";
                command[1] = "1";
                command[2] = "1";
                command[3] = String.valueOf(scene.encounterTable[0]);
                command[4] = String.valueOf(encounterCount);
                for (int encounterIndex = 0; encounterIndex < encounterCount; encounterIndex++) {
                    // The roll range shrinks with party size: 100 for one enemy, 80 for two, 60
                    // for three. Every entry whose running sum exceeds the roll is a candidate,
                    // and one is picked at random. With sums [30,80], a roll of 50 allows only
                    // entry 1.
                    int chance = DrawUtil.randomInt(120 - encounterCount * 20);
                    int count = 0;
                    for (int i = 0; i < scene.encounterChances.length; i++) {
                        if (chance < scene.encounterChances[i]) {
                            candidates[count] = i;
                            count++;
                        }
                    }
                    int select = 0;
                    if (count > 1) {
                        select = DrawUtil.randomInt(count);
                    }
                    // With no candidate, candidates[0] keeps its default of 0, so entry 0's enemy
                    // is used.
                    command[encounterIndex + 5] = String.valueOf(scene.encounterTable[(candidates[select] << 1) + 1]);
                }
                Input.clear();
                scene.canvas.scriptScene.enqueueCommands(command, false);
            }
        }
    }

    /**
     * Copies getStat(2, 3) into stat 3 and getStat(4, 3) into stat 5.
     */
    public static void healFully(Unit unit) {
        unit.setStat(3, 0, unit.getStat(2, 3), true);
        unit.setStat(5, 0, unit.getStat(4, 3), true);
    }

    /**
     * The check guards against int overflow. levelsToGain works out to one, so a single gainLevel
     * runs with the step difference as experience before the unit is healed.
     */
    public final void levelUpActor(Unit actor) {
        int currentLevel;
        if ((currentLevel = actor.getStat(0, 0) + 1) < actor.getStat(0, 0)) {
            return;
        }
        int requiredKills = DrawUtil.getStepSize(currentLevel) - DrawUtil.getStepSize(currentLevel + 1);
        for (int levelsToGain = currentLevel - actor.getStat(0, 0), i = 0; i < levelsToGain; i++) {
            gainLevel(actor, requiredKills);
        }
        healFully(actor);
    }

    /**
     * Refuses past level 50; for example, 49 may still go up and 50 may not. It applies the class
     * growth from statTable and the four rates at (classId - 1) * 4. Then every map entry matching
     * the unit's id and resulting level teaches a skill (kind 0) or adds an item (kind 1).
     */
    public final boolean gainLevel(Unit unit, int experience) {
        if (unit.getStat(0, 0) + 1 > 50) {
            return false;
        }
        unit.setStat(0, 0, 1, false);
        unit.setStat(1, 0, Math.abs(experience), true);
        unit.setStat(2, 3, DrawUtil.statTable[unit.classId][0], false);
        unit.setStat(4, 3, DrawUtil.statTable[unit.classId][1], false);
        unit.setStat(6, 0, DrawUtil.rates[(unit.classId - 1) << 2], false);
        unit.setStat(7, 0, DrawUtil.rates[((unit.classId - 1) << 2) + 1], false);
        unit.setStat(8, 0, DrawUtil.rates[((unit.classId - 1) << 2) + 2], false);
        unit.setStat(9, 0, DrawUtil.rates[((unit.classId - 1) << 2) + 3], false);
        for (int i = 0; i < DrawUtil.mapEntries.size(); i++) {
            int[] mapEntry = (int[]) DrawUtil.mapEntries.elementAt(i);
            if (mapEntry != null && unit.getStat(0, 0) == mapEntry[2] && unit.id == mapEntry[3]) {
                switch (mapEntry[1]) {
                    case 0:
                        learnSkill(unit.id, mapEntry[0]);
                        break;
                    case 1:
                        ResourceCache.addStock(mapEntry[0], 1);
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Runs once per frame. A pending payment is only polled, and everything else waits. After
     * that, money is clamped, the script runs when nothing is waiting, scene input follows
     * eventDepth, then come the shake, the current screen, the transition and the dialog box.
     */
    public final void update() {
        if (this.waitingPayment) {
            String[] result = this.smsBilling.result;
            if (result != null && result[0] != null) {
                int status = Integer.parseInt(result[0]);
                switch (status) {
                    case 2:
                    case 3:
                        this.waitingPayment = false;
                        this.activeEvents--;
                        this.eventDepth--;
                        // Status "2" sets resultCode 1 and, when billingFlag is set, marks the
                        // item paid and saves. Status "3" sets 0. Both release the counters raised
                        // when the payment started.
                        if (status == 2) {
                            this.resultCode = 1;
                            if (this.billingFlag) {
                                DrawUtil.varTable[this.billingId] = 1;
                                DrawUtil.saveGame(true);
                            }
                        } else {
                            this.resultCode = 0;
                        }
                        this.canvas.setPaused(false);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        if (this.money > 99999) {
            this.money = 99999;
        }
        if (this.money < 0) {
            this.money = 0;
        }
        this.hasPendingText = this.activeEvents > 0;
        // With waitCounter 3, the script runs on the third update, when the counter reaches 0.
        if (this.waitCounter > 0) {
            this.waitCounter--;
        }
        if (!this.hasPendingText && this.waitCounter == 0 && this.scriptStack.list.size() > 0) {
            this.refreshing = false;
            runScript();
        }
        if (this.eventDepth > 0 && !this.sceneBlocked) {
            this.canvas.sceneState.setEnabled(false);
            this.sceneBlocked = true;
        }
        if (this.eventDepth == 0 && this.sceneBlocked) {
            this.canvas.sceneState.setEnabled(true);
            this.sceneBlocked = false;
        }
        if (this.shaking) {
            this.shakeX = DrawUtil.randomShake();
            this.shakeY = DrawUtil.randomShake();
        }
        if (this.activeState != -1 && !this.busy && this.currentScreen != null) {
            this.currentScreen.update();
        }
        SlideTransition fade;
        // Steps the transition. Types 0 and 1 change the iris size by 16, 2 and 3 move the wipe
        // band by 24, and 5 moves the letterbox bars by 4 toward the target. Type 7 moves the
        // light value by size per frame until it reaches the target.
        if ((fade = this.transition).busy) {
            switch (fade.type) {
                case 0:
                    fade.size -= 16;
                    break;
                case 1:
                    fade.size += 16;
                    break;
                case 2:
                    fade.to += 24;
                    break;
                case 3:
                    fade.from += 24;
                    break;
                case 5:
                    if (fade.from == 1) {
                        if (fade.size <= fade.to) {
                            fade.size += 4;
                        }
                        break;
                    }
                    if (fade.size >= 0) {
                        fade.size -= 4;
                    }
                    break;
                case 7:
                    if (fade.done != 1) {
                        int reached;
                        // Direction 0 ends when to >= from, and direction 1 when to <= from, which
                        // also sets lit. For example, from 100 toward 40 with size 20 goes 80, 60,
                        // 40.
                        if ((reached = fade.to >= fade.from && fade.direction == 0 ? 1 : fade.to <= fade.from && fade.direction == 1 ? 2 : 0) == 1) {
                            fade.done = 1;
                        } else if (reached == 2) {
                            fade.canvas.sceneState.lit = true;
                            fade.done = 1;
                        }
                        if (fade.done != 1) {
                            if (fade.direction == 0) {
                                fade.from -= fade.size;
                                if (fade.from < fade.to) {
                                    fade.from = fade.to;
                                }
                                break;
                            }
                            fade.from += fade.size;
                            if (fade.from > fade.to) {
                                fade.from = fade.to;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // After durations[type] ticks each type checks its end condition and clears busy.
            // paint then resets the type and releases the counters.
            if (fade.type != -1 && fade.ticks++ >= fade.durations[fade.type]) {
                switch (fade.type) {
                    case 0:
                        if (fade.size >= 16) {
                            break;
                        }
                        fade.busy = false;
                        break;
                    case 5:
                        if (fade.size < fade.to && fade.from == 1) {
                            break;
                        }
                        if (fade.size >= fade.to && fade.from == 1) {
                            fade.canvas.sceneState.letterboxed = true;
                        }
                        if (fade.size > 0 && fade.from == 0) {
                            break;
                        }
                        fade.busy = false;
                        break;
                    case 7:
                        if (fade.done != 0) {
                            // Stores the target as the new lightLevel; 0 means unlit.
                            if ((DrawUtil.lightLevel = fade.to) == 0) {
                                fade.canvas.sceneState.lit = false;
                                fade.busy = false;
                                break;
                            }
                            fade.canvas.sceneState.lit = true;
                            fade.busy = false;
                        }
                        break;
                    default:
                        fade.busy = false;
                        break;
                }
            }
        }
        Session box;
        // While typing is on, elapsed restarts at 0. After typing, a command box finishes on its
        // own after duration frames. Finishing stores the selection in pendingChoice and
        // resultCode and releases the counters, with activeEvents only for a box without portrait,
        // as in showMessageAt.
        if ((box = this.session).active) {
            if (!box.typing) {
                if (box.isCommand && ++box.elapsed > box.duration) {
                    box.finished = true;
                }
                if (box.finished) {
                    if (box.choices != null) {
                        box.screen.pendingChoice = box.selected;
                        box.screen.resultCode = box.selected;
                        box.cursor = null;
                    }
                    box.active = false;
                    if (!box.hasPortrait) {
                        box.screen.activeEvents--;
                    }
                    box.screen.eventDepth--;
                }
            } else {
                box.elapsed = 0;
            }
            box.frame++;
        }
    }

    /**
     * Key routing: a payment wait swallows keys, and the popup handles its own selection.
     * Otherwise the key goes to the current screen, then to the dialog box for paging and
     * choosing.
     */
    public final void onKey(int keyCode) {
        int action = this.keyAction(keyCode);
        if (this.waitingPayment) {
            Input.clear();
            return;
        }
        if (DrawUtil.popupState == 1) {
            // Actions 1 and 6 toggle popupIndex between 0 and 1 with wraparound. Action 21
            // confirms with resultCode 1, action 22 cancels with 0, and both close the popup and
            // release its counters.
            if (action == 1) {
                DrawUtil.popupIndex -= 1;
                if (DrawUtil.popupIndex < 0) {
                    DrawUtil.popupIndex = 1;
                }
            }
            if (action == 6) {
                DrawUtil.popupIndex += 1;
                if (DrawUtil.popupIndex > 1) {
                    DrawUtil.popupIndex = 0;
                }
            }
            if (action == 21) {
                DrawUtil.popupState = 0;
                this.resultCode = 1;
                this.menuButtons = null;
                this.menuFrame = null;
                this.activeEvents--;
                this.eventDepth--;
            }
            if (action == 22) {
                DrawUtil.popupState = 0;
                this.resultCode = 0;
                this.menuButtons = null;
                this.menuFrame = null;
                this.activeEvents--;
                this.eventDepth--;
            }
            return;
        }

        if (this.activeState == -1 || this.busy || this.currentScreen == null) return;
        Input.clear();
        Input.setKey(true, action);
        this.currentScreen.onKey(keyCode);
        if (this.session.active && !this.session.typing && !this.session.isCommand) {
            // Paging: the next page starts where drawing stopped, and the box finishes once
            // textLength covers the whole text.
            if (action == Canvas.FIRE || action == 21) {
                this.session.typing = true;
                this.session.pageStart = this.session.textLength;
                if (this.session.textLength >= this.session.text.length()) {
                    this.session.finished = true;
                }
                Input.clear();
                return;
            }
            // LEFT and RIGHT move the choice with wraparound; with 3 choices, LEFT from 0 selects
            // 2.
            if (this.session.choices != null) {
                if (action == Canvas.LEFT) {
                    this.session.selected--;
                    if (this.session.selected < 0) {
                        this.session.selected = this.session.choiceCount - 1;
                    }
                    Input.clear();
                }
                if (action == Canvas.RIGHT) {
                    this.session.selected++;
                    if (this.session.selected >= this.session.choiceCount) {
                        this.session.selected = 0;
                    }
                    Input.clear();
                }
            }
        }
    }

    public final void onKeyRelease(int keyCode) {
        if (DrawUtil.popupState == 1) {
            return;
        }
        if (this.activeState == -1 || this.busy || this.currentScreen == null) {
            return;
        }
        Input.clear();
        Input.setKey(false, this.keyAction(keyCode));
        this.currentScreen.onKeyRelease(keyCode);
    }

    public final void onPause() {
        Input.clear();
    }

    public final void onResume() {
        if (this.canvas.sceneState != null) {
            this.canvas.sceneState.dirty = true;
        }
        Input.clear();
    }

    /**
     * Draws the popup alone while it is open. Otherwise it draws the current screen, shaken except
     * in states 1 and 3, then the transition overlay, then the dialog box.
     */
    public final void paint(Graphics graphics) {
        if (this.waitingPayment) {
            graphics.setFont(this.smsBilling.font);
            return;
        }
        if (DrawUtil.popupState == 1) {
            graphics.setClip(0, 0, 240, 320);
            this.popupMenu.paint(graphics);
            // menuFrame is cut into six equal strips. With a strip height of 20 and 3 text lines,
            // point is 55 and the buttons start at y 147.
            int bSelect = (240 - this.menuFrame.getWidth()) / 2;
            int point = this.popupMenu.lineCount * 17 + 4;
            int height = this.menuFrame.getHeight() / 6;
            int bhei = point + (320 - point - (height << 2)) / 2;
            if (DrawUtil.popupIndex == 0) {
                DrawUtil.drawImage(graphics, this.menuFrame, bSelect, bhei, 0, height,
                        this.menuFrame.getWidth(), height);
                DrawUtil.drawImage(graphics, this.menuFrame, bSelect, bhei + (height + 1), 0,
                        height * (2 + DrawUtil.popupIndex), this.menuFrame.getWidth(), height);
            } else {
                DrawUtil.drawImage(graphics, this.menuFrame, bSelect, bhei, 0, 0,
                        this.menuFrame.getWidth(), height);
                DrawUtil.drawImage(graphics, this.menuFrame, bSelect, bhei + (height + 1), 0,
                        height * 3, this.menuFrame.getWidth(), height);
            }
            int bop = bhei + height * DrawUtil.popupIndex + 1;
            graphics.setColor(255, 0, 0);
            graphics.fillRect(bSelect, bop + (height - 4) / 2, 6, 4);
            DrawUtil.drawArrow(graphics, bSelect + 6, bop + (height - 4) / 2 - 1, 4, 5, 1);
            DrawUtil.drawArrow(graphics, bSelect + 6, bop + (height - 4) / 2 + 3 + 2 - 1, 4, 5, 2);

            DrawUtil.drawImage(graphics, this.menuFrame, bSelect, bhei + ((height + 1) << 1), 0, height << 2, this.menuFrame.getWidth(), height);
            DrawUtil.drawImage(graphics, this.menuFrame, bSelect, bhei + (height + 1) * 3, 0, height * 5, this.menuFrame.getWidth(), height);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(this.menuButtons[0], 0, (320 - this.menuButtons[0].getHeight()), 20);
            graphics.drawImage(this.menuButtons[1], (240 - this.menuButtons[1].getWidth()), (320 - this.menuButtons[1].getHeight()), 20);
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (this.shaking && this.activeState != 1 && this.activeState != 3) {
            graphics.translate(this.shakeX, this.shakeY);
        }
        try {
            if (this.activeState != -1 && !this.busy && this.currentScreen != null) {
                this.currentScreen.paint(graphics);
            }
        } catch (Exception exception) {
        }
        if (this.shaking) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        }
        SlideTransition transition = this.transition;
        Graphics g = graphics;
        // Types 0 and 1 draw either DrawUtil.drawSlide or four black rectangles leaving a square
        // hole of half-size size around (from, to). Types 2 and 3 fill the band between from and
        // to. Type 4 is a black screen with a caption, 5 draws letterbox bars and 7 a tinted layer
        // while unlit.
        if (transition.type != -1) {
            g.setColor(0);
            switch (transition.type) {
                case 0:
                case 1:
                    if (DrawUtil.transitionStyle == 1) {
                        if (transition.type == 0) {
                            DrawUtil.drawSlide(g, transition.ticks);
                            break;
                        }
                        DrawUtil.drawSlide(g, transition.durations[1] - transition.ticks);
                        break;
                    }
                    g.fillRect(0, 0, transition.from - transition.size, 320);
                    g.fillRect(transition.from + transition.size, 0, 240 - transition.from - transition.size, 320);
                    g.fillRect(transition.from - transition.size, 0, transition.size << 1, transition.to - transition.size);
                    g.fillRect(transition.from - transition.size, transition.to + transition.size, transition.size << 1, 320 - transition.to - transition.size);
                    break;
                case 2:
                case 3:
                    g.fillRect(0, transition.from, 240, transition.to - transition.from);
                    break;
                case 4:
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(255, 255, 255);
                    g.drawString(DrawUtil.menuTexts[0], (240 - DrawUtil.textWidth(DrawUtil.menuTexts[0])) / 2, 152, 0);
                    break;
                case 5:
                    g.fillRect(0, 0, 240, transition.size);
                    g.fillRect(0, 320 - transition.size, 240, transition.size);
                    break;
                case 7:
                    if (!transition.canvas.sceneState.lit) {
                        g.setColor(DrawUtil.lightColor[0], DrawUtil.lightColor[1], DrawUtil.lightColor[2]);
                        DrawUtil.drawSlide(g, transition.from);
                    }
                    break;
                default:
                    break;
            }
            // A finished transition is cleared here rather than in update, so its counters are
            // released only after a paint.
            if (!transition.busy) {
                transition.type = -1;
                transition.canvas.scriptScene.activeEvents--;
                transition.canvas.scriptScene.eventDepth--;
            }
        }
        Session session = this.session;
        Graphics g2 = graphics;
        try {
            if (!session.active) {
                return;
            }
            g2.setClip(0, 0, 240, 320);
            if (session.showFrame && !session.customLayout) {
                DrawUtil.drawBox(g2, session.boxX, session.boxY, session.boxWidth, session.boxHeight, DrawUtil.colors);
            }
            g2.setColor(DrawUtil.textColor);
            int lineIndex = 0;
            int x;
            // A negative lineWidth centers the first line; otherwise text starts 3 pixels inside
            // the box.
            if (session.lineCount > 1 && session.lineWidth < 0) {
                x = session.boxX + (session.boxWidth - -session.lineWidth) / 2;
            } else {
                x = session.boxX + 3;
            }
            int y = session.boxY + 2;
            if (session.speakerId == 0) {
                TiledImage head = ResourceCache.getImage("say_head");
                g2.setClip(0, 0, 240, 320);
                if (head != null) {
                    head.draw(g2, x, y - head.getTileHeight() - 3);
                }
            }
            // The speaker name and a full-width colon appear only on the first page.
            if (session.pageStart == 0 && session.speaker != null) {
                g2.setColor(DrawUtil.accentColor);
                DrawUtil.drawText(g2, session.speaker, x, y + 1);
                int nameEnd = x + DrawUtil.textWidth(session.speaker);
                DrawUtil.drawChar(g2, '\uff1a', nameEnd, y + 1, true);
                x = nameEnd + DrawUtil.charWidth('\uff1a');
                g2.setColor(DrawUtil.textColor);
            }
            // Escapes take two characters. '1', 'b' and 'c' set white, accent or text color, 'n'
            // pushes x past the wrap limit, and 'd' draws icon tile 0 of system_12, 13 pixels
            // wide. Only '"' goes on to be drawn. An escape at the end of the visible range
            // extends textLength so the pair is read whole.
            for (int i = 0; i < session.textLength; i++) {
                char c;
                if ((c = session.text.charAt(i)) == '\\') {
                    char code;
                    if ((code = session.text.charAt(i + 1)) == '1') {
                        g2.setColor(255, 255, 255);
                    } else if (code == 'b') {
                        g2.setColor(DrawUtil.accentColor);
                    } else if (code == 'c') {
                        g2.setColor(DrawUtil.textColor);
                    }
                    if (code == 'n' && i >= session.pageStart) {
                        x += 240;
                    } else if (code == 'd' && i >= session.pageStart) {
                        ResourceCache.getImage("system_12").drawTile(g2, 0, x, y + 3 + 2);
                        x += 13;
                        i++;
                        continue;
                    }
                    if (i >= session.textLength - 1) {
                        session.textLength++;
                    }
                    i++;
                    if (code != '"') {
                        continue;
                    }
                }
                // Command boxes wrap at boxX + boxWidth + 3, custom layouts at customMaxX or
                // maxXDefault (-1 means boxWidth - 10), and other boxes at boxWidth - 10. A
                // character wraps when x + 8 reaches the limit, so 239 wide wraps at x 221.
                if (i >= session.pageStart) {
                    int limit = 0;
                    if (session.isCommand) {
                        limit = session.boxWidth + session.boxX + 3;
                    } else if (session.customLayout) {
                        if ((limit = session.customMaxX > 0 ? session.customMaxX : DrawUtil.maxXDefault) == -1) {
                            limit = session.boxWidth - 6 - 4;
                        }
                    } else if (!session.isCommand) {
                        limit = session.boxWidth - 6 - 4;
                    }
                    if (x + 8 >= limit) {
                        lineIndex++;
                        // Page full: typing stops, and textLength marks where onKey starts the
                        // next page.
                        if (lineIndex >= session.lines) {
                            session.typing = false;
                            session.textLength = i;
                            break;
                        }
                        if (session.lineCount > 1 && session.lineWidth > 0) {
                            x = session.boxX + (session.boxWidth - session.lineWidth) / 2;
                        } else {
                            x = session.boxX + 3;
                        }
                        y += 17;
                    }
                    x += DrawUtil.drawChar(g2, c, x, y + 1, true);
                }
            }
            // While typing, textLength jumps to the full length, so the next paint shows the whole
            // page at once and then ends typing.
            if (session.typing) {
                if (session.textLength < session.text.length()) {
                    session.textLength = session.text.length();
                    return;
                }
                session.typing = false;
                return;
            }
            if (!session.typing && session.choices != null) {
                // Width adds a cursor slot plus 3 pixels per choice and the text width without the
                // separators. The row is centered at y 153.
                int width = session.choiceCount * (session.cursor.getTileWidth() + 3) + DrawUtil.textWidth(session.choices) - DrawUtil.textWidth("|") * (session.choiceCount - 1);
                int left = (240 - width) / 2;
                if (session.showFrame && !session.customLayout) {
                    DrawUtil.drawBox(g2, left, 153, width, 21, DrawUtil.colors);
                }
                int choiceX = left + (session.cursor.getTileWidth() + 1);
                int choiceIndex = 0;
                for (int i = 0; i < session.choices.length(); i++) {
                    char c;
                    if ((c = session.choices.charAt(i)) != '|') {
                        g2.setColor(DrawUtil.textColor);
                        DrawUtil.drawChar(g2, c, choiceX, 156, true);
                    }
                    if (c == '|') {
                        choiceIndex++;
                        choiceX += session.cursor.getTileWidth() + 3;
                    } else {
                        if (choiceIndex == session.selected) {
                            // The cursor sits left of the selected choice's first character and
                            // moves -2 to +1 pixels with frame % 4. Setting choiceIndex to 255
                            // keeps it from being drawn twice.
                            session.cursor.draw(g2, choiceX - session.cursor.getTileWidth() + session.frame % 4 - 2, 156);
                            choiceIndex = 255;
                        }
                        choiceX += DrawUtil.charWidth(c);
                    }
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws the loading screen and returns true only when loadingMode is nonzero and the busy icon
     * is loaded. Positive modes show a label with the icon to its left; negative ones center the
     * icon alone. The frame is loadingFrame % |mode|, so mode 4 on frame 10 shows tile 2, and
     * loadingFrame wraps after 127.
     */
    public final boolean isVisible(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (DrawUtil.loadingMode == 0 || DrawUtil.busyIcon == null) {
            return false;
        }
        int power = DrawUtil.loadingMode;
        int textX = (240 - DrawUtil.textWidth("读取中")) / 2;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(255, 255, 255);
        int offsetX;
        if (power > 0) {
            g.drawString("读取中", textX + 4, 155, 20);
            offsetX = textX;
        } else {
            offsetX = 120 + DrawUtil.busyIcon.getTileWidth() / 2;
            power = -power;
        }
        DrawUtil.busyIcon.drawTile(g, loadingFrame % power, offsetX - DrawUtil.busyIcon.getTileWidth(), 163 - DrawUtil.busyIcon.getTileHeight() / 2);
        loadingFrame++;
        if (loadingFrame > 127) {
            loadingFrame = 0;
        }
        return true;
    }
}
