package sequences;

import a1.q_2;

import java.util.Iterator;

public abstract class SequenceBuilder {
    public abstract Object yieldAll(Iterator it, d1.d_2 continuation);

    /**
     * Bridges a Sequence to the iterator overload; the real result is dropped unless it is the
     * suspend marker.
     */
    public final Object yieldAll(Sequence sequence, d1.d_2 continuation) {
        Object $result = yieldAll(sequence.iterator(), continuation);
        // Compared by identity, not equals, against the returned value.
        Object obj = e1.b_2.b();
        // A suspended result is passed through unchanged
        return $result == obj ? $result : q_2.a;
    }

    public abstract Object yield(Object obj, d1.d_2 continuation);
}
