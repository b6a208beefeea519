/*
 * Plays the digit sequence stage, group 0 index 4. Typing the shown digits in order clears it, and
 * a wrong digit locks input out until new digits are dealt. Letting the time run out costs a life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class NumberSequenceIT {

    @Test
    public void typingTheShownDigitsInOrderWins() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(0, 4);
        phone.waitFor("the next stage", 60000, () -> {
            int[] digits = (int[]) phone.get("sequence");
            // Digits are typed only while scenePhase is 31 and menuCursor is 0, that is, not
            // locked out. sequenceStep indexes the next digit to type.
            if (digits != null && phone.i("scenePhase") == 31 && phone.i("menuCursor") == 0) {
                phone.press('0' + digits[phone.i("sequenceStep")]);
            }
            return phone.i("stageIndex") == 5;
        });
    }

    @Test
    public void aWrongDigitLocksOutAndDealsNewDigitsAndRunningOutOfTimeFails() throws Exception {
        Phone phone = Phone.start();
        phone.enterStage(0, 4);
        phone.waitFor("the digits", 10000, () -> phone.i("scenePhase") == 31);
        // Copied, so the digits checked stay the ones first dealt.
        int[] digits = ((int[]) phone.get("sequence")).clone();
        phone.press('0' + digits[0]);
        assertEquals(1, phone.i("sequenceStep"));
        // (digits[1] + 1) % 10 always differs from digits[1]; for example 9 becomes 0.
        phone.press('0' + (digits[1] + 1) % 10);
        assertNotEquals("locked out", 0, phone.i("menuCursor"));
        // Typed during the lockout, the right digit does not count: the step is 0 again once new
        // digits come.
        phone.press('0' + digits[1]);
        phone.waitFor("new digits", 3000, () -> phone.i("menuCursor") == 0);
        assertEquals(0, phone.i("sequenceStep"));
        phone.waitFor("the failure", 60000, () -> phone.i("lives") == 1);
        assertEquals(4, phone.i("stageIndex"));
    }
}
