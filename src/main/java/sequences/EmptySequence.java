/*
 * Singleton empty Sequence whose iterator is kotlin's EmptyIterator; dropping any count returns
 * the same INSTANCE, since nothing is left to skip.
 */
package sequences;

import java.util.Iterator;

import kotlin.collections.EmptyIterator;
import kotlin.sequences.Sequence;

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
        return EmptyIterator.INSTANCE;
    }
}
