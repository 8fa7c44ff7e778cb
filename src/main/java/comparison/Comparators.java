package comparison;

import java.util.Comparator;

/**
 * Static helpers that forward to IconUtils, so callers can compare without naming that class.
 */
public abstract class Comparators extends ColorDefaults {
    /**
     * Compares two comparable values.
     *
     * @param lhs    the first value for comparison
     * @param rhs    the second value for comparison
     * @return negative, zero or positive integer
     */
    public static int compareValues(Comparable lhs, Comparable rhs) {
        return IconUtils.compareValues(lhs, rhs);
    }

    /**
     * @return a comparator that uses natural ordering
     */
    public static Comparator naturalOrder() {
        // Raw Comparator; the element type is not checked at compile time.
        return IconUtils.naturalOrder();
    }
}
