/*
 * Checks the game's pause screen, raised by the host's pauseApp or by hiding the canvas. It holds
 * the stage still, ignores every key but the right soft key, and drops the ignored keys. One right
 * soft key resumes however many pause requests arrived.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseIT {

    @Test
    public void theHostsPauseHoldsTheStageUntilTheRightSoftKey() throws Exception {
        Phone phone = Phone.start();
        phone.toFirstStage();
        int line = phone.i("subMode");
        phone.pauseApp();
        phone.waitFor("the pause screen", 2000, () -> phone.is("pauseActive"));
        assertEquals(phone.text(191), ((String[]) phone.get("softKeyLabels"))[1]);
        // stateTimer tracks the stage's progress: it must not move during the pause and must move
        // after resuming.
        int timer = phone.i("stateTimer");
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_LEFT);
        phone.press('5');
        assertTrue("only the right soft key resumes", phone.is("pauseActive"));
        assertEquals("the stage stands still", timer, phone.i("stateTimer"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the stage", 2000, () -> !phone.is("pauseActive"));
        assertEquals(phone.text(193), ((String[]) phone.get("softKeyLabels"))[1]);
        // subMode unchanged after the earlier FIRE shows that key never reached the stage.
        assertEquals("keys pressed in the pause are dropped", line, phone.i("subMode"));
        phone.frames(5);
        assertNotEquals("the stage goes on", timer, phone.i("stateTimer"));
        phone.press(Phone.FIRE);
        // The same FIRE after resuming does move subMode on.
        assertNotEquals(line, phone.i("subMode"));
    }

    @Test
    public void hidingTheCanvasPausesAndASecondPauseIsIgnored() throws Exception {
        Phone phone = Phone.start();
        phone.toFirstStage();
        phone.call("hideNotify");
        phone.waitFor("the pause screen", 2000, () -> phone.is("pauseActive"));
        // Further pause requests while paused do not stack a second pause to clear.
        phone.call("hideNotify");
        phone.pauseApp();
        phone.frames(3);
        phone.press(Phone.SOFT_RIGHT);
        phone.frames(5);
        assertFalse("one right soft key ends both", phone.is("pauseActive"));
        assertEquals("the stage's soft key label is back", phone.text(193), ((String[]) phone.get("softKeyLabels"))[1]);
    }
}
