/*
 * Checks the "more games" screen built from NAMCO-AD lines appended to the JAD. It covers which
 * entries are read, how their descriptions wrap and page, and how Get on an entry with a URL
 * passes it to platformRequest and ends the MIDlet. The screen opens from the main menu's third
 * entry and is read through SceneRenderer.screenHook. Back, and the band the screen shows when the
 * MIDlet is paused, are covered too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesIT {

    static final String DESC0 = "Another game to try, with a description long enough to wrap over lines.";
    /**
     * Entry 0 has an image, a description long enough to wrap and a URL. Entry 1 has only a
     * description, so it can be shown but not got.
     */
    static final String[] ADS = {"NAMCO-AD-Img0: /ad_icons.png", "NAMCO-AD-Desc0: " + DESC0,
        "NAMCO-AD-URL0: http://localhost/game0.jad", "NAMCO-AD-Desc1: An entry without URL, which cannot be got."};

    /** Picks the main menu's entry under the cursor and waits until a new screen has shown its first entry. */
    static void open(Phone phone) {
        // The wait needs a hook other than the one held before the press, so a screen from an
        // earlier visit does not pass. It also needs loadPending false, so the banner's pending
        // load has finished.
        Object before = phone.field("SceneRenderer", "screenHook");
        phone.press(Phone.FIRE);
        phone.waitFor("the more games screen", 5000, () -> phone.is("promoActive")
                && phone.field("SceneRenderer", "screenHook") != before && !(Boolean) phone.field("PromoBanner", "loadPending"));
    }

    static String shown(Phone phone) {
        // Joining the wrapped lines with single spaces gives back a description that wraps only at
        // single spaces, as DESC0 does.
        return String.join(" ", (String[]) phone.more("descLines"));
    }

    @Test
    public void theEntriesPageAndGetTwiceOpensTheUrlAndEndsTheGame() throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("target/mazingerz.jad")), "UTF-8");
        // The built JAD has to end in a line break, or a line appended to it would join its last
        // line.
        assertTrue("the README's lines can be appended to the built JAD", jad.endsWith("\n"));
        Phone phone = Phone.start(ADS);
        // Recording starts before the menu, so any request made later is caught.
        List<String> urls = phone.recordPlatformRequests();
        phone.toMainMenu();
        assertEquals("Get More Games", phone.labels()[2]);
        // With three main-menu entries, UP from 0 wraps to Get More Games at index 2.
        phone.press(Phone.UP);
        open(phone);
        assertNotNull("entry 0 has its image", phone.more("mainImage"));
        assertTrue("the description is wrapped", ((String[]) phone.more("descLines")).length > 1);
        assertEquals(DESC0, shown(phone));
        phone.press(Phone.RIGHT);
        assertEquals("An entry without URL, which cannot be got.", shown(phone));
        phone.press(Phone.RIGHT);
        assertEquals("paging wraps", DESC0, shown(phone));
        // The first right soft key shows the browser warning and the second confirms it. Only then
        // is the URL requested and the MIDlet ended.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(shown(phone).startsWith("A browser will be launched"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // Exactly one request is made, for entry 0's URL.
        assertEquals(Arrays.asList("http://localhost/game0.jad"), urls);
        assertFalse(phone.is("running"));
    }

    @Test
    public void backLeavesTheWarningThenTheScreenWhichOpensAgain() throws Exception {
        Phone phone = Phone.start(ADS);
        phone.toMainMenu();
        phone.press(Phone.UP);
        open(phone);
        // FIRE also opens the warning, which shows as detailMode 1.
        phone.press(Phone.FIRE);
        assertEquals(1, phone.more("detailMode"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, phone.more("detailMode"));
        assertEquals(DESC0, shown(phone));
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(0, 1);
        // Leaving the screen puts the main-menu cursor back on the entry that opened it, index 2.
        assertEquals("the cursor is on the entry left", 2, phone.i("menuCursor"));
        open(phone);
        assertEquals(DESC0, shown(phone));
        assertNotNull(phone.more("mainImage"));
    }

    @Test
    public void entriesReadTheLanguagesPropertyFirstStopAtAGapAndNeedAUrlToBeGot() throws Exception {
        Phone phone = Phone.start("NAMCO-AD-Desc0: plain", "NAMCO-AD-en-Desc0: english", "NAMCO-AD-Desc1: no url",
                "NAMCO-AD-Desc3: after the gap", "NAMCO-AD-URL3: http://localhost/x.jad");
        List<String> urls = phone.recordPlatformRequests();
        phone.toMainMenu();
        // Entries 0 and 1 are read. With no index 2 the reading stops, so entry 3 is never loaded.
        assertEquals(2, ((String[][]) phone.field("PromoBanner", "banners")).length);
        phone.press(Phone.UP);
        open(phone);
        // For index 0 the en-prefixed description is shown rather than the plain one.
        assertEquals("english", shown(phone));
        assertNull(phone.more("mainImage"));
        phone.press(Phone.RIGHT);
        // For an entry without a URL, neither the right soft key, fire nor '5' opens the warning,
        // and nothing is requested.
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.FIRE);
        phone.press('5');
        assertEquals("no url", shown(phone));
        assertEquals(0, phone.more("detailMode"));
        assertTrue(urls.isEmpty());
    }

    @Test
    public void aPauseBringsTheScreensOwnBandWhichItsKeysDismiss() throws Exception {
        Phone phone = Phone.start(ADS);
        phone.toMainMenu();
        phone.press(Phone.UP);
        open(phone);
        phone.call("hideNotify");
        phone.pauseApp();
        // hideNotify and pauseApp raise the screen's own band, and no game pause is queued behind
        // it.
        phone.waitFor("the band", 2000, () -> (Boolean) phone.more("pausePrompt"));
        assertFalse("no pause of the game waits behind the screen", phone.is("pauseRequested"));
        phone.press(Phone.SOFT_RIGHT);
        // While the band shows, SOFT_RIGHT and RIGHT neither open the warning nor page.
        phone.press(Phone.RIGHT);
        assertTrue((Boolean) phone.more("pausePrompt"));
        assertEquals("keys other than its own do nothing", 0, phone.more("detailMode"));
        assertEquals(0, phone.more("currentIndex"));
        // FIRE only dismisses the band; it does not go on to open the warning.
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.more("pausePrompt"));
        assertEquals("the dismissing key does no more", 0, phone.more("detailMode"));
        phone.pauseApp();
        phone.waitFor("the band", 2000, () -> (Boolean) phone.more("pausePrompt"));
        // SOFT_LEFT dismisses the second band without leaving the screen.
        phone.press(Phone.SOFT_LEFT);
        assertFalse((Boolean) phone.more("pausePrompt"));
        assertTrue("Back dismisses the band but stays on the screen", phone.is("promoActive"));
    }
}
