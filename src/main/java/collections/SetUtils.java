package collections;

import java.util.Set;

import kotlin.collections.CollectionsKt;

public abstract class SetUtils {
    /**
     * Passes the call on to CollectionsKt.union unchanged.
     */
    public static Set union(Set receiver, Iterable other) {
        return CollectionsKt.union(receiver, other);
    }
}
