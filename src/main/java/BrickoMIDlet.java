/*
 * Starts the game: startApp builds the canvas and applies the descriptor's server URL only while
 * no canvas exists yet, then shows that canvas on every call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BrickoMIDlet extends MIDlet {
    // the language lang.dat holds
    public static String defaultLanguage = "en";

    private BrickGameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new BrickGameCanvas(this);
            // the JAD points the game at its server
            String url = getAppProperty("GameServerUrl");
            if (url != null)
                canvas.networkSession.setServerUrl(url);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        // Runs the empty cleanup first, then tells the platform the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }
}
