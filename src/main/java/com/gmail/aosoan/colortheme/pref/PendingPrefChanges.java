/*
 * Records which preference keys changed as a set, storing each key as its own value, so a repeated
 * add is harmless and containsKey is a non-null lookup.
 */
package com.gmail.aosoan.colortheme.pref;

import java.util.HashMap;

public class PendingPrefChanges
{
	private final HashMap changes;

	public PendingPrefChanges()
	{
		changes = new HashMap();
	}

	public boolean isEmpty()
	{
		return changes.isEmpty();
	}

	public boolean containsKey(String key)
	{
		return changes.get(key) != null;
	}

	public void add(String key)
	{
		changes.put(key, key);
	}

	public void clear()
	{
		changes.clear();
	}
}
