/*
 * Steps an int from start towards last by step, returning last as the final value and then
 * reporting exhaustion. Emptiness is decided once in the constructor. nextInt stops only when the
 * current value equals last exactly, so last must be start plus a whole number of steps.
 */
package ranges;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator {
    private final int step;
    private final int last;
    private boolean hasNextValue;
    private int next;

    public IntRangeIterator(int start, int last, int step) {
        this.step = step;
        this.last = last;
        boolean z = true;
        // Empty when start is already past last in the step's direction, e.g. start 5, last 1,
        // step 1, or start 1, last 5, step -1.
        if (step <= 0 ? start < last : start > last) {
            z = false;
        }
        this.hasNextValue = z;
        int first;
        if (!z) {
            // An empty iterator parks next at last, so nextInt takes the current == last branch
            // and throws.
            first = last;
        } else {
            first = start;
        }
        this.next = first;
    }

    @Override
    public boolean hasNext() {
        return hasNextValue;
    }

    @Override
    public int nextInt() {
        int current = next;
        if (current == last) {
            if (!hasNextValue) {
                throw new NoSuchElementException();
            }
            hasNextValue = false;
        } else {
            next = current + step;
        }
        return current;
    }
}
