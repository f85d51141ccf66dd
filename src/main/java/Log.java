/**
 * Prints a message to standard output.
 */
final class Log {
    static void write(String message) {
        System.out.println(message);
    }
}
