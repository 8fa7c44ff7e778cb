/*
 * Lets Java code call Kotlin collection functions, plus a few java.util.Collections calls, using
 * raw types. plusAll, plusItem, concatLists, reversedCopy, asMutableList and takeLast return new
 * lists and leave the receiver unchanged. removeAll, removeAllArray and shuffle change the
 * receiver in place, and unmodifiable returns a view of it.
 */
package collections;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.random.Random;
import kotlin.sequences.Sequence;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class CollectionUtils extends CollectionBase {
    /**
     * Throws NoSuchElementException when the list is empty; firstItem does the same.
     */
    public static Object lastItem(List receiver) {
        return CollectionsKt.last(receiver);
    }

    public static List plusAll(Collection receiver, Iterable elements) {
        return CollectionsKt.plus(receiver, elements);
    }

    public static List plusItem(Collection receiver, Object element) {
        return CollectionsKt.plus(receiver, element);
    }

    public static Object firstItem(Iterable receiver) {
        return CollectionsKt.first(receiver);
    }

    public static List asMutableList(Iterable receiver) {
        return CollectionsKt.toMutableList(receiver);
    }

    public static List reversedCopy(Collection receiver) {
        return CollectionsKt.reversed(receiver);
    }

    /**
     * Copy with duplicates removed, keeping first-seen iteration order.
     */
    public static Set toSetCopy(Iterable receiver) {
        return CollectionsKt.toSet(receiver);
    }

    public static List concatLists(Iterable receiver, Iterable other) {
        return CollectionsKt.plus(receiver, other);
    }

    public static List singleton(Object element) {
        return CollectionsKt.listOf(element);
    }

    public static int binarySearch(List receiver, Comparable element, int from, int to, int fillFrom, Object fillWith) {
        return ListOps.binarySearch(receiver, element, from, to, fillFrom, fillWith);
    }

    public static List emptyList() {
        return CollectionsKt.emptyList();
    }

    /**
     * Equals size − 1, so an empty list gives −1.
     */
    public static int lastIndex(List receiver) {
        return CollectionsKt.getLastIndex(receiver);
    }

    public static List listOf(Object... elements) {
        return CollectionsKt.listOf(elements);
    }

    /**
     * Null arguments are dropped, so all-null input gives an empty list.
     */
    public static List listOfNotNull(Object... elements) {
        return CollectionsKt.listOfNotNull(elements);
    }

    public static List arrayListOf(Object... elements) {
        return CollectionsKt.arrayListOf(elements);
    }

    /**
     * Read-only view: later changes to receiver show through it.
     */
    public static List unmodifiable(List receiver) {
        return Collections.unmodifiableList(receiver);
    }

    public static void checkNoOp() {
        ListOps.checkNoOp();
    }

    /**
     * Returns an int as declared, so the element must be an Integer.
     */
    public static int elementAt(Iterable receiver, int index) {
        // A null element fails at the unboxing, and an index out of range throws
        // IndexOutOfBoundsException.
        return (Integer) CollectionsKt.elementAt(receiver, index);
    }

    public static void shuffle(List receiver) {
        // Reorders in place using a default random source.
        Collections.shuffle(receiver);
    }

    /**
     * Returns true when at least one element was removed from receiver.
     */
    public static boolean removeAll(Collection receiver, Iterable elements) {
        return CollectionsKt.removeAll(receiver, elements);
    }

    public static boolean removeAllArray(Collection receiver, Object[] elements) {
        return CollectionsKt.removeAll(receiver, elements);
    }

    public static Sequence asSequence(Iterable receiver) {
        // Lazy: elements are read from receiver only when the sequence is iterated.
        return CollectionsKt.asSequence(receiver);
    }

    public static List takeLast(List receiver, int count) {
        // A negative count throws IllegalArgumentException, and a count at or above the size
        // copies the whole list.
        return CollectionsKt.takeLast(receiver, count);
    }

    public static Object pickOne(List receiver) {
        // Throws NoSuchElementException on an empty list.
        return CollectionsKt.random(receiver, Random.Default);
    }

    public static Appendable joinTo(Iterable receiver, Appendable buffer, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int flags, Object extra) {
        return CollectionBase.joinTo(receiver, buffer, separator, prefix, postfix, limit, truncated, transform, flags,
                extra);
    }
}
