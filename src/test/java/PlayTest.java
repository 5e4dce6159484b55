/*
 * Drives the running game through JUnit: one start before all tests, then each test loads its own
 * level with Game.play, acts through Game helpers (press, release, tap, frames, strike, waitFor)
 * and checks the shared static fields of GameCanvas. Since that state is shared, no test relies on
 * what an earlier one left behind. Checks that read or write several related fields do so inside
 * the lock of Game.canvas, so any game code that uses the same lock cannot interleave with them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class, so all tests drive one game.
        Game.start(true);
    }

    @Test
    public void everyLevelIsBuiltFromItsDataWithAGoalAndItsBugs() throws Exception {
        // kinds marks each sprite kind seen in any of the 23 levels; bugs counts kind 9 sprites by
        // shotsLeft, and each value 0 to 14 must occur exactly once across all levels.
        boolean[] kinds = new boolean[12];
        int[] bugs = new int[15];
        for (int level = 0; level < 23; level++) {
            synchronized (Game.canvas) {
                Game.play(level);
                int goals = 0;
                int levelBugs = 0;
                for (int i = 0; i < GameCanvas.spriteCount; i++) {
                    Sprite sprite = GameCanvas.sprites[i];
                    kinds[sprite.kind] = true;
                    goals += sprite.kind == 10 ? 1 : 0;
                    if (sprite.kind == 9) {
                        bugs[sprite.shotsLeft]++;
                        levelBugs++;
                    }
                }
                // Each level needs exactly one kind 10 sprite, and levelBugs must match the kind 9
                // sprites just counted.
                assertEquals(1, goals);
                assertEquals(levelBugs, GameCanvas.levelBugs);
            }
        }
        for (int bug = 0; bug < 15; bug++) {
            assertEquals(1, bugs[bug]);
        }
        // Kinds 3 and 4 count as alternatives; kinds 0, 5 and 6 are not required.
        assertTrue(kinds[1] && kinds[2] && (kinds[3] || kinds[4]) && kinds[7] && kinds[8] && kinds[9]
                && kinds[10] && kinds[11]);
        Game.play(17);
        assertNotNull(Game.find(9, 14));
        synchronized (Game.canvas) {
            Game.play(20);
            assertEquals(3, GameCanvas.player.lives);
            // Positions use 1024 units per cell, so the bottom of the player lies exactly on the
            // top edge of row 29.
            assertEquals(29 << 10, GameCanvas.player.y + GameCanvas.player.height);
            // tiles is indexed as (row << 8) + column, so each row holds 256 cells.
            assertEquals(2, GameCanvas.tiles[(29 << 8) + 40]);
            assertEquals(2, GameCanvas.tiles[(20 << 8) + 79]);
            Sprite walker = Game.find(7, -1);
            // The walker may range from cell 1 to cell 79.
            assertEquals(1024, walker.minX);
            assertEquals(79 << 10, walker.maxX);
            assertEquals(-1, GameCanvas.eventState);
            assertEquals(0, GameCanvas.screenState);
        }
    }

    @Test
    public void thePlayerWalksTurnsAndStrikesAnEnemyForItsPoints() throws Exception {
        Game.play(21);
        int x = GameCanvas.player.x;
        Game.press(Canvas.RIGHT);
        Game.frames(5);
        Game.release(Canvas.RIGHT);
        assertTrue(GameCanvas.player.x > x && GameCanvas.player.facingRight);
        Game.tap(Canvas.LEFT);
        assertFalse(GameCanvas.player.facingRight);
        int score = GameCanvas.score;
        Game.strike(Game.find(1, -1));
        assertNull(Game.find(1, -1));
        // The kind 1 sprite is removed once struck, and the score goes up by exactly 50.
        assertEquals(score + 50, GameCanvas.score);
    }

    @Test
    public void aCaughtBugScoresAndThrowsParticlesThatThePlayerCollects() throws Exception {
        Game.play(20);
        int score = GameCanvas.score;
        // The first kill is stored in kills[0] as bug number 0, and the score gain comes from
        // scoreFor(0).
        Game.strike(Game.find(9, 0));
        assertEquals(1, GameCanvas.killCount);
        assertEquals(0, GameCanvas.kills[0]);
        assertEquals(1, GameCanvas.caughtBugs);
        assertEquals(score + GameCanvas.scoreFor(0), GameCanvas.score);
        int alive = 0;
        for (int i = 0; i < 5; i++) {
            alive += GameCanvas.particles[i].alive ? 1 : 0;
        }
        // Exactly four of the first five particle slots are alive after the catch.
        assertEquals(4, alive);
        Particle particle = GameCanvas.particles[0];
        // Moves the player under the particle every 20 ms, for up to 100 rounds (about two
        // seconds), until it is gone.
        for (int i = 0; i < 100 && particle.alive; i++) {
            synchronized (Game.canvas) {
                GameCanvas.player.x = particle.x;
            }
            Thread.sleep(20);
        }
        assertFalse(particle.alive);
        // The particle ended above the player while expire was still in the future, so it was
        // collected and did not expire.
        assertTrue(particle.y < GameCanvas.player.y && particle.expire > GameCanvas.now);
    }

    @Test
    public void theGoalOrBug14OnLevel17EndsTheLevel() throws Exception {
        Game.play(20);
        Game.strike(Game.find(10, -1));
        // Once screenState reaches 5, the level counter has moved on by one: 20 to 21 here, and 17
        // to 18 below.
        Game.waitFor(() -> GameCanvas.screenState == 5);
        assertEquals(21, GameCanvas.currentLevel);
        Game.play(17);
        Game.strike(Game.find(9, 14));
        Game.waitFor(() -> GameCanvas.screenState == 5);
        assertEquals(18, GameCanvas.currentLevel);
    }

    @Test
    public void level15SendsWavesAndLevel5SendsItsSwarmAtThePlayer() throws Exception {
        Game.play(15);
        // The wait ends once the event state is 0 or more; level 20 loads with -1.
        Game.waitFor(() -> GameCanvas.eventState >= 0);
        assertTrue(GameCanvas.eventTimer > GameCanvas.now);
        assertEquals(2, GameCanvas.spriteCount);
        // 19968 is 19.5 cells; placing the second sprite there should cost the player lives down
        // to 1 and remove that sprite.
        GameCanvas.sprites[1].x = 19968;
        Game.waitFor(() -> GameCanvas.player.lives == 1);
        assertEquals(1, GameCanvas.spriteCount);
        Game.play(5);
        Game.frames(2);
        synchronized (Game.canvas) {
            int swarm = 0;
            for (int i = 0; i < GameCanvas.spriteCount; i++) {
                Sprite sprite = GameCanvas.sprites[i];
                if (sprite.kind == 5) {
                    swarm++;
                    // Each kind 5 sprite's parent index points at a kind 3 sprite, and after two
                    // frames it lies within two cells of the focus point.
                    assertEquals(3, GameCanvas.sprites[sprite.parent].kind);
                    assertTrue(GameCanvas.approxDistance(sprite.x - GameCanvas.focusX, sprite.y - GameCanvas.focusY) < 2048);
                }
            }
            assertEquals(5, swarm);
        }
    }

    @Test
    public void theCameraFollowsThePlayerAndTheHudSlidesInOverTheWorld() throws Exception {
        Game.play(20);
        Game.frames(1);
        assertTrue(GameCanvas.hudOffset < 0);
        synchronized (Game.canvas) {
            GameCanvas.player.x = 40 << 10;
        }
        // With the player at cell 40, the camera settles three cells to its left at cell 37, and
        // the HUD offset rises from negative to 0.
        Game.waitFor(() -> GameCanvas.cameraX == 37 << 10 && GameCanvas.hudOffset == 0);
        int[] screen;
        synchronized (Game.canvas) {
            // The screen buffer is 176 pixels wide and is read as y * 176 + x.
            screen = Game.screen();
            // HUD band, the third life, the time bar nearly full.
            assertEquals(5905408, screen[176 + 150]);
            assertEquals(16777215, screen[176 + 34]);
            int barY = GameCanvas.lineHeight(0) + 5;
            assertEquals(16776994, screen[barY * 176 + 100]);
            // The world below: floor, then the player at 3 cells from the camera.
            assertEquals(7360544, screen[190 * 176 + 10]);
            // Cells are 24 pixels wide, so x = 3 * 24 + 12 is the middle of the cell three cells
            // right of the camera.
            assertEquals(3368652, screen[170 * 176 + 3 * 24 + 12]);
            // Half the play time and one fewer life change the same two pixels: the bar sample and
            // the third life icon.
            GameCanvas.playTime = GameCanvas.timeLimit / 2;
            GameCanvas.player.lives = 2;
            screen = Game.screen();
            assertEquals(3355426, screen[barY * 176 + 100]);
            assertEquals(5905408, screen[176 + 34]);
        }
    }

    @Test
    public void strikesBehindOutOfReachOrTooLateMiss() throws Exception {
        Game.play(20);
        Sprite bug = Game.find(9, 0);
        synchronized (Game.canvas) {
            // Three misses: behind a player facing right, 2500 units short of the bug, and a FIRE
            // held for eight frames before the player moves within 1024 units.
            GameCanvas.player.x = bug.x + 600;
            GameCanvas.player.facingRight = true;
        }
        Game.tap(Canvas.FIRE);
        synchronized (Game.canvas) {
            GameCanvas.player.x = bug.x - 2500;
        }
        Game.tap(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        Game.frames(8);
        synchronized (Game.canvas) {
            GameCanvas.player.x = bug.x - 1024;
        }
        Game.frames(3);
        Game.release(Canvas.FIRE);
        assertEquals(0, GameCanvas.killCount);
    }

    @Test
    public void sweepStopsBeforeATakenCellAndAJumperLandsOnTheFloor() throws Exception {
        Game.play(22);
        TraceResult result = new TraceResult();
        // The vertical sweep stops on row 28 with x unchanged; the diagonal sweep below, with its
        // last flag set, reports no hit.
        assertTrue(Physics.sweep(result, 5000, 28000, 5000, 31000, true, true, false, false));
        assertTrue(result.blocked);
        assertEquals(5000, result.hitX);
        assertEquals(28, result.hitY >> 10);
        assertFalse(Physics.sweep(new TraceResult(), 5000, 20000, 9000, 22000, true, true, false, true));
        Sprite jumper = Game.find(2, -1);
        synchronized (Game.canvas) {
            // With the player three cells to its left, the jumper must land on row 28 and then
            // stay above row 29 for about a second.
            GameCanvas.player.x = jumper.x - 3072;
        }
        Game.waitFor(() -> jumper.y >> 10 == 28 && jumper.vy == 0);
        for (int i = 0; i < 50; i++) {
            assertTrue(jumper.y < 29 << 10);
            Thread.sleep(20);
        }
    }

    @Test
    public void particlesExpireOrLeaveTheWorld() throws Exception {
        Game.play(20);
        synchronized (Game.canvas) {
            for (int i = 0; i < 3; i++) {
                Particle particle = GameCanvas.particles[i];
                particle.alive = true;
                // Particle 0 is already expired, particle 1 sits low at row 31, and particle 2
                // sits at row 20; prev equals current and accelY is 0, so none of them moves.
                // After two frames only particle 2 is still alive.
                particle.expire = GameCanvas.now + (i == 0 ? 0 : 10000);
                particle.x = particle.prevX = 40 << 10;
                particle.y = particle.prevY = (i == 1 ? 31 : 20) << 10;
                particle.accelY = 0;
            }
        }
        Game.frames(2);
        assertFalse(GameCanvas.particles[0].alive);
        assertFalse(GameCanvas.particles[1].alive);
        assertTrue(GameCanvas.particles[2].alive);
    }
}
