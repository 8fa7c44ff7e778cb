/*
 * Compares two references for equality, treating two nulls as equal and exactly one null as
 * unequal.
 */
package app.util;

public abstract class NullSafe {
    public static boolean equal(Object a, Object b) {
        if (a == b) {
            return true;
        } else {
            return a != null && b != null ? a.equals(b) : false;
        }
    }
}
