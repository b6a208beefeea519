/*
 * Checks that the game's saved record survives a restart and is rewritten when absent or too
 * short, by reading and overwriting record 1 of the "Config" store directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SavedSettingsIT {

    @Test
    public void theProgressSavedAtQuitIsOfferedAtTheNextStart() throws Exception {
        Path home = new File(System.getProperty("user.home"), ".microemulator").toPath();
        // Sorting in reverse order deletes each entry before its parent folder, so the first start
        // finds no stored records.
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Phone first = Phone.startWithStoredRecords();
        first.toMainMenu();
        first.set("unlockedLevel", 4);
        first.quit();

        Phone next = Phone.startWithStoredRecords();
        next.toMainMenu();
        assertEquals(4, next.i("unlockedLevel"));
        next.press(Phone.FIRE);
        next.press(Phone.FIRE);
        next.waitForScreen(1, 2);
        assertEquals("start points 0, 2 and 5 of the first group", 2, next.i("menuCountMax"));
    }

    @Test
    public void aMissingRecordIsWrittenWithNoLanguageChosenAndAShortOneIsWrittenAnew() throws Exception {
        Phone phone = Phone.start();
        phone.waitForTitle();
        assertArrayEquals(new byte[] {0, 0, 0, 0, 3, 0, 0, 0, 0, 0, -1}, record());
        assertEquals(0, phone.i("unlockedLevel"));

        // A two-byte record is shorter than the one the game writes. Setting unlockedLevel before
        // the reload shows which value the rewrite uses.
        RecordStore store = RecordStore.openRecordStore("Config", false);
        store.setRecord(1, new byte[] {0, 0}, 0, 2);
        store.closeRecordStore();
        phone.set("unlockedLevel", 7);
        // ConfigStore is looked up through the game's class loader, so the call runs on the same
        // class the running game uses.
        assertFalse((Boolean) phone.game.getClassLoader().loadClass("ConfigStore").getMethod("loadConfig")
                .invoke(phone.get("config")));
        assertEquals(-1, phone.i("selectedLanguage"));
        // The rewritten record differs from the default one only at index 9, which holds the 7 set
        // above.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 3, 0, 0, 0, 0, 7, -1}, record());
    }

    /**
     * Wraps any store failure in an AssertionError, so callers such as polling lambdas need no
     * checked exceptions and a missing store fails the test.
     */
    static byte[] record() {
        try {
            RecordStore store = RecordStore.openRecordStore("Config", false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
