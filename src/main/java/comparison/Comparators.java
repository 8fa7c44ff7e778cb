package comparison;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Static helpers that forward to ComparisonsKt, so callers can compare without naming that class.
 */
public abstract class Comparators extends ComparatorsBase {
    /**
     * Compares two comparable values.
     *
     * @param lhs    the first value for comparison
     * @param rhs    the second value for comparison
     * @return negative, zero or positive integer
     */
    public static int compareValues(Comparable lhs, Comparable rhs) {
        return ComparisonsKt.compareValues(lhs, rhs);
    }

    /**
     * @return a comparator that uses natural ordering
     */
    public static Comparator naturalOrder() {
        // Raw Comparator; the element type is not checked at compile time.
        return ComparisonsKt.naturalOrder();
    }
}
