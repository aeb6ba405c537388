/*
 * Checks Level, Paddle and ObjectList directly, without the emulator: a field of 15 by 15 tiles
 * holding four bricks, its edges, its brick count and its turning, then the paddle's bounce
 * directions and list removal.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

/** The rules the game rests on, in the classes that hold them. */
public class RulesTest {
    static Level level() {
        // The four non-empty tiles are 0 and 14 at the two ends of the top row, 15 at the start of
        // the second row and 224 at the bottom right.
        byte[] tiles = new byte[225];
        tiles[0] = 1;
        tiles[14] = 8;
        tiles[15] = 10;
        tiles[224] = 3;
        return new Level(tiles, null, null, (byte) 8, (byte) 4, (byte) 15, (byte) 0, 4, 36, -16);
    }

    @Test
    public void theFieldEndsAtItsEdges() {
        Level level = level();
        assertEquals(0, level.tileAt(0, 0, null));
        assertEquals(14, level.tileAt(119, 3, null));
        assertEquals(-1, level.tileAt(120, 0, null));
        assertEquals(-1, level.tileAt(-1, 0, null));
        assertEquals(-1, level.tileAt(8, 0, null));
        // The asserts fit cells 8 wide and 4 high: for (119, 59) the column is 119 / 8 = 14 and
        // the row is 59 / 4 = 14, so the index is 14 × 15 + 14 = 224.
        assertEquals(224, level.tileIndexAt(119, 59));
        assertEquals(-1, level.tileIndexAt(0, 60));
        assertEquals(0, level.brickType(-1));
        assertEquals(0, level.brickType(225));
        level.top += 4;
        assertEquals(-1, level.tileIndexAt(0, 3));
        assertEquals(0, level.tileIndexAt(0, 4));
    }

    @Test
    public void bricksLeftCountsWhatCanBeBroken() {
        Level level = level();
        // Tile 14, of type 8, is not counted, so three of the four bricks count toward the total.
        assertEquals(3, level.bricksLeft);
        assertEquals(3, Level.maxBricks);
        level.removeBrick(0);
        level.markBrickAt(40, 40, (byte) 12, true);
        level.markBrickAt(0, 4, (byte) 12, true);
        // Removing tile 0 and marking two cells leaves the count at 3; the mark at (0, 4) falls on
        // tile 15, which keeps its type 10.
        assertEquals(3, level.bricksLeft);
        assertEquals(12, level.brickType(level.tileIndexAt(40, 40)));
        assertEquals(10, level.brickType(15));
    }

    @Test
    public void theFieldTurnsAndTurnsBack() {
        Level level = level();
        level.relayout();
        assertTrue(level.upsideDown);
        assertEquals(3, level.brickType(0));
        // Turning maps index i to 224 − i, so tile 224 moves to 0 and tile 14 moves to 210.
        assertEquals(8, level.brickType(210));
        level.relayout();
        assertFalse(level.upsideDown);
        assertEquals(1, level.brickType(0));
        assertEquals(8, level.brickType(14));
        assertEquals(3, level.brickType(224));
    }

    @Test
    public void thePaddleSendsTheBallAwayFromItsMiddle() {
        Paddle paddle = new Paddle(null, 50, 0, 24, 6, 4, 36);
        int[] expected = {-3, -2, -1, -1, 1, 1, 2, 3};
        int[] got = new int[8];
        for (int i = 0; i < 8; i++)
            got[i] = paddle.bounceDirection(46 + i * 4);
        assertArrayEquals(expected, got);
    }

    @Test
    public void theListRemovesOneAndEnumeratesTheRest() {
        ObjectList list = new ObjectList();
        for (int i = 0; i < 7; i++)
            list.add("s" + i);
        list.remove("s1");
        list.remove("nothing");
        assertEquals(6, list.count);
        assertEquals("s0", list.first());
        StringBuilder all = new StringBuilder();
        for (Enumeration e = list.elements(); e.hasMoreElements();)
            all.append(e.nextElement());
        assertEquals("s0s2s3s4s5s6", all.toString());
    }
}
