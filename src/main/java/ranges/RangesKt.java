package ranges;

import ranges.b_2;
import ranges.d_2;
import ranges.g_2;

/**
 * Thin static wrappers that forward each call to the single-letter helpers in g_2.
 */
public abstract class RangesKt extends g_2 {
    public static int minOf(int a, int b) {
        return g_2.b(a, b);
    }

    public static long maxOf(long a, long b) {
        return g_2.d(a, b);
    }

    /**
     * Builds a range from that to end, usable with step for progressions.
     */
    public static b_2 rangeTo(int that, int end) {
        return g_2.f(that, end);
    }

    public static int maxOf(int a, int b) {
        return g_2.c(a, b);
    }

    public static int coerceIn(int value, int min, int max) {
        return g_2.e(value, min, max);
    }

    public static b_2 step(b_2 range, int step) {
        return g_2.g(range, step);
    }

    /**
     * Builds a descending range from from to to.
     */
    public static d_2 downTo(int from, int to) {
        return g_2.h(from, to);
    }
}
