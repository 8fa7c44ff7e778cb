/*
 * A raw HashMap that sets a modified flag on put, putAll, remove and clearing a non-empty map; put
 * and putAll mark it even when nothing changes.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

public class ModTrackingMap extends HashMap
{
	protected boolean modified;

	public ModTrackingMap()
	{
	}

	@Override
	public void clear()
	{
		if(size() == 0)
		{
			return;
		}

		super.clear();
		modified = true;
	}

	@Override
	public Object clone()
	{
		ModTrackingMap m = new ModTrackingMap();
		m.putAll(this);
		m.modified = modified;
		return m;
	}

	@Override
	public Object put(Object key, Object value)
	{
		Object p = super.put(key, value);
		modified = true;
		return p;
	}

	@Override
	public void putAll(Map map)
	{
		super.putAll(map);
		modified = true;
	}

	@Override
	public Object remove(Object key)
	{
		Object r = super.remove(key);

		// Only a non-null previous value marks the map, so removing a key mapped to null leaves
		// the flag as it was.
		if(r != null)
		{
			modified = true;
		}

		return r;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void clearModified()
	{
		modified = false;
	}
}
