package collections;

import kotlin.collections.ArraysKt;

/**
 * The calls whose trailing (fillFrom, fillWith) pair is a mask of the arguments left out: each bit
 * set takes that argument's default.
 */
abstract class ArrayOps {
    static byte[] copyRange(byte[] src, byte[] dst, int dstOffset, int startIndex, int endIndex, int fillFrom,
            Object fillWith) {
        return ArraysKt.copyInto(src, dst, (fillFrom & 2) != 0 ? 0 : dstOffset, (fillFrom & 4) != 0 ? 0 : startIndex,
                (fillFrom & 8) != 0 ? src.length : endIndex);
    }

    static void fillRangeWith(Object[] arr, Object value, int startIndex, int endIndex, int fillFrom, Object fillWith) {
        ArraysKt.fill(arr, value, (fillFrom & 2) != 0 ? 0 : startIndex, (fillFrom & 4) != 0 ? arr.length : endIndex);
    }
}
