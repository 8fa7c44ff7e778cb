/*
 * Returns 2 for supplementary code points and 1 otherwise.
 */
package text;

public abstract class CharUtils extends CharCompareBase {
    public static int charCount(int codePoint) {
        return Character.charCount(codePoint);
    }
}
