package app.dialog;

import java.util.HashMap;

/**
 * 暂存键值对，取出后即清空对应的值。
 */
public class PendingValues {
	/**
	 * 键值对表
	 */
	private final HashMap values = new HashMap();

	/**
	 * 获取暂存数据，并清空该键的值。
	 */
	public Object take(String key) {
		Object value = values.get(key);

		// Stores null rather than removing the key, so the key stays in the map.
		values.put(key, null);

		return value;
	} // end of take() ------------------------------------------

	/**
	 * 暂存数据。
	 */
	public void put(String key, Object value) {
		values.put(key, value);
	} // end of put() -------------------------------------------
} // end of PendingValues class -----------------------------------
