package util3;

import java.util.Objects;

public abstract class ArrayUtils {
    /**
     * A null array counts as empty and yields false; elements are matched with
     * Objects.equals, not ==.
     */
    public static boolean containsObject(Object[] array, Object value) {
        int length = array != null ? array.length : 0;
        for (int i = 0; i < length; i++) {
            if (Objects.equals(array[i], value)) {
                return i >= 0;
            }
        }
        return false;
    }

    /**
     * Null array yields false; stops at the first equal element.
     */
    public static boolean containsInt(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int current : array) {
            if (current == value) {
                return true;
            }
        }
        return false;
    }
}
