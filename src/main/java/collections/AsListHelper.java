/*
 * Wraps Arrays.asList: a fixed-size list that writes through to its array.
 */
package collections;

import java.util.Arrays;
import java.util.List;

abstract class AsListHelper {
    static List asList(Object[] elements) {
        return Arrays.asList(elements);
    }
}
