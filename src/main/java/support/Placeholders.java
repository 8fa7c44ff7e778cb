package support;

import marker.StateMarker;

/**
 * Compared by reference, since StateMarker keeps Object identity.
 */
public abstract class Placeholders {
    /**
     * 代替 null 存入状态的占位值。
     */
    public static final Object NULL_VALUE = new StateMarker("NULL");
}
