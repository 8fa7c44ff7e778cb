/*
 * Keeps the most recent entries up to a fixed capacity, indexed from oldest to newest.
 */
package app.util;

public class RingBuffer {
    /**
     * The slot the next add writes; once full is set it also holds the oldest entry.
     */
    private int head;
    private boolean full;
    private int count;
    private final Object[] slots;

    public RingBuffer(int size) {
        this.slots = new Object[size];
    }

    // Once the end is reached, new entries overwrite the oldest ones.
    public void add(Object e) {
        Object[] a = this.slots;
        a[this.head++] = e;
        if (!this.full) {
            ++this.count;
        }

        if (this.head >= a.length) {
            this.head = 0;
            this.full = true;
        }

    }

    public Object get(int i) {
        if (i < 0) {
            throw new IndexOutOfBoundsException("i < 0");
        } else if (i >= this.count) {
            throw new IndexOutOfBoundsException("i >= size()");
        } else if (!this.full) {
            return this.slots[i];
        } else {
            // With capacity 3, adding a, b, c, d leaves slots d, b, c with head 1, so get(0) is b
            // and get(2) wraps to slot 0, giving d.
            int index = this.head + i;
            Object[] a = this.slots;
            if (index >= a.length) {
                index -= a.length;
            }

            return a[index];
        }
    }

    public int size2() {
        return this.count;
    }
}
