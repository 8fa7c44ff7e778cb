/*
 * Producer side of a coroutine-built sequence: subclasses implement yield and the iterator form of
 * yieldAll, and the Sequence form delegates to that one.
 */
package sequences;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.Sequence;

public abstract class SequenceBuilder {
    public abstract Object yieldAll(Iterator it, Continuation continuation);

    public final Object yieldAll(Sequence sequence, Continuation continuation) {
        Object $result = yieldAll(sequence.iterator(), continuation);
        Object obj = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A suspended result is passed through unchanged
        return $result == obj ? $result : Unit.INSTANCE;
    }

    public abstract Object yield(Object obj, Continuation continuation);
}
