/*
 * Reads records from the packaged /res.dat archive in order, skipping unneeded bytes by the
 * offsets in ResourceData. The constructor opens the shared static stream, loads the index if
 * needed and moves to record 0. Each readRecord call skips forward to the requested record, then
 * sends category 0 to the sound player and other categories to loadPng, which decodes PNG bytes
 * into a GameScreen image table. close releases the stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Streaming reader for the packaged resource archive /res.dat. Loads
 * records as they are requested.
 */
public final class ResourceReader {

    private static DataInputStream dataStream;
    private byte lastId;
    private byte prevId;
    /**
     * While false the stream sits at offset(prevId); once true it sits at offset(prevId + 1), the
     * end of the last record read, and readRecord measures its skip from there.
     */
    boolean seeked;

    ResourceReader() {
        dataStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res.dat"));
        lastId = 0;
        prevId = 0;
        seeked = false;
        try {
            if (ResourceData.index == null) {
                ResourceData.loadIndex();
            }
            dataStream.skipBytes((int) ResourceData.offset(lastId));
        } catch (IOException e) {
        }
    }

    public final void readRecord(short packedId) {
        try {
            // The high byte is the category and the low byte the record id, so 0x0205 gives
            // category 2, record 5.
            byte category = (byte) (packedId >> 8);
            lastId = (byte) (packedId & 0xFF);
            // An already loaded record reads and skips nothing, so the stream and prevId stay
            // where the last read left them.
            if (!GameScreen.isRecordLoaded(category, lastId)) {
                if (seeked) {
                    // the stream sits at the end of the previous record
                    dataStream.skipBytes((int) (ResourceData.offset(lastId) - ResourceData.offset(prevId + 1)));
                } else {
                    // first read: the stream sits at the offset of the first record
                    dataStream.skipBytes((int) (ResourceData.offset(lastId) - ResourceData.offset(prevId)));
                    seeked = true;
                }
                switch (category) {
                    case 0:
                        GameScreen.soundPlayer.loadSound(lastId);
                        break;
                    default:
                        loadPng(lastId, category, dataStream);
                        break;
                }
                prevId = lastId;
            }
        } catch (Throwable t) {
        } finally {
            // Counted whether read now, loaded earlier or failed, so the loading goes on past a
            // record that fails.
            GameScreen.loadedRecords++;
        }
    }

    public static void close() {
        try {
            dataStream.close();
        } catch (IOException e) {
        }
        dataStream = null;
        GameScreen.collectGarbage();
    }

    private static void loadPng(byte id, byte category, DataInputStream in) throws Throwable {
        Image png = null;
        // A byte id above 127 is negative, so key maps it back to 0..255: -2 becomes 254.
        int key = id;
        if (id < 0) {
            key = 256 + id;
        }
        try {
            byte[] buf = null;
            int length = ResourceData.size(key);
            buf = new byte[length];
            // Reads exactly size(key) bytes; readRecord's next skip assumes this leaves the stream
            // at offset(id + 1).
            in.readFully(buf);
            png = Image.createImage(buf, 0, buf.length);
            if (category == 2) {
                GameScreen.sharedImages.put(new Integer(key), png);
            } else {
                GameScreen.sceneImages.put(new Integer(key), png);
            }
            GameScreen.collectGarbage();
        } catch (Exception e) {
            System.out.println("Exception in ResourceReader.loadPng " + e.getMessage());
        }
    }

    public static Image loadImage(String resourcePath) throws Throwable {
        try {
            Image img = Image.createImage(resourcePath);
            GameScreen.collectGarbage();
            return img;
        } catch (Exception e) {
            return null;
        }
    }
}
