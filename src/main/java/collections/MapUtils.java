package collections;

import java.util.Map;

/**
 * Static entry points that each pass the call on to its helper class unchanged.
 */
public abstract class MapUtils extends MapUtilsBase {
    public static int capacity(int expectedSize) {
        return MapCapacity.capacity(expectedSize);
    }

    public static Map emptyMap() {
        return MapUtilsCore.emptyMap();
    }

    public static Map toMap(Iterable pairs) {
        return MapUtilsCore.toMap(pairs);
    }

    public static Map copyToMap(Map source) {
        return MapUtilsCore.copyToMap(source);
    }

    public static Map toMutableMap(Map source) {
        return MapUtilsCore.toMutableMap(source);
    }
}
