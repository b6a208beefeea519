/*
 * Drives the charge-jump stage, group 0 index 7, through its outcomes. Holding key 8 fills the
 * gauge, and releasing it high enough clears the stage. An early release, an overfill or no press
 * at all each cost a life. Each test starts a fresh game and reads GameScreen's fields by name
 * while keys are pressed, held and released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ChargeJumpIT {
    /**
     * A digit key is sent as its character code, so '8' is 56.
     */
    static final int KEY_8 = '8';

    @Test
    public void holdingDownAndReleasingAboveEightyPercentWins() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(0, 7);
        phone.waitFor("the gauge", 10000, () -> phone.i("scenePhase") == 40);
        phone.keyDown(KEY_8);
        // The release waits for both jumpPhase 1 and a gaugeValue above 3400, which the label
        // calls above 80%.
        phone.waitFor("a gauge above 80%", 10000, () -> phone.i("jumpPhase") == 1 && phone.i("gaugeValue") > 3400);
        phone.keyUp(KEY_8);
        phone.waitFor("the next stage", 20000, () -> phone.i("stageIndex") == 8);
    }

    @Test
    public void anEarlyReleaseAndAnOverfillEachCostATryAndTheLastEndsTheGame() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(0, 7);
        int tries = phone.i("lives");
        assertEquals(2, tries);
        phone.waitFor("the gauge", 10000, () -> phone.i("scenePhase") == 40);
        phone.keyDown(KEY_8);
        // Releasing just past 2048, labelled a half gauge, falls short of the win and costs a try.
        phone.waitFor("a half gauge", 10000, () -> phone.i("jumpPhase") == 1 && phone.i("gaugeValue") > 2048);
        phone.keyUp(KEY_8);
        phone.waitFor("the failure", 20000, () -> phone.i("lives") == 1);
        assertFalse(phone.is("stageCleared"));
        // After the failure the same stage, still index 7, comes back to the gauge with jumpPhase
        // reset to 0.
        phone.waitFor("the stage again", 20000, () -> phone.i("scenePhase") == 40 && phone.i("jumpPhase") == 0);
        assertEquals(7, phone.i("stageIndex"));
        phone.keyDown(KEY_8);
        // Key 8 stays down until the overfill has taken the last life, and only then goes up.
        phone.waitFor("the overfill", 20000, () -> phone.i("lives") == 0);
        phone.keyUp(KEY_8);
        phone.waitFor("the game over screen", 20000, () -> phone.i("sceneState") == 70 && phone.i("scenePhase") == 5);
        phone.press(Phone.FIRE);
        phone.waitForTitle();
    }

    @Test
    public void noPressBeforeTheGaugeDrainsFails() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(0, 7);
        // With no press at all the gauge drains to 0, and that alone costs the life.
        phone.waitFor("the failure", 20000, () -> phone.i("lives") == 1);
        assertEquals(0, phone.i("gaugeValue"));
        assertEquals(7, phone.i("stageIndex"));
    }
}
