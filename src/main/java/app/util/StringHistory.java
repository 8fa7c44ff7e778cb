/*
 * Keeps an ordered list of strings capped at limit, with a dirty flag raised by each change and
 * cleared by clearDirty. add appends only while the list is below the cap; moveToFront puts a
 * string first and trims whatever falls past the cap.
 */
package app.util;

import java.util.ArrayList;

public class StringHistory
{
	protected int limit;
	protected ArrayList items;
	protected boolean dirty;

	public StringHistory(int hLimit)
	{
		items = new ArrayList();
		limit = hLimit;
	}

	/**
	 * Leaves limit at 0; clone relies on copyFrom to set it.
	 */
	protected StringHistory()
	{
		items = new ArrayList();
	}

	public StringHistory(StringHistory store)
	{
		items = new ArrayList();
		copyFrom(store);
	}

	public void add(String value)
	{
		if(value == null)
		{
			return;
		}

		if(items.size() >= limit)
		{
			return;
		}

		items.add(value);
		dirty = true;
	}

	public void clear()
	{
		if(items.size() == 0)
		{
			return;
		}

		items.clear();
		dirty = true;
	}

	@Override
	public StringHistory clone()
	{
		StringHistory copy = new StringHistory();
		copy.copyFrom(this);
		return copy;
	}

	public void copyFrom(StringHistory store)
	{
		limit = store.limit;
		// ArrayList.clone copies the list but shares the strings, which are immutable.
		items = (ArrayList)store.items.clone();
		dirty = store.dirty;
	}

	public String get(int index)
	{
		return (String)items.get(index);
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void clearDirty()
	{
		dirty = false;
	}

	public boolean moveToFront(String text)
	{
		if(text == null)
		{
			return false;
		}

		ArrayList items = this.items;
		int index = items.indexOf(text);

		if(index == 0)
		{
			return false;
		}

		if(index > 0)
		{
			items.remove(index);
		}

		items.add(0, text);

		// Example: with limit 3 and [a,b,c], moveToFront("d") gives [d,a,b,c], then c is removed.
		for(int a = items.size() - 1; a >= limit; a--)
		{
			items.remove(a);
		}

		dirty = true;
		return true;
	}

	public int size()
	{
		return items.size();
	}

	public ArrayList toList()
	{
		// Returns a copy, so callers cannot change the stored items.
		return new ArrayList(items);
	}

	public ArrayList getItems()
	{
		return toList();
	}
}
