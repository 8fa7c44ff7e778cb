/*
 * Truncates milliseconds to whole seconds, e.g. 1999 gives 1, and returns -1 unchanged.
 */
package util3;

public abstract class TimeUtils {
    public static int toSeconds(int millis) {
        if (millis == -1) {
            return -1;
        }
        return millis / 1000;
    }
}
