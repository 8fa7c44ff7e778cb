/*
 * Creates a fresh, empty raw HashMap on each call to newHashMap.
 */
package app.util;

import java.util.HashMap;

public abstract class HashMapFactory
{
	public static HashMap newHashMap()
	{
		return new HashMap();
	}
}
