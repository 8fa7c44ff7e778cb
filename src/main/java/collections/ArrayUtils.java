package collections;

import java.util.List;

/**
 * Static entry points that each pass the call on to ArrayOps or ArrayBase unchanged. The byte[]
 * methods return whatever the helper returns.
 */
public abstract class ArrayUtils extends ArrayBase {
    public static List asList(Object[] elements) {
        return ArrayOps.asList(elements);
    }

    public static byte[] copyInto(byte[] src, byte[] dst, int dstOffset, int startIndex, int endIndex) {
        return ArrayOps.copyInto(src, dst, dstOffset, startIndex, endIndex);
    }

    public static byte[] copyRange(byte[] src, byte[] dst, int dstOffset, int startIndex, int endIndex, int fillFrom,
            Object fillWith) {
        return ArrayOps.copyRange(src, dst, dstOffset, startIndex, endIndex, fillFrom, fillWith);
    }

    public static byte[] sliceBytes(byte[] array, int startIndex, int endIndex) {
        return ArrayOps.sliceBytes(array, startIndex, endIndex);
    }

    public static void fillRange(Object[] arr, Object value, int startIndex, int endIndex) {
        ArrayOps.fillRange(arr, value, startIndex, endIndex);
    }

    public static void fillRangeWith(Object[] arr, Object value, int startIndex, int endIndex, int fillFrom,
            Object fillWith) {
        ArrayOps.fillRangeWith(arr, value, startIndex, endIndex, fillFrom, fillWith);
    }

    public static List listOf(Object[] elements) {
        return ArrayBase.listOf(elements);
    }

    public static int countOf(Object[] receiver) {
        return ArrayBase.countOf(receiver);
    }

    public static char firstChar(char[] receiver) {
        return ArrayBase.firstChar(receiver);
    }

    public static Object singleOf(Object[] receiver) {
        return ArrayBase.singleOf(receiver);
    }

    public static List nonNullList(Object[] receiver) {
        return ArrayBase.nonNullList(receiver);
    }

    public static List copyList(Object[] receiver) {
        return ArrayBase.copyList(receiver);
    }
}
