import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the real GameMidlet in headless MicroEmulator, in this JVM, and drives it. */
final class Game {
    static GameMidlet midlet;
    static GameCanvas canvas;

    /** Starts GameMidlet, first quitting the running one; fresh drops the saved progress. */
    static void start(boolean fresh) throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--quiet", "GameMidlet" });
        } else {
            if (MIDletBridge.getCurrentMIDlet() == midlet) {
                Thread thread = GameCanvas.thread;
                midlet.destroyApp(true);
                thread.join(2000);
            }
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; fresh && names != null && i < names.length; i++) {
                RecordStore.deleteRecordStore(names[i]);
            }
            GameCanvas.screenState = -1;
            GameCanvas.skipTimer = false;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> GameCanvas.screenState == 5 && Display.getDisplay(midlet).getCurrent() != null);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Builds the level as the map's FIRE does, on the game's own lock. */
    static void play(int level) {
        synchronized (canvas) {
            GameCanvas.currentLevel = level;
            GameCanvas.resetLevel();
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void frames(int count) throws InterruptedException {
        int end = GameCanvas.now + 32 * count;
        waitFor(() -> GameCanvas.now >= end);
    }

    static void press(int action) {
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    static void release(int action) {
        canvas.keyReleased(canvas.getKeyCode(action));
    }

    /** Presses a game action key for a few frames. */
    static void tap(int action) throws InterruptedException {
        press(action);
        frames(3);
        release(action);
        frames(1);
    }
}
