/*
 * Starts the game fresh and checks that loading reaches 100 and the title appears with its soft
 * keys visible.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT {

    @Test
    public void theLoadFinishesAndTheTitleIsReached() throws Exception {
        Phone phone = Phone.start();
        phone.waitForTitle();
        assertEquals(100, phone.i("loadProgress"));
        assertTrue(phone.is("softKeysVisible"));
    }
}
