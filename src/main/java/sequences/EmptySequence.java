package sequences;

import b1.v_2;

import java.util.Iterator;

/**
 * Stateless singleton: every drop returns INSTANCE whatever the count, including zero or negative.
 */
final class EmptySequence implements Sequence, DroppingSequence {
    public static final EmptySequence INSTANCE;

    private EmptySequence() {
    }

    static {
        EmptySequence EmptySequence = new EmptySequence();
        INSTANCE = EmptySequence;
    }

    @Override
    public EmptySequence drop(int i) {
        return INSTANCE;
    }

    @Override
    public Iterator iterator() {
        // Returns the same shared iterator object on every call.
        return v_2.d;
    }
}
