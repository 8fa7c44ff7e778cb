package util;

/**
 * Character classes used when reading post bodies.
 */
public abstract class CharTypes {
    public static boolean isDigit(char c) {
        return '0' <= c && c <= '9';
    }

    /** A digit, half or full width, as can follow "&gt;" in a "&gt;&gt;12" reference. */
    public static boolean isRefChar(char c) {
        // Full-width digits run from U+FF10 to U+FF19, a range apart from ASCII.
        return isDigit(c) || ('０' <= c && c <= '９');
    }
}
