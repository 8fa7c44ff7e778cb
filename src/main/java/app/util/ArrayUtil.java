/*
 * Two array helpers: widening bytes to chars one for one, and handing out a cached zero-length
 * array per component type.
 */
package app.util;

import java.lang.reflect.Array;
import java.util.HashMap;

public abstract class ArrayUtil {
    public static char[] bytesToChars(byte[] bytes, int start, int end) {
        if (bytes == null) {
            return null;
        } else {
            // The result has length end, not end minus start; slots before start stay zero, and
            // each byte maps to its unsigned value, so byte -1 becomes char 255.
            char[] chars = new char[end];

            for(int i = start; i < end; ++i) {
                chars[i] = (char)(bytes[i] & 255);
            }

            return chars;
        }
    }

    private static final HashMap emptyArrayCache = new HashMap();

    /**
     * Repeated calls with one type return the same instance; componentType must be a reference
     * type, since a primitive array cannot be cast to Object[].
     */
    public static Object[] emptyArray(Class componentType) {
        HashMap cache = emptyArrayCache;
        Object objectArray = cache.get(componentType);
        if (objectArray == null) {
            objectArray = Array.newInstance(componentType, 0);
            cache.put(componentType, objectArray);
        }

        return (Object[])objectArray;
    }
}
