/*
 * Holds one import target: an archive entry name, whether it is a directory, and the base path it
 * is copied under.
 */
package com.gmail.aosoan.ciisaa.session;

class ImportEntry {
	final String name;
	final boolean directory;
	/**
	 * Zip entry name.
	 */
	final String entryName;
	final String basePath;
	final boolean useStorageDir;

	ImportEntry(String name,
			boolean isDirectory,
			String basePath,
			boolean useStorageDir) {
		this.name = name;
		this.directory = isDirectory;
		// Directory entries get a trailing slash, e.g. "log" becomes "log/".
		this.entryName = directory ? name + "/" : name;
		this.basePath = basePath;
		this.useStorageDir = useStorageDir;
	}
}
