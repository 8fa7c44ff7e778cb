package state;

import attr.AttrHolder;

/**
 * 对 {@link ReadableState} 的只读包装，持有被包装的状态。
 */
final class ReadOnlyStateWrapper implements ReadableState {

    private final ReadableState delegate;

    /**
     * 构造方法，请使用 {@link ReadOnlyStateFactory#wrapReadOnly(MutableStateValue)}
     * 来获取一个实例。<br>
     * 第二个参数不会被使用。
     */
    public ReadOnlyStateWrapper(ReadableState delegate,AttrHolder attrHolder) {
        // Only the delegate is kept; attrHolder is ignored.
        this.delegate = delegate;
    }
}
