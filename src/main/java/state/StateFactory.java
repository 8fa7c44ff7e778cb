/*
 * Creates mutable states through of, which stores Placeholders.NULL_VALUE in place of a null
 * argument, so the initial value handed to MutableStateImpl is never null.
 */
package state;

import marker.StateMarker;
import support.Placeholders;

public abstract class StateFactory {
    private final static StateMarker noneMarker = new StateMarker("NONE");

    private final static StateMarker pendingMarker = new StateMarker("PENDING");

    /**
     * 创建一个以 [value] 为初始值的 [MutableStateValue] 实例，null 以占位值代替。
     */
    public static final MutableStateValue of(Object value) {
        Object initialValue;
        if (value == null) {
            initialValue = Placeholders.NULL_VALUE;
        } else {
            initialValue = value;
        }
        return new MutableStateImpl(initialValue);
    }
}
