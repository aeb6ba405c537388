import javax.microedition.lcdui.Image;

public final class Pickup extends Sprite {
    // what the pickup does when caught: 0-5 good, 6-9 bad
    public byte type;

    public Pickup(Image image) {
        super(image);
    }
}
