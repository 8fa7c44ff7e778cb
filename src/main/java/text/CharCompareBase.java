/*
 * Compares two chars, optionally ignoring case by comparing their upper-case forms and then the
 * lower-case forms of those.
 */
package text;

abstract class CharCompareBase {
    public static final boolean equalChars(char char1, char char2, boolean ignoreCase) {
        if (char1 == char2) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upper1 = Character.toUpperCase(char1);
        char upper2 = Character.toUpperCase(char2);
        // The second check catches chars whose upper-case forms differ but whose lower-case forms
        // agree.
        return upper1 == upper2 || Character.toLowerCase(upper1) == Character.toLowerCase(upper2);
    }
}
