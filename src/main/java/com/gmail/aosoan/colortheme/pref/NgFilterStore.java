/*
 * Stores NG filter rules, the NG URL list and the extra-response profiles as JSON or TSV files in
 * the theme directory. Rule lists are loaded by group id through loadRules and readRules, which
 * drop entries whose period in days has run out and rewrite the file when any were dropped;
 * saveRules picks the same file and options mode for writing. Every write goes to a uniquely named
 * file in the root directory, is renamed onto the target, and the temporary file is deleted if
 * either step throws. The profile list lives in a static cache filled lazily by getExResCache, and
 * reload and resetCache also delete profile directories that no stored profile names.
 */
package com.gmail.aosoan.colortheme.pref;

import app.json.JsonArray;
import app.json.JsonException;
import app.json.JsonObject;
import app.json.JsonOutput;
import app.json.JsonReader;
import app.util.FileOps;
import app.base.StringIds;
import app.resources.ContextStrings;
import com.gmail.aosoan.util.AoLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class NgFilterStore {
	/**
	 * Profile list cache: null until getExResCache first runs, and null again after resetCache, so
	 * the next read reloads it from disk.
	 */
	private static EntryList s_profileCache;

	private static void writeRules(EntryList2 list, String fileName, boolean useFlags) throws IOException {
		JsonObject jsonObj = new JsonObject();
		// Read back by readRules as the period for entries whose own period is missing or
		// negative.
		jsonObj.putInt("defaultPeriod", list.getFlag());
		JsonArray entries = new JsonArray();
		int entryCount = list.size();
		for(int i = 0; i < entryCount; i++) {
			PatternSpec rule = (PatternSpec)list.get(i);
			JsonObject entry = new JsonObject();
			entry.putLong("registered", rule.id);
			entry.putInt("period", rule.groupId);
			entry.putString("pattern", rule.pattern);
			// Only groups 0, 1 and 4 use options (see saveRules); the other groups are loaded with
			// fixed flags 6, so nothing is stored for them.
			if(useFlags) {
				// bit 1: regex, bit 2: case sensitive, bit 4: width sensitive
				int flags = rule.flags;
				JsonObject optionsObj = new JsonObject();
				if((flags & 1) != 0) {
					optionsObj.putBoolean("regex", true);
				}
				if((flags & 2) != 0) {
					optionsObj.putBoolean("caseSensitive", true);
				}
				if((flags & 4) != 0) {
					optionsObj.putBoolean("widthSensitive", true);
				}
				entry.putObject("options", optionsObj);
			}
			entries.addObject(entry);
		}
		jsonObj.putArray("items", entries);
		// Temporary name in the root directory; the rename afterwards replaces the target only
		// when the whole JSON was written.
		String tempFile = getTempDir() + FileOps.uniqueName("ng");
		try {
			try {
				JsonOutput.writeFile(tempFile, jsonObj);
				FileOps.renameFileByPath(tempFile, fileName);
			} catch(IOException e) {
				AoLog.d(e.toString());
				throw e;
			}
		} catch(Throwable t) {
			// drop the temp file only when writing failed
			FileOps.deleteFileByPath(tempFile);
			throw t;
		}
		// Reached only after a successful rename, so a failed save leaves the list modified and a
		// later save tries again.
		list.clearModified();
	}

	/**
	 * Same temp-then-rename pattern as writeRules, with TSV rows in place of JSON; migrateUrlList
	 * uses it for the converted list.
	 */
	public static synchronized void writeUrlList(List list) throws IOException {
		String tempFile = getTempDir() + FileOps.uniqueName("ngUrlList");
		String dataFile = getBaseDir() + "ngUrls.tsv";
		try {
			try {
				TsvFileStore.writeEntries(tempFile, list);
				FileOps.renameFileByPath(tempFile, dataFile);
			} catch(IOException e) {
				AoLog.d(e.toString());
				throw e;
			}
		} catch(Throwable t) {
			FileOps.deleteFileByPath(tempFile);
			throw t;
		}
	}

	/**
	 * Returns false when the cached profiles have no unsaved changes and nothing is written.
	 */
	public static synchronized boolean saveExResCache() throws IOException {
		String dataFile = getBaseDir() + "ngExRes.json";
		return writeExRes(s_profileCache, dataFile);
	}

	static boolean writeExRes(EntryList list, String fileName) throws IOException {
		// Unchanged lists cost no disk write, and the false result tells the caller so.
		if(!list.isModified()) return false;
		JsonObject jsonObj = new JsonObject();
		JsonArray profiles = new JsonArray();
		int profileCount = list.size();
		for(int i = 0; i < profileCount; i++) {
			ProfileEntry profile = (ProfileEntry)list.get(i);
			// the built-in default profile has no id and is not stored
			if(profile.id == null) continue;
			JsonObject profileObj = new JsonObject();
			profileObj.putString("id", profile.id);
			profileObj.putString("name", profile.name);
			JsonArray names = new JsonArray();
			String[] nameArray = profile.args;
			if(nameArray != null) {
				for(String nameString : nameArray) {
					names.addString(nameString);
				}
			}
			profileObj.putArray("boardNames", names);
			String keyPath = profile.keyPath;
			// Absent and empty patterns are both left out; readExRes then reads the key back as
			// null.
			if(keyPath != null && keyPath.length() > 0) {
				profileObj.putString("sureTitlePattern", profile.keyPath);
			}
			profiles.addObject(profileObj);
		}
		jsonObj.putArray("items", profiles);
		String tempFile = getTempDir() + FileOps.uniqueName(null);
		try {
			try {
				JsonOutput.writeFile(tempFile, jsonObj);
				FileOps.renameFileByPath(tempFile, fileName);
			} catch(IOException e) {
				AoLog.d(e.toString());
				throw e;
			}
		} catch(Throwable t) {
			FileOps.deleteFileByPath(tempFile);
			throw t;
		}
		list.clearModified();
		return true;
	}

	/**
	 * Converts the older ngUrls.json into ngUrls.tsv; when both exist, the TSV wins and the JSON
	 * is only deleted.
	 */
	private static void migrateUrlList() {
		String dir = getBaseDir();
		String jsonFile = dir + "ngUrls.json";
		File jsonRef = new File(jsonFile);
		if(!jsonRef.exists()) return;
		String tsvFile = dir + "ngUrls.tsv";
		if(new File(tsvFile).exists()) {
			jsonRef.delete();
			return;
		}
		// Group 5 has no file in getFileName; the list is only a temporary holder for the rules
		// read from the JSON file.
		EntryList2 list = new EntryList2(5, null);
		// Default period 0 means entries without their own period never expire; expired entries
		// that have one are dropped here, and readRules may rewrite the JSON file.
		readRules(jsonFile, 0, false, list);
		List records = new ArrayList();
		int ruleCount = list.size();
		for(int i = 0; i < ruleCount; i++) {
			PatternSpec rule = (PatternSpec)list.get(i);
			records.add(new NgUrlRecord(rule.pattern, rule.id));
		}
		// The JSON file is deleted only once the TSV is written; if that write fails, it stays for
		// the next start.
		try {
			writeUrlList(records);
			jsonRef.delete();
		} catch(IOException e) {
			AoLog.d(e.toString());
		}
	}

	/**
	 * Deletes the ngExRes<name> directory that holds that profile's ngResWords.json; a null name
	 * does nothing.
	 */
	public static synchronized void clearCacheFor(String name) {
		if(name == null) return;
		FileOps.deleteRecursivelyByPath(getExResDir(name));
	}

	static String getBaseDir() {
		return ThemeStorage.getThemeDir();
	}

	public static String getDefaultName() {
		return ContextStrings.getString(StringIds.defaultNgProfileName);
	}

	/**
	 * Group ids 0 to 3 map to fixed files in the base directory, 4 to the resWords file of the
	 * profile in groupName, and any other id to null. Example: (4, "p1") gives base + "ngExResp1"
	 * + separator + "ngResWords.json".
	 */
	static String getFileName(int groupId, String groupName) {
		switch(groupId) {
		case 0:
			return getBaseDir() + "ngSubjectWords.json";
		case 1:
			return getBaseDir() + "ngPosterNames.json";
		case 2:
			return getBaseDir() + "ngPosterIds.json";
		case 3:
			return getBaseDir() + "ngBes.json";
		case 4:
			return getResWordsFile(groupName);
		default:
			return null;
		}
	}

	public static synchronized EntryList getExResCache() {
		if(s_profileCache == null) {
			s_profileCache = loadExResFrom(getBaseDir() + "ngExRes.json");
		}
		return s_profileCache;
	}

	public static String getTempDir() {
		return ThemeStorage.getRootDir();
	}

	/**
	 * Migration runs before cleanup, so the URL list is already in its TSV file when stale profile
	 * directories are removed.
	 */
	public static synchronized void reload() {
		migrateUrlList();
		cleanupStale();
	}

	public static boolean isPlainName(String name) {
		return name != null && name.length() != 0 && name.charAt(0) != '<';
	}

	private static String getResWordsFile(String profileId) {
		// A null profile id means the shared file directly in the base directory rather than a
		// profile subdirectory.
		return profileId == null ? (getBaseDir() + "ngResWords.json") : (getExResDir(profileId) + "ngResWords.json");
	}

	private static String getExResName(String profileId) {
		return "ngExRes" + profileId;
	}

	private static String getExResDir(String profileId) {
		return getBaseDir() + getExResName(profileId) + File.separator;
	}

	// removes profile directories that no stored profile refers to any more
	private static void cleanupStale() {
		String dir = getBaseDir();
		String profileFile = dir + "ngExRes.json";
		EntryList profileList = new EntryList();
		// If the profile file is missing, unreadable as JSON or has no items, no directory is
		// deleted.
		if(!readExRes(profileFile, profileList)) return;
		List fileList;
		try {
			fileList = FileOps.listSubdirectoriesByPath(dir);
		} catch(IOException e) {
			AoLog.d(e.toString());
			return;
		}
		// Walks backwards, so removing by index does not shift the entries still to be checked.
		for(int i = fileList.size() - 1; i >= 0; i--) {
			if(!((String)fileList.get(i)).startsWith("ngExRes")) {
				fileList.remove(i);
			}
		}
		if(fileList.size() == 0) return;
		Iterator it = profileList.iterator();
		while(it.hasNext()) {
			ProfileEntry entry = (ProfileEntry)it.next();
			// Removes by value, so each directory a stored profile uses drops out of the list;
			// what remains is deleted below.
			fileList.remove(getExResName(entry.id));
		}
		for(Iterator it2 = fileList.iterator(); it2.hasNext();) {
			String name = (String)it2.next();
			FileOps.deleteRecursivelyByPath(dir + File.separator + name);
		}
	}

	public static synchronized EntryList2 loadBes() {
		return loadRules(3, null, 0, false);
	}

	/**
	 * The list is marked unmodified after reading, so saveRules skips it until the caller changes
	 * it.
	 */
	private static EntryList2 loadRules(int groupId, String groupName, int period, boolean useFlags) {
		String fileName = getFileName(groupId, groupName);
		EntryList2 list = new EntryList2(groupId, groupName);
		readRules(fileName, period, useFlags, list);
		list.clearModified();
		return list;
	}

	/**
	 * A missing file or bad JSON leaves the list empty with the default period; any other I/O
	 * error is logged and rethrown as a RuntimeException.
	 */
	private static void readRules(String fileName, int defaultPeriod, boolean useFlags, EntryList2 list) {
		int period = defaultPeriod;
		list.setFlag(period, false);
		JsonObject jsonObj;
		boolean needsRewrite;
		try {
			jsonObj = JsonReader.readFile(fileName);
		} catch(FileNotFoundException e) {
			return;
		} catch(IOException e) {
			AoLog.d(e.toString() + ": " + fileName);
			throw new RuntimeException(e);
		} catch(JsonException e) {
			AoLog.d(e.toString() + ": " + fileName);
			return;
		}
		// A defaultPeriod stored in the file overrides the one the caller passed.
		period = (int)jsonObj.getLong("defaultPeriod", defaultPeriod);
		list.setFlag(period, false);
		needsRewrite = false;
		long currentTime = System.currentTimeMillis();
		JsonArray entries = jsonObj.getArray("items");
		if(entries == null) return;
		int entryCount = entries.size();
		for(int i = 0; i < entryCount; i++) {
			JsonObject entry = entries.getObject(i);
			long timestamp = entry.getLong("registered", 0L);
			// -1 marks an entry without its own period; it then uses the list period.
			int perEntryPeriod = (int)entry.getLong("period", -1L);
			if(perEntryPeriod < 0) {
				perEntryPeriod = period;
			}
			// period is in days; 0 means the entry never expires
			if(perEntryPeriod != 0) {
				// Example: registered at 1,000,000 ms with period 3 gives 1,000,000 + 3 ×
				// 86,400,000 = 260,200,000 ms; the multiplication is done in long, so large
				// periods do not overflow int.
				long maxLifetime = timestamp + perEntryPeriod * 86400000L;
				if(currentTime > maxLifetime) {
					// Expired entries are left out of the list, and the file is rewritten
					// afterwards so they leave the disk too.
					needsRewrite = true;
					continue;
				}
			}
			String pattern = entry.getString("pattern", null);
			// Empty patterns are skipped without forcing a rewrite; they stay in the file until
			// some other change saves the list.
			if(pattern == null || pattern.length() == 0) continue;
			int ruleFlags;
			if(!useFlags) {
				// Groups without options get flags 6: case and width sensitive, not regex.
				ruleFlags = 6;
			} else {
				JsonObject optionsObj = entry.getObject("options");
				if(optionsObj != null) {
					boolean hasRegex = optionsObj.getBoolean("regex", false);
					ruleFlags = hasRegex ? 1 : 0;
					boolean caseSens = optionsObj.getBoolean("caseSensitive", false);
					if(caseSens) {
						ruleFlags |= 2;
					}
					boolean widthSens = optionsObj.getBoolean("widthSensitive", false);
					if(widthSens) {
						ruleFlags |= 4;
					}
				} else {
					ruleFlags = 0;
				}
			}
			PatternSpec rule = new PatternSpec(timestamp, perEntryPeriod, pattern, ruleFlags);
			list.add(rule);
		}
		if(needsRewrite) {
			try {
				// A failed rewrite is only logged; the caller still gets the list without the
				// expired entries.
				writeRules(list, fileName, useFlags);
			} catch(IOException e) {
				AoLog.d(e.toString());
			}
		}
	}

	/**
	 * Poster ids default to a 3-day period; the other groups default to 0, which means no expiry.
	 */
	public static synchronized EntryList2 loadPosterIds() {
		return loadRules(2, null, 3, false);
	}

	public static synchronized EntryList2 loadPosterNames() {
		return loadRules(1, null, 0, true);
	}

	public static synchronized EntryList2 loadResWords() {
		return loadResWordsFor(null);
	}

	public static synchronized EntryList2 loadResWordsFor(String profileId) {
		return loadRules(4, profileId, 0, true);
	}

	public static synchronized EntryList2 loadSubjectWords() {
		return loadRules(0, null, 0, true);
	}

	/**
	 * A missing file gives an empty list; other I/O errors are logged, appended to errBuf, and the
	 * list is returned as filled so far.
	 */
	public static synchronized List readUrlList(StringBuilder errBuf) {
		List list = new ArrayList();
		String fileName = getBaseDir() + "ngUrls.tsv";
		try {
			TsvFileStore.readEntries(fileName, list);
		} catch(FileNotFoundException e) {
			// no file yet: empty list
		} catch(IOException e) {
			String msg = e.toString() + ": " + fileName;
			AoLog.d(msg);
			errBuf.append(msg);
		}
		return list;
	}

	static EntryList loadExResFrom(String fileName) {
		EntryList list = new EntryList();
		readExRes(fileName, list);
		return list;
	}

	/**
	 * The default profile (null id) always comes first, even when the file is missing, so the list
	 * is never empty. Returns true only when an items array was read.
	 */
	private static boolean readExRes(String fileName, EntryList list) {
		String name = getDefaultName();
		list.add(new ProfileEntry(null, name, null, null));
		JsonObject jsonObj;
		try {
			jsonObj = JsonReader.readFile(fileName);
		} catch(FileNotFoundException e) {
			return false;
		} catch(IOException e) {
			AoLog.d(e.toString() + ": " + fileName);
			throw new RuntimeException(e);
		} catch(JsonException e) {
			AoLog.d(e.toString() + ": " + fileName);
			return false;
		}
		JsonArray profiles = jsonObj.getArray("items");
		if(profiles == null) return false;
		int profileCount = profiles.size();
		for(int i = 0; i < profileCount; i++) {
			JsonObject profile = profiles.getObject(i);
			String id = profile.getString("id", null);
			// Profiles without an id or a name are skipped.
			if(id == null || id.length() == 0) continue;
			String profileName = profile.getString("name", null);
			if(profileName == null || profileName.length() == 0) continue;
			List boardNames = new ArrayList();
			JsonArray names = profile.getArray("boardNames");
			if(names != null) {
				int nameCount = names.size();
				for(int j = 0; j < nameCount; j++) {
					String boardName = names.getString(j, null);
					if(boardName != null) {
						boardNames.add(boardName);
					}
				}
			}
			// An empty board list is stored as null; writeExRes writes null back as an empty
			// array.
			String[] nameArray = boardNames.size() == 0 ? null : new String[boardNames.size()];
			if(nameArray != null) {
				boardNames.toArray(nameArray);
			}
			String keyPath = profile.getString("sureTitlePattern", null);
			ProfileEntry entry = new ProfileEntry(id, profileName, nameArray, keyPath);
			list.add(entry);
		}
		list.clearModified();
		return true;
	}

	public static synchronized void resetCache() {
		s_profileCache = null;
		cleanupStale();
	}

	/**
	 * Chooses the file from groupId and groupName; for a named profile the directory is created
	 * first, since writeRules renames the new file into it.
	 */
	public static synchronized void saveRules(EntryList2 list) throws IOException {
		if(!list.isModified()) return;
		int groupId = list.groupId;
		String fileName;
		if(groupId == 4) {
			String profileId = list.groupName;
			if(profileId == null) {
				fileName = getResWordsFile(profileId);
			} else {
				String subDir = getExResDir(profileId);
				File subRef = new File(subDir);
				if(!subRef.exists()) {
					subRef.mkdir();
				}
				fileName = subDir + "ngResWords.json";
			}
		} else {
			fileName = getFileName(groupId, null);
		}
		// Options are stored only for groups 0, 1 and 4, the groups whose load methods read them.
		writeRules(list, fileName, groupId == 0 || groupId == 1 || groupId == 4);
	}
}
