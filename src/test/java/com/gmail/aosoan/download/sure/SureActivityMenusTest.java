/*
 * Tests the thread view (SureActivity) opened from the main screen: export, reordering of open
 * threads, poster tracking, monospace, reload, ignored links, the read position, favorites update
 * marks, marking of the user's own replies and restoring an unfinished reply. Threads open through
 * SureActivityTest.openFromSubjects, and the helpers wait until the list has the expected number
 * of posts and a status text. Where a test changes or posts to the server's data files, that
 * number is first counted from the dat file. leaveAndRestart takes a view through back and
 * destruction and drops the static caches, so the checks after it see only what reached disk.
 */
package com.gmail.aosoan.download.sure;

import static com.gmail.aosoan.download.sure.SureActivityTest.menuItem;
import static com.gmail.aosoan.download.sure.SureActivityTest.open;
import static com.gmail.aosoan.download.sure.SureActivityTest.openFromSubjects;
import static com.gmail.aosoan.download.sure.SureActivityTest.post;
import static com.gmail.aosoan.download.sure.SureActivityTest.row;
import static com.gmail.aosoan.download.sure.SureActivityTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.TextPaint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.R;
import com.gmail.aosoan.ciisaa.favorites.FavoritesActivity;
import com.gmail.aosoan.ciisaa.favorites.MemberNode;
import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.forum.post.PostEditorActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.base.ViewIds;
import app.cache.DataCache;
import link.LinkInfo;
import app.base.TestScreens;
import stub.StubServer;

/**
 * The thread view's options and context menus, and the read position, from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SureActivityMenusTest extends TestScreens {
    /**
     * The news board, whose threads 1700000000 and 1700000100 open with 2 and 3 posts.
     */
    private static final String NEWS = "http://x.5ch.net/news/";
    /**
     * An image link that appears in post index 1 of thread 1700000100 and in neither of the posts
     * the export test copies.
     */
    private static final String PNG = "http://x.5ch.net/img/sample.png";
    /** Both the reload and the favorites test add posts to this thread on the stub. */
    private static final String TECH_DAT = "y.5ch.net/tech/dat/1700000200.dat";
    /** The thread view as a controller, to take it through the lifecycle. */
    static ActivityController<SureActivity> start(Intent intent, int posts) throws Exception {
        // The wait needs both the post count and a non-empty status, so the thread has finished
        // loading before the controller is returned.
        ActivityController<SureActivity> c = Robolectric.buildActivity(SureActivity.class, intent).setup();
        waitFor(() -> SureActivityTest.list(c.get()).getCount() == posts && status(c.get()).length() > 0);
        return c;
    }

    /** Back, as the user leaves the thread; then the app's stores are read again from disk. */
    static void leaveAndRestart(ActivityController<SureActivity> c) {
        // Back is pressed before the lifecycle calls, so the view is left as a user leaves it
        // rather than only being destroyed.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        DataCache.resetCaches();
    }

    @Test
    public void exportCopiesTheCheckedPosts() throws Exception {
        // Export starts disabled. The checks list is laid out so it has rows to click, posts 0 and
        // 2 are checked, and the copy must hold their text but not the image link from post 1.
        SureActivity a = open(openFromSubjects(NEWS, "1700000100"), 3);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.sure_export));
        Dialog d = ShadowDialog.getLatestDialog();
        TextView export = (TextView) d.findViewById(ViewIds.export_button);
        assertFalse(export.isEnabled());
        ListView checks = (ListView) d.findViewById(ViewIds.CHECK_LIST_VIEW);
        checks.layout(0, 0, 480, 2000);
        shadowOf(checks).performItemClick(0);
        shadowOf(checks).performItemClick(2);
        assertTrue(export.isEnabled());
        export.performClick();

        String copied = ((ClipboardManager) a.getSystemService("clipboard")).getText().toString();
        assertTrue(copied, copied.contains("テスト投稿です。") && copied.contains("二行目"));
        assertFalse(copied.contains("sample.png"));
        assertFalse(d.isShowing());
    }

    @Test
    public void reorderKeepsTheNewOrderOfTheOpenThreads() throws Exception {
        // Opening two threads makes the second one, 1700000100, the selected entry among the open
        // threads.
        open(openFromSubjects(NEWS, "1700000000"), 2);
        ActivityController<SureActivity> c = start(openFromSubjects(NEWS, "1700000100"), 3);
        SureActivity a = c.get();
        List before = DataCache.getSureProfiles().getActiveThreads();
        int selected = DataCache.getSureProfiles().getSelectedIndex();
        assertEquals("1700000100.dat", ((ThreadItem) before.get(selected)).fileName);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.sure_reorder));
        Dialog d = ShadowDialog.getLatestDialog();
        // The selected thread moves down when it is first and up otherwise; after the restart
        // moved is 1 or selected - 1, for example selected 1 gives moved 0, and the two entries
        // must have swapped.
        d.findViewById(selected == 0 ? ViewIds.move_down_button : ViewIds.move_up_button).performClick();
        d.findViewById(ViewIds.confirm_button).performClick();
        assertFalse(d.isShowing());

        leaveAndRestart(c);
        List after = DataCache.getSureProfiles().getActiveThreads();
        int moved = selected == 0 ? 1 : selected - 1;
        assertEquals(((ThreadItem) before.get(selected)).fileName, ((ThreadItem) after.get(moved)).fileName);
        assertEquals(((ThreadItem) before.get(moved)).fileName, ((ThreadItem) after.get(selected)).fileName);
    }

    @Test
    public void trackingAPosterMarksAllTheirPosts() throws Exception {
        SureActivity a = open(openFromSubjects(NEWS, "1700000100"), 3);
        // The background before tracking is kept so that untracking can be shown to restore this
        // same Drawable instance.
        Drawable plain = row(a, 2).headerView.getBackground();
        // Tracking from post 0's header marks posts 0 and 2, which the test expects share a
        // poster, but not post 1; untracking from post 2 clears both.
        a.onContextItemSelected(menuItem(ViewIds.group_header, ViewIds.header_track_poster, new ResHeaderView.HeaderContextInfo(row(a, 0))));
        assertTrue(post(a, 0).marked && post(a, 2).marked);
        assertFalse(post(a, 1).marked);
        assertNotEquals(plain, row(a, 2).headerView.getBackground());

        a.onContextItemSelected(menuItem(ViewIds.group_header, ViewIds.header_untrack_poster, new ResHeaderView.HeaderContextInfo(row(a, 2))));
        assertFalse(post(a, 0).marked || post(a, 2).marked);
        assertSame(plain, row(a, 2).headerView.getBackground());
    }

    @Test
    public void monospaceOnAndOffChangesTheBodyTypeface() throws Exception {
        SureActivity a = open(openFromSubjects(NEWS, "1700000100"), 3);
        // The body's typeface starts as AppPrefs.getBodyTypeface(), turns to the monospace
        // typeface through the body menu and returns to the body typeface when switched off.
        assertSame(AppPrefs.getBodyTypeface(), row(a, 0).bodyView.getTypeface());
        a.onContextItemSelected(menuItem(ViewIds.group_body, ViewIds.body_monospace_on, new ResBodyTextView.SelectionContextInfo(row(a, 0), null)));
        assertSame(AppPrefs.getMonospaceTypeface(), row(a, 0).bodyView.getTypeface());
        assertNotEquals(AppPrefs.getBodyTypeface(), row(a, 0).bodyView.getTypeface());
        a.onContextItemSelected(menuItem(ViewIds.group_body, ViewIds.body_monospace_off, new ResBodyTextView.SelectionContextInfo(row(a, 0), null)));
        assertSame(AppPrefs.getBodyTypeface(), row(a, 0).bodyView.getTypeface());
    }

    @Test
    public void reloadOfA2chThreadAppendsOnlyTheNewBytes() throws Exception {
        Path dat = server.getRoot().resolve(TECH_DAT);
        Charset sjis = Charset.forName("Windows-31J");
        // Counts posts as lines of the dat file read as Windows-31J, the encoding used to rewrite
        // it below.
        int before = Files.readAllLines(dat, sjis).size();
        SureActivity a = open(openFromSubjects("http://y.5ch.net/tech/", "1700000200"), before);
        // On the server post 1 changes (same length) and a post is appended; a Range asks for the new bytes alone.
        String log = new String(Files.readAllBytes(dat), sjis).replace("Java について", "Ruby について");
        Files.write(dat, (log + "名無しさん<><>2023/11/16(木) 13:00:00.00 ID:Vw78Xy90<> 追加です <>\n").getBytes(sjis));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.sure_reload));
        waitFor(() -> SureActivityTest.list(a).getCount() == before + 1);
        // Post 0 still shows the old text, so the view kept its earlier copy of the bytes and only
        // the appended post, at index before, is new.
        assertTrue(post(a, 0).getFullText().toString().contains("Java について"));
        assertTrue(post(a, before).getFullText().toString().contains("追加です"));
    }

    /**
     * Finds the span with the given URL in that post, lets it style a fresh TextPaint and returns
     * the paint's colour; it throws an AssertionError naming the URL when no span matches.
     */
    static int linkColor(SureActivity a, int index, String url) {
        row(a, index);
        for (LinkSpan span : post(a, index).linkSpans) {
            if (span.getURL().equals(url)) {
                TextPaint paint = new TextPaint();
                span.updateDrawState(paint);
                return paint.getColor();
            }
        }
        throw new AssertionError(url);
    }

    @Test
    public void ignoredUrlIsGreyedAndStaysIgnoredWhenReopened() throws Exception {
        Intent intent = openFromSubjects(NEWS, "1700000100");
        SureActivity a = open(intent, 3);
        // The ignored colour must differ from the link's colour at first. Ignoring from the
        // thumbnail menu greys the link, the grey is still there in a newly opened view, and
        // unignoring from the body's link menu removes it.
        int ignoredColor = AppPrefs.getIgnoredLinkColor();
        assertNotEquals(ignoredColor, linkColor(a, 1, PNG));
        a.onContextItemSelected(menuItem(ViewIds.group_url, ViewIds.url_ignore, new ThumbnailGridView.ThumbnailContextInfo(row(a, 1), PNG)));
        assertEquals(ignoredColor, linkColor(a, 1, PNG));

        SureActivity again = open(intent, 3);
        assertEquals(ignoredColor, linkColor(again, 1, PNG));
        // Unignored from the body's link menu.
        again.onContextItemSelected(menuItem(ViewIds.group_link, ViewIds.link_unignore,
                new ResBodyTextView.SelectionContextInfo(row(again, 1), new LinkInfo(PNG, 0, PNG))));
        assertNotEquals(ignoredColor, linkColor(again, 1, PNG));
    }

    @Test
    public void readPositionIsKeptWhenTheThreadIsLeftAndReopened() throws Exception {
        Intent intent = openFromSubjects(NEWS, "1700000100");
        ActivityController<SureActivity> c = start(intent, 3);
        ResListView view = SureActivityTest.list(c.get());
        // Puts item 1 twenty pixels above the list's top; the idle applies that layout. The check
        // that follows makes sure the position kept is not simply the start of the list.
        view.setSelectionFromTop(1, -20);
        shadowOf(Looper.getMainLooper()).idle();
        int first = view.getFirstVisiblePosition();
        int top = view.getChildAt(0).getTop();
        assertTrue(first > 0 || top < 0);
        leaveAndRestart(c);

        ResListView reopened = SureActivityTest.list(open(intent, 3));
        // The reopened view must restore both the first visible item and its pixel offset.
        assertEquals(first, reopened.getFirstVisiblePosition());
        assertEquals(top, reopened.getChildAt(0).getTop());
    }

    /** Added from the thread view into a folder, the thread is marked by "Update" only once posts are added; opening it clears the mark. */
    @Test
    public void addToFavoritesThenUpdateMarksOnlyNewPosts() throws Exception {
        // The posts already in the dat file give the expected count before and after the post
        // added below.
        Intent intent = openFromSubjects("http://y.5ch.net/tech/", "1700000200");
        int before = Files.readAllLines(server.getRoot().resolve(TECH_DAT), Charset.forName("Windows-31J")).size();
        SureActivity a = open(intent, before);
        DataCache.getFavorites().addFolder("f");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.sure_add_favorite));
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.list)).performItemClick(1);
        ThreadItem t = ((MemberNode) DataCache.getFavorites().findFolder("f").getChild(0)).member;
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        updateFolder(favorites);
        // The check masks the thread's flags with 8. The first update, made with no new posts,
        // leaves that bit clear.
        assertEquals(0, t.getFlags() & 8);

        // Posts straight to the server's bbs.cgi with the cookie it expects. The response must
        // contain StubServer.SUCCESS_MARKER, so the thread has one more post before the second
        // update.
        HttpURLConnection post = (HttpURLConnection) new URL("http://y.5ch.net/test/bbs.cgi").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Cookie", "bbs_ok=1");
        post.getOutputStream().write("bbs=tech&key=1700000200&MESSAGE=new".getBytes());
        assertTrue(new String(post.getInputStream().readAllBytes()).contains(StubServer.SUCCESS_MARKER));
        updateFolder(favorites);
        assertEquals(8, t.getFlags() & 8);
        // Opening the thread with the new post clears the bit again.
        open(intent, before + 1);
        assertEquals(0, t.getFlags() & 8);
    }

    /** The favorites' "Update" of folder "f", held at the board until it has started; returns when it is done. */
    static void updateFolder(FavoritesActivity a) throws Exception {
        ListView tree = (ListView) a.findViewById(android.R.id.list);
        int row = 0;
        // Finds the folder's row by the tree items' text; this assumes folder "f" is in the list,
        // or the loop runs past the last row.
        while (!"f".equals(tree.getItemAtPosition(row).toString())) {
            row++;
        }
        View progress = a.findViewById(ViewIds.progress);
        // Holding the board's subject.txt keeps the update running until the progress view has
        // been seen visible; without the hold the update could end before that wait and the wait
        // would not succeed.
        server.hold("y.5ch.net/tech/subject.txt");
        a.onContextItemSelected(SureActivityTest.menuItem(0, ViewIds.menu_upload_folder, new AdapterView.AdapterContextMenuInfo(null, row, 0)));
        waitFor(() -> progress.getVisibility() == View.VISIBLE);
        server.release();
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    @Test
    public void ownReplyIsMarkedAlsoAfterTheThreadIsReopened() throws Exception {
        ownReplyIsMarked("http://y.5ch.net/tech/", "1700000200", TECH_DAT, "自分の書き込み");
    }

    /** machi gives a post back as typed, so a two-line reply is found by the loose matcher. */
    @Test
    public void ownTwoLineReplyOnMachiIsMarked() throws Exception {
        ownReplyIsMarked("http://kanto.machi.to/kanto/", "1700000400", "kanto.machi.to/kanto/dat/1700000400.dat", ">>2\n駅前の返信");
    }

    /** Replies from the thread view, reloads it on the editor's result and reopens it: the reply stays "(own post)". */
    static void ownReplyIsMarked(String board, String key, String datPath, String message) throws Exception {
        Intent intent = openFromSubjects(board, key);
        // The expected count is taken from the dat file before the reply, so the reply must show
        // up as post index before.
        int before = Files.readAllLines(server.getRoot().resolve(datPath), Charset.forName("Windows-31J")).size();
        ActivityController<SureActivity> c = start(intent, before);
        SureActivity a = c.get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.sure_reply));
        Intent editor = shadowOf(a).getNextStartedActivity();
        PostEditorActivity e = Robolectric.buildActivity(PostEditorActivity.class, editor).setup().get();
        ((TextView) e.findViewById(ViewIds.messageEdit)).setText(message);
        e.findViewById(ViewIds.postButton).performClick();
        // 2ch asks once for a confirmation.
        waitFor(() -> e.isFinishing() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(ViewIds.COOKIE_NEGATIVE_BUTTON) != null);
        if (!e.isFinishing()) {
            ShadowDialog.getLatestDialog().findViewById(ViewIds.COOKIE_NEGATIVE_BUTTON).performClick();
        }
        waitFor(() -> e.isFinishing());
        // The editor's result intent is handed back to the thread view, which reloads and must
        // show the new post at index before.
        shadowOf(a).receiveResult(editor, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        waitFor(() -> SureActivityTest.list(a).getCount() == before + 1);
        String own = a.getString(R.string.status_write);
        // The reply's subtitle is the status_write string, both now and after the restart, while
        // the post before it keeps status 0.
        assertEquals(own, row(a, before).subtitleView.getText().toString());

        leaveAndRestart(c);
        SureActivity again = open(intent, before + 1);
        assertEquals(own, row(again, before).subtitleView.getText().toString());
        assertEquals(0, post(again, before - 1).status);
    }

    @Test
    public void plainReplyLeftUnfinishedIsOfferedBack() throws Exception {
        // The editor is destroyed with a typed message and never posted; opening reply again must
        // offer "書きかけ" back in the message field.
        SureActivity a = open(openFromSubjects(NEWS, "1700000100"), 3);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.sure_reply));
        ActivityController<PostEditorActivity> e = Robolectric.buildActivity(PostEditorActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        ((TextView) e.get().findViewById(ViewIds.messageEdit)).setText("書きかけ");
        e.pause().stop().destroy();

        a.onOptionsItemSelected(new RoboMenuItem(R.id.sure_reply));
        PostEditorActivity again = Robolectric.buildActivity(PostEditorActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("書きかけ", ((TextView) again.findViewById(ViewIds.messageEdit)).getText().toString());
    }
}
