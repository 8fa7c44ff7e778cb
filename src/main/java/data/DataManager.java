package data;

import app.cache.DataCache;
import app.cache.LogDirectory;
import app.util.FileOps;

/**
 * Clears the stored thread data: the files under the log directory, then the in-memory caches
 * that were read from them.
 */
public class DataManager {
    /**
     * Single shared instance, created when the class loads.
     */
    private static final DataManager instance = new DataManager();

    public static DataManager getInstance() {
        return instance;
    }

    public void clear() {
        // The files are deleted before the caches are reset, the order the class comment gives.
        FileOps.deleteContentsByPath(LogDirectory.getLogDir(), true);
        DataCache.resetCaches();
    }
}
