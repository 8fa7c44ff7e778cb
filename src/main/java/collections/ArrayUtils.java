/*
 * Lets Java code call Kotlin array helpers on raw arrays and lists, keeping each helper's own
 * bounds checks and exceptions.
 */
package collections;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/**
 * Static entry points that each pass the call on to ArraysKt, ArrayOps or ArrayBase unchanged. The byte[]
 * methods return whatever the helper returns.
 */
public abstract class ArrayUtils extends ArrayBase {
    /**
     * Fixed-size list view that writes through to the array.
     */
    public static List asList(Object[] elements) {
        return ArraysKt.asList(elements);
    }

    /**
     * Copies src[startIndex, endIndex) into dst at dstOffset and returns dst itself; src {1,2,3},
     * four zeros, offset 1, range 0–2 gives {0,1,2,0}.
     */
    public static byte[] copyInto(byte[] src, byte[] dst, int dstOffset, int startIndex, int endIndex) {
        return ArraysKt.copyInto(src, dst, dstOffset, startIndex, endIndex);
    }

    public static byte[] copyRange(byte[] src, byte[] dst, int dstOffset, int startIndex, int endIndex, int fillFrom,
            Object fillWith) {
        return ArrayOps.copyRange(src, dst, dstOffset, startIndex, endIndex, fillFrom, fillWith);
    }

    /**
     * Returns a new array of endIndex − startIndex bytes; indices out of range throw.
     */
    public static byte[] sliceBytes(byte[] array, int startIndex, int endIndex) {
        return ArraysKt.copyOfRange(array, startIndex, endIndex);
    }

    /**
     * Fills the half-open range [startIndex, endIndex) in place.
     */
    public static void fillRange(Object[] arr, Object value, int startIndex, int endIndex) {
        ArraysKt.fill(arr, value, startIndex, endIndex);
    }

    public static void fillRangeWith(Object[] arr, Object value, int startIndex, int endIndex, int fillFrom,
            Object fillWith) {
        ArrayOps.fillRangeWith(arr, value, startIndex, endIndex, fillFrom, fillWith);
    }

    public static List listOf(Object[] elements) {
        return CollectionsKt.listOf(elements);
    }

    public static int countOf(Object[] receiver) {
        return ArrayBase.countOf(receiver);
    }

    /**
     * Throws NoSuchElementException on an empty array.
     */
    public static char firstChar(char[] receiver) {
        return ArraysKt.first(receiver);
    }

    /**
     * Throws unless the array has exactly one element.
     */
    public static Object singleOf(Object[] receiver) {
        return ArraysKt.single(receiver);
    }

    /**
     * Returns a new list without the null entries, in the same order.
     */
    public static List nonNullList(Object[] receiver) {
        return ArraysKt.filterNotNull(receiver);
    }

    public static List copyList(Object[] receiver) {
        return ArraysKt.toList(receiver);
    }
}
