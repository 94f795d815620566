/*
 * Holds the game state on one canvas and drives it from a repaint loop: run repaints every 80 ms,
 * and each paint draws the visible map, advances the running event script by one update, then
 * draws the battle screen and message box over it. Number keys start the first script whose owner
 * id matches and whose requirements hold. FIRE closes the message box or ends a battle, which lets
 * the running script go on. Scripts read and change the shared flags, item counts, party stats and
 * map layers. loadMap rebuilds the map and reapplies the tile edits of every script, so it must
 * run after the scripts exist.
 */
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas that the event scripts drive: the party, the items, the story flags, a plain map
 * of 16 px cells and the scripts of its map objects. Number keys 1..9 act on map objects 1..9 and
 * FIRE closes the message box or ends a battle.
 */
public class Game extends Canvas implements Runnable {
    /**
     * Set once from the canvas size in the constructor; paint uses them to decide how many 16 px
     * cells to draw and where the message box sits.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Position the view jumps to when triggerEvent gets kind 99; the tests show a pending event of
     * kind 99 filling these in.
     */
    static int returnX;
    static int returnY;

    /**
     * Story flags addressed by requirement and flag-set ids below 1000; all start at 0, which is
     * what the first script requires of flag 1.
     */
    byte[] flags = new byte[1000];
    /**
     * One count per item, in the index order of itemNames; ids 1000 and up in requirements and
     * actions address item id - 1000, as the tests check with 1003 and item 3.
     */
    short[][] itemCounts = new short[45][1];
    String[][] itemNames = new String[45][1];
    /**
     * Indexed by message kind 0..2 to label the speaker strip in paint.
     */
    String[] memberNames = {"\u963f\u660e", "\u5c0f\u6708", "\u77f3\u5934"};
    // in party, level, HP, MP, max HP, max MP, attack, defence, speed, luck, growth per level of
    // slots 4..9, unused 16..22, skills of levels 5, 14 and 23
    short[][] partyStats = {
        {1, 10, 90, 30, 120, 40, 30, 24, 20, 12, 12, 4, 3, 2, 2, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0},
        {0, 3, 40, 30, 40, 30, 10, 8, 14, 10, 9, 6, 2, 2, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 2, 60, 10, 60, 10, 16, 14, 8, 6, 14, 2, 4, 3, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    // experience needed for the next level; index level - 2
    int[] expTable = {20, 50, 100, 170, 260, 370, 500, 650, 820, 1010, 1220, 1450, 1700, 1970, 2260,
            2570, 2900, 3250, 3620, 4010, 4420, 4850, 5300};
    /**
     * Per member, expTable[level - 2]: 820 for the leader at level 10 (index 8), 50 at level 3
     * (index 1) and 20 at level 2 (index 0).
     */
    int[] nextLevelExp = {820, 50, 20};
    byte[] partySlots = new byte[3];
    byte storyStage;
    /**
     * The tests expect action 2011 with amount 30 to store 300 here.
     */
    short eventTimer;
    String statusText = "\u6309\u6570\u5b57\u952e1\u81f34\u4e0e\u4eba\u4ea4\u8c08";
    int eventCode;
    int gameState;
    int playState = 1; // 1 on the map, 3 in a battle
    int sceneStep;
    /**
     * While true, number keys are ignored and paint updates scripts[currentScript] once every
     * frame.
     */
    boolean scriptRunning;
    boolean messageShowing;
    Vector messageLines = new Vector();
    int messageKind;
    byte[] enemies = new byte[3];
    int enemyCount;
    boolean running = true;

    static final int MAP_ROWS = 20;
    static final int MAP_COLS = 20;
    // grass, wall, water, bridge
    static final int[] TILE_COLORS = {0x48a048, 0x707070, 0x3070d0, 0xa07030};
    /**
     * The tile value picks the colour; terrainLayer starts as a copy of it and depthLayer as 0,
     * and a tile edit can set all three apart.
     */
    byte[][] tileLayer = new byte[MAP_ROWS][MAP_COLS];
    byte[][] terrainLayer = new byte[MAP_ROWS][MAP_COLS];
    byte[][] depthLayer = new byte[MAP_ROWS][MAP_COLS];
    /**
     * Map cell drawn at the top-left corner of the screen; it may point past the map, whose
     * outside cells paint black.
     */
    int viewRow = 0;
    int viewCol = 2;
    /**
     * Position triggerEvent jumps to for any kind but 99.
     */
    int targetX;
    int targetY;
    Image spriteImage;

    /**
     * Four slots, filled by the four addScript calls of the constructor; a fifth call would throw
     * ArrayIndexOutOfBoundsException.
     */
    EventScript[] scripts = new EventScript[4];
    int scriptCount;
    /**
     * Index into scripts, not an owner id.
     */
    byte currentScript;

    public Game() throws IOException {
        screenWidth = getWidth();
        screenHeight = getHeight();
        spriteImage = Image.createImage("/sprite.png"); // blank placeholder, the art is missing
        String[] names = {"\u836f\u8349", "\u94dc\u94a5\u5319", "\u94c1\u77ff\u77f3", "\u94c1\u5251"};
        int index = 0;
        while (index < itemNames.length) {
            itemNames[index][0] = index < names.length ? names[index] : "\u7269\u54c1" + index;
            index++;
        }

        // Needs flag 1 still 0. Gives three of item 0, one of item 1 and five of item 2, then sets
        // flag 1. It puts bridge tile 3 with terrain 0 on river row 6, column 5, and loadMap keeps
        // that edit while flag 1 is 1. Kinds -1 and 0 show no speaker and then member 0's name.
        EventScript script = addScript(1);
        script.addRequirement(1, 0);
        script.addMessage("\u6751\u957f\uff1a\u6cb3\u4e0a\u7684\u6865\u88ab\u51b2\u574f\u4e86\uff0c\n\u6211\u8ba9\u4eba\u4fee\u597d\u4e86\u3002", -1);
        script.addMessage("\u8fd9\u4e9b\u4e1c\u897f\u4f60\u5e26\u4e0a\u5427\u3002", 0);
        script.addAction(1000, 3);
        script.addAction(1001, 1);
        script.addAction(1002, 5);
        script.addFlagSet(1, 1);
        script.addTileEdit(3, 6, 5, 0, 0);

        // Needs flag 2 still 0 and at least one of item 1, which among these scripts only script 1
        // hands out. It takes one of item 0, has member 1 join and fills party slot 1. It then
        // runs effect 10 and sets flag 2.
        script = addScript(2);
        script.addRequirement(2, 0);
        script.addRequirement(1001, 1);
        script.addMessage("\u6211\u4e5f\u53bb\uff01\u8def\u4e0a\u6709\u602a\u7269\uff0c\u5c0f\u5fc3\u3002", 1);
        script.addMessage("\u602a\u7269\u51fa\u73b0\u4e86\uff01", -1);
        script.setBattleIds(3, 4, -1);
        script.addAction(1000, -1);
        script.addAction(1069, 1);
        script.addAction(2001, 1);
        script.addAction(1069, 10);
        script.addFlagSet(2, 1);

        // Needs flag 2 set and flag 3 clear. Sets story stage 2 and the timer to 300, then runs
        // effect 11. When it finishes, setTriggerId chains it into the script of object 4, as the
        // tests show for trigger ids.
        script = addScript(3);
        script.addRequirement(2, 1);
        script.addRequirement(3, 0);
        script.addMessage("\u6cb3\u5bf9\u5cb8\u6709\u4e00\u6247\u77f3\u95e8\u3002", -1);
        script.addAction(2010, 2);
        script.addAction(2011, 30);
        script.addAction(1069, 11);
        script.addFlagSet(3, 1);
        script.setPending(1, 4, 2);
        script.setTriggerId(4);

        // Needs flag 3 and, by the tests' reading of ids 3000 and up, fewer than one of item 3. It
        // trades all of item 2 for item 3, refills the party and reloads the map through effect
        // 12. Its pending kind 99 sets the return position to column 2, row 0.
        script = addScript(4);
        script.addRequirement(3, 1);
        script.addRequirement(3003, 1);
        script.addMessage("\u94c1\u5320\uff1a\u628a\u94c1\u77ff\u77f3\u90fd\u7ed9\u6211\uff0c\n\u6211\u7ed9\u4f60\u6253\u5251\u3002", -1);
        script.addAction(1002, 77);
        script.addAction(1003, 78);
        script.addAction(1069, 88);
        script.addAction(1069, 12);
        script.addFlagSet(4, 1);
        script.setPending(99, 2, 0);
        // Runs last because it reapplies the tile edits of the scripts just added.
        loadMap();
    }

    // Adds a script of the map object ownerId to the map's scripts
    EventScript addScript(int ownerId) {
        EventScript script = newScript(ownerId);
        scripts[scriptCount++] = script;
        return script;
    }

    // Makes a script of the map object ownerId with its arrays allocated, as EventScript demands
    static EventScript newScript(int ownerId) {
        EventScript script = new EventScript();
        script.ownerId = ownerId;
        // Two requirement pairs, two flag-set pairs, two messages, five actions and one tile edit
        // of five bytes; the tests show add calls past these slots being dropped.
        script.requirements = new short[2][2];
        script.flagSets = new short[2][2];
        script.messages = new String[2];
        script.messageKinds = new byte[2];
        script.targets = new short[5];
        script.amounts = new short[5];
        script.tileEdits = new byte[1][5];
        return script;
    }

    // Builds the plain map, walled, with a river on row 6, then puts back the tile edits whose flags match
    void loadMap() {
        int row = 0;
        while (row < MAP_ROWS) {
            int col = 0;
            while (col < MAP_COLS) {
                // Border cells are wall 1, row 6 inside the border is river 2, and the rest is
                // grass 0; for example [0][5] is 1 and [6][5] is 2 until an edit changes it.
                tileLayer[row][col] = (byte)(row == 0 || col == 0 || row == MAP_ROWS - 1 || col == MAP_COLS - 1 ? 1 : row == 6 ? 2 : 0);
                terrainLayer[row][col] = tileLayer[row][col];
                depthLayer[row][col] = 0;
                col++;
            }
            row++;
        }
        int index = 0;
        // Each script's edits are gated on its own flag sets, so a reload restores the edits of
        // flags already set.
        while (index < scriptCount) {
            scripts[index].applyTileEdits(this);
            index++;
        }
    }

    /**
     * Replaces the box content with text split at each newline: "two\nlines" gives two lines, and
     * a trailing newline gives an empty last line. Kinds 0..2 add a speaker name; other kinds,
     * such as -1, show none.
     */
    void showMessage(String text, int kind) {
        messageLines.removeAllElements();
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) >= 0) {
            messageLines.addElement(text.substring(start, end));
            start = end + 1;
        }
        messageLines.addElement(text.substring(start));
        messageKind = kind;
        messageShowing = true;
    }

    // Stand-in for the battle system: keeps the enemy ids and lists them until FIRE ends the battle
    void clearEnemies() {
        enemyCount = 0;
    }

    /**
     * enemies holds three ids; clearEnemies must reset the count first, and a fourth add without
     * that reset throws.
     */
    void addEnemy(int id) {
        enemies[enemyCount++] = (byte)id;
    }

    /**
     * Sets the battle state that paint draws and keyPressed waits on; only a FIRE with no message
     * showing sets it back to 1.
     */
    void startBattle() {
        playState = 3;
    }

    // Stand-in for the event system: moves the view to the event's position
    void triggerEvent(int kind) {
        // Kind 99 jumps back to the return position: returnX 3 and returnY 4 put map column 3, row
        // 4 at the top-left.
        viewCol = kind == 99 ? returnX : targetX;
        viewRow = kind == 99 ? returnY : targetY;
    }

    // Stand-in for the scene system: reloads the map
    void finishScene() {
        loadMap();
    }

    /**
     * Repaints about every 80 ms until running is false; because paint advances the script, this
     * loop also sets the script's pace. An interrupt ends the thread.
     */
    public void run() {
        while (running) {
            repaint();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // KEY_NUM0..KEY_NUM9 are consecutive codes, so keyCode - KEY_NUM0 turns KEY_NUM3 into
        // owner 3.
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // Ignored while a script runs, a message shows or a battle lasts, so one key press
            // never starts a second script.
            if (!scriptRunning && !messageShowing && playState != 3) {
                int index = 0;
                // Scripts are tried in array order; the first with a matching owner and met
                // requirements wins.
                while (index < scriptCount) {
                    if (scripts[index].ownerId == keyCode - KEY_NUM0 && scripts[index].requirementsMet(this)) {
                        currentScript = (byte)index;
                        scriptRunning = true;
                        break;
                    }
                    index++;
                }
            }
        } else if (getGameAction(keyCode) == FIRE) {
            // A message closes first; a battle ends only on a FIRE with no message up.
            if (messageShowing) {
                messageShowing = false;
            } else if (playState == 3) {
                playState = 1;
            }
        }
    }

    protected void paint(Graphics g) {
        int row = 0;
        // row << 4 is row * 16; a 176 px wide screen draws columns 0..10, which are map columns
        // 2..12 when viewCol is 2.
        while (row << 4 < screenHeight) {
            int col = 0;
            while (col << 4 < screenWidth) {
                int mapRow = viewRow + row;
                int mapCol = viewCol + col;
                g.setColor(mapRow < 0 || mapCol < 0 || mapRow >= MAP_ROWS || mapCol >= MAP_COLS ? 0
                        : TILE_COLORS[tileLayer[mapRow][mapCol] & 3]);
                g.fillRect(col << 4, row << 4, 16, 16);
                col++;
            }
            row++;
        }
        g.setColor(0xffffff);
        g.drawString(statusText, 2, 2, Graphics.TOP | Graphics.LEFT);
        // The script updates after the map so that what it draws lies on top, and before the
        // overlays so that a message or battle it starts shows in the same frame.
        if (scriptRunning) {
            scripts[currentScript].update(this, g);
        }
        // Resets the clip in case the script narrowed it, so the overlays cover the whole screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        int lineHeight = g.getFont().getHeight();
        if (playState == 3) {
            g.setColor(0x400000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.drawString("\u6218\u6597\uff01\u6309FIRE\u7ed3\u675f", 4, 4, Graphics.TOP | Graphics.LEFT);
            int index = 0;
            while (index < enemyCount) {
                g.drawString("\u654c\u4eba" + enemies[index], 4, 4 + (index + 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
                index++;
            }
        }
        if (messageShowing) {
            // The box is bottom-aligned with 4 px padding: two lines of 16 px on a 208 px screen
            // put its top at 208 - 32 - 8 = 168.
            int top = screenHeight - messageLines.size() * lineHeight - 8;
            g.setColor(0x000040);
            g.fillRect(0, top, screenWidth, screenHeight - top);
            // Kinds 0..2 also draw a half-width name strip just above the box, reusing the box
            // colour that is still set.
            if (messageKind >= 0 && messageKind < 3) {
                g.fillRect(0, top - lineHeight - 4, screenWidth / 2, lineHeight + 4);
                g.setColor(0xffff00);
                g.drawString(memberNames[messageKind], 4, top - lineHeight - 2, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0xffffff);
            int index = 0;
            while (index < messageLines.size()) {
                g.drawString((String)messageLines.elementAt(index), 4, top + 4 + index * lineHeight, Graphics.TOP | Graphics.LEFT);
                index++;
            }
        }
    }
}
