package attr;

/**
 * 状态包装可附带的对象；ReadOnlyStateWrapper 不使用它。
 */
public interface AttrHolder {
}
