/*
 * Resolves the "post" folder under the app's files path, creates it if absent, and keeps it in the
 * static basePath that PostStore builds its file paths from. getRootDir returns the temp
 * directory, which is used for staged writes.
 */
package com.gmail.aosoan.forum.post;

import com.gmail.aosoan.util.AoLog;

import app.base.StoragePaths;
import app.base.TempDirectory;
import app.util.FileOps;

import java.io.File;
import java.io.IOException;

public abstract class PostDirectory
{
  private static String basePath;

  public static String getBasePath() { return basePath; }

  /**
   * The post data directory as a part of an exported session ("post/" in the archive).
   */
  public static String createSessionEntry() { return basePath; }

  static String getRootDir()
  {
    return TempDirectory.getTmpDir();
  }

  public static void init() { createBaseDir();
  }

  private static void createBaseDir()
  {
    String baseDir = StoragePaths.getFilesPath() + "post" + File.separator;
    File file = new File(baseDir);
    if (!file.exists())
    {
      try
      {
        FileOps.createDirectory(file);
      } catch (IOException e) {
        AoLog.logError(e.toString());
        throw new RuntimeException(e);
      }
    }
    // Set only once the folder exists; a creation failure throws before this, leaving basePath
    // unset.
    basePath = baseDir;
  }
}
