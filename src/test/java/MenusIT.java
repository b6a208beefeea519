/*
 * Walks the front-end menus of a fresh game: the main menu and its quit dialog, the group menu and
 * its start points, and the options with help pages, about and the quit entry. Screens are told
 * apart by sceneMode and subMode through waitForScreen. Cursors are read from menuCursor and
 * menuCount.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusIT {

    @Test
    public void mainMenuHoldsPlayAndOptionsAndWrapsWithUpAndDown() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        assertArrayEquals(new String[] {phone.text(194), phone.text(195)}, phone.labels());
        // With two entries, UP from entry 0 wraps to 1, and DOWN from 1 wraps back to 0.
        phone.press(Phone.UP);
        assertEquals(1, phone.i("menuCursor"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.i("menuCursor"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the quit dialog", 2000, () -> (phone.i("dialogFlags") & 1) != 0);
        assertEquals(phone.text(211), phone.get("dialogText"));
        // In this dialog No sits at index 1, so Yes is reached with UP. The stage's leave dialog
        // lists No first instead.
        assertEquals("No is preselected", 1, phone.i("dialogIndex"));
    }

    @Test
    public void playWithNothingClearedOffersTheFirstGroupAndStartsItsFirstStage() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        // With nothing cleared, one group entry shows before text 198. The next test shows that
        // text 198 leads back.
        assertArrayEquals(new String[] {phone.text(196), phone.text(198)}, phone.labels());
        phone.press(Phone.FIRE);
        phone.waitFor("the first stage", 10000, () -> phone.i("sceneState") == 50);
        assertEquals(0, phone.i("stageGroup"));
        assertEquals(0, phone.i("stageIndex"));
    }

    @Test
    public void backInTheGroupMenuReturnsToTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        // DOWN reaches the last entry, text 198, which leads back to the main menu.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(0, 1);
        assertEquals(phone.text(194), phone.labels()[0]);
    }

    @Test
    public void unlockedStartPointsAreChosenWithLeftAndRightAndTheSoftKeyGoesBack() throws Exception {
        Phone phone = Phone.start();
        phone.waitForTitle();
        // Set before the main menu opens, so the group menu is built with it. With 11 + 3 the menu
        // is expected to show group 1 with start points 0 and 3.
        phone.set("unlockedLevel", 11 + 3);
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        assertArrayEquals("the second group shows once the first is cleared",
                new String[] {phone.text(196), phone.text(197), phone.text(198)}, phone.labels());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(1, 2); // subMode stays that of the group menu
        assertEquals("group 1 start points 0 and 3 are unlocked", 1, phone.i("menuCountMax"));
        // menuCount runs from 0 to menuCountMax without wrapping. Two presses of RIGHT from 0 stop
        // at 1, and LEFT returns to 0.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.i("menuCount"));
        phone.press(Phone.LEFT);
        assertEquals(0, phone.i("menuCount"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(0, 2);
        phone.press(Phone.FIRE);
        phone.waitForScreen(1, 2); // subMode stays that of the group menu
        // menuCount 1 picks the second unlocked start point, which the checks below expect to be
        // stage index 3.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitFor("the chosen stage", 10000, () -> phone.i("sceneState") == 50);
        assertEquals(1, phone.i("stageGroup"));
        assertEquals(3, phone.i("stageIndex"));
    }

    @Test
    public void optionsShowHelpPagesAndAboutWithTheJadVersion() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 0);
        assertArrayEquals("no language entry with one language",
                new String[] {phone.text(222), phone.text(223), phone.text(224)}, phone.labels());
        phone.press(Phone.FIRE);
        String[][] pages = (String[][]) phone.get("wrappedPages");
        assertTrue(pages.length > 1);
        assertArrayEquals(pages[0], phone.labels());
        phone.press(Phone.LEFT);
        assertEquals("no page before the first", 0, phone.i("menuCursor"));
        // Presses RIGHT pages.length times, one more than it takes to reach the last page, so the
        // extra press checks that paging stops there.
        for (int page = 1; page < pages.length + 1; page++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals("no page after the last", pages.length - 1, phone.i("menuCursor"));
        assertArrayEquals(pages[pages.length - 1], phone.labels());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.i("subMode"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The about screen holds a line of text 234 followed by " 1.0.0".
        assertTrue(java.util.Arrays.asList(phone.labels()).contains(phone.text(234) + " 1.0.0"));
        phone.press(Phone.SOFT_RIGHT);
        // DOWN then FIRE on the options list brings up the same dialog text as the main menu's
        // right soft key.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(phone.text(211), phone.get("dialogText"));
    }
}
