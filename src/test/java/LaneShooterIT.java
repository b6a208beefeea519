/*
 * Plays the lane shooter stage, group 0 index 3, by polling every frame and steering the player
 * into the enemy's lane. It checks that shooting there clears the stage, and that collisions and
 * the draining gauge end in a lost life.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaneShooterIT {

    @Test
    public void meetingEachEnemyInItsLaneAndShootingWins() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(0, 3);
        phone.waitFor("the next stage", 90000, () -> {
            meetTheEnemy(phone, true);
            return phone.i("stageIndex") == 4;
        });
    }

    /** Switches to the lane of the enemy on the field and, if asked, shoots once there. */
    static void meetTheEnemy(Phone phone, boolean shoot) {
        int[] lane = (int[]) phone.get("spriteZ");
        // A null spriteZ is skipped, and keys go out only while scenePhase is 40 and bossPhase is
        // 1.
        if (lane != null && phone.i("scenePhase") == 40 && phone.i("bossPhase") == 1) {
            // UP is sent only in playerMode 0 and DOWN only in playerMode 2. Fire is sent only
            // with equal lanes and laserState 0, so a shot is not repeated while one is out.
            if (lane[1] < lane[0] && phone.i("playerMode") == 0) {
                phone.press(Phone.UP);
            } else if (lane[1] > lane[0] && phone.i("playerMode") == 2) {
                phone.press(Phone.DOWN);
            } else if (lane[1] == lane[0] && phone.i("laserState") == 0 && shoot) {
                phone.press(Phone.FIRE);
            }
        }
    }

    @Test
    public void collisionsAndTheDrainingGaugeFail() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(0, 3);
        phone.waitFor("a collision", 30000, () -> {
            meetTheEnemy(phone, false);
            return phone.i("scenePhase") == 50;
        });
        int gauge = phone.i("gaugeValue");
        phone.waitFor("the recovery", 5000, () -> phone.i("scenePhase") == 40);
        // A collision costs 60 ticks, or 480 of gauge, so the drain is 8 per tick. The tolerance
        // of 8 * 3 allows three ticks passing between the two reads.
        assertEquals("a collision costs 60 ticks of drain", gauge - 480, phone.i("gaugeValue"), 8 * 3);
        phone.waitFor("the failure", 90000, () -> {
            meetTheEnemy(phone, false);
            return phone.i("lives") == 1;
        });
        assertEquals(0, phone.i("gaugeValue"));
        assertEquals(3, phone.i("stageIndex"));
    }
}
