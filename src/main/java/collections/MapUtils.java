/*
 * Forwards to Kotlin's MapsKt: toMap(Iterable) builds a read-only map in which later pairs
 * overwrite earlier ones with the same key, while copyToMap and toMutableMap return copies apart
 * from the source.
 */
package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

public abstract class MapUtils extends MapUtilsBase {
    public static int capacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static Map emptyMap() {
        return MapsKt.emptyMap();
    }

    public static Map toMap(Iterable pairs) {
        return MapsKt.toMap(pairs);
    }

    public static Map copyToMap(Map source) {
        return MapsKt.toMap(source);
    }

    public static Map toMutableMap(Map source) {
        return MapsKt.toMutableMap(source);
    }
}
