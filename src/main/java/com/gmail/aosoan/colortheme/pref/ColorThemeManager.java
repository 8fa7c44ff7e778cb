/*
 * Keeps the active color theme as a static map from key to int color, and answers color lookups
 * from it. init must run first, because it stores the application context that every asset and
 * string lookup uses. Theme data is INI text whose values are hex strings, and parseTheme turns it
 * into a PrefValueMap. When a key is missing, getColor falls back to a Dark or Light default theme
 * picked from the current background color. That default is cached lazily and set back to null
 * whenever currentTheme is replaced. importTheme and applyAndSave each write a synced temp file
 * and then rename it onto the working theme path.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import app.base.ResourceIds;
import app.base.StoragePaths;
import app.base.TempDirectory;
import app.helpers.ThemeUtil;
import app.util.FileOps;
import prefs.IniReader;
import prefs.IniWriter;
import prefs.PrefsStore;
import storage2.FileSource;
import com.gmail.aosoan.util.AoLog;
import com.gmail.aosoan.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public abstract class ColorThemeManager {

	private static Context context;
	private static PrefValueMap currentTheme;
	private static PrefValueMap cachedTheme;
	
	/**
	 * Returns true only when at least one entry parses as hex; an IOException counts as zero
	 * entries, so it returns false.
	 */
	static boolean hasThemeEntries(InputStream is) {
		int entryCount = 0;
		try {
			PrefValueMap theme = parseTheme(is);
			entryCount = theme.size();
		} catch (IOException e) {
		}
		
		return (entryCount > 0);
	}
	
	/**
	 * Lookup order is the current theme, then the default theme, then a fallback. If a key is
	 * missing from both themes, a key containing "background" gets the current background color
	 * and any other key gets the foreground color.
	 */
	static Integer getColor(String key) {
		int value;
		
		//色情報テーブル(動的なもの)から探す
		Integer result = currentTheme.getValue(key);
		if(result == null) {
			//デフォルトテーマから探す
			result = currentTheme.getValue(
					context.getString(ResourceIds.backgroundColorKey));
			
			Integer defaultValue = getCachedTheme(result).getValue(key);
			if(defaultValue != null) {
				value = defaultValue;
			} else {
				//見つからなかった場合
				// 背景色ではない場合は前景色と同じ
				if(key.indexOf("background") < 0)
					result = currentTheme.getValue(
							context.getString(ResourceIds.foregroundColorKey));
				// 背景色の場合は背景色と同じ
				value = result;
			}
		} else {
			value = result;
		}
		
		return value;
	}
	
	/**
	 * The first baseValue passed decides the cached theme; later values are ignored until
	 * currentTheme is replaced and the cache is reset to null.
	 */
	private static PrefValueMap getCachedTheme(int baseValue) {
		if(cachedTheme == null)
			cachedTheme = loadDefaultTheme(baseValue);
		
		return cachedTheme;
	}

	private static String getWorkingThemePath() {
		return StoragePaths.getFilesPath() + "workingColorTheme.clt";
	}
	
	/**
	 * When the link is open, the working theme file is loaded instead of the saved theme name; if
	 * it can't be read, the "Dark" asset is used.
	 */
	public static void init(Context context) {
		ColorThemeManager.context = context.getApplicationContext();
		String themeName;
		if(!AppPrefs.isLinkOpen()) {
			themeName = AppPrefs.getThemeName();
		} else {
			try {
				currentTheme = loadWorkingTheme();
				cachedTheme = null;
				return;
			} catch (IOException e) {
				AoLog.d(e.toString());
				themeName = "Dark";
			}
		}
		
		currentTheme = loadAssetTheme(themeName);
		cachedTheme = null;
	}
	
	/**
	 * The source is first copied to a temp file and then opened again for parsing, so fileSource
	 * must support being opened twice. If the copy or the parse fails, the temp file is deleted,
	 * false is returned and the theme is left as it was. A failed rename throws after currentTheme
	 * has already been replaced.
	 */
	static boolean importTheme(FileSource fileSource)
	{
		String tmpFilename = FileOps.uniqueName("workingColorTheme");
		String path = TempDirectory.getTmpDir() + tmpFilename;
		InputStream srcStream = null;
		FileOutputStream dstStream = null;

		try {
			boolean copied = false;
			try {
				srcStream = fileSource.openInputStream2();
				dstStream = new FileOutputStream(path);
				IoUtils.copy(srcStream, dstStream);
				dstStream.flush();
				// Syncing puts the bytes on disk before the rename makes this file the working
				// theme.
				dstStream.getFD().sync();
				copied = true;
			} finally {
				IoUtils.closeInputStream(srcStream);
				IoUtils.closeStream(dstStream, copied);
			}
		} catch (IOException e) {
			AoLog.d(e.toString());
			FileOps.deleteFileByPath(path);
			return false;
		}
		
		InputStream themeStream = null;
		try {
			themeStream = fileSource.openInputStream2();
			currentTheme = parseTheme(themeStream);
		} catch (IOException e) {
			AoLog.d(e.toString());
			FileOps.deleteFileByPath(path);
			return false;
		} finally {
			IoUtils.closeInputStream(themeStream);
		}
		
		cachedTheme = null;
		
		String dstFilename = getWorkingThemePath();
		try {
			FileOps.renameFileByPath(path, dstFilename);
		} catch (IOException e) {
			AoLog.d(e.toString());
			throw new RuntimeException(e);
		}
		
		return true;
	}

	/**
	 * Loads the asset "color_theme/<name>.clt"; a missing asset or a parse failure becomes a
	 * RuntimeException.
	 */
	private static PrefValueMap loadAssetTheme(String themeName) {
		//テーマを読み込む
		String assetPath = "color_theme" + File.separator
				+ themeName + ".clt";
		
		AssetManager manager = context.getResources().getAssets();
		InputStream stream;
		try {
			stream = manager.open(assetPath);
		} catch (IOException e1) {
			AoLog.d(e1.toString());
			throw new RuntimeException(e1);
		}
		try {
			return parseTheme(stream);
		} catch (IOException e) {
			AoLog.d(e.toString());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Only the first INI entry is read. Each value is parsed as base-16 into a long and cast to
	 * int, so "ff000000" gives 4278190080 and is stored as -16777216. Values that aren't hex are
	 * skipped without error.
	 */
	private static PrefValueMap parseTheme(InputStream stream) throws IOException {
		PrefsStore themePrefs;
		IniReader reader = new IniReader(stream, "UTF-8");
		try {
			themePrefs = reader.readEntry();
		} finally {
			reader.close();
		}
		
		PrefValueMap result = new PrefValueMap();
		for(PrefsStore.Entry iterEntry : (List<PrefsStore.Entry>) themePrefs.getEntries()) {
			long longValue;
			try {
				longValue = Long.parseLong(iterEntry.getValue(), 16);
			} catch(NumberFormatException e) {
				continue;
			}
			result.putInt(iterEntry.getKey(), (int) longValue);
		}
		
		return result;
	}
	
	/**
	 * The stream is closed even when parsing throws.
	 */
	private static PrefValueMap loadThemeFile(String path) throws IOException {
		PrefValueMap result;
		InputStream stream = new FileInputStream(path);
		
		try {
			result = parseTheme(stream);
		} finally {
			stream.close();
		}
		return result;
	}
	
	private static PrefValueMap loadDefaultTheme(int baseValue) {
		return loadAssetTheme(ThemeUtil.isDarkColor(baseValue) ? "Dark" : "Light");
	}
	private static PrefValueMap loadWorkingTheme() throws IOException {
		return loadThemeFile(getWorkingThemePath());
	}
	
	/**
	 * Builds a full theme and saves it. It starts from the default theme, overwrites it with
	 * current values, then with hex strings from shared preferences. Only keys already in the
	 * default theme survive. A failed write returns false and leaves the state unchanged; a failed
	 * copy-back throws.
	 */
	static boolean applyAndSave(FileSource fileSource) {
		PrefValueMap outputTheme = currentTheme;
		
		//とりあえずデフォルトで埋める
		PrefValueMap updatedTheme = cachedTheme != null ?
				cachedTheme.clone() : loadDefaultTheme(
						outputTheme.getValue(context.getString(
								ResourceIds.backgroundColorKey)));
		//出力対象を上書きする
		for(Map.Entry<String, Integer> iterEntry : outputTheme.entries()) {
			String key = iterEntry.getKey();
			// Keys the default theme lacks are dropped, not added.
			if(updatedTheme.getValue(key) == null) continue;
			updatedTheme.putValue(key, iterEntry.getValue());
		}
		
		//プリファレンスから色を取得して上書きする
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for(String iterKey : AppPrefs.getPrefixedKeys()) {
			if(updatedTheme.getValue(iterKey) == null) continue;
			String value = prefs.getString(iterKey, null);
			if(value == null) continue;
			
			long longVal;
			try {
				longVal = Long.parseLong(value, 16);
			} catch (NumberFormatException e) {
				AoLog.d(e.toString());
				continue;
			}
			
			updatedTheme.putInt(iterKey, (int) longVal);
		}
		
		try {
			writeTheme(fileSource, updatedTheme);
		} catch(IOException e) {
			AoLog.d(e.toString());
			return false;
		}
		
		// The file just written is copied back through a temp file and a rename, so the working
		// theme matches what was saved.
		String tmpFilename = FileOps.uniqueName("workingColorTheme");
		String tmpPath = TempDirectory.getTmpDir() + tmpFilename;
		String outputThemePath = getWorkingThemePath();
			
		InputStream srcStream = null;
		FileOutputStream dstStream = null;
		try {
			boolean copied = false;
			try {
				srcStream = fileSource.openInputStream2();
				dstStream = new FileOutputStream(tmpPath);
				IoUtils.copy(srcStream, dstStream);
				dstStream.flush();
				dstStream.getFD().sync();
				copied = true;
			} finally {
				IoUtils.closeInputStream(srcStream);
				IoUtils.closeStream(dstStream, copied);
			}
			
			FileOps.renameFileByPath(tmpPath, outputThemePath);
		} catch(IOException e) {
			AoLog.d(e.toString());
			FileOps.deleteFileByPath(tmpPath);
			
			throw new RuntimeException(e);
		}
		
		// State changes only after both the write and the copy-back have succeeded.
		currentTheme = updatedTheme;
		cachedTheme = null;
		
		return true;
	}

	static void setTheme(String themeName) {
		currentTheme = loadAssetTheme(themeName);
		cachedTheme = null;
	}

	/**
	 * Each value is written with Integer.toHexString, so -16777216 becomes "ff000000", which
	 * parseTheme reads back as the same int. An encoding error becomes a RuntimeException; any
	 * other IOException reaches the caller.
	 */
	private static void writeTheme(FileSource file, PrefValueMap theme)
			throws IOException {
		PrefsStore themePrefs = new PrefsStore();
		for(Map.Entry<String, Integer> iterEntry : theme.entries()) {
			themePrefs.setString(iterEntry.getKey(),
					Integer.toHexString(iterEntry.getValue()));
		}
		
		OutputStream stream = null;
		try {
			stream = file.openOutputStream2();
			IniWriter.writeToStream(stream, themePrefs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			AoLog.d(e.toString());
			throw new RuntimeException(e);
		}
		finally {
			if(stream != null)
				stream.close();
		}
		
	}
}
