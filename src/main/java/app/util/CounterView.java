/*
 * Exposes the inherited value and size accessors under the short names get, size and set.
 */
package app.util;

public class CounterView extends BaseCounter
{
	public int get()
	{
		return getValue();
	}

	public int size()
	{
		return getSize();
	}

	public void set(int i)
	{
		setValue(i);
	}
}
