/*
 * Drives one emulated phone through the game's menus by key presses and checks the canvas fields
 * by reflection. The phone is built with the plain constructor, so the intro still runs when the
 * first test starts. All four tests share the phone and each begins on the screen the one before
 * left, which is why they run in name order. b_ shows that the options persist by building a
 * second canvas on the same MIDlet and reading the values it loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone("src/main/jad/bricko.jad");
    }

    @Test
    public void a_theIntroRunsIntoTheMainMenu() throws Exception {
        // The phone was built with new Phone rather than Phone.start, so the canvas is still in
        // its intro when this first test runs.
        assertEquals(31, phone.state());
        phone.waitFor("screenState", (byte) 0);
        String[] menu = (String[]) phone.get("currentMenu");
        assertEquals(6, menu.length);
        assertEquals("Multiplayer", menu[0]);
        phone.key(Phone.DOWN);
        assertEquals(1, phone.get("menuSelection"));
        phone.keys(Phone.UP, Phone.UP);
        // Two UP presses from item 1 go to 0 and then wrap round to 5, the last of the six items.
        assertEquals(5, phone.get("menuSelection"));
        phone.key(Phone.DOWN);
    }

    @Test
    public void b_optionsAreSavedAndReadBackAtTheNextStart() throws Exception {
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(19, phone.state());
        // music on, auto-login on, vibration off
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.RIGHT_SOFT);
        assertTrue(phone.get("currentMenu") == phone.get("mainMenuItems"));

        // A fresh canvas, built in the same class loader by its MIDlet constructor, reads the
        // stored options, so these values match only if the key presses above were saved.
        Object next = phone.canvas.getClass().getConstructor(phone.loader.loadClass("javax.microedition.midlet.MIDlet"))
            .newInstance(phone.midlet);
        assertEquals(1, Phone.get(next, "musicOption"));
        assertEquals(1, Phone.get(next, "autoLoginOptionValue"));
        assertEquals(true, Phone.get(next, "autoLogin"));
        assertEquals(0, Phone.get(next, "vibraOption"));
    }

    @Test
    public void c_helpOpensScrollsAndGoesBack() throws Exception {
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("dialogKind", 12);
        String[] lines = (String[]) phone.get("pageLines");
        assertEquals("Clear all bricks of a ", lines[0]);
        assertTrue(lines.length > 5);
        // In the help dialog the down key moves menuSelection, which reads 2 after two presses.
        phone.keys(Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.get("menuSelection"));
        phone.key(Phone.LEFT_SOFT);
        assertTrue(phone.get("currentMenu") == phone.get("mainMenuItems"));
        phone.keys(Phone.UP, Phone.FIRE);
        phone.waitFor("dialogKind", 12);
        assertTrue(((String[]) phone.get("pageLines"))[0].startsWith("Game design"));
        phone.key(Phone.LEFT_SOFT);
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        phone.waitFor("leftSoftLabel", "Exit");
        phone.key(Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get(phone.canvas, "running"));
        Object current = phone.loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        assertNotSame(phone.midlet, current);
    }
}
