package util;

/**
 * Line breaks inside HTML are plain white space.
 */
public abstract class NewlineUtil {
    /** Replaces each CR and LF in chars[0, length) by a space. */
    public static void normalizeRange(char[] chars, int length) {
        // Only the first length chars change; length must not exceed chars.length.
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (c == '\r' || c == '\n') chars[i] = ' ';
        }
    }
}
