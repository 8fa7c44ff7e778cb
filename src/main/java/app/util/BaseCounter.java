package app.util;

/**
 * Growable stack of ints; size counts the live entries at the start of data.
 */
public abstract class BaseCounter {

    private int[] data;
    private int size;

    public BaseCounter() {
        this(32);
    }

    public BaseCounter(int capacity) {
        data = new int[capacity];
    }

    private void ensureCapacity(int required) {
        if (data.length >= required) {
            return;
        }
        int[] d = new int[required];
        if (size > 0) {
            System.arraycopy(data, 0, d, 0, size);
        }
        data = d;
    }

    /**
     * Grows to twice the required size; for example, a full array of 32 becomes 66 on the next
     * push, and a capacity of 0 grows to 2.
     */
    public void push(int value) {
        int required = size + 1;
        if (required > data.length) {
            ensureCapacity(required << 1);
        }
        data[size] = value;
        size++;
    }

    /**
     * peek and pop do not check for emptiness; on an empty stack, data[-1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public int peek() {
        return data[size - 1];
    }

    public int pop() {
        int value = data[size - 1];
        size--;
        return value;
    }

    public int size() {
        return size;
    }

    // The names CounterView uses: getValue is peek, getSize is pop (CounterView.size() hands it
    // on as a pop) and setValue is push. count reads the field, since CounterView overrides size().
    public int getValue() {
        return peek();
    }

    public int getSize() {
        return pop();
    }

    public void setValue(int value) {
        push(value);
    }

    public int count() {
        return size;
    }
} // class BaseCounter
