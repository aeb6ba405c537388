/*
 * Runs two phones, anna and ben, against a local GameServer on ports 18080 and 18081 and plays
 * whole matches between them. Each phone has its own class loader, so the two copies of the game
 * keep separate static state while both talk to the one server. The tests rely on the accounts,
 * menus and server that earlier tests leave, so they run in name order: b_ runs before c_ although
 * it is declared later, and f_ starts a new server after e_ stopped the old one. register and play
 * hold key sequences that several tests reuse, and every check polls, because the game and the
 * network react after a delay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Two phones against the game server's stand-in on loopback; the jobs run in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerTest {
    static GameServer server;
    static Phone anna;
    static Phone ben;

    @BeforeClass
    public static void start() throws Exception {
        server = GameServer.start(18080, 18081, -1);
        anna = Phone.start("src/test/resources/multiplayer.jad");
        ben = Phone.start("src/test/resources/multiplayer.jad");
    }

    /**
     * stop acts on the server field, which f_ reassigns, so the server stopped here is the last
     * one started.
     */
    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds, comparing by identity because each menu is
     * one array held in a canvas field; the assert message names the menu that never came.
     */
    static void waitForMenu(Phone phone, String menu) throws Exception {
        for (int i = 0; i < 300 && phone.get("currentMenu") != phone.get(menu); i++)
            Thread.sleep(50);
        assertTrue(menu, phone.get("currentMenu") == phone.get(menu));
    }

    /** From the main menu, as a new user, through the registration into the multiplayer menu. */
    static void register(Phone phone, String user, String pass) throws Exception {
        // FIRE on the main menu must bring dialog 98; its right soft key leads on to form 1 and
        // then form 2, both filled with the same name and password.
        phone.key(Phone.FIRE);
        phone.waitFor("dialogKind", 98);
        phone.key(Phone.RIGHT_SOFT);
        phone.fillForm(1, user, pass);
        phone.fillForm(2, user, pass);
        waitForMenu(phone, "multiItems");
    }

    /** Anna opens a room with the options given, Ben takes part: both play. */
    static void play(int rounds) throws Exception {
        anna.waitFor("screenState", (byte) 23);
        ben.waitFor("screenState", (byte) 23);
        assertEquals("ben", anna.get("playerName"));
        assertEquals("anna", ben.get("playerName"));
        for (int round = 0; round < rounds; round++) {
            anna.waitFor("screenState", (byte) 23);
            anna.key(Phone.FIRE);
            // Clearing dialogKind makes the wait for 13 below see a dialog raised in this round,
            // not one left over from the round before.
            anna.set("dialogKind", -1);
            // Anna clears the level first: she wins the round, then goes on
            Phone.setField(anna.get("level"), "bricksLeft", 0);
            anna.waitFor("dialogKind", 13);
            ben.waitFor("dialogKind", 16);
            anna.key(Phone.LEFT_SOFT);
        }
        // When the rounds are done the match ends, and both sides, not only anna, must reach
        // dialog 15.
        anna.waitFor("dialogKind", 15);
        ben.waitFor("dialogKind", 15);
        assertTrue(((String) anna.get("messageText")).contains("winner"));
        anna.key(Phone.FIRE);
        ben.key(Phone.FIRE);
        waitForMenu(anna, "multiItems");
        waitForMenu(ben, "multiItems");
    }

    @Test
    public void a_registersLogsInRetriesAndLogsOut() throws Exception {
        register(anna, "anna", "secret");
        anna.key(Phone.LEFT_SOFT);
        waitForMenu(anna, "mainMenuItems");
        assertEquals(false, anna.get("loggedIn"));

        // The second login uses form 1 again: a wrong password gives dialog 0, the left soft key
        // goes back to the form, and the right password gives dialog 1.
        anna.key(Phone.FIRE);
        anna.fillForm(1, "anna", "wrong");
        anna.waitFor("dialogKind", 0);
        assertEquals("Wrong password. ", ((String[]) anna.get("subLines"))[0]);
        anna.key(Phone.LEFT_SOFT);
        anna.fillForm(1, "anna", "secret");
        anna.waitFor("dialogKind", 1);
        anna.key(Phone.RIGHT_SOFT);
        waitForMenu(anna, "multiItems");
    }

    @Test
    public void c_quickMatchOfTwoRoundsWithABaddie() throws Exception {
        anna.key(Phone.FIRE);
        waitForMenu(anna, "multiOptionItems");
        // levels in random order, two rounds
        anna.keys(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(2, anna.get("roundCount"));
        ben.key(Phone.FIRE);

        anna.waitFor("screenState", (byte) 23);
        ben.waitFor("screenState", (byte) 23);
        assertEquals((byte) 1, ben.get("levelOrder"));
        assertEquals((byte) 1, anna.get("levelOrder"));
        // a caught baddie, fired with the down key, darkens the other field
        anna.set("powerupCount", (byte) 1);
        anna.key(Phone.DOWN);
        for (int i = 0; i < 100 && ((Integer) ben.get("flashCountdown")).intValue() <= 0; i++)
            Thread.sleep(50);
        assertTrue((Integer) ben.get("flashCountdown") > 0);
        play(2);
    }

    @Test
    public void b_challengesANickAndTheInvitationIsAccepted() throws Exception {
        // both straight from the login
        register(ben, "ben", "secret");
        anna.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Form 5 takes only a nick, so the password is null and fillForm leaves passField alone.
        anna.fillForm(5, "ben", null);
        waitForMenu(anna, "multiOptionItems");
        anna.key(Phone.FIRE);
        anna.waitFor("dialogKind", 2);

        ben.keys(Phone.DOWN, Phone.FIRE);
        ben.waitFor("dialogKind", 7);
        // gameList is flat, four strings per game; the first game fills entries 0 to 3, entry 0 is
        // what selectedGame holds when it is chosen, and entry 1 begins with the inviting nick.
        String[] invitations = (String[]) ben.get("gameList");
        assertEquals(4, invitations.length);
        assertTrue(invitations[1].startsWith("anna "));
        // six more: the seventh stands on a second page, and every row can be chosen
        String[] more = Arrays.copyOf(invitations, 28);
        // i / 4 gives game1 for entries 4 to 7 and so on up to game6 for entries 24 to 27, which
        // makes six more games of four strings, seven in all.
        for (int i = 4; i < 28; i++)
            more[i] = "game" + i / 4;
        // Calls the result handler directly, as a server reply would, so the longer list is shown
        // although the server knows only the real invitation.
        ben.call("onInvitationsResult", 0, (Object) more);
        ben.waitFor("pendingTask", (byte) 0);
        ben.waitFor("screenState", (byte) 3);
        ben.key(Phone.DOWN);
        ben.waitFor("selectedGame", "game1");
        ben.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        ben.waitFor("selectedGame", "game6");
        ben.keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        ben.waitFor("selectedGame", invitations[0]);
        ben.key(Phone.FIRE);
        play(1);
    }

    @Test
    public void d_showsTheOnlineHighscores() throws Exception {
        ben.keys(Phone.UP, Phone.FIRE);
        ben.waitFor("screenState", (byte) 3);
        ben.waitFor("usingFetchedList", true);
        // playerList is flat as well, three strings per row: rank, nick and score.
        List<String> rows = Arrays.asList((String[]) ben.get("playerList"));
        assertEquals(Arrays.asList("   1.", "anna", "15", "   2.", "ben", "0"), rows);
    }

    @Test
    public void e_aServerGoneMidMatchIsANetworkLoss() throws Exception {
        ben.key(Phone.LEFT_SOFT);
        waitForMenu(ben, "multiItems");
        anna.key(Phone.FIRE);
        waitForMenu(anna, "multiOptionItems");
        anna.key(Phone.FIRE);
        ben.key(Phone.FIRE);
        ben.waitFor("screenState", (byte) 23);
        // Stopping the server while the match is running cuts ben's connection, and dialog 102 is
        // what that loss must raise.
        server.stop();
        ben.waitFor("dialogKind", 102);
        ben.key(Phone.RIGHT_SOFT);
        waitForMenu(ben, "mainMenuItems");
        // the main menu is drawn again, not the dialog left behind
        ben.waitFor("leftSoftLabel", "Exit");
    }

    @Test
    public void f_anEndedSubscriptionCannotBeRenewed() throws Exception {
        // the server again, its subscriptions ending at once
        server = GameServer.start(18080, 18081, 0);
        // From the main menu a new user, carl, goes through forms 1 and 2 as register does.
        ben.key(Phone.FIRE);
        ben.fillForm(1, "carl", "secret");
        ben.fillForm(2, "carl", "secret");
        // the error dialog is drawn, not frozen half-way
        ben.waitFor("screenState", (byte) 3);
        assertEquals("The subscription cannot be renewed.", ben.get("errorMessage"));
        ben.key(Phone.RIGHT_SOFT);
        ben.waitFor("screenState", (byte) 0);
        waitForMenu(ben, "mainMenuItems");
    }
}
