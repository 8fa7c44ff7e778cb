/*
 * Moves the "log" and "imagecache" directories from the shared data directory into the app's
 * private directory on Q and later, then deletes what remains of the shared directory. Each move
 * first tries an atomic rename and falls back to copying through a "<target>.tmp" directory that
 * is renamed into place. A failed log move aborts the whole migration with MigrationException,
 * while a failed image cache move is only logged. Both directories come from StoragePaths, whose
 * init must have run first.
 */
package storage;

import android.os.Build;

import com.gmail.aosoan.util.AoLog;

import app.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public abstract class StorageMigration
{
// --- class variables ---------------------------------------------------------
	private static String tempSuffix = ".tmp";

// --- copy directory ----------------------------------------------------------
	private static void copyDirectory(final File sourceDir, final File targetDir)
		throws IOException
	{
		File[] files = sourceDir.listFiles();
		// listFiles returns null when sourceDir cannot be listed; that becomes an IOException
		// instead of a silent empty copy.
		if (files == null) {
			final String at = "I/O error: " + sourceDir.getAbsolutePath();
			throw new IOException(at);
		}
		if (!targetDir.exists()) FileOps.makeDirectory(targetDir);

		// Subdirectories recurse into a target of the same name; files are copied one by one.
		for (File file : files) {
			File toFile = new File(targetDir, file.getName());
			if (file.isDirectory()) {
				copyDirectory(file, toFile);
			}
			else {
				FileOps.copyFile(file.getAbsolutePath(), toFile.getAbsolutePath());
			}
		}
	}

// --- move directory ----------------------------------------------------------
	private static void moveDirectory(
		final File sourceDir, final File targetDir)
		throws MigrationException
	{
		// A target of /data/log uses /data/log.tmp; a leftover file or directory from an earlier
		// attempt is removed first so the copy starts clean.
		final String tempPath = targetDir.getAbsolutePath() + tempSuffix;
		File tempDir = new File(tempPath);

		if (tempDir.exists()) {
			if (tempDir.isDirectory()) {
				if (!FileOps.deleteRecursively(tempDir)) {
					final String at = "Failed to delete directory: " +
						tempDir.getAbsolutePath();
					throw new MigrationException(at);
				}
			}
			else {
				if (!tempDir.delete())
				{
					final String at = "Failed to delete file: " +
						tempDir.getAbsolutePath();
					throw new MigrationException(at);
				}
			}
		}

		try {
			copyDirectory(sourceDir, tempDir);
			// Copying into the temp directory and then renaming means the target only appears once
			// the copy is complete.
			FileOps.renameFile(tempDir, targetDir);
		}
		catch (IOException ex) {
			throw new MigrationException(ex.toString());
		}
		finally {
			// Whatever remains of the temp directory is removed on both success and failure.
			if (tempDir.exists()) {
				FileOps.deleteRecursively(tempDir);
			}
		}
		// Reached only after copy and rename succeeded, so the source is never deleted after a
		// failed copy.
		FileOps.deleteRecursively(sourceDir);
	}

// --- migrate -----------------------------------------------------------------
	public static void migrate()  throws MigrationException
	{
		// Below Q there is nothing to move.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			return;
		}
		final File sharedDir = StoragePaths.getSharedDir();
		final File privateDir = StoragePaths.getPrivateDir();

		// Logs move first; if that throws, the image cache and the shared directory are left
		// untouched.
		moveLogDir(sharedDir, privateDir);
		moveImageCache(sharedDir, privateDir);

		FileOps.deleteRecursively(sharedDir);
	}

	private static void moveImageCache(
		final File sharedDir, final File privateDir)
	{
		final File dstImageCache = new File(privateDir, "imagecache");
		// An existing destination image cache is kept and nothing is moved.
		if (dstImageCache.exists()) {
			return;
		}

		final File srcImageCache = new File(sharedDir, "imagecache");
		if (!srcImageCache.isDirectory()) {
			// Create a new ImageCache - just an empty directory.
			dstImageCache.mkdir();
			return;
		}

		try {
			// ATOMIC_MOVE throws when the rename cannot be done atomically, for example across
			// file systems, which triggers the copy fallback.
			Files.move(srcImageCache.toPath(), dstImageCache.toPath(),
				StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException ex) {
			AoLog.logDebug(ex.toString());
			try {
				moveDirectory(srcImageCache, dstImageCache);
			}
			catch (MigrationException ex2) {
				AoLog.logDebug(ex2.toString());
			}
		}
	}

	private static void moveLogDir(
		final File sharedDir, final File privateDir)
			throws MigrationException
	{
		final File dstLogDir = new File(privateDir, "log");
		// Unlike the image cache, an existing destination log directory is an error.
		if (dstLogDir.exists()) {
			final String at =
				"Destination log directory already Exists";
			throw new MigrationException(at);
		}

		final File srcLogDir = new File(sharedDir, "log");
		if (!srcLogDir.isDirectory()) {
			// Create an empty log directory.
			if (!dstLogDir.mkdir())
				throw new MigrationException("Failed to create destination log directory");

			return;
		}

		try {
			Files.move(srcLogDir.toPath(), dstLogDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException ex) {
			AoLog.logDebug(ex.toString());
			moveDirectory(srcLogDir, dstLogDir);
		}
	}
}
