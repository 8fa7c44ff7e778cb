/*
 * Hands out a read-only view of a mutable state through ReadOnlyStateFactory.
 */
package state;

/**
 * 提供只读状态包装的辅助方法。
 * */
public abstract class ReadOnlyState  {

    public final static ReadableState toReadOnly(MutableStateValue value){
        return ReadOnlyStateFactory.wrapReadOnly(value);
    }
}
