import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startsThroughTheIntroIntoTheMainMenu() throws Exception {
        Phone phone = new Phone("src/main/jad/bricko.jad");
        phone.waitFor("screenState", (byte) 0);
        assertEquals(6, ((String[]) phone.get("currentMenu")).length);
        assertEquals("Multiplayer", ((String[]) phone.get("currentMenu"))[0]);
        phone.key(Phone.FIRE + 0 * 0);
    }
}
