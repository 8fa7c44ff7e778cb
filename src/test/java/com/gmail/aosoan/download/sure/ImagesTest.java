/*
 * Exercises image handling in a thread screen under Robolectric, against the stub server that
 * TestScreens provides. Context-menu items on a post's link or thumbnail queue downloads in
 * DownloadQueue, ImageCache keeps each URL's state and file, and ImageViewerActivity shows the
 * cached images. Downloads finish off the main thread, so tests poll with waitFor until the cache
 * reaches a state before asserting. Calling ImageCache.init again acts as a restart that reloads
 * the saved index. setPref writes straight into the preferences the app reads, and
 * PrefChangeNotifier.recordChange makes a change take effect.
 */
package com.gmail.aosoan.download.sure;

import static com.gmail.aosoan.download.sure.SureActivityTest.field;
import static com.gmail.aosoan.download.sure.SureActivityTest.menuItem;
import static com.gmail.aosoan.download.sure.SureActivityTest.open;
import static com.gmail.aosoan.download.sure.SureActivityTest.openFromSubjects;
import static com.gmail.aosoan.download.sure.SureActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.R;
import com.gmail.aosoan.ciisaa.imageviewer.ImageViewerActivity;
import com.gmail.aosoan.colortheme.pref.PrefChangeNotifier;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.base.ViewIds;
import app.transfer.DownloadQueue;
import app.transfer.ImageCache;
import link.LinkInfo;
import app.base.TestScreens;

/**
 * Images of a thread: download into the cache from a post's link, thumbnails, the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest extends TestScreens {
    /**
     * sample.png is already on the stub server; the other tests copy it to serve an image under a
     * new name.
     */
    private static final String PNG = "http://x.5ch.net/img/sample.png";

    /**
     * Runs once for the class and adds three files beside sample.png: the two-frame GIF, a .png
     * holding plain text, and a 300x200 PNG written by ImageIO, wider than either thumbnail size.
     */
    @BeforeClass
    public static void addImages() throws Exception {
        Path img = server.getRoot().resolve("x.5ch.net/img");
        Files.write(img.resolve("anim.gif"), gif());
        Files.write(img.resolve("broken.png"), "not an image".getBytes("US-ASCII"));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", img.resolve("big.png").toFile());
    }

    /** A 1x1 GIF with two frames. */
    static byte[] gif() {
        // The head is written once and the frame block twice, giving the two frames the viewer
        // test counts, then one final byte.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] head = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0, 0, 0, 0, 255, 255, 255,
                0x21, 0xff, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0};
        int[] frame = {0x21, 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0};
        for (int b : head) out.write(b);
        for (int i = 0; i < 2; i++) for (int b : frame) out.write(b);
        out.write(0x3b);
        return out.toByteArray();
    }

    /**
     * All tests but the fetch-all one start here; that test opens a different thread and repeats
     * the mkdirs itself.
     */
    static SureActivity thread() throws Exception {
        // The app keeps its folders from the first test of the run, whose data folder Robolectric
        // has removed since; a restarted app would make its temp folder again.
        SureActivity a = open(openFromSubjects("http://x.5ch.net/news/", "1700000100"), 3);
        new java.io.File(app.base.TempDirectory.getTmpDir()).mkdirs();
        return a;
    }

    static ImageViewerActivity viewer(Intent intent) {
        return Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
    }

    /** Writes a setting where the app reads it. */
    static void setPref(String key, String value) throws Exception {
        // AppSettings keeps its SharedPreferences in a private static field named preferences,
        // read by reflection. A null value removes the key so later tests find it unset, and
        // commit writes at once so the next read sees the value.
        Field f = com.gmail.aosoan.colortheme.pref.AppSettings.class.getDeclaredField("preferences");
        f.setAccessible(true);
        android.content.SharedPreferences.Editor e = ((android.content.SharedPreferences) f.get(null)).edit();
        (value == null ? e.remove(key) : e.putString(key, value)).commit();
    }

    @Test
    public void linkDownloadMakesThumbnailAndOpensTheViewer() throws Exception {
        // PNG is removed first so this download starts from an empty entry. The download item on
        // post 1's link fetches it and shows that post's thumbnail grid. Open-all on the thumbnail
        // then starts the viewer, whose still view gets a bitmap and whose message stays empty.
        SureActivity a = thread();
        ImageCache cache = ImageCache.getInstance();
        cache.remove(PNG);
        a.onContextItemSelected(menuItem(ViewIds.group_link, ViewIds.link_download_image,
                new ResBodyTextView.SelectionContextInfo(row(a, 1), new LinkInfo(PNG, 0, PNG))));
        // 6 is the state every test in this class waits for after a download the server can serve;
        // the retry test shows 2 for a file that is missing.
        waitFor(() -> cache.getState(PNG) == 6);
        assertEquals(View.VISIBLE, row(a, 1).thumbnailGrid.getVisibility());

        a.onContextItemSelected(menuItem(ViewIds.group_url, ViewIds.url_open_all_images,
                new ThumbnailGridView.ThumbnailContextInfo(row(a, 1), PNG)));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewerActivity v = viewer(intent);
        waitFor(() -> {
            try {
                return field(field(v, "stillView"), "bitmap") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("", ((TextView) v.findViewById(R.id.image_viewer_message)).getText().toString());
    }

    @Test
    public void fetchAllImagesQueuesThePostsImagesAndItsRetryFetchesTheFailedOne() throws Exception {
        // A third post with two image links; the second image is not on the server yet.
        String first = "http://x.5ch.net/img/first.png", second = "http://x.5ch.net/img/second.png";
        // A post whose body holds the links first and second is appended, encoded as Windows-31J,
        // to thread 1700000000's dat file and becomes row 2; only first is on the server at this
        // point.
        Files.write(server.getRoot().resolve("x.5ch.net/news/dat/1700000000.dat"), ("名無しさん<><>2023/11/15(水) 08:00:00.00 ID:Ab12Cd34<> "
                + first + " " + second + " <>\n").getBytes("Windows-31J"), StandardOpenOption.APPEND);
        Path img = server.getRoot().resolve("x.5ch.net/img");
        Files.copy(img.resolve("sample.png"), img.resolve("first.png"));
        SureActivity a = open(openFromSubjects("http://x.5ch.net/news/", "1700000000"), 3);
        new java.io.File(app.base.TempDirectory.getTmpDir()).mkdirs();
        ImageCache cache = ImageCache.getInstance();
        a.onContextItemSelected(menuItem(ViewIds.group_link, ViewIds.link_fetch_all_images,
                new ResBodyTextView.SelectionContextInfo(row(a, 2), new LinkInfo(first, 0, first))));
        // Fetch-all from the link queues both images: first ends at 6 and second at 2.
        waitFor(() -> cache.getState(first) == 6 && cache.getState(second) == 2);
        assertEquals(View.VISIBLE, row(a, 2).thumbnailGrid.getVisibility());

        Files.copy(img.resolve("sample.png"), img.resolve("second.png"));
        // Once second is on the server, fetch-all from its thumbnail gets it too, and open-all
        // passes both URLs in the order they appear in the post.
        a.onContextItemSelected(menuItem(ViewIds.group_url, ViewIds.url_fetch_all_images,
                new ThumbnailGridView.ThumbnailContextInfo(row(a, 2), second)));
        waitFor(() -> cache.getState(first) == 6 && cache.getState(second) == 6);
        a.onContextItemSelected(menuItem(ViewIds.group_url, ViewIds.url_open_all_images,
                new ThumbnailGridView.ThumbnailContextInfo(row(a, 2), first)));
        assertEquals(Arrays.asList(first, second), shadowOf(a).getNextStartedActivity().getStringArrayListExtra("urls"));
    }

    @Test
    public void failedDownloadIsMarkedAndRetriedAndTheIndexSurvivesARestart() throws Exception {
        // later.png is not on the server yet, so the first download ends at 2. After the file is
        // copied in, remove clears that entry and a new enqueue reaches 6.
        thread();
        ImageCache cache = ImageCache.getInstance();
        String url = "http://x.5ch.net/img/later.png";
        DownloadQueue.getInstance().enqueue(url, "x");
        waitFor(() -> cache.getState(url) == 2);

        Files.copy(server.getRoot().resolve("x.5ch.net/img/sample.png"), server.getRoot().resolve("x.5ch.net/img/later.png"));
        cache.remove(url);
        DownloadQueue.getInstance().enqueue(url, "x");
        waitFor(() -> cache.getState(url) == 6);

        // saveIndex followed by init rebuilds the cache from the saved index, and the URL keeps
        // state 6 and a file path.
        cache.saveIndex();
        ImageCache.init(RuntimeEnvironment.getApplication());
        assertEquals(6, ImageCache.getInstance().getState(url));
        assertNotNull(ImageCache.getInstance().getImagePath(url));

        // Entries older than the expiry (0 days) go at the next start; discarding empties a URL.
        ImageCache.getInstance().saveIndex();
        // With padding_small set to "0", the next init discards the entry and its state reads 0;
        // the short sleep lets time pass between the save and that start. The key is removed
        // afterwards.
        setPref("padding_small", "0");
        Thread.sleep(5);
        ImageCache.init(RuntimeEnvironment.getApplication());
        assertEquals(0, ImageCache.getInstance().getState(url));
        setPref("padding_small", null);
    }

    @Test
    public void imageWhoseUrlHasACommaSurvivesARestart() throws Exception {
        thread();
        // A URL containing a comma is saved to the index and read back whole, so its path is still
        // found after init.
        String url = "http://x.5ch.net/img/a,b.png";
        Files.copy(server.getRoot().resolve("x.5ch.net/img/sample.png"), server.getRoot().resolve("x.5ch.net/img/a,b.png"));
        DownloadQueue.getInstance().enqueue(url, "x");
        waitFor(() -> ImageCache.getInstance().getState(url) == 6);
        ImageCache.getInstance().saveIndex();
        ImageCache.init(RuntimeEnvironment.getApplication());
        assertNotNull(ImageCache.getInstance().getImagePath(url));
    }

    /**
     * NATIVE graphics mode has Robolectric decode the bitmaps and the GIF frames with real
     * graphics code.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewerShowsGifFramesMovesZoomsAndReportsBrokenFiles() throws Exception {
        SureActivity a = thread();
        ImageCache cache = ImageCache.getInstance();
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(PNG, "http://x.5ch.net/img/anim.gif",
                "http://x.5ch.net/img/broken.png", "http://x.5ch.net/img/none.png"));
        // Only the first three URLs are queued, so none.png is never cached. broken.png is waited
        // for until its state is at least 4.
        DownloadQueue.getInstance().enqueueAll(new ArrayList<>(urls.subList(0, 3)), "x");
        waitFor(() -> cache.getState(urls.get(1)) == 6 && cache.getState(urls.get(2)) >= 4);

        // The viewer opens at index 1, the GIF, whose decoder reports the two frames from gif().
        // Next shows broken.png with image_broken, and next again shows none.png with
        // image_not_cached. Three steps back reach index 0, titled 1/4.
        a.openImageViewer(urls, 1);
        ImageViewerActivity v = viewer(shadowOf(a).getNextStartedActivity());
        View gif = v.findViewById(R.id.image_viewer_gif);
        waitFor(() -> gif.getVisibility() == View.VISIBLE);
        Object decoder = field(gif, "gifDecoder");
        assertEquals(2, decoder.getClass().getMethod("getFrameCount").invoke(decoder));

        v.findViewById(R.id.image_viewer_next).performClick();
        TextView message = (TextView) v.findViewById(R.id.image_viewer_message);
        waitFor(() -> message.getText().toString().equals(v.getString(R.string.image_broken)));
        // An image that is not in the cache cannot be shown.
        v.findViewById(R.id.image_viewer_next).performClick();
        assertEquals(v.getString(R.string.image_not_cached), message.getText().toString());

        for (int i = 0; i < 3; i++) v.findViewById(R.id.image_viewer_prev).performClick();
        View still = v.findViewById(R.id.image_viewer_still);
        waitFor(() -> {
            try {
                return field(still, "bitmap") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("1/4", v.getTitle().toString());

        // A double tap zooms in twice as far.
        Field scale = still.getClass().getSuperclass().getDeclaredField("scale");
        scale.setAccessible(true);
        float before = scale.getFloat(still);
        long t = android.os.SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            still.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 10, 10, 0));
        }
        assertEquals(before * 2, scale.getFloat(still), 0.01);
    }

    @Test
    public void concurrencySettingTakesEffect() throws Exception {
        thread();
        // The setting is written as the string "3", and recordChange makes DownloadQueue take it
        // up at once.
        setPref("concurrent", "3");
        PrefChangeNotifier.recordChange("concurrent");
        assertEquals(3, DownloadQueue.getInstance().getConcurrency());
    }

    /** The cache type sets the thumbnails' size (0: 128 px, else 256 px); a change rebuilds them. */
    @Test
    public void cacheTypeSettingRebuildsThumbnailsAtItsSize() throws Exception {
        // big.png is 300 px wide, so at the default cache type its thumbnail loads 128 px wide.
        // Setting cache_type to 1 and recording the change rebuilds it, after which it loads 256
        // px wide. The key is removed at the end.
        thread();
        ImageCache cache = ImageCache.getInstance();
        String url = "http://x.5ch.net/img/big.png";
        java.util.List<String> one = Arrays.asList(url);
        DownloadQueue.getInstance().enqueue(url, "x");
        waitFor(() -> cache.getState(url) == 6);
        assertEquals(128, ((ImageCache.LoadResult) cache.loadAll(one).get(0)).bitmap.getWidth());

        setPref("cache_type", "1");
        PrefChangeNotifier.recordChange("cache_type");
        waitFor(() -> cache.getState(url) == 6);
        assertEquals(256, ((ImageCache.LoadResult) cache.loadAll(one).get(0)).bitmap.getWidth());
        setPref("cache_type", null);
    }
}
