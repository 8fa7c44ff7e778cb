package app.transfer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.gmail.aosoan.ciisaa.R;
import app.base.StoragePaths;
import app.base.TempDirectory;
import app.dialog.DialogUtils;
import app.helpers.PermissionUtil;
import app.helpers.UrlUtil;
import app.job.Job;
import app.util.ArrayListFactory;
import app.util.FileOps;
import app.util.SortedList;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.colortheme.pref.PendingPrefChanges;
import com.gmail.aosoan.colortheme.pref.PrefChangeNotifier;
import com.gmail.aosoan.util.AoLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class controls the storage of downloaded images.
 */
public class ImageCache {
    // states kept in the in-memory state cache
    private static final int IMG_STATUS_BLANK = 0;
    private static final int IMG_STATUS_DOWNLOADING = 1;
    private static final int IMG_STATUS_FAILED = 2;
    private static final int IMG_STATUS_DECODING = 3;
    private static final int IMG_STATUS_BAD_FILE = 4;
    private static final int IMG_STATUS_UNUSED = 5;
    private static final int IMG_STATUS_RESIZED = 6;

    // kinds of records kept in the cache database
    private static final int KIND_DOWNLOADED = 0;
    /**
     * Kind codes are written to the index file, so changing them alters how existing records are
     * read back.
     */
    private static final int KIND_NOIMAGE = 300;
    private static final int KIND_BAD_FILE = 400;
    private static final int KIND_UNUSED = 500;

    // results reported by the decoder
    private static final int DECODE_RESIZED = 1;
    private static final int DECODE_BAD_FILE = 2;
    private static final int DECODE_UNUSED = 3;

    private String cacheRoot;
    private boolean external;
    private String imagesDir;				// equals cacheRoot + "images/"
    private String thumbsDir;			    // equals cacheRoot + "thumbnails/"
    private Bitmap defaultBitmap;
    private Bitmap waitingBitmap;
    private Bitmap downloadingBitmap;
    private Bitmap failedBitmap;
    private Bitmap deletedBitmap;
    private int cacheType;
    private BitmapMemoryCache memoryCache;
    private DownloadQueue2 downloader;
    /**
     * Notices go through this handler so that listeners run on the thread that owns its looper
     * rather than on worker threads.
     */
    private final CacheHandler messageHandler;
    private Context context;
    private final ArrayList listeners;
    private final static AtomicInteger idCounter = new AtomicInteger(0);
    private StatsStore database;
    private RecentCache stateCache;
    private static ImageCache instance;

    public static class LoadResult {
        public final int status;
        public final Bitmap bitmap;
        public LoadResult(int st, Bitmap bm) {
            status = st;
            bitmap = bm;
        }
    }

    /**
     * Interface definition for a callback
     * to be invoked when the image cached has changed.
     */
    public interface ImageListener {
        void onChanged(List urls, boolean refresh);
    }

    /**
     * This Handler class
     * passes cache change notices to the listeners.
     */
    private class CacheHandler extends Handler {

        void cancel() {
            removeMessages(1);
        }

        void post(String url, boolean refresh) {
            ArrayList urlList = new ArrayList();
            urlList.add(url);
            postList(urlList, refresh);
        }

        void postList(ArrayList urls, boolean refresh) {
            // add the msg to the message queue
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("IMAGE_URL_LIST", urls);
            // Despite its key name, this flag carries the refresh argument.
            bundle.putBoolean("DELETED", refresh);

            // Every notice uses what 1, which is how cancel removes all pending notices at once.
            Message msg = obtainMessage(1);
            msg.setData(bundle);
            msg.obj = null;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                ArrayList urlList = bundle.getStringArrayList("IMAGE_URL_LIST");
                boolean refresh = bundle.getBoolean("DELETED");
                notifyListeners(urlList, refresh);
            }
        }

    };

    // This listener receives a notice from the download queue
    // that image files have been downloaded.
    private final DownloadQueue.Listener downloadListener =
            new DownloadQueue.ListenerAdapter() {
                @Override
                public void onAdded(List downloadList) {
                    // Downloads were queued.
                    onDownloadStart(downloadList);
                }

                @Override
                public void onRemoved(List downloadList) {
                    // Downloads are complete or canceled.
                    onDownloadBatch(downloadList);
                }
            };

    // notifies us about the result of decoding downloaded images
    private final DownloadQueue2.QueueListener queueListener =
            new DownloadQueue2.QueueListener() {
        @Override
        public void onDecoded(List list) {
            onDecodeBatch(list);
        }
    };

    private final PrefChangeNotifier.OnPrefsChangedListener prefListener =
            new PrefChangeNotifier.OnPrefsChangedListener() {
        @Override
        public void onChanged(PendingPrefChanges pendingChanges) {
            onPreferenceChanged(pendingChanges);
        }
    };

    // constructor
    private ImageCache(Context context) {
        // The application context is kept so the cache does not hold on to a caller's activity.
        this.context = context.getApplicationContext();
        // This must run before the index is loaded because it sets cacheRoot, imagesDir and
        // thumbsDir.
        checkStorage(context);

        cacheType = AppPrefs.getCacheType();
        messageHandler = new CacheHandler();
        listeners = new ArrayList();
        loadDefaultBitmaps(context);

        // Load the cache database.
        String indexFile = cacheRoot + "imageCache.csv";
        try {
            database = StatsFile.load(indexFile);
        } catch (IOException ioe) {
            AoLog.d(ioe.toString());
            // Without a readable index the cache cannot start, so the failure is passed up
            // unchecked.
            throw new RuntimeException(ioe);
        }
        memoryCache = new BitmapMemoryCache(64);
        stateCache = new RecentCache(256);

        // Create download queue.
        DownloadQueue.createInstance(this,
                AppPrefs.getMarginPadding());
        DownloadQueue.getInstance().addListener2(downloadListener);
        downloader = new DownloadQueue2(cacheType);
        downloader.setListener(queueListener);

        // Delete expired cache entries and orphaned files.
        cleanExpired();
        cleanOrphans();

        PrefChangeNotifier.addListener(prefListener);
    }

    private void notifyListeners(List urls, boolean refresh) {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ImageListener listener = (ImageListener) iter.next();
            listener.onChanged(urls, refresh);
        }
    }

    // Refresh the list of images whose download has been canceled.
    private synchronized void clearPending(ArrayList urls) {
        boolean found = false;
        int n = urls.size();
        for (int i = 0; i < n; i++) {
            String url = (String) urls.get(i);
            // A negative value means the URL has no cached state.
            int entry = stateCache.get(url);
            if (entry >= 0) {
                int oldState = entry;
                // Only downloads still marked as in progress are reset, so a finished result is
                // not overwritten by a late cancel.
                if (oldState == IMG_STATUS_DOWNLOADING) {
                    stateCache.put(url, IMG_STATUS_BLANK);
                    found = true;
                }
            }
        }
        if (found) {
            messageHandler.postList(urls, false);
        }
    }

    // The download of image file failed.
    private synchronized void markNoImage(String url, String site) {
        StatsStore.Record record = database.getByUrl(url);
        if (record == null) {
            database.add(url, site, "", KIND_NOIMAGE, 0);
        } else {
            // If the record exists in the database, update it.
            record.path = "";
            record.kind = KIND_NOIMAGE;
            record.time = System.currentTimeMillis();
            record.size = 0;
            record.extra = 0;
            // The record was updated in place, so this adds it only if the store no longer holds
            // it.
            database.addIfAbsent(record);
        }
        stateCache.put(url, IMG_STATUS_FAILED);
        messageHandler.post(url, false);
    }

    // An image file was successfully downloaded.
    private synchronized void onDownloaded(String url, String site, String downloadPath) {
        // Get the file size.
        File file = new File(downloadPath);
        long fileSize = file.length();
        // Delete old image files to provide space for the new file.
        ArrayList urlList = evictOldest(fileSize);
        if (urlList != null) {
            // Images were deleted.
            messageHandler.postList(urlList, true);
        }
        // Save image info in the cache database.
        String cachedName = file.getName();
        StatsStore.Record record = database.getByUrl(url);
        if (record == null) {
            database.add(url, site, cachedName, KIND_DOWNLOADED, fileSize);
        } else {
            // If the record exists in the database, update it.
            record.path = cachedName;
            record.kind = KIND_DOWNLOADED;
            record.time = System.currentTimeMillis();
            record.size = fileSize;
            record.extra = 0;
            database.addIfAbsent(record);
        }
        String thumbnailPath = thumbnailPath(cachedName);
        // Decode the bitmap in the cached image, resize it if necessary.
        downloader.requestDecode(url, site, downloadPath, thumbnailPath);
    }

    // This method is executed after downloads complete.
    private void onDownloadBatch(List downloadList) {
        ArrayList canceledList = ArrayListFactory.newArrayList();
        int n = downloadList.size();
        for (int i = 0; i < n; i++) {
            Job job = (Job) downloadList.get(i);
            Request request = (Request) job.getOwner();
            if (job.isCanceled()) {
                canceledList.add(request.url);
                continue;
            }
            // A null path means the download produced no usable file.
            String downloadedPath = request.getResult().value;
            if (downloadedPath == null) {
                // image not usable
                markNoImage(request.url, request.group);
                continue;
            }
            onDownloaded(request.url, request.group, downloadedPath);
        }
        if (! canceledList.isEmpty()) {
            clearPending(canceledList);
        }
    }

    // This method is executed when downloading starts.
    private synchronized void onDownloadStart(List downloadList) {
        ArrayList urlList = ArrayListFactory.newArrayList();
        boolean found = false;
        int n = downloadList.size();
        for (int i = 0; i < n; i++) {
            Job job = (Job) downloadList.get(i);
            Request request = (Request) job.getOwner();
            urlList.add(request.url);
            // URLs already marked as downloading are skipped, but they stay in the notice list.
            int entry = stateCache.get(request.url);
            if (entry >= 0) {
                int oldState = entry;
                if (oldState == IMG_STATUS_DOWNLOADING) {
                    continue;
                }
            }
            stateCache.put(request.url, IMG_STATUS_DOWNLOADING);
            found = true;
        }
        if (found) {
            messageHandler.postList(urlList, false);
        }
    }

    private void onPreferenceChanged(PendingPrefChanges pendingChanges) {
        String key = context.getString(R.string.pref_concurrent_key);
        if (pendingChanges.containsKey(key)) {
            // Update image download concurrency.
            DownloadQueue queue = DownloadQueue.getInstance();
            queue.setConcurrency(AppPrefs.getMarginPadding());
        }

        key = context.getString(R.string.pref_cache_type_key);
        if (pendingChanges.containsKey(key)) {
            // Change the type of image cache.
            setCacheType(AppPrefs.getCacheType());
        }
    }

    // Job - image decoding
    private synchronized void onDecodeBatch(List jobList) {
        ArrayList canceledList = ArrayListFactory.newArrayList();
        ArrayList updatedList = ArrayListFactory.newArrayList();
        int n = jobList.size();
        for (int i = 0; i < n; i++) {
            Job job = (Job) jobList.get(i);
            ImageTask task = (ImageTask) job.getOwner();
            String url = task.url;
            // If the entry was evicted or removed while decoding, its result is dropped.
            if (database.getPath(url) == null) {
                // image file deleted
                continue;
            }
            if (job.isCanceled()) {
                // decoding was canceled
                canceledList.add(url);
                continue;
            }
            ImageTask.BitmapHolder holder = task.getHolder();
            int newState = holder.getState();
            if (newState == DECODE_BAD_FILE) {
                database.setKind(url, KIND_BAD_FILE);
                stateCache.put(url, IMG_STATUS_BAD_FILE);
            } else if (newState == DECODE_UNUSED) {
                database.setKind(url, KIND_UNUSED);
                stateCache.put(url, IMG_STATUS_UNUSED);
            } else if (newState == DECODE_RESIZED) {
                // storage space used by files has changed
                File f = new File(task.fileName);
                long fileSize = f.length();
                database.setExtra(url, fileSize);
                // The decoded thumbnail goes straight into memory so the next load does not need
                // disk access.
                memoryCache.put(url, holder.getBitmap());
                stateCache.put(url, IMG_STATUS_RESIZED);
            }
            updatedList.add(url);
        }
        if (! canceledList.isEmpty()) {
            clearPending(canceledList);
        }
        // Listeners are notified through the handler, on the thread that owns its looper.
        messageHandler.postList(updatedList, false);
    }

    // Delete cache entries that have expired.
    private synchronized void cleanExpired() {
        // The setting counts days; for example, 7 gives 7 * 86,400,000 = 604,800,000 ms.
        long expireMilli = (long) AppPrefs.getPaddingSmall() * 24L * 60L * 60L * 1000L;
        long expired = System.currentTimeMillis() - expireMilli;

        // The returned strings are used as file names, and an empty one marks a record without a
        // file.
        List urlList = database.pathsOlderThan(expired);
        int n = urlList.size();
        if (n == 0) {
            return;
        }
        // Records are removed before their files, so a crash between the two steps leaves orphans
        // for cleanOrphans.
        database.removeOlderThan(expired);
        for (int i = 0; i < n; i++) {
            String path = (String) urlList.get(i);
            if (path.length() == 0) {
                continue;
            }
            // Delete the cached image file.
            FileOps.deleteFile(imagesDir + path);
            String thumbnailPath = thumbnailPath(path);
            FileOps.deleteFile(thumbnailPath);
        }
    }

    // Evict images to free up enough space for the desired size.
    private ArrayList evictOldest(long desiredSize) {
        // Calculate the quota in bytes.
        long quotaBytes = (long) AppPrefs.getIconPadding() * 1000L * 1000L;
        // Get the total storage space used for all files.
        long currentSize = database.totalSize();
        if ((currentSize + desiredSize) <= quotaBytes) {
            return null;
        }
        // For example, 48 MB used, a 5 MB file and a 50 MB quota give 3 MB to free.
        long amountToFree = (currentSize + desiredSize) - quotaBytes;
        List list = database.selectToEvict(amountToFree);
        if (list.isEmpty()) {
            return null;
        }
        // evict them
        ArrayList deleted = new ArrayList();
        BitmapMemoryCache mem = memoryCache;
        RecentCache states = stateCache;

        // Examine each image file.
        int n = list.size();
        for (int i = 0; i < n; i++) {
            StatsStore.PathSummary c = (StatsStore.PathSummary) list.get(i);
            String url = c.url;
            String cachedName = c.path;

            // The entry is dropped from the index, memory and state caches together, so none of
            // them point to a deleted file.
            database.removeUrl(url);
            mem.remove(url);
            states.remove(url);
            if (cachedName.length() > 0) {
                // Delete the cached image file.
                FileOps.deleteFile(imagesDir + cachedName);
                String thumbnailPath = thumbnailPath(cachedName);
                FileOps.deleteFile(thumbnailPath);
            }
            // add the URL to the update list
            deleted.add(url);
        }
        return deleted;
    }

    // Delete image files that are not present in the cache database.
    private void cleanOrphans() {
        // Get all the file names that are referenced by the cache database.
        SortedList validFiles = new SortedList();
        int n = database.size();
        for (int i = 0; i < n; i++) {
            StatsStore.Record record = database.getAt(i);
            String path = record.path;
            if (path.length() == 0) {
                continue;
            }
            // Names are kept sorted because missingFrom walks both lists in order.
            validFiles.insertSorted(path, false);
        }
        // confirm that all image files are in the database
        deleteOrphans(validFiles, imagesDir);

        SortedList thumbs = new SortedList();
        int count = validFiles.size();
        for (int n2 = 0; n2 < count; n2++) {
            String file = (String) validFiles.get(n2);
            // Thumbnail files are named by the image name without its extension, so this matches
            // thumbnailPath.
            String thumbName = stripExtension(file);
            thumbs.insertSorted(thumbName, false);
        }
        // confirm that all thumbnails are in the database
        deleteOrphans(thumbs, thumbsDir);
    }

    private void deleteOrphans(List validFiles, String forum) {
        SortedList allList = new SortedList();
        File imgDir = new File(forum);
        // list returns null when the directory is missing or unreadable, and then nothing is
        // deleted.
        String[] array = imgDir.list();
        if (array == null) {
            return;
        }
        for (String fileName : array) {
            allList.insertSorted(fileName, false);
        }
        // Any file in the directory that the index does not reference is treated as an orphan.
        List orphans = missingFrom(validFiles, allList);
        int n = orphans.size();
        if (n == 0) {
            return;
        }
        // delete the orphaned files
        for (int i = 0; i < n; i++) {
            String name = (String) orphans.get(i);
            FileOps.deleteFile(forum + name);
        }
    }

    // Re-initialize the cache.
    private synchronized void reinitialize(Context context) {
        // This is cleared first because checkStorage sets it to true only when external storage
        // works.
        external = false;
        checkStorage(context);
        String indexFile = cacheRoot + "imageCache.csv";
        try {
            database = StatsFile.load(indexFile);
        } catch (IOException ioe) {
            AoLog.d(ioe.toString());
            throw new RuntimeException(ioe);
        }
        // New memory and state caches are created so no entry from the old location survives.
        memoryCache = new BitmapMemoryCache(64);
        stateCache = new RecentCache(256);
        cleanExpired();
        cleanOrphans();
    }

    /**
     * Reinitializes the cache.
     */
    public static void reset(Context context) {
        // init must run first; until then instance is null.
        instance.reinitialize(context);
    }

    // Change the cache type.
    private synchronized void setCacheType(int newType) {
        if (newType == cacheType) {
            return;
        }
        // Keys are captured before the clear so listeners can be told which images to redraw.
        ArrayList urlList = memoryCache.keys();

        cacheType = newType;
        downloader.setCacheType(newType);
        // Stored thumbnail sizes no longer apply because thumbnails are rebuilt for the new type.
        database.resetExtra();
        memoryCache.clear();
        RecentCache states = stateCache;
        for (Object url : urlList) {
            states.remove((String) url);
        }
        // Removing every thumbnail forces getState to request a new decode in the new format.
        FileOps.deleteContents(thumbsDir, false);

        messageHandler.postList(urlList, false);
    }

    // Select the best place to store the cached files.
    private void checkStorage(final Context context) {
        if (! AppPrefs.useExternalStorage()) {
            useInternalStorage();
            return;
        }
        if (! PermissionUtil.hasPermission(context,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            useInternalStorage();
            // Don't use external storage again.
            AppPrefs.setAutoSaveEnabled(false);
            // Notify the user that permission is not granted.
            Handler uiHandler = new Handler();
            uiHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   String title = context.getString(R.string.warning_no_permission)
                                           + "\n"
                                           + context.getString(R.string.use_local_storage);
                                   DialogUtils.showErrorMessage(context, title);
                               } }
            );
            return;
        }
        if (tryExternalStorage()) {
            return;
        }
        useInternalStorage();
        // Don't use external storage again.
        AppPrefs.setAutoSaveEnabled(false);
        // Notify the user that external storage is not available.
        Handler uiHandler = new Handler();
        uiHandler.post(new Runnable() {
                           @Override
                           public void run() {
                               String title = context.getString(R.string.not_available)
                                       + "\n"
                                       + context.getString(R.string.use_local_storage);
                               DialogUtils.showErrorMessage(context, title);
                           } }
        );
    }

    private boolean tryExternalStorage() {
        boolean ok = StoragePaths.ensureDirectory();
        if (!ok) {
            return false;
        }
        ok = TempDirectory.initExternal();
        if (!ok) {
            return false;
        }
        // The cache directory lives under the shared storage directory; any leftover tmp entry
        // inside it is cleared below.
        String cache = StoragePaths.getDirPath() + "imagecache" + File.separator;
        File dir = new File(cache);
        if (!dir.isDirectory()) {
            ok = dir.mkdir();
            if (!ok) {
                return false;
            }
        }
        try {
            createSubdirs(cache);
        } catch (IOException ioe) {
            AoLog.d(ioe.toString());
            return false;
        }
        // Delete an existing temporary file.
        String tmpFileName = cache + "tmp";
        File tmp = new File(tmpFileName);
        if (tmp.exists()) {
            FileOps.deleteRecursively(tmp);
        }
        cacheRoot = cache;
        external = true;
        return true;
    }

    private void useInternalStorage() {
        String cache = StoragePaths.getFilesPath() + "imagecache" + File.separator;
        File dir = new File(cache);
        try {
            if (!dir.isDirectory()) {
                FileOps.makeDirectories(dir);
            }
            createSubdirs(cache);
        } catch (IOException ioe) {
            AoLog.d(ioe.toString());
            // Internal storage is the last fallback, so failure here stops initialization.
            throw new RuntimeException(ioe);
        }
        cacheRoot = cache;
    }

    private void loadDefaultBitmaps(Context context) {
        Resources res = context.getResources();
        defaultBitmap = BitmapFactory.decodeResource(res, R.drawable.default_image);
        downloadingBitmap = BitmapFactory.decodeResource(res, R.drawable.downloading);
        waitingBitmap = BitmapFactory.decodeResource(res, R.drawable.waiting);
        failedBitmap = BitmapFactory.decodeResource(res, R.drawable.failed);
        deletedBitmap = BitmapFactory.decodeResource(res, R.drawable.deleted);
    }

    private void createSubdirs(String cacheRoot) throws IOException {
        String sep = File.separator;
        String imagesName = cacheRoot + "images" + sep;
        File imagesDir = new File(imagesName);
        if (! imagesDir.exists()) {
            FileOps.makeDirectory(imagesDir);
        }
        String thumbsName = cacheRoot + "thumbnails" + sep;
        File thumbsDir = new File(thumbsName);
        if (! thumbsDir.exists()) {
            FileOps.makeDirectory(thumbsDir);
        }
        // Fields are set only after both directories exist, so a failure leaves the old paths in
        // place.
        this.imagesDir = imagesName;
        this.thumbsDir = thumbsName;
    }

    // Cancel cache operation.
    private synchronized void cancelAll() {
        // stop the download operation
        DownloadQueue.getInstance().cancelAll();
        downloader.cancelAll();
        // stop send posts
        messageHandler.cancel();
    }

    /**
     * Cancels cache operations.
     */
    static public void shutdown() {
        // init must run first; until then instance is null.
        instance.cancelAll();
    }

    /**
     * Gets an instance of this class.
     */
    static public ImageCache getInstance() {
        return instance;
    }

    private LoadResult loadImage(String url) {
        int state = getState(url);
        // If the image is not resized yet, return the bitmap for its state.
        // Otherwise load the thumbnail or direct the decoder to prepare it.
        if (state != IMG_STATUS_RESIZED) {
            return new LoadResult(state, getBitmap(state));
        }
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            return new LoadResult(state, bitmap);
        }
        String imageFileName = database.getPath(url);
        // The index entry may have been removed after the state was cached, so the state is reset
        // to blank.
        if (imageFileName == null) {
            stateCache.put(url, IMG_STATUS_BLANK);
            messageHandler.post(url, false);
            return new LoadResult(IMG_STATUS_BLANK,
                    getBitmap(IMG_STATUS_BLANK));
        }
        String thumbnailPath = thumbnailPath(imageFileName);
        File f = new File(thumbnailPath);
        if (f.exists()) {
            Bitmap b = BitmapFactory.decodeFile(thumbnailPath);
            if (b != null) {
                // put the thumbnail in memory
                memoryCache.put(url, b);
                // record the current time
                database.setTime(url, System.currentTimeMillis());
                return new LoadResult(state, b);
            }
            // the thumbnail is broken - mark the image as unusable
            database.setKind(url, KIND_UNUSED);
            stateCache.put(url, IMG_STATUS_UNUSED);
            messageHandler.post(url, false);
            return new LoadResult(IMG_STATUS_UNUSED,
                    getBitmap(IMG_STATUS_UNUSED));
        }
        String cachedImagePath = imagesDir + imageFileName;
        f = new File(cachedImagePath);
        if (! f.canRead()) {
            // the image cannot be read - mark it as unusable
            database.setKind(url, KIND_UNUSED);
            stateCache.put(url, IMG_STATUS_UNUSED);
            messageHandler.post(url, false);
            return new LoadResult(IMG_STATUS_UNUSED,
                    getBitmap(IMG_STATUS_UNUSED));
        }
        // request the decoder to prepare a thumbnail
        downloader.requestDecode(url, null, cachedImagePath, thumbnailPath);
        stateCache.put(url, IMG_STATUS_DECODING);
        messageHandler.post(url, false);
        return new LoadResult(IMG_STATUS_DECODING,
                getBitmap(IMG_STATUS_DECODING));
    }

    private String getCacheDirectory() {
        if (external) {
            return TempDirectory.getExternalTmpDir();
        } else {
            return TempDirectory.getTmpDir();
        }
    }

    /**
     * Creates the single instance of this class.
     */
    static public void init(Context context) {
        instance = new ImageCache(context);
    }

    private String stripExtension(String name) {
        // The first dot is used, so "a.b.jpg" becomes "a".
        int pos = name.indexOf('.');
        if (pos >= 0) {
            name = name.substring(0, pos);
        }
        return name;
    }

    private String thumbnailPath(String name) {
        name = stripExtension(name);
        return thumbsDir + name;
    }

    // Return the elements in list2 that are not in list1.
    // Both list1 and list2 are sorted.
    static List missingFrom(List list1, List list2) {
        List list = new ArrayList();
        int n1 = list1.size();
        int n2 = list2.size();
        int i1 = 0, i2 = 0;
        // i1 indexes list2 and i2 indexes list1, which is the reverse of their names.
        while (i1 < n2) {
            if (i2 >= n1) {
                // All elements of list1 have been checked.
                while (i1 < n2) {
                    list.add(list2.get(i1));
                    i1 += 1;
                }
                return list;
            }
            String e1 = (String) list1.get(i2);
            String e2 = (String) list2.get(i1);
            int comp = e1.compareTo(e2);
            if (comp < 0) {
                // e1 is before e2
                i2 += 1;
                continue;
            }
            if (comp > 0) {
                // e1 is after e2
                list.add(e2);
            } else {
                // e1 and e2 are equal
                i2 += 1;
            }
            i1 += 1;
        }
        return list;
    }

    /**
     * Remove a previously registered listener.
     */
    public void removeListener(ImageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Write out the cache index.
     */
    public synchronized void saveIndex() {
        String indexFile = cacheRoot + "imageCache.csv";
        try {
            // The index is written with the help of a temporary directory in the same storage area
            // as the cache.
            StatsFile.save(indexFile, getCacheDirectory(), database);
        } catch (IOException ioe) {
            AoLog.d(ioe.toString());
            // Notify that the index file could not be saved.
            String message = context.getString(R.string.image_index_save_failed);
            String low = ioe.getMessage();
            if (low != null) {
                message = message + "\n---\n" + low;
            }
            // Toast must be shown from a thread with a looper, normally the main thread.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a listener to be notified when images are downloaded.
     * The listener is not added if it is already in the listener list.
     */
    public void addListener(ImageListener listener) {
        if (listeners.indexOf(listener) >= 0) {
            return;
        }
        listeners.add(listener);
    }

    public void clearAllEntries() {
        // A null site means that pending requests for every site are removed.
        clearEntries(null);
    }

    /**
     * Remove pending requests of the decoding queue.
     */
    public void clearEntries(String site) {
        downloader.removePending(site);
    }

    public synchronized void clearAll() {
        // stop the decoding
        downloader.cancelAll();
        // flush the cache database
        database.clear();
        ArrayList urlList = memoryCache.keys();
        memoryCache.clear();
        stateCache.clear();
        // delete the cache files
        FileOps.deleteContents(cacheRoot, false);
        FileOps.deleteContents(imagesDir, false);
        FileOps.deleteContents(thumbsDir, false);
        // let listeners know about it
        messageHandler.postList(urlList, true);
    }

    public void remove(String url) {
        ArrayList urlList = new ArrayList();
        urlList.add(url);
        removeEntries(urlList, false);
    }

    public void removeAll(List urlList) {
        removeEntries(urlList, false);
    }

    /**
     * Remove cache entries with the specified URLs.
     * Listeners are notified of the URLs whose entries were removed.
     *
     * @param urlList the list of URLs of entries to remove
     * @param includeSuccessful if true, entries still being downloaded are kept
     */
    public synchronized void removeEntries(List urlList,
                                           boolean includeSuccessful) {
        if (urlList == null) {
            return;
        }
        int n = urlList.size();
        if (n == 0) {
            return;
        }
        ArrayList updateList = new ArrayList();		// URLs to add to updateList
        for (int i = 0; i < n; i++) {
            String url = (String) urlList.get(i);
            boolean found = false;
            int entry = stateCache.get(url);
            if (entry >= 0) {
                int oldState = entry;
                // A blank state means nothing is cached, so the database check below is skipped.
                if (oldState == IMG_STATUS_BLANK)
                    continue;
                if (oldState == IMG_STATUS_DOWNLOADING) {
                    // In-progress downloads are kept when the flag is true, despite the
                    // parameter's name.
                    if (includeSuccessful)
                        continue;
                }
                memoryCache.remove(url);
                stateCache.remove(url);
                found = true;
            }
            // The database is checked even when the state cache has no entry, since states can be
            // dropped from the smaller cache.
            String cachedName = database.getPath(url);
            if (cachedName != null) {
                found = true;
                if (cachedName.length() > 0) {
                    FileOps.deleteFile(imagesDir + cachedName);
                    String thumbPath = thumbnailPath(cachedName);
                    FileOps.deleteFile(thumbPath);
                }
                database.removeUrl(url);
            }
            if (found)
                updateList.add(url);
        }
        // notify listeners
        if (updateList.size() > 0) {
            boolean refresh = true;
            messageHandler.postList(updateList, refresh);
        }
    }

    /**
     * Remove downloads for a particular site.
     * Even the successful downloads are cleared.
     *
     * @param site the site name
     */
    public synchronized void removeAllOf(String site) {
        List list = database.findByGroup(site);
        int n = list.size();
        if (n == 0) {
            return;
        }
        // Listeners are not notified here, unlike removeEntries.
        database.removeGroup(site);
        for (int i = 0; i < n; i++) {
            StatsStore.Record record = (StatsStore.Record) list.get(i);
            String url = record.url;
            memoryCache.remove(url);
            stateCache.remove(url);
            String cachedName = record.path;
            if (cachedName.length() > 0) {
                FileOps.deleteFile(imagesDir + cachedName);
                String thumbPath = thumbnailPath(cachedName);
                FileOps.deleteFile(thumbPath);
            }
        }
    }

    /**
     * Gets the file path of the cached image,
     * if it exists in the cache.
     *
     * @param urlString the URL of the image
     * @return path to the image,
     *         or null if the image was not cached
     */
    public synchronized String getImagePath(String urlString) {
        String path = database.getPath(urlString);
        if (path == null) {
            return null;
        }
        return imagesDir + path;
    }

    /**
     * Gets the current state of the cached image.
     * The state is also kept in the in-memory state cache.
     */
    public synchronized int getState(String urlString) {
        // check the in-memory cache
        int entry = stateCache.get(urlString);
        if (entry >= 0) {
            return entry;
        }
        // The entry is not in the in-memory cache.
        // Check the database.
        StatsStore.Record record = database.getByUrl(urlString);
        if (record == null) {
            // The entry is not in the database either.
            stateCache.put(urlString, IMG_STATUS_BLANK);
            return IMG_STATUS_BLANK;
        }
        int cachedState = record.kind;
        if (cachedState == KIND_NOIMAGE) {
            stateCache.put(urlString, IMG_STATUS_FAILED);
            return IMG_STATUS_FAILED;
        }
        if (cachedState == KIND_BAD_FILE) {
            stateCache.put(urlString, IMG_STATUS_BAD_FILE);
            return IMG_STATUS_BAD_FILE;
        }
        if (cachedState == KIND_UNUSED) {
            stateCache.put(urlString, IMG_STATUS_UNUSED);
            return IMG_STATUS_UNUSED;
        }
        // A missing image file makes the record stale, so it is dropped and the image is treated
        // as not cached.
        String cachedImagePath = imagesDir + record.path;
        if (! (new File(cachedImagePath)).exists()) {
            AoLog.d("Image file not exists: " + cachedImagePath);
            database.removeUrl(urlString);
            stateCache.put(urlString, IMG_STATUS_BLANK);
            return IMG_STATUS_BLANK;
        }
        String thumbnailPath = thumbnailPath(record.path);
        // A missing thumbnail is rebuilt from the cached image rather than downloaded again.
        if (! (new File(thumbnailPath)).exists()) {
            // Thumbnail does not exist, so resize the image.
            downloader.requestDecode(urlString, null,
                    cachedImagePath, thumbnailPath);
            stateCache.put(urlString, IMG_STATUS_DECODING);
            return IMG_STATUS_DECODING;
        }
        // The thumbnail has been created.
        stateCache.put(urlString, IMG_STATUS_RESIZED);
        return IMG_STATUS_RESIZED;
    }

    /**
     * Gets a bitmap to display
     * depending on the resource download state.
     *
     * @param cacheState the resource download state
     * @return bitmap for display
     */
    public Bitmap getBitmap(int cacheState) {
        switch (cacheState) {
            case IMG_STATUS_BLANK:
            case IMG_STATUS_DOWNLOADING:
                // default image
                return defaultBitmap;
            case IMG_STATUS_UNUSED:
                return deletedBitmap;
            case IMG_STATUS_FAILED:
                // Failed downloads show the downloading bitmap and bad files show the failed one;
                // the names and pairings are as in the code.
                return downloadingBitmap;
            case IMG_STATUS_DECODING:
                return waitingBitmap;
            case IMG_STATUS_BAD_FILE:
                return failedBitmap;
            // The resized state returns null because its thumbnail comes from loadImage.
            default:
                return null;
        }
    }

    /**
     * Loads the cached image, regardless of its type.
     * This method puts the image to the in-memory cache.
     *
     * @param urlList the list of image URLs
     * @return list of resulting LoadResult elements
     */
    public synchronized List loadAll(List urlList) {
        int n = urlList.size();
        List result = new ArrayList();
        for (int i = 0; i < n; i++) {
            String url = (String) urlList.get(i);
            result.add(loadImage(url));
        }
        return result;
    }

    // Create a unique image file path.
    String newImagePath(String url) {
        StringBuilder sb = new StringBuilder();
        // A hex timestamp plus a process-wide counter keeps names distinct within one run, even
        // within the same millisecond.
        sb.append(Long.toString(System.currentTimeMillis(), 16));
        sb.append('-');
        sb.append(idCounter.incrementAndGet());
        String ext = UrlUtil.getAllowedExtension(url);
        // The extension is appended only as returned; a null result gives a name without an
        // extension.
        if (ext != null) {
            sb.append(ext);
        }
        return imagesDir + sb.toString();
    }

};
