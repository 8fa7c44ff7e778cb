/*
 * Caches two directory paths, each ending in a separator so that file names can be appended
 * directly.
 */
package app.base;

import android.content.Context;

import java.io.File;

public abstract class StoragePaths {

	private static String filesPath;
	private static String dirPath;

	public static String getFilesPath() {
		return filesPath;
	}
	public static String getDirPath() {
		return dirPath;
	}
	public static void initFilesPath(Context context) {
		filesPath = context.getFilesDir().getAbsolutePath() + File.separator;
	}

	/**
	 * データディレクトリを用意し、末尾に区切り文字を付けたパスを保持する
	 */
	public static boolean ensureDirectory() {
		// Once set, the path is reused until resetDirectory clears it.
		if (dirPath != null) {
			return true;
		}

		File dataDir = storage.StoragePaths.getPrivateDir();
		if (dataDir == null) {
			return false;
		}
		if (! dataDir.isDirectory()) {
			// mkdir creates only the last level, so a missing parent makes this return false and
			// leaves dirPath null.
			if (!dataDir.mkdir()) {
				return false;
			}
		}

		String path = dataDir.getAbsolutePath();
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}

		dirPath = path;
		return true;
	}
	static void resetDirectory() {
		dirPath = null;
	}

}
