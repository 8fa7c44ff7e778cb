/*
 * Moves old stored preferences to their current form when init runs. The old board-list URL key is
 * moved first, so the later step also sees the moved value. That step then removes the current URL
 * key when it is blank or equal to the default, and records a flag so it runs only once.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import app.base.ResourceIds;
import app.util.DefaultChecks;

abstract class PreferenceMigrator {

	private static Resources resources;
	private static SharedPreferences preferences;
	
	/**
	 * An empty old value counts as the old default and maps to the new default. A default value
	 * isn't stored, so only a custom URL moves to the new key, and the old key is always removed.
	 */
	private static void migrateBoardListUrl() {
		if(!preferences.contains("boardListsUrl2ch")) return;
		
		String defaultUrl = "http://menu.2ch.net/bbsmenu.html";
		
		String url = preferences.getString("boardListsUrl2ch", defaultUrl);
		
		if(url.length() == 0)
			url = defaultUrl;

		String defaultUkwVal = resources.getString(
				ResourceIds.defaultBoardListUrl);
		if(url.equals(defaultUrl))
			url = defaultUkwVal;
		
		SharedPreferences.Editor editor = preferences.edit();
		try {
			if(!url.equals(defaultUkwVal))
				editor.putString(resources.getString(
						ResourceIds.boardListUrlKey), url);
			editor.remove("boardListsUrl2ch");
		} finally {
			editor.commit();
		}
	}

	static void init(Context context, SharedPreferences preferences) {
		PreferenceMigrator.resources = context.getResources();
		PreferenceMigrator.preferences = preferences;
		
		migrateBoardListUrl();
		migratePinkFlag();
	}
	
	private static void migratePinkFlag() {
		boolean update = false;
		
		// The flag set below stops this cleanup from running again.
		if(preferences.getBoolean("pinkMigrated", false)) return;
		
		String key = resources.getString(ResourceIds.boardListUrlKey);
		
		// 空またはデフォルトURLの場合は値を破棄
		if(preferences.contains(key)) {
			String uwkStr = preferences.getString(key, "");
			String defaultUkwVal = 
				resources.getString(ResourceIds.defaultBoardListUrl);
			if(DefaultChecks.isBlank(uwkStr)) {
				update = true;
			} else if(uwkStr.equals(defaultUkwVal)) {
				update = true;
			}
		}
		
		SharedPreferences.Editor editor = preferences.edit();
		try {
			if(update)
				editor.remove(key);
			
			editor.putBoolean("pinkMigrated", true);
		} finally {
			editor.commit();
		}
	}
}
