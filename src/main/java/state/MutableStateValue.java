package state;

/**
 * 表示一个存储任意类型的可读写状态。
 * <p>可使用 {@link StateFactory#of(Object)} 创建实例。</p>
 */
public interface MutableStateValue extends ReadableState {
    /**
     * 设置一个新的状态值。
     */
    void setValue(Object value);
}
