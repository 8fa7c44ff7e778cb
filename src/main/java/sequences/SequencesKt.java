/*
 * Gathers the sequence operations used across the app as static methods under one name, and by
 * extending CacheEntry also exposes CacheEntry's static members.
 */
package sequences;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Static entry points only; each method forwards its arguments unchanged to kotlin's SequencesKt
 * or to CacheEntry, so the behaviour lives there.
 */
public abstract class SequencesKt extends CacheEntry {
    /**
     * Consumes the whole sequence, so an endless one, such as a generateSequence whose function
     * never returns null, never finishes.
     */
    public static List toList(Sequence $this$toList) {
        return kotlin.sequences.SequencesKt.toList($this$toList);
    }

    /**
     * The sequence ends at the first null that nextFunction returns, and it can be iterated only
     * once.
     */
    public static Sequence generateSequence(Function0 nextFunction) {
        return kotlin.sequences.SequencesKt.generateSequence(nextFunction);
    }

    /**
     * Starts with seed and applies nextFunction to the previous element, stopping at null; for
     * example, seed 1 with x -> x < 3 ? x + 1 : null gives 1, 2, 3.
     */
    public static Sequence generateSequence(Object seed, Function1 nextFunction) {
        return kotlin.sequences.SequencesKt.generateSequence(seed, nextFunction);
    }

    /**
     * A sequence backed by an iterator can be iterated only once.
     */
    public static Sequence asSequence(Iterator $this$asSequence) {
        return kotlin.sequences.SequencesKt.asSequence($this$asSequence);
    }

    public static Iterable asIterable(Sequence $this$asIterable) {
        return kotlin.sequences.SequencesKt.asIterable($this$asIterable);
    }

    public static Sequence drop(Sequence $this$drop, int i) {
        // kotlin throws IllegalArgumentException for a negative i.
        return kotlin.sequences.SequencesKt.drop($this$drop, i);
    }

    public static Sequence filter(Sequence $this$filter, Function1 predicate) {
        return kotlin.sequences.SequencesKt.filter($this$filter, predicate);
    }

    public static Sequence map(Sequence $this$map, Function1 transform) {
        return kotlin.sequences.SequencesKt.map($this$map, transform);
    }

    /**
     * The mask and handler pair follows kotlin's default-argument form, in which set bits in mask
     * mark the arguments whose defaults apply.
     */
    public static String joinToString$default(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object handler) {
        String joinToString$default;
        joinToString$default = CacheEntry.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform, mask, handler);
        return joinToString$default;
    }

    public static Object first(Sequence $this$first) {
        Object first;
        // Throws NoSuchElementException when the sequence is empty.
        first = kotlin.sequences.SequencesKt.first($this$first);
        return first;
    }
}
