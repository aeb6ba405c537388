import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The full-screen canvas the game draws on, with the fonts and frame time it uses.
 */
public abstract class BaseCanvas extends Canvas {
    public Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Font dialogFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Font hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public int lineHeight = textFont.getHeight();
    // milliseconds a frame of run() takes at least
    public int frameTime = 50;

    public BaseCanvas() {
        setFullScreenMode(true);
    }
}
