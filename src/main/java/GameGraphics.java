/*
 * Forwards drawing to the MIDP Graphics in a public field that callers may replace between frames,
 * and skips null images. fillPolygon finds the polygon's vertical span, crosses each pixel row
 * with every edge and paints between the outermost crossings as one blended row.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas's drawing calls on a MIDP Graphics, plus filled polygons that carry alpha.
 */
public final class GameGraphics {
    public Graphics graphics;

    public GameGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void setColorRgb(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    public final void setFont(Font font) {
        graphics.setFont(font);
    }

    public final void drawString(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        if (image != null)
            graphics.drawImage(image, x, y, anchor);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final int getClipX() {
        return graphics.getClipX();
    }

    public final int getClipY() {
        return graphics.getClipY();
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

    /**
     * Fills the polygon of n points (xs[i] + xOffset, ys[i] + yOffset) row by row, blending the
     * colour by the alpha in its top byte.
     */
    public final void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        // The int extremes let the first vertex set both bounds; with n of 0 top stays above
        // bottom and no row is drawn.
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, ys[i] + yOffset);
            bottom = Math.max(bottom, ys[i] + yOffset);
        }
        // The bottom row is left out: there every vertex has y <= row, so no edge would cross it.
        for (int y = top; y < bottom; y++) {
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            // j trails i, starting at the last vertex, so each (j, i) pair is one edge, the
            // closing edge included.
            for (int i = 0, j = n - 1; i < n; j = i++) {
                int y1 = ys[j] + yOffset;
                int y2 = ys[i] + yOffset;
                // the edges that cross the middle of this row
                if ((y1 <= y) != (y2 <= y)) {
                    // y2 - y1 is never zero here, since the test above puts the endpoints on
                    // different sides of the row. Example: edge (0,0) to (10,10) at row 4 gives 0
                    // + 4 * 10 / 10 = 4.
                    int x = xs[j] + xOffset + (y - y1) * (xs[i] - xs[j]) / (y2 - y1);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            // Only the outermost crossings are kept, so a concave row is filled across its gap;
            // the span covers right - left pixels, the right crossing excluded.
            if (right > left) {
                int[] row = new int[right - left];
                for (int i = 0; i < row.length; i++)
                    row[i] = argb;
                // With processAlpha true, drawRGB blends each pixel by its top byte.
                graphics.drawRGB(row, 0, row.length, left, y, row.length, 1, true);
            }
        }
    }
}
