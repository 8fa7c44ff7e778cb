/*
 * Drives the thread view through Robolectric against the stub board server. openFromSubjects
 * reaches a thread the way a user does (main screen, board, tap on a row) and returns the intent
 * the main screen started. open builds the thread view from an intent and blocks until the
 * expected number of posts and a status text are both present. row lays the list out so that its
 * visible children exist. Stored logs outlive a single activity, so opening the same intent twice
 * within one test reads the log kept by the first opening.
 */
package com.gmail.aosoan.download.sure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.R;
import com.gmail.aosoan.forum.post.PostEditorActivity;
import com.gmail.aosoan.subjects.SubjectsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.base.ViewIds;
import app.base.TestScreens;

/**
 * The thread view, opened as the main screen opens it, against the stub board server.
 */
@RunWith(RobolectricTestRunner.class)
public class SureActivityTest extends TestScreens {
    /** The main screen, a board picked as the board list hands it back, and a tap on a thread. */
    static Intent openFromSubjects(String boardUrl, String key) throws Exception {
        SubjectsActivity a = mainScreen().get();
        openBoard(a, boardUrl, "board");
        ListView list = list(a);
        // The board list fills in the background, so rows are scanned only after at least one is
        // present.
        waitFor(() -> list.getCount() > 0);
        // Every row whose name field starts with the key is clicked; the key is matched as a
        // prefix, so "1700000100" matches a name such as "1700000100.dat".
        for (int i = 0; i < list.getCount(); i++) {
            if (field(list.getItemAtPosition(i), "name").toString().startsWith(key)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // If no row matched, nothing was started and sure is null, so the test fails on
        // getComponent rather than on the assertion.
        Intent sure = shadowOf(a).getNextStartedActivity();
        assertEquals(SureActivity.class.getName(), sure.getComponent().getClassName());
        return sure;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A context-menu item as a long press on a row hands it over. */
    static MenuItem menuItem(int group, int id, ContextMenu.ContextMenuInfo info) {
        // Overriding getMenuInfo lets onContextItemSelected receive the given row info, as it
        // would after a long press on that row.
        RoboMenuItem item = new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        // The group id lets the activity's handler route the item, for example to the header menu
        // with ViewIds.group_header.
        item.setGroupId(group);
        return item;
    }

    static SureActivity open(Intent intent, int posts) throws Exception {
        // setup() runs the activity through create, start and resume; loading then goes on in the
        // background, so the wait needs both the post count and a non-empty status, even when
        // posts is 0.
        SureActivity a = Robolectric.buildActivity(SureActivity.class, intent).setup().get();
        TextView status = (TextView) a.findViewById(R.id.sure_status);
        waitFor(() -> list(a).getCount() == posts && status.getText().length() > 0);
        return a;
    }

    static ResListView list(SureActivity a) {
        return (ResListView) a.findViewById(R.id.sure_list);
    }

    static SureItem post(SureActivity a, int index) {
        return (SureItem) list(a).getItemAtPosition(index);
    }

    static String status(SureActivity a) {
        return ((TextView) a.findViewById(R.id.sure_status)).getText().toString();
    }

    static ResView row(SureActivity a, int index) {
        ResListView list = list(a);
        // Measured first, so that the list binds its rows again after a change.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Only visible rows are children, so the child index is the item index minus the first
        // visible position; an index outside the visible range gives null.
        return (ResView) list.getChildAt(index - list.getFirstVisiblePosition());
    }

    @Test
    public void opensThreadFromSubjectsThenReadsTheLogAndReturnsTheThread() throws Exception {
        Intent intent = openFromSubjects("http://x.5ch.net/news/", "1700000100");
        SureActivity a = open(intent, 3);
        // A first opening downloads the whole thread and reports it as saved.
        assertEquals(a.getString(R.string.sure_saved), status(a));
        ResView row = row(a, 2);
        // Index 2 is the third post, so its title view shows the number "3".
        assertEquals("3", row.titleView.getText().toString());
        assertTrue(row.bodyView.getText().toString().contains("二行目"));

        // Back hands the thread to the caller.
        a.onBackPressed();
        // Back finishes with result code 2 and puts the thread as a RemoteFile under "sure"; its
        // file name is the key plus ".dat".
        assertEquals(2, shadowOf(a).getResultCode());
        RemoteFile sure = shadowOf(a).getResultIntent().getParcelableExtra("sure");
        assertEquals("1700000100.dat", sure.fileName);

        // Opened again: the stored log is shown, and the server has nothing new.
        SureActivity again = open(intent, 3);
        // The same intent opened a second time reads the stored log, and the stub server answers
        // that nothing has changed.
        assertEquals(a.getString(R.string.sure_not_modified), status(again));
    }

    @Test
    public void machiShitarabaAndMissingThreadsFromSearchUrls() throws Exception {
        // These intents carry only the thread URL and skip the board list; each URL form is the
        // read.cgi form of its site.
        Intent machi = new Intent(RuntimeEnvironment.getApplication(), SureActivity.class)
                .putExtra("sureUrl", "http://kanto.machi.to/bbs/read.cgi/kanto/1700000300/").putExtra("sureTitle", "t");
        SureActivity a = open(machi, 1);
        assertEquals(a.getString(R.string.sure_saved), status(a));
        assertTrue(post(a, 0).getFullText().toString().contains("晴れ"));

        Intent shitaraba = new Intent(a, SureActivity.class).putExtra("sureUrl", "http://jbbs.shitaraba.net/bbs/read.cgi/game/12345/1700000600/");
        SureActivity b = open(shitaraba, 2);
        assertEquals(a.getString(R.string.sure_saved), status(b));

        Intent missing = new Intent(a, SureActivity.class).putExtra("sureUrl", "http://x.5ch.net/test/read.cgi/news/1799999999/");
        SureActivity c = open(missing, 0);
        // A thread the server does not have yields no posts; the status starts with the failure
        // text and may go on with more detail.
        assertTrue(status(c).startsWith(a.getString(R.string.sure_failed)));
    }

    @Test
    public void anchorTapOpensThePostInAPopup() throws Exception {
        SureActivity a = open(openFromSubjects("http://x.5ch.net/news/", "1700000000"), 2);
        TextView body = row(a, 1).bodyView;
        Spanned text = (Spanned) body.getText();
        int start = text.getSpanStart(text.getSpans(0, text.length(), LinkSpan.class)[0]);
        Layout layout = body.getLayout();
        // Two pixels are added so the touch lands inside the first character of the link and not
        // on its edge; the y coordinate is derived the same way from the top of the link's line.
        float x = layout.getPrimaryHorizontal(start) + body.getTotalPaddingLeft() + 2;
        float y = layout.getLineTop(layout.getLineForOffset(start)) + body.getTotalPaddingTop() + 2;
        long t = SystemClock.uptimeMillis();
        // Down and up go straight to the body's movement method, as a tap would; idling the main
        // looper then runs whatever the tap posted, so the popup is showing.
        body.getMovementMethod().onTouchEvent(body, (android.text.Spannable) body.getText(), MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        body.getMovementMethod().onTouchEvent(body, (android.text.Spannable) body.getText(), MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        ResListDialog dialog = (ResListDialog) ShadowDialog.getLatestDialog();
        ListView popup = (ListView) dialog.findViewById(ViewIds.res_list_view);
        // The popup holds only the post the anchor points to, post number 1.
        assertEquals(1, popup.getCount());
        assertEquals(1, ((SureItem) popup.getItemAtPosition(0)).resNo);
        // Close hands control back, which closes the popup.
        dialog.findViewById(ViewIds.res_list_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void hiddenPostStaysHiddenAfterRestartAndReplyOpensTheEditor() throws Exception {
        Intent intent = openFromSubjects("http://kanto.machi.to/kanto/", "1700000400");
        SureActivity a = open(intent, 2);
        ResView row = row(a, 0);
        a.onContextItemSelected(menuItem(ViewIds.group_header, ViewIds.header_hide, new ResHeaderView.HeaderContextInfo(row)));
        // Bit 1 of status marks a hidden post.
        assertEquals(1, post(a, 0).status & 1);

        SureActivity again = open(intent, 2);
        // After reopening, the first post is still hidden and the second has no flags at all.
        assertEquals(1, post(again, 0).status & 1);
        assertEquals(0, post(again, 1).status);

        again.onContextItemSelected(menuItem(ViewIds.group_header, ViewIds.header_reply, new ResHeaderView.HeaderContextInfo(row(again, 1))));
        Intent editor = shadowOf(again).getNextStartedActivity();
        assertEquals(PostEditorActivity.class.getName(), editor.getComponent().getClassName());
        // Reply on the second post quotes its number as ">>2" followed by a newline and hands the
        // thread to the editor.
        assertEquals(">>2\n", editor.getStringExtra("message"));
        assertNotNull(editor.getParcelableExtra("sure"));
    }

    /** Types into the latest text dialog and presses OK. */
    static void answer(String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(ViewIds.input_text)).setText(text);
        d.findViewById(ViewIds.ok_button).performClick();
        // Idling lets the dialog's OK handling run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchHighlightsTheMatchAndJumpGoesToTheNumber() throws Exception {
        SureActivity a = open(openFromSubjects("http://x.5ch.net/news/", "1700000100"), 3);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.sure_search));
        answer("よろしく");
        SureItem third = post(a, 2);
        // The match is recorded on the third post as the view id of its body plus start and end
        // offsets into its full text.
        assertEquals(ViewIds.res_body, third.highlightViewId);
        assertEquals("よろしく", third.getFullText().subSequence(third.highlightStart, third.highlightEnd).toString());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.sure_jump));
        answer("2");
        ResListView list = list(a);
        // A short 40-pixel layout applies the pending jump; first visible position 1 is the
        // zero-based index of post number 2.
        list.layout(0, 0, 480, 40);
        assertEquals(1, list.getFirstVisiblePosition());
    }

    @Test
    public void detailsSettingsAndDeletingTheLog() throws Exception {
        Intent intent = openFromSubjects("http://y.5ch.net/tech/", "1700000200");
        SureActivity a = open(intent, 2);
        a.onContextItemSelected(menuItem(ViewIds.group_header, R.id.header_details, new ResHeaderView.HeaderContextInfo(row(a, 1))));
        // Details on a post header opens a PostDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PostDialog);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.sure_color_scheme));
        assertEquals(com.gmail.aosoan.colortheme.pref.SureColorSchemePrefsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Without its log the thread is downloaded again in full.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.sure_delete_log));
        // Deleting the log empties the list; the reopening reports saved, not unchanged, because
        // the download starts over.
        assertEquals(0, list(a).getCount());
        SureActivity again = open(intent, 2);
        assertEquals(a.getString(R.string.sure_saved), status(again));
    }
}
