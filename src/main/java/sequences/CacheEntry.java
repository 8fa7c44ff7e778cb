package sequences;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

abstract class CacheEntry {
    /**
     * mask holds the arguments left out (1 separator, 2 prefix, 4 postfix, 8 limit, 16 truncated,
     * 32 transform); each takes its default.
     */
    static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix,
            int limit, CharSequence truncated, Function1 transform, int mask, Object handler) {
        // Each set bit replaces the passed argument, so that value is ignored. A limit of -1 means
        // no limit.
        return kotlin.sequences.SequencesKt.joinToString(sequence, (mask & 1) != 0 ? ", " : separator,
                (mask & 2) != 0 ? "" : prefix, (mask & 4) != 0 ? "" : postfix, (mask & 8) != 0 ? -1 : limit,
                (mask & 16) != 0 ? "..." : truncated, (mask & 32) != 0 ? null : transform);
    }
}
