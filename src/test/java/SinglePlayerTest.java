/*
 * Plays a single-player game on one phone from the first level to the end of the game, then covers
 * high scores, the tutorial, brick types and texts. All tests share the phone and each starts
 * where the one before stopped, so they run in name order; of the two d_ tests, caughtPickups runs
 * first because c sorts before t. Balls and pickups are steered by writing their fields, and a
 * level is finished by setting bricksLeft to 0 rather than by play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayerTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start("src/main/jad/bricko.jad");
    }

    static Object level() throws Exception {
        return phone.get("level");
    }

    /**
     * activeBalls is a list object, and its first method gives the ball in play.
     */
    static Object ball() throws Exception {
        return Phone.invoke(phone.get("activeBalls"), "first");
    }

    static int number(Object target, String name) throws Exception {
        return ((Number) Phone.get(target, name)).intValue();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more so that a failure
     * names what was awaited.
     */
    static void waitUntil(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++)
            Thread.sleep(50);
        assertTrue(what, done.call());
    }

    @Test
    public void a_aNewGameStartsAtLevelOne() throws Exception {
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue(phone.get("currentMenu") == phone.get("difficultyMenuAlt"));
        phone.key(Phone.FIRE);
        assertEquals((byte) 0, phone.get("currentLevel"));
        assertEquals("Ready?", ((java.util.Vector) phone.get("popupLines")).elementAt(0));
        phone.waitFor("screenState", (byte) 23);
    }

    @Test
    public void b_thePaddleMovesAndTheBallBreaksBricks() throws Exception {
        Object paddle = phone.get("paddle");
        int x = number(paddle, "x");
        // Holding RIGHT for 300 ms without a release lets the paddle move over several frames,
        // which Phone.key would not, since it releases at once.
        phone.call("keyPressed", Phone.RIGHT);
        Thread.sleep(300);
        phone.call("keyReleased", Phone.RIGHT);
        assertTrue(number(paddle, "x") > x);
        assertEquals(0, number(paddle, "dx"));

        int bricks = number(level(), "bricksLeft");
        // Phone.key has already waited 120 ms, so the state is checked right after FIRE while the
        // brick count is polled.
        phone.key(Phone.FIRE);
        assertEquals(24, phone.state());
        waitUntil("a brick broke", () -> number(level(), "bricksLeft") < bricks);
        assertTrue((Integer) phone.get("score") > 0);
    }

    @Test
    public void c_aLostBallCostsALife() throws Exception {
        int lives = number(phone.canvas, "lives");
        // Putting the ball at y 110 and moving down loses it, so lives must drop by one.
        Phone.setField(ball(), "y", 110);
        Phone.setField(ball(), "dy", 1);
        phone.waitFor("lives", (byte) (lives - 1));
        assertEquals("Ready?", ((java.util.Vector) phone.get("popupLines")).elementAt(0));
        phone.waitFor("screenState", (byte) 23);
    }

    @Test
    public void d_caughtPickupsTakeEffect() throws Exception {
        Object paddle = phone.get("paddle");
        // a good one, the shooting paddle, and a bad one, the lights out
        phone.call("spawnPickup", number(paddle, "x") + 4, number(paddle, "y") - 20, (byte) 1);
        waitUntil("caught", () -> number(phone.get("activePickups"), "count") == 0);
        assertTrue((Integer) phone.get("fastTimer") > 0);
        assertEquals(2 * 6, number(paddle, "frame"));
        phone.call("spawnPickup", number(paddle, "x") + 4, number(paddle, "y") - 20, (byte) 7);
        waitUntil("caught", () -> number(phone.get("activePickups"), "count") == 0);
        assertTrue((Integer) phone.get("flashCountdown") > 0);
    }

    @Test
    public void d_theStickyPaddleHoldsTheBallUntilFiveOrTheEffectEnds() throws Exception {
        Object paddle = phone.get("paddle");
        phone.call("spawnPickup", number(paddle, "x") + 4, number(paddle, "y") - 20, (byte) 0);
        waitUntil("caught", () -> (Integer) phone.get("slowTimer") > 0);
        // launched, the ball comes down onto the paddle: held, then let go on 5, then when the effect ends
        phone.key(Phone.FIRE);
        // Twice the ball is placed just above the paddle and moving down, so the sticky paddle
        // holds it with dy at 0; the first time FIRE lets it go, and the second time slowTimer set
        // to 1 ends the effect on the next tick, after which dy turns negative.
        for (int i = 0; i < 2; i++) {
            Phone.setField(ball(), "x", number(paddle, "x") + 4);
            Phone.setField(ball(), "y", number(paddle, "y") - 12);
            Phone.setField(ball(), "dy", 1);
            waitUntil("the ball held", () -> number(ball(), "dy") == 0);
            if (i == 0)
                phone.key(Phone.FIRE);
            else
                phone.set("slowTimer", 1);
            waitUntil("the ball released", () -> number(ball(), "dy") < 0);
        }
        // Dropping the ball costs a life and brings state 23 back for the next test.
        Phone.setField(ball(), "y", 110);
        Phone.setField(ball(), "dy", 1);
        phone.waitFor("screenState", (byte) 23);
    }

    @Test
    public void e_theCheatCodeSkipsALevel() throws Exception {
        phone.waitFor("screenState", (byte) 23);
        // Character literals serve as key codes, since in MIDP the digit and star keys carry their
        // character codes, KEY_NUM1 being '1'.
        phone.keys('1', '3', '3', '1');
        assertEquals(true, phone.get("cheatUnlocked"));
        phone.key('*');
        phone.waitFor("currentLevel", (byte) 1);
    }

    @Test
    public void f_aClearedLevelLoadsTheNextAndLevelThirtyEndsTheGame() throws Exception {
        phone.waitFor("screenState", (byte) 23);
        phone.key(Phone.FIRE);
        Phone.setField(level(), "bricksLeft", 0);
        phone.waitFor("currentLevel", (byte) 2);
        // Reaching level index 2 also writes it to the highestLevel record store, whose first
        // string reads it back.
        assertEquals("2", ((String[]) phone.call("readRecordStore", "highestLevel", 1))[0]);

        phone.waitFor("screenState", (byte) 23);
        // Levels count from 0, so index 29 is the thirtieth and last; clearing it ends the game,
        // and FIRE returns to index 0.
        phone.set("currentLevel", (byte) 29);
        phone.key(Phone.FIRE);
        Phone.setField(level(), "bricksLeft", 0);
        phone.waitFor("screenState", (byte) 29);
        assertEquals("Congratulations!", ((java.util.Vector) phone.get("popupLines")).elementAt(0));
        phone.key(Phone.FIRE);
        phone.waitFor("currentLevel", (byte) 0);
    }

    @Test
    public void g_thePauseMenuResumesOrQuits() throws Exception {
        phone.waitFor("screenState", (byte) 23);
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(phone.get("currentMenu") == phone.get("singleGameMenu"));
        phone.key(Phone.FIRE);
        assertEquals(23, phone.state());
        phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.get("currentMenu") == phone.get("mainMenuItems"));
    }

    @Test
    public void h_aHighScoreAtGameOverGoesIntoTheList() throws Exception {
        // the level chosen under Continue, not the highest one reached
        phone.set("highestLevel", (byte) 3);
        // highestLevel is 3, yet the game started here must begin at index 1.
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        phone.waitFor("screenState", (byte) 23);
        assertEquals((byte) 1, phone.get("currentLevel"));
        // With no lives left and a score of 500, losing the ball ends the game with a score for
        // the list, so state 26 and name form 6 follow.
        phone.set("lives", (byte) 0);
        phone.set("score", 500);
        phone.key(Phone.FIRE);
        Phone.setField(ball(), "y", 110);
        Phone.setField(ball(), "dy", 1);
        phone.waitFor("screenState", (byte) 26);
        phone.key(Phone.FIRE);
        phone.fillForm(6, "tester", null);
        phone.waitFor("dialogKind", 6);
        // Entries are stored as name|score, and the same string heads the highscore record store.
        assertEquals("tester|500", ((String[]) phone.get("highscoreEntries"))[0]);
        assertEquals("tester|500", ((String[]) phone.call("readRecordStore", "highscore", 10))[0]);
    }

    @Test
    public void i_highscoresStayInOrder() throws Exception {
        phone.call("addHighscore", "low", 100);
        phone.call("addHighscore", "top", 900);
        phone.call("addHighscore", "mid", 300);
        String[] entries = (String[]) phone.get("highscoreEntries");
        // The list stays sorted by score, highest first, with the 500 from h_ in place, and slots
        // not yet filled read empty|0.
        assertArrayEquals(new String[] {"top|900", "tester|500", "mid|300", "low|100", "empty|0"},
            java.util.Arrays.copyOf(entries, 5));
    }

    @Test
    public void j_theTutorialPagesStepOverALiveLevel() throws Exception {
        // back from the list into the single-player menu, and back into the main menu
        phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertTrue(phone.get("currentMenu") == phone.get("mainMenuItems"));
        phone.keys(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals(30, phone.state());
        assertTrue(((String) ((java.util.Vector) phone.get("popupLines")).elementAt(0)).startsWith("Welcome"));
        phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(2, phone.get("tutorialStep"));
        assertTrue(((String) ((java.util.Vector) phone.get("popupLines")).elementAt(0)).startsWith("Clear all bricks"));
        // The tutorial pages lie over a level that is already loaded, and the last page starts it.
        assertTrue(level() != null);
        // the last page starts the game; the pause menu leaves it
        for (int i = 2; i < 11; i++)
            phone.key(Phone.RIGHT_SOFT);
        assertEquals(24, phone.state());
        waitUntil("the ball goes off", () -> number(ball(), "dy") != 0);
        phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);

        phone.keys(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        for (int i = 0; i < 7; i++)
            phone.key(Phone.RIGHT_SOFT);
        assertTrue(((String) ((java.util.Vector) phone.get("popupLines")).elementAt(0)).startsWith("Here you see the name"));
    }

    @Test
    public void k_bricksFollowTheirTypes() throws Exception {
        Object level = level();
        int left = number(level, "bricksLeft");
        // 7 × 15 + 7 = 112 is the middle cell of the 15 by 15 field.
        int i = 7 * 15 + 7;
        Phone.invoke(level, "setBrick", i, (byte) 10, false);
        // A type 10 brick takes three hits: 10 becomes 9, then 11, then 0, and bricksLeft drops
        // only on the last hit.
        phone.call("hitBrick", i);
        assertEquals((byte) 9, Phone.invoke(level, "brickType", i));
        phone.call("hitBrick", i);
        assertEquals((byte) 11, Phone.invoke(level, "brickType", i));
        assertEquals(left, number(level, "bricksLeft"));
        phone.call("hitBrick", i);
        assertEquals((byte) 0, Phone.invoke(level, "brickType", i));
        assertEquals(left - 1, number(level, "bricksLeft"));

        Phone.invoke(level, "setBrick", i, (byte) 8, false);
        // A type 8 brick keeps its type when hit, which fits its not being counted in bricksLeft.
        phone.call("hitBrick", i);
        assertEquals((byte) 8, Phone.invoke(level, "brickType", i));
    }

    @Test
    public void l_textsFallBackToEnglishAndKeepUnknownKeys() throws Exception {
        Object resources = phone.get("resources");
        Phone.invoke(resources, "loadLanguage", "de");
        assertEquals("Multiplayer", Phone.invoke(resources, "getText", "MAIN1"));
        assertEquals("NO_SUCH_KEY", Phone.invoke(resources, "getText", "NO_SUCH_KEY"));
    }
}
