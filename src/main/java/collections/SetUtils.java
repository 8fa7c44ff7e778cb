package collections;

import java.util.Set;

public abstract class SetUtils extends SetBase {
    /**
     * Passes the call on to SetBase unchanged.
     */
    public static Set union(Set receiver, Iterable other) {
        return SetBase.union(receiver, other);
    }
}
