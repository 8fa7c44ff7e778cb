package sequences;

import java.util.Iterator;
import java.util.List;

/**
 * Static entry points only; each method forwards its arguments unchanged to CacheEntry,
 * SequenceGenerators or SequenceFactories, so the behaviour lives there.
 */
public abstract class SequencesKt extends CacheEntry {
    public static List toList(Sequence $this$toList) {
        return CacheEntry.toList($this$toList);
    }

    /**
     * The two generateSequence overloads reach different classes: this one SequenceGenerators, the
     * seeded one SequenceFactories.
     */
    public static Sequence generateSequence(k1.p_2 nextFunction) {
        return SequenceGenerators.generateSequence(nextFunction);
    }

    public static Sequence generateSequence(Object seed, k1.l_2 nextFunction) {
        return SequenceFactories.generateSequence(seed, nextFunction);
    }

    public static Sequence asSequence(Iterator $this$asSequence) {
        return SequenceFactories.asSequence($this$asSequence);
    }

    public static Iterable asIterable(Sequence $this$asIterable) {
        return CacheEntry.asIterable($this$asIterable);
    }

    public static Sequence drop(Sequence $this$drop, int i) {
        return CacheEntry.drop($this$drop, i);
    }

    public static Sequence filter(Sequence $this$filter, k1.l_2 predicate) {
        return CacheEntry.filter($this$filter, predicate);
    }

    public static Sequence map(Sequence $this$map, k1.l_2 transform) {
        return CacheEntry.map($this$map, transform);
    }

    /**
     * mask and handler are handed to CacheEntry.joinToString untouched, like every other argument.
     */
    public static String joinToString$default(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, k1.l_2 transform, int mask, Object handler) {
        String joinToString$default;
        joinToString$default = CacheEntry.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform, mask, handler);
        return joinToString$default;
    }

    /**
     * What happens on an empty sequence is left to CacheEntry.first.
     */
    public static Object first(Sequence $this$first) {
        Object first;
        first = CacheEntry.first($this$first);
        return first;
    }
}
