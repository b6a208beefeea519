/*
 * Plays the story with FIRE presses and polls named game values to check scene paging, the
 * instruction card, unlocking and saving, group progression and the ending. Each test starts its
 * own Phone, and each waitFor or fireUntil gets a description and a time limit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryIT {

    @Test
    public void fireTurnsTheScenesPagesAndItsEndLeadsThroughTheInstructionCardIntoTheNextStage() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitFor("the first scene's text", 10000, () -> phone.i("sceneState") == 50 && phone.i("scenePhase") == 40 && phone.i("subMode") >= 0);
        assertEquals(4, phone.i("sceneKind"));
        // The cursor row is noted so that the next assertion shows one FIRE press changed it.
        int row = phone.i("menuCursor");
        phone.press(Phone.FIRE);
        assertNotEquals("fire turns the page", row, phone.i("menuCursor"));
        // FIRE is pressed on each poll only while the card is not shown, so the remaining pages
        // are skipped and no extra press dismisses the card.
        phone.waitFor("the instruction card", 30000, () -> {
            if (phone.i("sceneState") != 43) {
                phone.press(Phone.FIRE);
            }
            return phone.i("sceneState") == 43 && phone.i("scenePhase") == 6;
        });
        assertEquals(1, phone.i("stageIndex"));
        // Ten frames with no input show that the card stays until a key arrives.
        phone.frames(10);
        assertEquals("the card waits for a key", 43, phone.i("sceneState"));
        phone.press(Phone.FIRE);
        phone.waitFor("the targets", 5000, () -> phone.i("sceneState") == 50 && phone.i("sceneKind") == 1);
    }

    @Test
    public void reachingAStartPointUnlocksItAndSavesIt() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(0, 2);
        assertEquals(2, phone.i("unlockedLevel"));
        // The record is polled because the save only has to appear within the time limit. Index 9
        // tracks unlockedLevel, as the saved-settings tests show.
        phone.waitFor("the save", 3000, () -> {
            byte[] record = SavedSettingsIT.record();
            return record[9] == 2;
        });
    }

    @Test
    public void clearingTheFirstGroupOpensTheSecond() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(0, 10);
        phone.fireUntil("the menus", 60000, () -> phone.i("sceneState") == 11 && phone.i("scenePhase") == 20);
        assertEquals(11, phone.i("unlockedLevel"));
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        assertArrayEquals(new String[] {phone.text(196), phone.text(197), phone.text(198)}, phone.labels());
    }

    @Test
    public void theLastStageLeadsToTheEndingsCaptionsAndAKeyReturnsToTheMenus() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(1, 9);
        phone.fireUntil("the ending", 60000, () -> phone.i("sceneState") == 84);
        assertEquals(21, phone.i("unlockedLevel"));
        phone.waitFor("the first caption", 10000, () -> phone.i("scenePhase") == 3);
        int caption = phone.i("subMode");
        // The first caption number is held in an effectively final local so the lambda can compare
        // against it, which proves the captions advance one at a time.
        phone.waitFor("the next caption", 10000, () -> phone.i("subMode") == caption + 1);
        phone.waitFor("the last caption", 60000, () -> phone.i("scenePhase") == 5);
        assertEquals(8, phone.i("subMode"));
        phone.frames(10);
        assertEquals("the ending waits for a key", 84, phone.i("sceneState"));
        phone.press(Phone.FIRE);
        phone.waitFor("the menus", 10000, () -> phone.i("sceneState") == 11);
        assertTrue(phone.i("scenePhase") <= 20);
    }
}
