/**
 * Debug output of the sound player.
 */
final class Log {

    static void debug(String message) {
        System.out.println(message);
    }
}
