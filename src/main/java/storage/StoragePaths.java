/*
 * Decides where the app's data lives on external storage and whether older data must be migrated.
 * init computes the migration flag before resolvePaths, which reads that flag, so their order
 * matters. Below Q the data stays in "ciisaa" at the storage root. From Q on it is the app's
 * external files directory, except while migration is pending: the old directory then stays the
 * data and shared directory and the app directory becomes the private one.
 */
package storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public abstract class StoragePaths
{
// --- class variables ---------------------------------------------------------
	private static File dataDir;
	private static File privateDir;
	private static File sharedDir;

	private static boolean needsMigration = false;

	private static void checkMigrationNeeded(final Context context)
	{
		needsMigration = false;
		// Migration is only considered on Q itself; R and later return early.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)  return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return;

		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))       return;

		final File extStoragePath = Environment.getExternalStorageDirectory();
		if (extStoragePath == null)                         return;

		final File applicationFilesPath = context.getExternalFilesDir(null);
		if (applicationFilesPath == null)                   return;

		final String APP_DATA = "ciisaa";
		final File oldDataDir = new File(extStoragePath, APP_DATA);
		final String log = "log";
		final File oldLogDir = new File(oldDataDir, log);
		final File oldImageCache = new File(oldDataDir, "imagecache");
		final File newLogDir = new File(applicationFilesPath, log);

		// Needed when an old log directory or image cache exists and the new log directory does
		// not yet; once logs are moved this turns false.
		if ((oldLogDir.isDirectory() || oldImageCache.isDirectory())
			&& !newLogDir.isDirectory()) {
			// Migration needed.
			needsMigration = true;
		}
	}

// --- static accessor ---------------------------------------------------------
	public static File getPrivateDir()
	{
		return privateDir;
	}

	public static File getSharedDir()
	{
		return sharedDir;
	}

	public static File getDataDir()
	{
		return dataDir;
	}

// --- init --------------------------------------------------------------------
	public static void init(final Context context)
	{
		checkMigrationNeeded(context);
		resolvePaths(context);
	}

	private static void resolvePaths(final Context context)
	{
		final String APP_DATA = "ciisaa";
		// All three reset to null and stay null when external storage is not mounted.
		dataDir = sharedDir = privateDir = null;

		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))        return;

		final File extStoragePath = Environment.getExternalStorageDirectory();
		final File oldDataDir = new File(extStoragePath, APP_DATA);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			dataDir = oldDataDir;
			return;
		}
		final File applicationFilesPath = context.getExternalFilesDir(null);

		if (isMigrationNeeded()) {
			dataDir = sharedDir = oldDataDir;
			privateDir = applicationFilesPath;
		}
		else {
			dataDir = applicationFilesPath;
		}
	}

// --- migration needed --------------------------------------------------------
	public static boolean isMigrationNeeded()
	{
		return needsMigration;
	}
}
