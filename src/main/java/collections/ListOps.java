package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

abstract class ListOps {
    /**
     * fillFrom is a mask of the bounds left out: 2 searches from 0, 4 up to the list's size.
     */
    static int binarySearch(List receiver, Comparable element, int from, int to, int fillFrom, Object fillWith) {
        return CollectionsKt.binarySearch(receiver, element, (fillFrom & 2) != 0 ? 0 : from,
                (fillFrom & 4) != 0 ? receiver.size() : to);
    }

    /**
     * Does nothing, as its name says.
     */
    static void checkNoOp() {
    }
}
