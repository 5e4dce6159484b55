/*
 * Runs the whole game as one full-screen canvas, and its static fields are the state that the
 * other classes read and write. The constructor allocates the world, sprites, particles and
 * controls, and loads the strings and the level text from resources. run() then loads the saved
 * progress, opens the level map and ticks a 32 ms frame until stopGame clears the thread field.
 * frame(), paint() and the key and hide handlers are all synchronized on the canvas, so input,
 * simulation and drawing never interleave. Screen changes go through loadScreen, which hands the
 * new screen to SaveManager, and resetLevel rebuilds the world from the level text before it
 * switches to play.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game: holds the state that the other classes share, runs a frame
 * every 32 ms on its own thread and paints it.
 *
 * <p>Screens: 0 level being played, 2 restart the level, 5 level map,
 * 6 level finished, 7 menu. World units are 1024 a cell, 24 px a cell.
 */
final class GameCanvas extends Canvas implements Runnable {
    static Thread thread;
    static boolean paused;
    /**
     * Both clocks advance 32 ms per unpaused frame. The strike window, particle expiry and level
     * timers are measured against now, while finishLevel stamps phaseStart with time.
     */
    static int now;
    static int time;
    /**
     * Set by each paint call. The static draw helpers all draw through whatever Graphics paint
     * stored last.
     */
    static Graphics graphics;
    static String[] strings;
    private static String levels;
    /**
     * One full turn over 512 entries, scaled by 1024: entry 128 is sin(π/2)·1024 = 1024 and entry
     * 384 is -1024.
     */
    static int[] sineTable = new int[512];
    static Random random = new Random();
    private static final Font[] fonts = { Font.getDefaultFont() };
    private static final int[] pixelSizes = { 24, 8, 20, 16, 12, 24, 24 };

    static int screenIndex;
    static int screenMode;
    static int screenState;
    /**
     * Maps a screen index to the screenMode that textWidth and textHeight test: index 5 gives 5
     * and index 6 gives 7.
     */
    static final int[] screenKinds = { 0, 0, 0, 0, 0, 5, 7, 0 };
    static boolean redraw;
    static boolean reloadFlag;
    static boolean showPanel;
    static int panelX;
    static int panelY;
    static int panelW;
    static int panelH;
    /**
     * mapCursor picks one of the 23 map cells and menuCursor one of the 4 menu items.
     */
    static int mapCursor;
    static int menuCursor;
    /**
     * While phase is 3, FIRE on the map starts no level unless skipTimer is set.
     */
    static int phase;
    static int phaseStart;
    static boolean skipTimer;

    static ByteArrayInputStream byteIn;
    static ByteArrayOutputStream byteOut;
    static DataInputStream dataIn;
    static DataOutputStream dataOut;
    static Vector openStores = new Vector();
    /**
     * Bit 0 of entry n marks level n finished, for n below 20.
     */
    static byte[] levelData;
    static byte[] progress;
    /**
     * Per-index totals of the bugs caught, added from kills when a level is finished.
     */
    static int[] bugs;
    static int bonus;
    static int score;
    static int currentLevel;
    static int previousLevel;
    static int level;
    static boolean levelDone;
    static boolean advanceLevel;

    /**
     * Rows of 256 cells with index row << 8 | column, 55 rows in all. Play uses 30 rows and 80
     * columns, and the map and menu read their lock and timer values from slots in row 1.
     */
    static short[] tiles;
    static int worldWidth = 80;
    static int worldHeight = 30;
    static Sprite[] sprites;
    static int spriteCount;
    static Player player;
    static Control[] controls;
    static TraceResult traceResult;
    static Particle[] particles;
    static int[] states;
    /**
     * Indices into bugs of the bugs caught this level; killCount says how many are set.
     */
    static int[] kills;
    static int killCount;
    static int lastKillTime;
    static boolean spawnEnabled;
    static int fireHeld;
    static int focusX;
    static int focusY;
    static int eventState;
    static int eventTimer;
    static int eventCounter;

    /**
     * fillBox subtracts cameraX from world x, while targetCameraX is set in cells.
     */
    static int cameraX;
    static int targetCameraX;
    static int hudOffset;
    static int playTime;
    static int timeLimit;
    static int caughtBugs;
    static int levelBugs;
    static int messageStart;
    static int timerStart;
    static boolean showTimer;
    static int lockTarget = -1;

    /**
     * Goes full screen, builds the game's objects, reads the strings and the
     * levels and creates the game thread over this canvas.
     */
    GameCanvas(MIDlet midlet) {
        setFullScreenMode(true);
        tiles = new short[14080];
        sprites = new Sprite[64];
        particles = new Particle[5];
        controls = new Control[3];
        for (int i = 0; i < 5; i++) {
            particles[i] = new Particle();
        }
        for (int i = 0; i < 3; i++) {
            controls[i] = new Control();
        }
        player = new Player();
        player.width = player.height = 1024;
        traceResult = new TraceResult();
        states = new int[1];
        kills = new int[15];
        bugs = new int[15];
        progress = new byte[2];
        levelData = new byte[29];
        levels = readResource("/levels.txt");
        Vector lines = new Vector();
        String text = readResource("/strings.txt");
        // Splits on '\n' only. Empty lines between two newlines stay as empty strings, a final
        // newline adds no empty entry, and a '\r' before a newline stays on its line.
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            lines.addElement(text.substring(start, end));
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
        for (int i = 0; i < 512; i++) {
            sineTable[i] = (int) (Math.sin(i * Math.PI / 256) * 1024);
        }
        // The thread is created here but not started.
        thread = new Thread(this);
    }

    /**
     * Loads the saved progress, opens the level map, then runs a frame
     * every 32 ms until {@link #stopGame()}; paused games keep their clocks.
     */
    public void run() {
        SaveManager.loadAll();
        loadScreen(5);
        // The loop ends once stopGame, or another canvas, replaces the thread field. Paused frames
        // still sleep 32 ms, so the thread idles instead of spinning.
        while (thread == Thread.currentThread()) {
            if (!paused) {
                now += 32;
                time += 32;
                frame();
                repaint();
            }
            try {
                Thread.sleep(32);
            } catch (InterruptedException ignored) {
                // Next frame.
            }
        }
    }

    /**
     * Only clears the field; run sees the change at its next loop check, up to one sleep later.
     */
    static void stopGame() {
        thread = null;
    }

    /**
     * Runs one 32 ms step. The wait timer and a pending reload are handled on every screen, and
     * the rest only while a level is played.
     */
    private synchronized void frame() {
        SaveManager.checkWaitTimer();
        if (reloadFlag) {
            reloadFlag = false;
            resetLevel();
        }
        if (screenState != 0) {
            return;
        }
        // Right adds 96 and left subtracts 96 world units a frame, so holding both cancels out and
        // leaves the facing unchanged.
        int x = player.x + (controls[2].pressed ? 96 : 0) - (controls[1].pressed ? 96 : 0);
        if (x != player.x) {
            player.facingRight = x > player.x;
            // Shift binds tighter than <=, so the right edge must stay at or before 80896, the
            // start of column 79. A step that would cross either wall is dropped whole, not
            // clamped: walking left from x 2048 stops at 1088 after ten steps.
            if (x >= 1024 && x + player.width <= worldWidth - 1 << 10) {
                player.x = x;
            }
        }
        focusX = player.x;
        focusY = player.y;
        // Camera target in cells, three cells left of the player and clamped to 0..worldWidth-8. A
        // player at x 2048 (cell 2) gives -1, which is clamped to 0.
        targetCameraX = Math.max(0, Math.min((player.x >> 10) - 3, worldWidth - 8));
        SpriteManager.updateAll(32);
        EffectUpdater.updateEffects();
        HudRenderer.updateCamera();
        // playTime counts only frames of play, and caughtBugs just mirrors killCount.
        playTime += 32;
        caughtBugs = killCount;
    }

    /**
     * Keys act on the screen being shown. The soft keys are tested before the game action, so they
     * never also count as FIRE or a walk.
     */
    protected synchronized void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (screenState == 0) {
            if (keyCode == -6 || keyCode == -7) {
                loadScreen(7);
            } else if (action == FIRE) {
                controls[0].pressed = true;
                controls[0].consumed = false;
                // A strike reaches 160 ms, five frames, past the press. consumed is cleared for
                // the new press.
                controls[0].reachUntil = now + 160;
                fireHeld = 1;
            } else if (action == LEFT || action == RIGHT) {
                controls[action == LEFT ? 1 : 2].pressed = true;
            }
        } else if (screenState == 5) {
            if (action == LEFT || action == RIGHT) {
                // Adding 22 modulo 23 steps back one, so LEFT from cell 0 lands on cell 22.
                mapCursor = (mapCursor + (action == LEFT ? 22 : 1)) % 23;
            } else if (action == FIRE) {
                // Cells 0 to 2 hold levels 20 to 22 and later cells hold levels 0 to 19, so cell 4
                // is level 1.
                int chosen = mapCursor < 3 ? mapCursor + 20 : mapCursor - 3;
                // Locked levels are ignored, and while phase is 3 FIRE is ignored too unless
                // skipTimer is set.
                if (SaveManager.isLevelAvailable(chosen) && (phase != 3 || skipTimer)) {
                    currentLevel = chosen;
                    resetLevel();
                }
            }
        } else if (screenState == 7) {
            if (action == UP || action == DOWN) {
                // Adding 3 modulo 4 steps up one, wrapping from item 0 to item 3.
                menuCursor = (menuCursor + (action == UP ? 3 : 1)) % 4;
            } else if (action == FIRE) {
                // Continue, restart, wait timer on/off, level map.
                skipTimer ^= menuCursor == 2;
                // Only item 2 flips skipTimer. It reloads screen 7, so the menu stays open and
                // shows the new setting; items 0, 1 and 3 load screens 0, 2 and 5.
                loadScreen(new int[] { 0, 2, 7, 5 }[menuCursor]);
            }
        }
    }

    /**
     * Releases are handled on every screen, so a walk key let go after a screen change still
     * clears its control. A FIRE release clears only fireHeld and leaves controls[0] as it is.
     */
    protected synchronized void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == FIRE) {
            fireHeld = 0;
        } else if (action == LEFT || action == RIGHT) {
            controls[action == LEFT ? 1 : 2].pressed = false;
        }
    }

    /** Opens the menu when a level is being played. */
    protected synchronized void hideNotify() {
        if (screenState == 0) {
            loadScreen(7);
        }
    }

    /**
     * SaveManager draws first. On top of that go the world for screens 0 and 6, the level grid for
     * 5, or the menu items for 7.
     */
    protected synchronized void paint(Graphics g) {
        graphics = g;
        SaveManager.drawScreen();
        if (screenState == 0 || screenState == 6) {
            g.setColor(7360544);
            // Only rows 21 to 29 are drawn, because fillBox places rows above 21 above the top of
            // the screen. Only cells whose value is above 1 are drawn, such as the walls and floor
            // that resetLevel sets to 2.
            for (int i = 21 << 8; i < worldHeight << 8; i++) {
                if (tiles[i] > 1) {
                    fillBox((i & 255) << 10, i >> 8 << 10, 1024, 1024);
                }
            }
            for (int i = 0; i < spriteCount; i++) {
                Sprite sprite = sprites[i];
                // A size of 0 means one cell. The box is centred on x and stands on y, so y is the
                // sprite's foot.
                int size = sprite.size == 0 ? 1024 : sprite.size;
                // Kind 10 draws green, kind 9 yellow and every other kind red.
                g.setColor(sprite.kind == 10 ? 3381555 : sprite.kind == 9 ? 16776960 : 13382451);
                fillBox(sprite.x - (size >> 1), sprite.y - size, size, size);
            }
            g.setColor(16777215);
            for (int i = 0; i < 5; i++) {
                if (particles[i].alive) {
                    fillBox(particles[i].x, particles[i].y, 128, 128);
                }
            }
            g.setColor(3368652);
            fillBox(player.x, player.y, player.width, player.height);
            HudRenderer.drawHud();
        } else if (screenState == 5) {
            // Centres the map block, 140 by 96 plus two lines, on (92, 84). The 23 cells lie six
            // to a row at a 22 px pitch, so cell 4 starts at x 22 + 88.
            int left = 92 - (textWidth() >> 1);
            int top = 84 - (textHeight() >> 1);
            for (int i = 0; i < 23; i++) {
                int entry = i < 3 ? i + 20 : i - 3;
                int x = left + i % 6 * 22;
                int y = top + i / 6 * 22;
                // A lock value of 1 greys the cell, and any other value shows it green as open.
                g.setColor(tiles[240 + ((entry + 14) << 2) + 2] == 1 ? 6710886 : 3381555);
                g.fillRect(x, y, 20, 20);
                g.setColor(i == mapCursor ? 16776960 : 16777215);
                g.drawRect(x - 1, y - 1, 21, 21);
                // Anchor 17 is HCENTER | TOP, so the label is centred on the cell's middle.
                drawString(0, String.valueOf(entry), x + 10, y + 4, 17);
            }
            drawString(0, strings[5] + SaveManager.countUnlockedLevels() + "/20", 88, top + 90, 17);
            drawString(0, strings[6] + score, 88, top + 90 + lineHeight(0), 17);
        } else if (screenState == 7) {
            for (int i = 0; i < 4; i++) {
                g.setColor(i == menuCursor ? 16776960 : 16777215);
                // Item 2 shows string 4 instead of string 2 while tiles[266] is 2.
                drawString(0, strings[i == 2 && tiles[266] == 2 ? 4 : i], 88,
                        panelY + 6 + i * (lineHeight(0) + 6), 17);
            }
        }
    }

    /** Fills a box given in world units, offset by the camera. */
    private static void fillBox(int x, int y, int w, int h) {
        // Uses 24 px for a 1024-unit cell. The 516 px lift puts row 21 at -12 px and the floor row
        // 29 at 180 px, so a player standing on row 28 is drawn from y 156.
        graphics.fillRect((x - cameraX) * 24 >> 10, (y * 24 >> 10) - 516, w * 24 >> 10, h * 24 >> 10);
    }

    /**
     * Sets the screen and its kind, then lets SaveManager run the state's
     * setup.
     */
    static void loadScreen(int s) {
        screenIndex = s;
        screenMode = screenKinds[s];
        redraw = true;
        showPanel = false;
        SaveManager.updateState(s);
    }

    /**
     * Sizes the panel for four items, each one line plus 6 px, with 6 px more at the end. It is
     * 128 px wide and centred on (88, 80), and paint starts the items 6 px below panelY.
     */
    static void openMenu() {
        showPanel = true;
        panelW = 128;
        panelH = 4 * (lineHeight(0) + 6) + 6;
        panelX = 88 - (panelW >> 1);
        panelY = 80 - (panelH >> 1);
    }

    /**
     * Empties the level and builds {@code currentLevel}: floor and walls,
     * the player, the sprites from the levels resource and the HUD.
     */
    static void resetLevel() {
        level = currentLevel;
        // Clearing all 14080 cells also clears the row-1 slots that the map and menu read.
        for (int i = 0; i < 14080; i++) {
            tiles[i] = 0;
        }
        // Walls fill columns 0 and worldWidth-1 of every row, and the floor fills row
        // worldHeight-1.
        for (int i = 0; i < worldHeight; i++) {
            tiles[i << 8] = tiles[(i << 8) + worldWidth - 1] = 2;
        }
        for (int i = 0; i < worldWidth; i++) {
            tiles[(worldHeight - 1 << 8) + i] = 2;
        }
        spriteCount = killCount = 0;
        for (int i = 0; i < 5; i++) {
            particles[i].alive = false;
        }
        player.x = 2048;
        // worldHeight - 2 << 10 is row 28, so the one-cell player stands on the floor row.
        player.y = worldHeight - 2 << 10;
        player.lives = 3;
        player.facingRight = true;
        // One line a sprite: the level, then the numbers that spawnSprite takes.
        int[] values = new int[14];
        int count = 0;
        int number = 0;
        int sign = 1;
        boolean digits = false;
        // The index runs one past the end and reads a '\n' there, so a last line with no newline
        // still spawns.
        for (int i = 0; i <= levels.length(); i++) {
            char c = i < levels.length() ? levels.charAt(i) : '\n';
            if (c >= '0' && c <= '9') {
                number = number * 10 + c - '0';
                digits = true;
            } else if (c == '-') {
                sign = -1;
            } else {
                if (digits) {
                    values[count++] = sign * number;
                }
                digits = false;
                number = 0;
                sign = 1;
                if (c == '\n') {
                    // Only a line of exactly 14 numbers whose first number is this level spawns a
                    // sprite. Values 11 and 12 become true when nonzero.
                    if (count == 14 && values[0] == level) {
                        SpriteManager.spawnSprite(values[1], values[2], values[3], values[4], values[5],
                                values[6], values[7], values[8], values[9], values[10],
                                values[11] != 0, values[12] != 0, values[13]);
                    }
                    count = 0;
                }
            }
        }
        levelBugs = 0;
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            if (sprite.kind == 9) {
                levelBugs++;
            }
            // minX -2 asks for the walk range to be taken from the floor. (y >> 2) & -256 equals
            // (y >> 10) << 8, which is the start of the sprite's row.
            if (sprite.minX == -2) {
                // Clamped: the ends of the floor it stands on.
                int row = sprite.y >> 2 & -256;
                int left = sprite.x >> 10;
                int right = left;
                // Grows left while the cell below the next cell left is solid and that next cell
                // itself is free, then grows right the same way. On the empty floor of row 28 it
                // stops beside the walls, giving minX 1024 and maxX 80896.
                while (tiles[row + 255 + left] > 1 && tiles[row + left - 1] < 2) {
                    left--;
                }
                while (tiles[row + 257 + right] > 1 && tiles[row + right + 1] < 2) {
                    right++;
                }
                sprite.minX = left << 10;
                // maxX is the right edge of the last cell, one cell past its start.
                sprite.maxX = right + 1 << 10;
            }
        }
        caughtBugs = playTime = 0;
        // 90 s, in the same ms units as playTime.
        timeLimit = 90000;
        messageStart = timerStart = now;
        showTimer = true;
        eventState = -1;
        lockTarget = -1;
        phase = 0;
        loadScreen(0);
    }

    static void nextLevel() {
        loadScreen(6);
    }

    /**
     * Records the finished level, the bugs caught in it and the score, and
     * saves them; the map then waits 1.2 s before another level starts.
     */
    static void finishLevel() {
        // Levels 20 to 22 leave no mark in levelData.
        if (level < 20) {
            levelData[level] |= 1;
        }
        // Each caught bug adds one to its entry in bugs.
        for (int i = 0; i < killCount; i++) {
            bugs[kills[i]]++;
        }
        // The score is handed over before saveAll, so this save includes it.
        SaveManager.writeStoredInt(score);
        SaveManager.saveAll();
        levelDone = advanceLevel = true;
        phaseStart = time;
    }

    static void addScore(int points) {
        score += points;
    }

    static int scoreFor(int bug) {
        // Bug 0 is worth 10 and bug 14 is worth 150.
        return (bug + 1) * 10;
    }

    /** Launches up to {@code count} particles from the strike point. */
    static void playEffect(int count) {
        // Fills free slots in order and stops after count of them. With fewer free slots, fewer
        // particles start.
        for (int i = 0; i < 5 && count > 0; i++) {
            Particle particle = particles[i];
            if (!particle.alive) {
                count--;
                particle.alive = true;
                // Each particle lives 3 s from now.
                particle.expire = now + 3000;
                // Starts half a cell past the player's leading side: x + 1536 facing right, or x -
                // 512 facing left, for the one-cell-wide player.
                particle.x = player.x + (player.facingRight ? 1536 : -512);
                particle.y = player.y;
                // nextRandom() & 127 is 0..127, so prevX lies from 64 left to 63 right of x, and
                // prevY starts 256 below y.
                particle.prevX = particle.x - 64 + (nextRandom() & 127);
                particle.prevY = particle.y + 256;
                particle.accelX = 0;
                particle.accelY = 16;
            }
        }
    }

    /** Writes record 1 of the store {@code name}; {@link #commit()} closes it. */
    static void writeRecord(String name, byte[] data) {
        // The store joins openStores before the write, so commit closes it even when the write
        // fails. MIDP keeps a store open until it has been closed once for every open.
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            openStores.addElement(store);
            // An empty store gets its first record, which MIDP numbers 1; otherwise record 1 is
            // overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {
            // The record keeps its old value.
        }
    }

    static byte[] readRecord(String name) {
        try {
            // Opened without create, so a missing store, or one with no record 1, throws and the
            // method returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception missing) {
            return null;
        }
    }

    static void commit() {
        try {
            // A failed close ends the loop, but the list is still emptied afterwards.
            for (int i = 0; i < openStores.size(); i++) {
                ((RecordStore) openStores.elementAt(i)).closeRecordStore();
            }
        } catch (Exception ignored) {
            // Already closed.
        }
        openStores.removeAllElements();
    }

    /**
     * Reads byte by byte and decodes as UTF-8. A missing resource or any read error gives "",
     * which yields no strings or no sprites.
     */
    private static String readResource(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception missing) {
            return "";
        }
    }

    /** Width of the current screen's text: the level map's. */
    static int textWidth() {
        return screenMode == 5 ? 140 : 0;
    }

    static int textHeight() {
        // Covers the grid plus the two stat lines that paint draws from 90 px below the grid's
        // top.
        return screenMode == 5 ? 96 + 2 * lineHeight(0) : 0;
    }

    static int lineHeight(int font) {
        return fonts[font].getHeight();
    }

    static int measureText(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    static void drawString(int font, String text, int x, int y, int anchor) {
        graphics.setFont(fonts[font]);
        graphics.drawString(text, x, y, anchor);
    }

    /** Draws the text wrapped to the box's width, centred, from its top. */
    static void drawText(int font, String text, int x, int y, int w, int h) {
        wrap(font, text, x, y, w, true);
    }

    static int wrappedTextHeight(int font, String text, int w) {
        // Runs wrap without drawing, so empty text gives 0.
        return wrap(font, text, 0, 0, w, false) * lineHeight(font);
    }

    /** Breaks the text into lines at spaces; returns how many. */
    private static int wrap(int font, String text, int x, int y, int w, boolean draw) {
        int lines = 0;
        // start = end + 1 skips the space that ended the line.
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf(' ', start + 1);
            end = end < 0 ? text.length() : end;
            // Extends end one word at a time while the text from start to the following space fits
            // in w. The first word that would overflow starts the next line, and a single word
            // wider than w still gets a line of its own.
            for (int next = end; end < text.length(); end = next) {
                next = text.indexOf(' ', end + 1);
                next = next < 0 ? text.length() : next;
                if (measureText(font, text.substring(start, next)) > w) {
                    break;
                }
            }
            if (draw) {
                // Each line is centred at the box's middle with anchor HCENTER | TOP, one
                // lineHeight below the previous one.
                drawString(font, text.substring(start, end), x + (w >> 1), y + lines * lineHeight(font), 17);
            }
            lines++;
        }
        return lines;
    }

    static void drawBanner(int font, String text, int x, int y, int anchor, int style, int w,
            boolean framed, boolean shadow) {
        // Draws only the plain text at the anchor; style, w, framed and shadow don't change what
        // appears.
        drawString(font, text, x, y, anchor);
    }

    static void drawPanel(int x, int y, int w, int h, boolean framed) {
        graphics.setColor(3355494);
        graphics.fillRect(x, y, w, h);
        if (framed && w > 0) {
            // MicroEmulator draws an empty rectangle as a dot.
            graphics.setColor(16777215);
            // The frame is inset by one so it stays inside the w by h fill.
            graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** A blank 12 px placeholder box: there is no art. */
    static void drawIcon(int icon, int x, int y, int anchor, int transform) {
        graphics.setColor(16777215);
        // HCENTER moves the box 6 px left to centre it; icon, transform and the other anchor bits
        // don't change it.
        graphics.fillRect((anchor & Graphics.HCENTER) != 0 ? x - 6 : x, y, 12, 12);
    }

    static int nextRandom() {
        // >>> 1 drops the sign bit, giving 0 to 2^31 - 1.
        return random.nextInt() >>> 1;
    }

    static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    static int approxDistance(int dx, int dy) {
        dx = absValue(dx);
        dy = absValue(dy);
        // dx + dy minus half the smaller: 3 and 4 give 7 - 1 = 6, against a true 5.
        return dx + dy - (Math.min(dx, dy) >> 1);
    }

    /** Pixel size of sprite kinds 1, 5, 7, 8, 9, 10 and 11. */
    static int getPixelSize(int index) {
        // index must be 0 to 6; anything else throws ArrayIndexOutOfBoundsException.
        return pixelSizes[index];
    }
}
