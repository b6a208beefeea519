/*
 * Plays a stage's targets by reading their arrays on each poll. One test answers every active
 * target with the digit key of its hole until the next stage starts. The other presses nothing and
 * watches escapes drain the gauge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TargetsIT {

    @Test
    public void hittingEveryTargetWithItsDigitWinsAfterTheFinalTarget() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(0, 1);
        phone.waitFor("the next stage", 60000, () -> {
            int[] state = (int[]) phone.get("targetState");
            int[] hole = (int[]) phone.get("targetHole");
            for (int slot = 0; state != null && slot < 3; slot++) {
                if (state[slot] == 1 || state[slot] == 2) {
                    // The key is the digit one above the hole value: hole 0 presses '1', and hole
                    // 2 presses '3'.
                    phone.press('1' + hole[slot]);
                }
            }
            return phone.i("stageIndex") == 2;
        });
    }

    @Test
    public void eachEscapedTargetCostsGaugeAndAnEmptyGaugeFails() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(0, 1);
        phone.waitFor("an escape", 20000, () -> phone.i("scenePhase") == 50);
        phone.waitFor("the penalty", 2000, () -> phone.i("scenePhase") == 40);
        // After the first escape, the gauge stands at 4096 - 4 * 325 = 2796.
        assertEquals(4096 - 4 * 325, phone.i("gaugeValue"));
        phone.waitFor("the failure", 60000, () -> phone.i("lives") == 1);
        assertEquals(0, phone.i("gaugeValue"));
        assertTrue(phone.i("stageIndex") == 1);
    }
}
