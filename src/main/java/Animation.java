/*
 * Sprite subclass whose setFrame turns a one-based frame number into the inherited pixel offset.
 */
import javax.microedition.lcdui.Image;

public final class Animation extends ShotSprite {
    public int frame;
    public byte index = -1;

    public Animation(Image image) {
        super(image);
    }

    public Animation(Image image, int destX, int destY, int spriteW, int spriteH, int frameW, int frameH) {
        super(image, destX, destY, spriteW, spriteH, frameW, frameH);
    }

    public final void setFrame(int value) {
        frame = value;
        // Frame 1 gives offset 0; frame 3 with frameStep 16 gives offset 32.
        offset = (value - 1) * frameStep;
    }
}
