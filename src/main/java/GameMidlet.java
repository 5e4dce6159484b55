import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point.
 *
 * <p>This MIDlet owns the {@link Display} and hosts a single
 * {@link GameCanvas}. The game thread is started right after the canvas is
 * built; this class only handles pause/resume and tears the game down on
 * {@link #destroyApp(boolean)}.
 */
public final class GameMidlet extends MIDlet {
    private static GameCanvas game;
    private static Display display;

    /**
     * Hands the display to the canvas and clears the pause flag so the game
     * loop resumes.
     */
    public final void startApp() {
        // The canvas built in the constructor is made current on every start, including a resume
        // after pauseApp.
        display.setCurrent(game);
        GameCanvas.paused = false;
    }

    public final void pauseApp() {
        if (game != null) {
            game.hideNotify();
        }
        GameCanvas.paused = true;
    }

    /**
     * Stops the game, drops references and releases the Display before
     * notifying the AMS that the MIDlet is gone.
     */
    public final void destroyApp(boolean forced) {
        if (game != null) {
            // stopGame is static; the null check only skips it when the constructor never built a
            // canvas.
            GameCanvas.stopGame();
        }
        game = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public GameMidlet() {
        display = Display.getDisplay(this);
        try {
            // Build the canvas, then start the game thread.
            game = new GameCanvas(this);
            // The game thread starts here, before startApp shows the canvas. Any failure is only
            // printed.
            GameCanvas.thread.start();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
