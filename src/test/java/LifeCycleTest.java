/*
 * Checks the MIDlet's life cycle in headless MicroEmulator. Starting shows the full-screen canvas
 * with running clocks, pausing freezes them and destroying ends the game thread. Saved progress
 * survives a restart, while a level record of the wrong size is replaced. Each test begins from a
 * fresh start with every record store deleted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifeCycleTest {
    @Before
    public void start() throws Exception {
        Game.start(true);
    }

    @Test
    public void startShowsTheCanvasFullScreenAndRunsFrames() throws Exception {
        assertTrue(GameCanvas.thread.isAlive());
        assertSame(Game.canvas, Display.getDisplay(Game.midlet).getCurrent());
        assertEquals(220, Game.canvas.getHeight());
        int now = GameCanvas.now;
        int time = GameCanvas.time;
        Game.frames(3);
        assertTrue(GameCanvas.time > time && GameCanvas.now > now);
        Game.waitFor(() -> GameCanvas.graphics != null);
    }

    @Test
    public void pauseStopsTheClocksAndStartResumesThem() throws Exception {
        Game.midlet.pauseApp();
        // Gives a frame already under way time to finish before the clock is read.
        Thread.sleep(100);
        int now = GameCanvas.now;
        Thread.sleep(200);
        // An unchanged clock shows that no frame ran during the 200 ms.
        assertEquals(now, GameCanvas.now);
        Game.midlet.startApp();
        Game.frames(2);
    }

    @Test
    public void exitEndsTheGameThreadAndTheMIDlet() throws Exception {
        Thread thread = GameCanvas.thread;
        Game.midlet.destroyApp(true);
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void savedProgressIsLoadedAtTheNextStart() throws Exception {
        GameCanvas.levelData[3] = 1;
        GameCanvas.bugs[14] = 2;
        GameCanvas.bonus = 9;
        // 16909060 is 0x01020304, so its four bytes read 1, 2, 3 and 4.
        SaveManager.writeStoredInt(16909060);
        SaveManager.saveAll();
        // Restarts without deleting the stores, so loadAll reads what saveAll wrote.
        Game.start(false);
        assertEquals(1, GameCanvas.levelData[3]);
        assertEquals(2, GameCanvas.bugs[14]);
        assertEquals(9, GameCanvas.bonus);
        // Packed big-endian at offsets 20..23.
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, new byte[] { GameCanvas.levelData[20],
                GameCanvas.levelData[21], GameCanvas.levelData[22], GameCanvas.levelData[23] });
        assertEquals(16909060, GameCanvas.score);
        assertEquals(0, GameCanvas.currentLevel);
    }

    @Test
    public void aMissingOrWrongSizedLevelRecordStartsAfreshAtLevel20() throws Exception {
        // With no saved levels, a fresh start sits at level 20.
        assertEquals(20, GameCanvas.currentLevel);
        assertEquals(29, GameCanvas.readRecord("tzlevels").length);
        // A 5-byte record is the wrong size, so after the restart the store holds 29 zero bytes
        // again.
        GameCanvas.writeRecord("tzlevels", new byte[5]);
        GameCanvas.commit();
        Game.start(false);
        assertEquals(20, GameCanvas.currentLevel);
        assertArrayEquals(new byte[29], GameCanvas.readRecord("tzlevels"));
    }
}
