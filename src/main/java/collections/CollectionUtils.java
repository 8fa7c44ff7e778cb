package collections;

import functions.Transform;
import sequences.Sequence;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Static entry points that each pass the call on to its helper class, with the arguments in the
 * same order.
 */
public abstract class CollectionUtils extends CollectionBase {
    public static Object lastItem(List receiver) {
        return CollectionBase.lastItem(receiver);
    }

    public static List plusAll(Collection receiver, Iterable elements) {
        return CollectionBase.plusAll(receiver, elements);
    }

    public static List plusItem(Collection receiver, Object element) {
        return CollectionBase.plusItem(receiver, element);
    }

    public static Object firstItem(Iterable receiver) {
        return CollectionBase.firstItem(receiver);
    }

    public static List asMutableList(Iterable receiver) {
        return CollectionBase.asMutableList(receiver);
    }

    public static List reversedCopy(Collection receiver) {
        return CollectionBase.reversedCopy(receiver);
    }

    public static Set toSetCopy(Iterable receiver) {
        return CollectionBase.toSetCopy(receiver);
    }

    public static List concatLists(Iterable receiver, Iterable other) {
        return CollectionBase.concatLists(receiver, other);
    }

    public static List singleton(Object element) {
        return SingletonLists.singleton(element);
    }

    /**
     * Extra trailing arguments go through to ListOps without change.
     */
    public static int binarySearch(List receiver, Comparable element, int from, int to, int fillFrom, Object fillWith) {
        return ListOps.binarySearch(receiver, element, from, to, fillFrom, fillWith);
    }

    public static List emptyList() {
        return ListOps.emptyList();
    }

    public static int lastIndex(List receiver) {
        return ListOps.lastIndex(receiver);
    }

    public static List listOf(Object... elements) {
        return ListOps.listOf(elements);
    }

    public static List listOfNotNull(Object... elements) {
        return ListOps.listOfNotNull(elements);
    }

    public static List arrayListOf(Object... elements) {
        return ListOps.arrayListOf(elements);
    }

    public static List unmodifiable(List receiver) {
        return ListOps.unmodifiable(receiver);
    }

    public static void checkNoOp() {
        ListOps.checkNoOp();
    }

    /**
     * Returns an int as declared, whatever the element type.
     */
    public static int elementAt(Iterable receiver, int index) {
        return IndexOps.elementAt(receiver, index);
    }

    public static void shuffle(List receiver) {
        ListShuffler.shuffle(receiver);
    }

    public static boolean removeAll(Collection receiver, Iterable elements) {
        return CollectionOps.removeAll(receiver, elements);
    }

    public static boolean removeAllArray(Collection receiver, Object[] elements) {
        return CollectionOps.removeAllArray(receiver, elements);
    }

    public static Sequence asSequence(Iterable receiver) {
        return CollectionBase.asSequence(receiver);
    }

    public static List takeLast(List receiver, int count) {
        return CollectionBase.takeLast(receiver, count);
    }

    public static Object pickOne(List receiver) {
        return CollectionBase.pickOne(receiver);
    }

    /**
     * Every argument is handed on to CollectionBase.joinTo in the same order.
     */
    public static Appendable joinTo(Iterable receiver, Appendable buffer, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Transform transform, int flags, Object extra) {
        return CollectionBase.joinTo(receiver, buffer, separator, prefix, postfix, limit, truncated, transform, flags,
                extra);
    }
}
