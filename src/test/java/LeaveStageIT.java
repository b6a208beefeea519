/*
 * Checks the leave dialog that the right soft key opens during a stage. No closes it and the stage
 * takes fire again, and Yes fades out to the title. In a game played with digit keys, the digits
 * move and confirm the choice.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class LeaveStageIT {

    @Test
    public void noResumesTheStageAndYesFadesOutToTheMenus() throws Exception {
        Phone phone = Phone.start();
        phone.toFirstStage();
        assertEquals(phone.text(193), ((String[]) phone.get("softKeyLabels"))[1]);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(phone.text(214), phone.get("dialogText"));
        assertArrayEquals(new String[] {phone.text(215), phone.text(216)}, (String[]) phone.get("dialogOptions"));
        assertEquals("No is preselected", 0, phone.i("dialogIndex"));
        phone.press(Phone.FIRE);
        // Bit 0 of dialogFlags is clear once the dialog has closed.
        assertEquals(0, phone.i("dialogFlags") & 1);
        assertEquals(phone.text(193), ((String[]) phone.get("softKeyLabels"))[1]);
        int line = phone.i("subMode");
        phone.press(Phone.FIRE);
        // subMode moves on with fire only if the stage has the keys back after the dialog.
        assertNotEquals("the stage takes fire again", line, phone.i("subMode"));
        phone.press(Phone.SOFT_RIGHT);
        // DOWN moves from No, at index 0, to Yes.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForTitle();
        assertEquals(-1, phone.i("sceneKind"));
    }

    @Test
    public void inADigitGameTheDigitsDriveTheDialog() throws Exception {
        Phone phone = Phone.start();
        phone.toFirstStage();
        // Fire through the story scene into stage 1, where the digits are the game's keys.
        phone.fireUntil("stage 1", 30000, () -> phone.i("stageIndex") == 1 && phone.i("sceneState") == 50 && phone.is("promptActive"));
        assertEquals(1, phone.i("sceneKind"));
        phone.press(Phone.SOFT_RIGHT);
        // In this dialog '8' moves the choice as DOWN does, to Yes at index 1, and '5' confirms it
        // as fire does.
        phone.press('8');
        assertEquals(1, phone.i("dialogIndex"));
        phone.press('5');
        phone.waitForTitle();
    }
}
