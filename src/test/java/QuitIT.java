/*
 * Checks the quit dialog that the main menu's right soft key opens. No, preselected, returns to
 * the menu. Yes stops the game loop and destroys the MIDlet, and with a NAMCO-SPLASH-Text line in
 * the JAD an exit splash holds the MIDlet until a key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitIT {

    @Test
    public void noReturnsToTheMenu() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.SOFT_RIGHT);
        // FIRE takes the preselected No.
        phone.press(Phone.FIRE);
        phone.frames(3);
        assertEquals(0, phone.i("dialogFlags") & 1);
        assertTrue(phone.is("running"));
        assertEquals(phone.text(192), ((String[]) phone.get("softKeyLabels"))[1]);
        // DOWN moves menuCursor from 0 to 1 only if the menu has the keys back.
        phone.press(Phone.DOWN);
        assertEquals("the menu takes keys again", 1, phone.i("menuCursor"));
    }

    @Test
    public void yesEndsTheGameAndDestroysTheMidlet() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.SOFT_RIGHT);
        // UP moves from No at index 1 to Yes at index 0.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor("the MIDlet to end", 3000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertFalse(phone.is("running"));
    }

    @Test
    public void theJadsExitSplashWaitsForAKey() throws Exception {
        Phone phone = Phone.start("NAMCO-SPLASH-Text: Thanks for playing");
        phone.toMainMenu();
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.frames(10);
        assertFalse(phone.is("running"));
        // running is already false, yet the MIDlet stays current while the splash waits.
        assertSame("the splash waits", phone.midlet, MIDletBridge.getCurrentMIDlet());
        // The splash loop spins on the keys, so a press can be missed: keep pressing as a player would.
        phone.fireUntil("the MIDlet to end", 3000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
