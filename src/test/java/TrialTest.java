/*
 * Runs one phone with the trial JAD and checks each limit in turn: the first game ends at the
 * level limit, the second at the time limit, and a third game is refused. limitShown checks the
 * dialog text, goes back to the main menu and resets dialogKind, so the next wait for dialog 99
 * needs a new dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The demo limits a JAD sets: 2 games, 1 level, 3 seconds of play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start("src/test/resources/trial.jad");
    }

    static void limitShown(String text) throws Exception {
        phone.waitFor("dialogKind", 99);
        String shown = String.join("", (String[]) phone.get("subLines"));
        assertTrue(shown, shown.startsWith("You can play " + text));
        phone.key(Phone.LEFT_SOFT);
        assertTrue(phone.get("currentMenu") == phone.get("mainMenuItems"));
        phone.set("dialogKind", 0);
    }

    @Test
    public void a_theLevelLimitEndsTheFirstGame() throws Exception {
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        phone.waitFor("screenState", (byte) 23);
        phone.key(Phone.FIRE);
        // Clearing the first level uses up the one level allowed.
        Phone.setField(phone.get("level"), "bricksLeft", 0);
        limitShown("1 level");
    }

    @Test
    public void b_theTimeLimitEndsTheSecondGame() throws Exception {
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        phone.waitFor("screenState", (byte) 23);
        phone.key(Phone.FIRE);
        // the ball stays in play all the time
        phone.set("cheatUnlocked", true);
        // 4.5 seconds leaves room for the 3 second limit to end the game.
        Thread.sleep(4500);
        limitShown("3 seconds");
    }

    @Test
    public void c_theGameLimitRefusesAThirdGame() throws Exception {
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        // The two earlier games have used up the count, so the limit dialog comes at once.
        assertEquals(0, phone.get("demoLeft"));
        // the text scrolls down a line, and stays there when drawn again
        phone.waitFor("dialogKind", 99);
        phone.key(Phone.DOWN);
        phone.waitFor("screenState", (byte) 3);
        assertEquals(1, phone.get("menuSelection"));
        limitShown("2 games");
    }
}
