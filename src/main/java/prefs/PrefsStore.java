/*
 * Keeps key-value pairs in insertion order. The entries list gives the save order and the index
 * map gives lookup by key, and both must change together. put moves a replaced key to the end,
 * while setString updates a value in place and keeps its position. Typed getters parse the stored
 * string on each call.
 */
package prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrefsStore
{
	private final ArrayList entries = new ArrayList();
	private final HashMap index = new HashMap();
 
	public PrefsStore()
	{
	}
	
	public void save(IniWriter writer)
	{
		for (int i = 0, count = entries.size(); i < count; ++i)
			writer.writeEntry((Entry)entries.get(i));
	}
	
	public void load(IniReader reader) throws IOException
	{
		Entry entry;
		while( (entry = reader.readLine()) != null)
			put(entry);
	}
	
	/**
	 * For the order [a, b], put(a) gives [b, a]. Entry does not override equals, so the old entry
	 * is removed by identity.
	 */
	public void put(Entry entry)
	{
		Entry oldEntry = (Entry)index.get(entry.key);
		if (oldEntry != null)
		{
			entries.remove(oldEntry);
			index.remove(oldEntry.key);
		}
		
		entries.add(entry);
		index.put(entry.key, entry);
	}
	
	public void clear()
	{
		entries.clear();
		index.clear();
	}
	
	public boolean getBoolean(String key, boolean defaultValue)
	{
		Entry entry = (Entry)index.get(key);
		if (entry == null)
			return defaultValue;
		
		// Any value other than "true", ignoring case, gives false, so "yes" gives false.
		return Boolean.parseBoolean(entry.value);
	}
	
	public int getInt(String key, int defaultValue)
	{
		Entry entry = (Entry)index.get(key);
		if (entry == null)
			return defaultValue;
		
		// The default is used only when the key is absent; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(entry.value);
	}
	
	public long getLong(String key, long defaultValue)
	{
		Entry entry = (Entry)index.get(key);
		if (entry == null)
			return defaultValue;
		
		return Long.parseLong(entry.value);
	}
	
	public String getString(String key, String defaultValue)
	{
		Entry entry = (Entry)index.get(key);
		if (entry == null)
			return defaultValue;
		
		return entry.value;
	}
	
	public void setBoolean(String key, boolean value)
	{
		setString(key, Boolean.toString(value));
	}
	
	public void setInt(String key, int value)
	{
		setString(key, Integer.toString(value));
	}
	
	public void setLong(String key, long value)
	{
		setString(key, Long.toString(value));
	}
	
	public void setString(String key, String value)
	{
		Entry entry = (Entry)index.get(key);
		if (entry != null)
			entry.value = value;
		else
		{
			entry = new Entry(key, value);
			entries.add(entry);
			index.put(key, entry);
		}
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List getEntries()
	{
		return entries;
	}
	
	/**
	 * The key is fixed, while setString changes the value in place.
	 */
	public static class Entry
	{
		final String key;
		String value;
		
		Entry(String key, String value)
		{
			this.key = key;
			this.value = value;
		}
		
		public String getKey()
		{
			return key;
		}
		
		public String getValue()
		{
			return value;
		}
	}
}
