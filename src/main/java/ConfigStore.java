/*
 * Keeps the game's persistent settings in the "Config" record store, reads the offset index and
 * one text file from list.res, and drives resource loading in blocks. Callers queue id arrays with
 * addBlock or addBlocks, then call loadNext repeatedly while updateProgress turns loadedRecords
 * into a percentage; reset clears the queue. Most state is static and shared with GameScreen, so
 * the text table and offsets outlive the single instance made by getInstance. loadOffsets must run
 * before getOffset, and loadTexts calls it itself when offsets is still null.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Holds the persisted settings, the entry offsets of list.res and the text table.
 */
public final class ConfigStore {

    public static int progress;
    public static boolean muted;
    public static boolean vibrate;
    public static int currentPage = -1;
    public static int previousPage = -1;
    /**
     * Reader for the current pass; loadNext replaces it at the start and at each block boundary,
     * and updateProgress may drop it.
     */
    private ResourceReader loader = null;
    private static ConfigStore instance;
    /**
     * Size of textTable and upper bound for getText; texts past this count in the file are never
     * read.
     */
    public static int maxTexts = 249;
    private static String[] textTable;
    private static int index;
    /**
     * Absolute byte offsets of list.res entries, filled by loadOffsets and read through getOffset.
     */
    public static int[] offsets;

    private ConfigStore(int page) {
        init(page);
    }

    /**
     * Only the first call's page is used; later calls return the same instance, and the canvas
     * argument is never read.
     */
    public static ConfigStore getInstance(GameScreen canvas, int page) {
        if (instance == null) {
            instance = new ConfigStore(page);
        }
        return instance;
    }

    /**
     * Key presses seen while paused are not applied here.
     */
    public final void update() throws Throwable {
        if (GameScreen.pauseActive) {
            return;
        }
        applyFlags();
    }

    /**
     * Bit 0x400 of the previous-frame key mask flips muted and requests a redraw, bit 0x800 only
     * requests a redraw, and nothing happens while sceneState is 100.
     */
    private static void applyFlags() throws Throwable {
        if (GameScreen.sceneState == 100) {
            return;
        }

        if ((GameScreen.keysPrevPressed & 0x800) != 0) {
            GameScreen.redrawNeeded = true;
        }

        if ((GameScreen.keysPrevPressed & 0x400) != 0) {
            muted = !muted;
            GameScreen.redrawNeeded = true;
        }
    }

    public final boolean loadConfig() throws Throwable {
        boolean success = false;
        // Record 1 holds 11 bytes: muted, progress over four bytes, vibrate, unlockedLevel over
        // four bytes, and selectedLanguage.
        RecordStore recordStore = RecordStore.openRecordStore("Config", true);
        try {
            byte[] data = recordStore.getRecord(1);

            muted = data[0] != 0;
            // Big-endian: bytes 0, 0, 1, 2 in data[1..4] give progress 258.
            progress = (data[1] & 255) << 24 | (data[2] & 255) << 16 | (data[3] & 255) << 8 | data[4] & 255;
            vibrate = data[5] != 0;
            GameScreen.unlockedLevel = (data[6] & 255) << 24 | (data[7] & 255) << 16 | (data[8] & 255) << 8 | data[9] & 255;
            GameScreen.selectedLanguage = data[10];
            // Closed only once the record is read whole, so a short record closes it in the catch.
            recordStore.closeRecordStore();
            success = true;
        } catch (Throwable exception) {
            // A missing or short record lands here: the language is reset to -1 and saveConfig
            // writes a fresh record from the current fields, so the method returns false.
            GameScreen.selectedLanguage = -1;
            recordStore.closeRecordStore();
            saveConfig();
        }
        return success;
    }

    public static void saveConfig() throws Throwable {
        byte[] data = new byte[11];
        data[0] = (byte) (muted ? 1 : 0);
        data[1] = (byte) (progress >> 24 & 255);
        data[2] = (byte) (progress >> 16 & 255);
        data[3] = (byte) (progress >> 8 & 255);
        data[4] = (byte) (progress & 255);
        data[5] = (byte) (vibrate ? 1 : 0);
        data[6] = (byte) (GameScreen.unlockedLevel >> 24 & 255);
        data[7] = (byte) (GameScreen.unlockedLevel >> 16 & 255);
        data[8] = (byte) (GameScreen.unlockedLevel >> 8 & 255);
        data[9] = (byte) (GameScreen.unlockedLevel & 255);
        // Only the low byte is kept; -1 is stored as 255 and read back by loadConfig as the byte
        // value -1.
        data[10] = (byte) (GameScreen.selectedLanguage & 255);

        RecordStore recordStore = RecordStore.openRecordStore("Config", true);
        try {
            // setRecord throws when record 1 does not exist yet; the catch then adds it, which in
            // an empty store gets id 1.
            recordStore.setRecord(1, data, 0, data.length);
        } catch (Throwable exception) {
            recordStore.addRecord(data, 0, data.length);
        } finally {
            recordStore.closeRecordStore();
        }
    }

    /**
     * At most four blocks are queued; extra ones are dropped without notice, and totalRecords
     * grows by each accepted block's length.
     */
    public static void addBlock(short[] block) {
        if (GameScreen.blockCount >= 4) {
            return;
        }

        GameScreen.loadBlocks[GameScreen.blockCount] = block;
        GameScreen.totalRecords += block.length;
        GameScreen.blockCount++;
    }

    /**
     * Same cap as addBlock, checked per element; the loop stops at the first block that does not
     * fit.
     */
    public static void addBlocks(short[][] blocks) {
        for (int i = 0; i < blocks.length; i++) {
            if (GameScreen.blockCount >= 4) {
                return;
            }

            GameScreen.loadBlocks[GameScreen.blockCount] = blocks[i];
            GameScreen.totalRecords += blocks[i].length;
            GameScreen.blockCount++;
        }
    }

    /**
     * Clears the slots before collecting garbage so the arrays can be freed, then zeroes all three
     * counters.
     */
    public static void reset() {
        for (int i = 0; i < 4; i++) {
            GameScreen.loadBlocks[i] = null;
        }
        GameScreen.collectGarbage();
        GameScreen.blockCount = 0;
        GameScreen.totalRecords = 0;
        GameScreen.loadedRecords = 0;
    }

    public static void clearImages() {
        GameScreen.sceneImages.clear();
    }

    public final boolean loadNext() {
        int blockIndex = 0;
        int totalSize = 0;
        GameScreen.collectGarbage();

        // Sums the blocks up to the one that holds loadedRecords, so the stream is reopened where a
        // block ends: each block's ids ascend on their own.
        do {
            totalSize += GameScreen.loadBlocks[blockIndex].length;
            blockIndex += 1;
        } while (blockIndex < GameScreen.blockCount && totalSize < GameScreen.loadedRecords);

        // Example with blocks of 3 and 5 ids: at loadedRecords 3 the loop above stops with
        // totalSize 3, so the reader is closed and reopened for the second block.
        if (GameScreen.loadedRecords == 0) {
            GameScreen.loadProgress = 0;
            loader = new ResourceReader();
        } else if (GameScreen.loadedRecords == totalSize) {
            ResourceReader.close();
            loader = new ResourceReader();
        }

        int startOffset = 0;
        int loadedSize = 0;
        int currentBlock = 0;
        // Finds the block holding loadedRecords and the count of ids in the blocks before it; with
        // the same 3 and 5 example, record 3 lands in block 1 with startOffset 3, so
        // loadBlocks[1][0] is read and loadingBlock becomes 2.
        for (currentBlock = 0; currentBlock < GameScreen.loadBlocks.length; currentBlock++) {
            loadedSize += GameScreen.loadBlocks[currentBlock].length;
            startOffset = 0;
            for (int checkIndex = 0; checkIndex < currentBlock; checkIndex++) {
                startOffset += GameScreen.loadBlocks[checkIndex].length;
            }

            if (GameScreen.loadedRecords < loadedSize) {
                GameScreen.loadingBlock = currentBlock + 1;
                break;
            }
        }

        loader.readRecord(GameScreen.loadBlocks[currentBlock][GameScreen.loadedRecords - startOffset]);
        return true;
    }

    public final void updateProgress() {
        if (loader == null) {
            GameScreen.loadProgress = 100;
            GameScreen.loadingBlock = GameScreen.blockCount;
        } else {
            if (!GameScreen.beforeFirstLoad) {
                // Integer percentage, e.g. 3 of 8 records gives 37; a zero total reports 0 rather
                // than dividing.
                GameScreen.loadProgress = GameScreen.totalRecords > 0 ? GameScreen.loadedRecords * 100 / GameScreen.totalRecords : 0;
            } else {
                // Before the first load the loader is dropped and loading is reported as complete.
                loader = null;
                GameScreen.loadProgress = 100;
                GameScreen.loadingBlock = GameScreen.blockCount;
            }
        }
    }

    public final void init(int pageIndex) {
        textTable = new String[maxTexts];
        index = pageIndex;
        loadTexts();
    }

    private static void loadTexts() {
        try {
            int startIndex = 57;
            // Only page 0 passes this test, and 57 + 0 is again 57, so entry 57 is read for every
            // page.
            if (index >= 0 && index < 1) {
                startIndex = 57 + index;
            }

            DataInputStream stream = null;
            if (offsets == null) {
                loadOffsets();
            }
            DataInputStream input = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/list.res"));
            input.skipBytes((int) getOffset(startIndex));
            // The entry at that offset is a UTF string naming the text resource, which is opened
            // as an absolute path.
            stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append("/").append(input.readUTF()).toString()));
            input.close();

            boolean reachedEnd = false;
            int count = 0;
            // Stops at end of file or at maxTexts texts, whichever comes first; unused slots stay
            // null.
            while (count < maxTexts) {
                try {
                    // count is advanced before readUTF, so the slot of a failed read is left null.
                    textTable[count++] = stream.readUTF();
                } catch (EOFException e) {
                    reachedEnd = true;
                }
                if (reachedEnd) {
                    break;
                }
            }
            stream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * In-range indices can still return null when the file held fewer texts or loading failed.
     */
    public static String getText(int index) {
        if (index < 0 || index >= maxTexts) {
            return "NOT FOUND";
        }
        return textTable[index];
    }

    /**
     * list.res begins with an int count followed by that many int offsets.
     */
    public static void loadOffsets() throws IOException {
        DataInputStream input = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/list.res"));
        int count = input.readInt();
        offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = input.readInt();
        }
        input.close();
        GameScreen.collectGarbage();
    }

    public static long getOffset(int index) {
        // Negative indices wrap as unsigned bytes, so -1 reads offsets[255].
        if (index < 0) {
            index += 256;
        }
        return offsets[index];
    }
}
