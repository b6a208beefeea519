import java.io.DataInputStream;
import java.io.IOException;

/**
 * Directory of /res.dat: an int count, then per record an int, the int offset of the record from
 * the start of the file and its int size. The records follow back to back in id order.
 */
public final class ResourceData {

    public static int[][] index;

    public static void loadIndex() throws IOException {
        DataInputStream input = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res.dat"));
        int count = input.readInt();
        int[][] entries = new int[count][3];
        for (int i = 0; i < count; i++) {
            entries[i][0] = input.readInt();
            entries[i][1] = input.readInt();
            entries[i][2] = input.readInt();
        }
        input.close();
        index = entries;
    }

    /**
     * Ids arrive as signed bytes, so -2 is record 254.
     */
    public static long offset(int id) {
        return index[id < 0 ? id + 256 : id][1];
    }

    public static int size(int id) {
        return index[id < 0 ? id + 256 : id][2];
    }
}
