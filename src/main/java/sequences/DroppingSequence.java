/*
 * A kotlin Sequence that also offers drop(int), which returns another Sequence.
 */
package sequences;

import kotlin.sequences.Sequence;

public interface DroppingSequence extends Sequence {
    public Sequence drop(int i);
}
