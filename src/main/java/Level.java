import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The brick field: columns x rows tiles, a brick type a byte (0 empty, 8 indestructible, 10 and 9
 * need more hits, 12 the grey bricks of the ghost ball). Points given to its methods count from
 * the playfield's corner (x, y); top is the screen row of the first brick row.
 */
public final class Level {
    // the bricks at load: the 100 % of the HUD bars
    public static int maxBricks;

    public int bricksLeft;
    public int top;
    public int shift;
    public int shiftDirection = 0;
    public int shiftTimer = -1;
    public boolean upsideDown = false;

    private byte[] tiles;
    private boolean[] cleared;
    private Image brickImage;
    private Image background;
    private int brickWidth;
    private int brickHeight;
    private int columns;
    private int x;
    private int y;
    private int backgroundY;

    public Level(byte[] tiles, Image brickImage, Image background, byte brickWidth, byte brickHeight, byte columns, byte shift, int x, int y, int backgroundY) {
        this.tiles = new byte[tiles.length];
        System.arraycopy(tiles, 0, this.tiles, 0, tiles.length);
        cleared = new boolean[tiles.length];
        this.brickImage = brickImage;
        this.background = background;
        this.brickWidth = brickWidth;
        this.brickHeight = brickHeight;
        this.columns = columns;
        this.shift = shift;
        this.x = x;
        this.y = y;
        this.backgroundY = backgroundY;
        top = y + shift;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != 0 && tiles[i] != 8)
                bricksLeft++;
        }
        maxBricks = bricksLeft;
    }

    /**
     * The index of the tile at the field point (px, py), or -1 off the field.
     */
    public final int tileIndexAt(int px, int py) {
        int rowY = py - (top - y);
        if (px < 0 || rowY < 0 || px >= columns * brickWidth || rowY >= getRowsHeight())
            return -1;
        return (rowY / brickHeight) * columns + px / brickWidth;
    }

    /**
     * The brick at the field point (px, py), or -1 where there is none.
     */
    public final int tileAt(int px, int py, Sprite sprite) {
        int i = tileIndexAt(px, py);
        if (i < 0 || tiles[i] == 0)
            return -1;
        return i;
    }

    public final byte brickType(int i) {
        if (i < 0 || i >= tiles.length)
            return 0;
        return tiles[i];
    }

    public final int brickX(int i) {
        return (i % columns) * brickWidth;
    }

    public final int brickY(int i) {
        return (i / columns) * brickHeight;
    }

    /**
     * Puts a brick of the type at i; a new brick (flag) counts towards the bricks left.
     */
    public final void setBrick(int i, byte type, boolean flag) {
        tiles[i] = type;
        if (flag)
            bricksLeft++;
    }

    public final void removeBrick(int i) {
        tiles[i] = 0;
        cleared[i] = true;
        bricksLeft--;
    }

    public final void markBrickAt(int px, int py, byte type, boolean flag) {
        int i = tileIndexAt(px, py);
        if (i >= 0 && tiles[i] == 0)
            setBrick(i, type, flag);
    }

    public final int getRowsHeight() {
        return tiles.length / columns * brickHeight;
    }

    public final void shiftDown() {
        top += brickHeight;
    }

    public final void shiftUp() {
        top -= brickHeight;
    }

    /**
     * Turns the field by 180 degrees: for the reverse pickup, and back.
     */
    public final void relayout() {
        for (int i = 0, j = tiles.length - 1; i < j; i++, j--) {
            byte t = tiles[i];
            tiles[i] = tiles[j];
            tiles[j] = t;
        }
        upsideDown = !upsideDown;
    }

    public final void render(GameGraphics g) {
        Graphics gr = g.graphics;
        int clipX = gr.getClipX();
        int clipY = gr.getClipY();
        int clipWidth = gr.getClipWidth();
        int clipHeight = gr.getClipHeight();
        for (int i = 0; i < tiles.length; i++) {
            int bx = x + brickX(i);
            int by = top + brickY(i);
            if (tiles[i] != 0) {
                gr.setClip(bx, by, brickWidth, brickHeight);
                gr.drawImage(brickImage, bx, by - (tiles[i] - 1) * brickHeight, Graphics.TOP | Graphics.LEFT);
            } else if (cleared[i]) {
                // a brick went since the last frame: show the background again
                gr.setClip(bx, by, brickWidth, brickHeight);
                gr.drawImage(background, x, y + backgroundY + shift, Graphics.TOP | Graphics.LEFT);
                cleared[i] = false;
            }
        }
        gr.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void release() {
        // emptied, not dropped: a frame still being drawn may read it
        tiles = new byte[tiles.length];
        cleared = new boolean[tiles.length];
    }
}
