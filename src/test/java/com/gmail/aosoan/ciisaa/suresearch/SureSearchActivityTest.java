/*
 * Runs the thread search screen against the test server's search feed. searchIntent gets the
 * intent from the main screen's menu, and each test builds SureSearchActivity with it. One test
 * searches, checks the single result, opens it, then rebuilds the screen to see the query kept and
 * clears the saved history. Another holds the search host to cancel a running search, and a third
 * makes the feed answer with an error and expects the HTTP error dialog.
 */
package com.gmail.aosoan.ciisaa.suresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.gmail.aosoan.ciisaa.R;
import com.gmail.aosoan.ciisaa.ui.widget.ComboBox;
import com.gmail.aosoan.download.sure.SureActivity;
import com.gmail.aosoan.subjects.SubjectsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.base.ViewIds;
import app.base.TestScreens;

/**
 * The thread search, opened from the main screen's menu, against the stub's HTTPS search feed.
 */
@RunWith(RobolectricTestRunner.class)
public class SureSearchActivityTest extends TestScreens {
    /**
     * Asserting the target here makes every test fail at once if the menu item opens a different
     * screen.
     */
    static Intent searchIntent() {
        SubjectsActivity a = mainScreen().get();
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_search_threads));
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SureSearchActivity.class.getName(), search.getComponent().getClassName());
        return search;
    }

    @Test
    public void searchListsThreadsOpensOneAndKeepsTheQuery() throws Exception {
        Intent intent = searchIntent();
        ActivityController<SureSearchActivity> c = Robolectric.buildActivity(SureSearchActivity.class, intent).setup();
        SureSearchActivity s = c.get();
        ComboBox combo = (ComboBox) s.findViewById(R.id.sureCombo);
        combo.getEditText().setText("最初");
        s.findViewById(R.id.sureExecSearch).performClick();
        ListView list = s.getListView();
        // The list is filled after the click, so the test waits for a first row and then expects
        // exactly one match with that title, thread URL and count "2".
        waitFor(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        SearchResult first = (SearchResult) list.getItemAtPosition(0);
        assertEquals("最初のスレッド", first.title);
        assertEquals("http://x.5ch.net/test/read.cgi/news/1700000000/", first.url.toString());
        assertEquals("2", first.count);

        // A tap opens the thread view on the result.
        shadowOf(list).performItemClick(0);
        Intent sure = shadowOf(s).getNextStartedActivity();
        assertEquals(SureActivity.class.getName(), sure.getComponent().getClassName());
        // The "sureUrl" extra carries the result's URL as the same string.
        assertEquals(first.url.toString(), sure.getStringExtra("sureUrl"));
        s.finish();
        // Running pause, stop and destroy lets whatever the screen saves on the way out happen
        // before the second instance reads the query back.
        c.pause().stop().destroy();

        // The query is remembered; clearing the history from the drop menu empties it.
        c = Robolectric.buildActivity(SureSearchActivity.class, intent).setup();
        s = c.get();
        combo = (ComboBox) s.findViewById(R.id.sureCombo);
        assertEquals("最初", combo.getEditText().getText().toString());
        // After the history is reverted and the text cleared, finishing and destroying the screen
        // leaves the "sureSearch2ch.props" profile with no patterns.
        s.onContextItemSelected(new RoboMenuItem(R.id.memu_search_revert));
        combo.getEditText().setText("");
        s.finish();
        c.pause().stop().destroy();
        assertEquals(0, SearchProfileStore.loadProfile("sureSearch2ch.props").getPatterns().size());
    }

    @Test
    public void cancelEndsTheSearchWithNoResults() throws Exception {
        Intent intent = searchIntent();
        // With this host held, the search cannot finish before the cancel button is pressed.
        server.hold("ff2ch.syoboi.jp");
        try {
            SureSearchActivity s = Robolectric.buildActivity(SureSearchActivity.class, intent).setup().get();
            ((ComboBox) s.findViewById(R.id.sureCombo)).getEditText().setText("最初");
            s.findViewById(R.id.sureExecSearch).performClick();
            android.view.View cancel = s.findViewById(R.id.sureCancel);
            android.view.View exec = s.findViewById(R.id.sureExecSearch);
            // While the search runs, cancel is shown and enabled and the search button is
            // disabled.
            waitFor(() -> cancel.getVisibility() == android.view.View.VISIBLE && cancel.isEnabled());
            assertTrue(!exec.isEnabled());
            cancel.performClick();
            waitFor(() -> cancel.getVisibility() == android.view.View.GONE);
            // Releasing the host after the cancel lets any pending answer arrive. The sleep and
            // the looper idle give it time to reach the list, which must still be empty while the
            // search button is enabled again.
            server.release();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(exec.isEnabled());
            assertEquals(0, s.getListView().getCount());
        } finally {
            // Released again in finally so a failed assertion does not leave the host held for
            // later tests.
            server.release();
        }
    }

    @Test
    public void anHttpErrorShowsItsDialog() throws Exception {
        Intent intent = searchIntent();
        // A "subject.txt" the stub cannot read makes its search answer 500.
        java.nio.file.Path bad = server.getRoot().resolve("z.5ch.net/bad/subject.txt");
        // A directory where the server expects a subject.txt file makes its search answer with
        // status 500.
        java.nio.file.Files.createDirectories(bad);
        try {
            SureSearchActivity s = Robolectric.buildActivity(SureSearchActivity.class, intent).setup().get();
            ((ComboBox) s.findViewById(R.id.sureCombo)).getEditText().setText("x");
            s.findViewById(R.id.sureExecSearch).performClick();
            waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
            android.widget.TextView msg = (android.widget.TextView) org.robolectric.shadows.ShadowDialog
                    .getLatestDialog().findViewById(android.R.id.message);
            // The dialog text must start with the msg_http_error string, and no row may be listed.
            assertTrue(msg.getText().toString(), msg.getText().toString().startsWith(s.getString(R.string.msg_http_error)));
            assertEquals(0, s.getListView().getCount());
        } finally {
            // The directory is removed even on failure, so later tests see the server root without
            // it.
            java.nio.file.Files.delete(bad);
        }
    }
}
