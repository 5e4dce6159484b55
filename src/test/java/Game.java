import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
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
            // The system class loader lets the tests read the same GameCanvas statics the game
            // uses.
            Headless.main(new String[] { "--usesystemclassloader", "--quiet", "GameMidlet" });
        } else {
            // Destroy only if this MIDlet is still running, since a test may have ended it.
            if (MIDletBridge.getCurrentMIDlet() == midlet) {
                Thread thread = GameCanvas.thread;
                midlet.destroyApp(true);
                // Wait for the old loop to end so it stops advancing the shared clocks.
                thread.join(2000);
            }
            String[] names = RecordStore.listRecordStores();
            // Without fresh, the saved progress is kept.
            for (int i = 0; fresh && names != null && i < names.length; i++) {
                RecordStore.deleteRecordStore(names[i]);
            }
            // These statics outlive a restart. Setting screenState to -1 keeps the wait below from
            // seeing the old map.
            GameCanvas.screenState = -1;
            GameCanvas.skipTimer = false;
            GameCanvas.phase = 0;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // The map is up once run() has loaded the save and called loadScreen(5).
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
        // The wait lasts at most 300 * 20 ms = 6 s before the assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void frames(int count) throws InterruptedException {
        // now moves only while the game runs, so this times out when paused.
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
        // The key is held for three frames so frame() sees it pressed.
        frames(3);
        release(action);
        frames(1);
    }

    /** The first sprite of the kind, with the given shotsLeft unless that is -1, or null. */
    static Sprite find(int kind, int shotsLeft) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite sprite = GameCanvas.sprites[i];
            if (sprite.kind == kind && (shotsLeft == -1 || sprite.shotsLeft == shotsLeft)) {
                return sprite;
            }
        }
        return null;
    }

    /** Puts the player a cell left of the sprite, facing it, and strikes. */
    static void strike(Sprite sprite) throws InterruptedException {
        synchronized (canvas) {
            // One cell to the left puts the sprite inside the strike's reach in front.
            GameCanvas.player.x = sprite.x - 1024;
            GameCanvas.player.facingRight = true;
        }
        tap(javax.microedition.lcdui.Canvas.FIRE);
    }

    /** What the canvas paints now, as RGB pixels, 176 a row. */
    static int[] screen() {
        // The image matches the 176 x 220 canvas.
        Image image = Image.createImage(176, 220);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        for (int i = 0; i < pixels.length; i++) {
            // This drops alpha so pixels compare as plain RGB.
            pixels[i] &= 16777215;
        }
        return pixels;
    }
}
