/*
 * Gathers changed preference keys and, unless paused, applies them through AppPrefs, passes them
 * to each listener, then clears them. init must run before anything else, since it creates the
 * listener list and the pending set. While paused, keys accumulate and setPaused(false) flushes
 * them as one batch.
 */
package com.gmail.aosoan.colortheme.pref;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class PrefChangeNotifier
{
	private static ArrayList listeners;

	private static PendingPrefChanges current;

	private static boolean paused;

	public static void init()
	{
		listeners = new ArrayList();

		paused = false;

		current = new PendingPrefChanges();
	}

	public static boolean isPaused()
	{
		return paused;
	}

	public static void recordChange(String key)
	{
		current.add(key);
		if (!paused) {
			notifyListeners();
		}
	}

	private static void notifyListeners()
	{
		if (current.isEmpty()) {
			return;
		}
		AppPrefs.applyPrefChanges(current);
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			OnPrefsChangedListener listener = (OnPrefsChangedListener) iterator.next();
			// Every listener gets the same shared object, which is cleared right after the loop,
			// so it must be read during the call.
			listener.onChanged(current);
		}
		clearCurrent();
	}

	public static void clearCurrent()
	{
		current.clear();
	}

	public static void addListener(OnPrefsChangedListener listener)
	{
		listeners.add(listener);
	}

	public static void removeListener(OnPrefsChangedListener listener)
	{
		listeners.remove(listener);
	}

	public static void setPaused(boolean state)
	{
		paused = state;
		if (!paused) {
			notifyListeners();
		}
	}

	public interface OnPrefsChangedListener
	{
		void onChanged(PendingPrefChanges change);
	}
}
