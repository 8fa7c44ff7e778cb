/*
 * Wraps a mutable state in ReadOnlyStateWrapper with a null attribute holder.
 */
package state;

/**
 * 有关 {@link ReadOnlyState} 的辅助方法
 * */
abstract class ReadOnlyStateFactory {

    public final static ReadableState wrapReadOnly(MutableStateValue value){
        return new ReadOnlyStateWrapper(value, null);
    }
}
