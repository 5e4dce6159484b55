/*
 * Drives the level map and the in-game menu through real key events. It checks what they draw,
 * which levels they start and what a finished level saves. finishLevel20 plays level 20 straight
 * to its goal, and lock reads a level's lock value from the same tiles slot that paint colours its
 * cell by.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class MapMenuTest {
    @Before
    public void start() throws Exception {
        Game.start(true);
    }

    private static int lock(int level) {
        return GameCanvas.tiles[240 + ((level + 14) << 2) + 2];
    }

    /** Plays level 20 to its goal, back to the map. */
    private static void finishLevel20() throws Exception {
        Game.play(20);
        Game.strike(Game.find(10, -1));
        Game.waitFor(() -> GameCanvas.screenState == 5);
    }

    @Test
    public void theMapShowsLockedAndOpenLevelsAndStartsOnlyOpenOnes() throws Exception {
        assertEquals(0, GameCanvas.mapCursor);
        assertEquals(0, lock(20));
        assertEquals(1, lock(1));
        int[] screen = Game.screen();
        int top = 84 - (GameCanvas.textHeight() >> 1);
        // Samples pixels 5 px into cells 0 and 4, ten rows down: cell 0 is level 20, drawn green,
        // and cell 4 is level 1, drawn grey.
        assertEquals(3381555, screen[(top + 10) * 176 + 22 + 5]);
        assertEquals(6710886, screen[(top + 10) * 176 + 22 + 4 * 22 + 5]);
        // LEFT wraps cursor 0 to 22, and five RIGHTs go 0, 1, 2, 3, 4. That lands on locked level
        // 1, so FIRE leaves the map shown.
        Game.tap(Canvas.LEFT);
        assertEquals(22, GameCanvas.mapCursor);
        for (int i = 0; i < 5; i++) {
            Game.tap(Canvas.RIGHT);
        }
        assertEquals(4, GameCanvas.mapCursor);
        Game.tap(Canvas.FIRE);
        assertEquals(5, GameCanvas.screenState);
        // One LEFT reaches cell 3, level 0, which is open from the start.
        Game.tap(Canvas.LEFT);
        Game.tap(Canvas.FIRE);
        assertEquals(0, GameCanvas.screenState);
        assertEquals(0, GameCanvas.level);
    }

    @Test
    public void theMenuOpensWhilePlayingAndEachItemDoesWhatItSays() throws Exception {
        // FIRE on cell 0 starts level 20. The RIGHT tap moves the player, so the test can check
        // that continuing keeps that position.
        Game.tap(Canvas.FIRE);
        Game.tap(Canvas.RIGHT);
        int x = GameCanvas.player.x;
        // Pausing and resuming the MIDlet leaves the menu open over the level.
        Game.midlet.pauseApp();
        Game.midlet.startApp();
        Game.frames(3);
        assertEquals(7, GameCanvas.screenState);
        // A pixel just inside the panel's left edge on row 88 has the panel's fill colour.
        assertEquals(3355494, Game.screen()[88 * 176 + GameCanvas.panelX + 2]);
        Game.tap(Canvas.FIRE);
        assertEquals(0, GameCanvas.screenState);
        assertEquals(x, GameCanvas.player.x);
        // Soft key -6 opens the menu, and DOWN then FIRE picks restart, which puts the player back
        // at x 2048.
        Game.canvas.keyPressed(-6);
        assertEquals(7, GameCanvas.screenState);
        Game.tap(Canvas.DOWN);
        Game.tap(Canvas.FIRE);
        Game.waitFor(() -> GameCanvas.screenState == 0 && GameCanvas.player.x == 2048);
        Game.canvas.keyPressed(-7);
        // Item 2 toggles skipTimer and mirrors it in tiles[266]; a second FIRE on the same item
        // turns both back off.
        Game.tap(Canvas.DOWN);
        Game.tap(Canvas.FIRE);
        assertTrue(GameCanvas.skipTimer);
        assertEquals(2, GameCanvas.tiles[266]);
        Game.tap(Canvas.FIRE);
        assertFalse(GameCanvas.skipTimer);
        assertEquals(0, GameCanvas.tiles[266]);
        Game.tap(Canvas.DOWN);
        Game.tap(Canvas.FIRE);
        assertEquals(5, GameCanvas.screenState);
    }

    @Test
    public void aFinishedLevelIsSavedOpensTheNextAndSurvivesARestart() throws Exception {
        // Catches the bug with shotsLeft 3, then reaches the goal. The map then points at level 1,
        // cell 4, which is now unlocked.
        Game.play(0);
        Game.strike(Game.find(9, 3));
        Game.strike(Game.find(10, -1));
        Game.waitFor(() -> GameCanvas.screenState == 5);
        int score = GameCanvas.score;
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(4, GameCanvas.mapCursor);
        assertEquals(0, lock(1));
        // The restart keeps the stores, so the finish, the count in bugs[3] and the score all come
        // back from them.
        Game.start(false);
        assertEquals(1, GameCanvas.levelData[0]);
        assertEquals(1, SaveManager.countUnlockedLevels());
        assertEquals(1, GameCanvas.bugs[3]);
        assertEquals(score, GameCanvas.score);
        assertEquals(0, lock(1));
    }

    @Test
    public void theMapWaitsAfterALevelUnlessTheWaitTimerIsOff() throws Exception {
        // Three frames into a level, phase is 1. After the finish, FIRE does nothing until phase
        // reaches 2, and then it starts level 21.
        Game.play(20);
        Game.frames(3);
        assertEquals(1, GameCanvas.phase);
        finishLevel20();
        Game.tap(Canvas.FIRE);
        assertEquals(5, GameCanvas.screenState);
        Game.waitFor(() -> GameCanvas.phase == 2);
        Game.tap(Canvas.FIRE);
        assertEquals(21, GameCanvas.level);
        // With the wait timer off, FIRE starts a level at once.
        GameCanvas.skipTimer = true;
        finishLevel20();
        Game.tap(Canvas.FIRE);
        assertEquals(0, GameCanvas.screenState);
    }

    @Test
    public void levelsStepOnAndWrapAndOnlyThe20sAndLevel0AreOpenAtFirst() throws Exception {
        for (int level = 0; level < 23; level++) {
            assertEquals(level == 0 || level >= 20, SaveManager.isLevelAvailable(level));
        }
        // Holding the lock keeps any frame from running between building the level and asking for
        // the next one.
        synchronized (Game.canvas) {
            Game.play(19);
            GameCanvas.nextLevel();
        }
        Game.waitFor(() -> GameCanvas.screenState == 5);
        // Level 19 steps on to 20, and level 22 wraps round to 0.
        assertEquals(20, GameCanvas.currentLevel);
        synchronized (Game.canvas) {
            Game.play(22);
            GameCanvas.nextLevel();
        }
        Game.waitFor(() -> GameCanvas.screenState == 5 && GameCanvas.currentLevel == 0);
    }

    @Test
    public void theScreensTextComesFromTheResourceAndWrapsInItsBox() {
        assertEquals("Level map", GameCanvas.strings[3]);
        assertTrue(GameCanvas.strings[73].length() > 0 && GameCanvas.strings[120].length() > 0);
        int line = GameCanvas.lineHeight(0);
        assertEquals(line, GameCanvas.wrappedTextHeight(0, GameCanvas.strings[0], 142));
        assertTrue(GameCanvas.wrappedTextHeight(0, GameCanvas.strings[119], 60) >= 3 * line);
    }
}
