import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A moving image on the playfield. x and y count from the field's corner (originX, originY);
 * frame is the pixel offset of the current picture in the image's vertical strip.
 */
public class Sprite {
    private static GameGraphics wrapper = new GameGraphics(null);

    public Image image;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int width;
    public int height;
    public int prevX;
    public int prevY;
    public int originX;
    public int originY;
    public int frame;

    public Sprite(Image image) {
        this(image, 0, 0, image.getWidth(), image.getHeight(), 0, 0);
    }

    public Sprite(Image image, int x, int y, int width, int height, int originX, int originY) {
        this.image = image;
        this.x = prevX = x;
        this.y = prevY = y;
        this.width = width;
        this.height = height;
        this.originX = originX;
        this.originY = originY;
    }

    public static GameGraphics wrapGraphics(Graphics g) {
        wrapper.graphics = g;
        return wrapper;
    }

    public void draw(GameGraphics g) {
        // transform 0: the picture as it is
        g.graphics.drawRegion(image, 0, frame, width, height, 0, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
    }

    public final void move() {
        x += dx;
        y += dy;
    }

    public final boolean collidesWith(Sprite other) {
        // sprites whose edges touch collide: a ball resting on the paddle's top edge touches it
        return x <= other.x + other.width && other.x <= x + width && y <= other.y + other.height && other.y <= y + height;
    }

    public final int centerX() {
        return x + width / 2;
    }

    public final int centerY() {
        return y + height / 2;
    }
}
