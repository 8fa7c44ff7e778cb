/*
 * Gathers int and long min/max and Kotlin progression helpers in one static class for Java
 * callers.
 */
package ranges;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

/**
 * Thin static wrappers that forward each call to Math or kotlin's RangesKt.
 */
public abstract class RangesKt {
    public static int minOf(int a, int b) {
        return Math.min(a, b);
    }

    public static long maxOf(long a, long b) {
        return Math.max(a, b);
    }

    /**
     * Built directly rather than through the library, and inclusive at both ends: rangeTo(1, 3)
     * covers 1, 2 and 3.
     */
    public static IntProgression rangeTo(int that, int end) {
        return new IntRange(that, end);
    }

    public static int maxOf(int a, int b) {
        return Math.max(a, b);
    }

    public static int coerceIn(int value, int min, int max) {
        return kotlin.ranges.RangesKt.coerceIn(value, min, max);
    }

    public static IntProgression step(IntProgression range, int step) {
        return kotlin.ranges.RangesKt.step(range, step);
    }

    /**
     * Counts down inclusively, e.g. downTo(3, 1) yields 3, 2, 1.
     */
    public static IntProgression downTo(int from, int to) {
        return kotlin.ranges.RangesKt.downTo(from, to);
    }
}
