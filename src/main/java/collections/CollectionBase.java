package collections;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

abstract class CollectionBase {
    /**
     * flags is a mask of the arguments left out (2 separator, 4 prefix, 8 postfix, 16 limit,
     * 32 truncated, 64 transform); each takes its default.
     */
    static Appendable joinTo(Iterable receiver, Appendable buffer, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int flags, Object extra) {
        return CollectionsKt.joinTo(receiver, buffer, (flags & 2) != 0 ? ", " : separator, (flags & 4) != 0 ? "" : prefix,
                (flags & 8) != 0 ? "" : postfix, (flags & 16) != 0 ? -1 : limit, (flags & 32) != 0 ? "..." : truncated,
                (flags & 64) != 0 ? null : transform);
    }
}
