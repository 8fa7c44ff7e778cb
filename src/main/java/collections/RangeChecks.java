/*
 * Throws IndexOutOfBoundsException only when toIndex exceeds size; toIndex equal to size passes as
 * an exclusive end.
 */
package collections;

abstract class RangeChecks {
    public static final void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }
}
