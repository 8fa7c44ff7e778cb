package state;

/**
 * 表示一个可读取的状态。
 */
public interface ReadableState {
}
