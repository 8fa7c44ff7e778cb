/*
 * Maps preference names to Integer values; getValue gives null for an absent name.
 */
package com.gmail.aosoan.colortheme.pref;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class PrefValueMap
{
	private final HashMap map;

	PrefValueMap()
	{
		map = new HashMap();
	}

	PrefValueMap(PrefValueMap from)
	{
		// The map is copied shallowly, which keeps the copies independent since Integer values are
		// immutable.
		map = (HashMap) from.map.clone();
	}

	public PrefValueMap clone()
	{
		return new PrefValueMap(this);
	}

	Integer getValue(String prefName)
	{
		return (Integer) map.get(prefName);
	}

	void putValue(String prefName, Integer value)
	{
		map.put(prefName, value);
	}

	void putInt(String prefName, int value)
	{
		putValue(prefName, Integer.valueOf(value));
	}

	int size()
	{
		return map.size();
	}

	/**
	 * Returns the map's live entry view, so changes through it reach the map.
	 */
	Set<Map.Entry<String, Integer>> entries()
	{
		return map.entrySet();
	}
}
