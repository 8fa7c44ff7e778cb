/*
 * Holds one state value in a volatile field, so each setValue is visible to other threads reading
 * it.
 */
package state;

/**
 * {@link MutableStateValue} 的实现，持有当前状态值。
 */
final class MutableStateImpl implements MutableStateValue {
    private volatile Object value;

    MutableStateImpl(Object initialValue) {
        this.value = initialValue;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }
}
