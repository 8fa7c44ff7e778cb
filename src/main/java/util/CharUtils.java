package util;

/**
 * Character checks for writers of escaped text.
 */
public abstract class CharUtils {
    /**
     * True for characters a JSON string writes as a \\uXXXX escape: the C0 and C1 controls, DEL,
     * and the line and paragraph separators U+2028/U+2029, which end a line in JavaScript.
     */
    public static boolean needsUnicodeEscape(char c) {
        // 0x7f..0x9f covers DEL and the C1 controls; below 0x20 are the C0 controls.
        return c < 0x20 || (0x7f <= c && c < 0xa0) || c == '\u2028' || c == '\u2029';
    }
}
