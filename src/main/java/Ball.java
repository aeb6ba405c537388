/*
 * A sprite that bounces by negating one component of its step, so the next move() goes back along
 * that axis.
 */
import javax.microedition.lcdui.Image;

public final class Ball extends Sprite {
    // one-frame nudges added to the next step
    public int extraDx;
    public int extraDy;

    public Ball(Image image, int x, int y, int width, int height, int originX, int originY) {
        super(image, x, y, width, height, originX, originY);
    }

    public final void reverseX() {
        dx = -dx;
    }

    public final void reverseY() {
        dy = -dy;
    }
}
