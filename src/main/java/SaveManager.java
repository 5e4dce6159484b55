import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persistence layer.
 *
 * <p>Two RMS records are managed:
 * <ul>
 *   <li>{@code "tzlevels"} &mdash; fixed-size 29-byte level blob
 *       ({@code levelData}): per-level byte flags plus a packed
 *       big-endian integer at offsets 20..23.</li>
 *   <li>{@code "tzbugs"} &mdash; 15 per-level counters followed by one
 *       more integer, written via DataOutputStream.</li>
 * </ul>
 */
final class SaveManager {
    /**
     * Reads the packed integer from offsets 20..23 of the level record,
     * big-endian, mirroring {@link #writeStoredInt(int)}.
     */
    public static int readStoredInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending. For example, bytes 00 00
            // 01 2C at offsets 20..23 give 300.
            value = (value << 8) | (GameCanvas.levelData[i + 20] & 0xFF);
        }
        return value;
    }

    /**
     * Encodes an int big-endian at offsets 20..23 of the level record, so
     * the high byte sits at offset 20 and the low byte at offset 23.
     */
    public static void writeStoredInt(int value) {
        for (int i = 0; i < 4; i++) {
            // The cast keeps only the low 8 bits. Exactly four bytes are written, so negative
            // values round-trip through readStoredInt.
            GameCanvas.levelData[23 - i] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Persists the level record and the counters record, then commits.
     */
    public static void saveAll() {
        GameCanvas.writeRecord("tzlevels", GameCanvas.levelData);
        try {
            GameCanvas.byteOut = new ByteArrayOutputStream();
            GameCanvas.dataOut = new DataOutputStream(GameCanvas.byteOut);
            // The write order, 15 counters then bonus (64 bytes), must match the read order in
            // loadAll.
            for (int i = 0; i < 15; i++) {
                GameCanvas.dataOut.writeInt(GameCanvas.bugs[i]);
            }
            GameCanvas.dataOut.writeInt(GameCanvas.bonus);
            byte[] blob = GameCanvas.byteOut.toByteArray();
            GameCanvas.byteOut = null;
            GameCanvas.dataOut = null;
            GameCanvas.writeRecord("tzbugs", blob);
        } catch (Exception ignored) {
            // Counters record is skipped on failure; in-memory values stay.
        }
        // This commit runs even when the counters record failed, so the level record is still
        // committed.
        GameCanvas.commit();
    }

    /**
     * Counts how many of the first 20 level bytes have bit 0 set.
     */
    public static int countUnlockedLevels() {
        int unlocked = 0;
        for (int i = 0; i < 20; i++) {
            // Only bit 0 counts; other bits in the level byte are ignored.
            if ((GameCanvas.levelData[i] & 1) != 0) {
                unlocked++;
            }
        }
        return unlocked;
    }

    /**
     * Loads runtime state from RMS. Reads the counters record, then replaces
     * {@code levelData} with a fresh 29-byte blob if it is absent or has the
     * wrong size, and restores the current level.
     */
    public static void loadAll() {
        byte[] blob = GameCanvas.readRecord("tzbugs");
        if (blob != null) {
            try {
                GameCanvas.byteIn = new ByteArrayInputStream(blob);
                GameCanvas.dataIn = new DataInputStream(GameCanvas.byteIn);
                for (int i = 0; i < 15; i++) {
                    GameCanvas.bugs[i] = GameCanvas.dataIn.readInt();
                }
                // A record shorter than 64 bytes leaves the later counters and bonus at their
                // previous values.
                GameCanvas.bonus = GameCanvas.dataIn.readInt();
                GameCanvas.byteIn = null;
                GameCanvas.dataIn = null;
            } catch (Exception ignored) {
                // Malformed record: keep whatever was read so far.
            }
        }
        // The counters are loaded first. A level record of any length other than 29 is replaced,
        // and the score stored in it is lost.
        GameCanvas.levelData = GameCanvas.readRecord("tzlevels");
        if (GameCanvas.levelData == null || GameCanvas.levelData.length != 29) {
            GameCanvas.levelData = new byte[29];
            for (int i = 0; i < GameCanvas.levelData.length; i++) {
                GameCanvas.levelData[i] = 0;
            }
            GameCanvas.writeRecord("tzlevels", GameCanvas.levelData);
            // A fresh record starts at level 20.
            GameCanvas.progress[1] = 20;
            GameCanvas.commit();
        }
        // Safe to index 20..23 because the blob is 29 bytes at this point. A fresh blob yields a
        // score of 0.
        GameCanvas.score = readStoredInt();
        GameCanvas.currentLevel = GameCanvas.previousLevel = GameCanvas.progress[1];
    }

    /**
     * Whether the level with the given index may be launched. Index 0 and
     * indices of 20 and above are always available; any other level needs a
     * positive value in the level byte before it.
     */
    public static boolean isLevelAvailable(int levelIndex) {
        // Short-circuiting means levelData is read only for indices 1..19, which covers bytes
        // 0..18. Negative bytes count as locked.
        return levelIndex < 1 || levelIndex >= 20 || GameCanvas.levelData[levelIndex - 1] > 0;
    }

    /**
     * Switches the active screen state and runs the state's setup.
     */
    public static void updateState(int newState) {
        if (newState == 5) {
            for (int i = 0; i < 23; i++) {
                // Mark each level's tile entry as locked (1) or available (0).
                GameCanvas.tiles[240 + ((i + 14 << 2) + 2)] = (short) (isLevelAvailable(i) ? 0 : 1);
            }
            // Levels 0..19 map to cursor 3..22 and levels 20..22 map to 0..2. For example, level
            // 20 gives cursor 0.
            GameCanvas.mapCursor = GameCanvas.currentLevel < 20
                    ? GameCanvas.currentLevel + 3
                    : GameCanvas.currentLevel - 20;
        }
        if (newState == 2) {
            GameCanvas.reloadFlag = true;
        }
        if (GameCanvas.skipTimer) {
            GameCanvas.tiles[266] = 2;
        } else {
            GameCanvas.tiles[266] = 0;
        }
        // The state is set before openMenu, so the menu sees state 7.
        GameCanvas.screenState = newState;
        if (newState == 7) {
            GameCanvas.openMenu();
            return;
        }
        if (newState == 0) {
            if (GameCanvas.levelDone) {
                if (GameCanvas.advanceLevel) {
                    GameCanvas.advanceLevel = false;
                    // Step to the next level, wrapping within 0..22.
                    GameCanvas.previousLevel = GameCanvas.currentLevel;
                    // A negative result wraps to 22 and 23 wraps to 0, keeping the level within
                    // 0..22 so it fits the byte stored below.
                    if (++GameCanvas.currentLevel < 0) {
                        GameCanvas.currentLevel = 22;
                    }
                    if (GameCanvas.currentLevel >= 23) {
                        GameCanvas.currentLevel = 0;
                    }
                    if (GameCanvas.screenKinds[GameCanvas.screenIndex] == 5) {
                        GameCanvas.mapCursor = GameCanvas.currentLevel < 20
                                ? GameCanvas.currentLevel + 3
                                : GameCanvas.currentLevel - 20;
                    }
                    GameCanvas.progress[1] = (byte) GameCanvas.currentLevel;
                }
                GameCanvas.levelDone = false;
                GameCanvas.phase = 3;
                GameCanvas.loadScreen(5);
                return;
            }
            if (GameCanvas.phase == 0) {
                GameCanvas.phase = 1;
                // phaseStart is set only when leaving phase 0, so re-entering state 0 does not
                // restart the 42000 wait.
                GameCanvas.phaseStart = GameCanvas.time;
            }
        }
    }

    /**
     * Phase timer: phase 1 moves to phase 2 after 42000 time units, phase 3
     * after 1200. Does nothing while the timer is skipped.
     */
    public static void checkWaitTimer() {
        // Kind-7 screens finish at once, even while skipTimer is set.
        if (GameCanvas.screenKinds[GameCanvas.screenIndex] == 7) {
            GameCanvas.finishLevel();
            GameCanvas.resetLevel();
            return;
        }
        if (GameCanvas.skipTimer) {
            return;
        }
        if (GameCanvas.phase == 1 && GameCanvas.time - GameCanvas.phaseStart >= 42000) {
            GameCanvas.phase = 2;
            return;
        }
        if (GameCanvas.phase == 3 && GameCanvas.time - GameCanvas.phaseStart >= 1200) {
            GameCanvas.phase = 2;
        }
    }

    /**
     * Redraws the screen background and the panel for the current screen
     * mode. Screens of kind 7 are skipped.
     */
    public static void drawScreen() {
        GameCanvas.redraw = false;
        if (GameCanvas.screenKinds[GameCanvas.screenIndex] == 7) {
            return;
        }
        GameCanvas.graphics.setColor(16751382);
        GameCanvas.graphics.fillRect(0, 0, 176, 204);
        if (GameCanvas.screenMode == 1 || GameCanvas.screenMode == 4) {
            // The top margin is 6 for kind 0 and 12 otherwise; the height keeps the bottom edge at
            // y = 148.
            GameCanvas.drawPanel(17, GameCanvas.screenKinds[GameCanvas.screenIndex] == 0 ? 6 : 12,
                    142, 148 - (GameCanvas.screenKinds[GameCanvas.screenIndex] == 0 ? 6 : 12), true);
        }
        if (GameCanvas.showPanel) {
            GameCanvas.drawPanel(GameCanvas.panelX, GameCanvas.panelY,
                    GameCanvas.panelW, GameCanvas.panelH, true);
        } else if ((GameCanvas.screenMode == 5 || GameCanvas.screenMode == 0)
                && !GameCanvas.showPanel) {
            // Centres the text box on x = 88 and vertically between the margin and 148. For
            // example, with margin 12 and height 40, y = 12 + 68 − 20 = 60.
            GameCanvas.drawPanel(88 - (GameCanvas.textWidth() >> 1),
                    (GameCanvas.screenKinds[GameCanvas.screenIndex] == 0 ? 6 : 12)
                            + ((148 - (GameCanvas.screenKinds[GameCanvas.screenIndex] == 0 ? 6 : 12)) >> 1)
                            - (GameCanvas.textHeight() >> 1),
                    GameCanvas.textWidth(), GameCanvas.textHeight(), true);
        }
    }
}
