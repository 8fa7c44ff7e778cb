/*
 * Drives the main screen's find bar against the stub board's two threads. It first searches a
 * literal word and checks that the matching thread moves to the top of the list. It then turns on
 * the regex option and checks that a malformed pattern is refused with a toast. Last, it closes
 * the screen, checks that some stored search session's history holds the first query, and selects
 * the clear-history item. The order matters: the regex option set in the dialog applies to the
 * later search, and the history is only read back after finish and pause.
 */
package com.gmail.aosoan.subjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.gmail.aosoan.ciisaa.ui.widget.ComboBox;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.base.ViewIds;
import search.SearchStorage;
import search.SearchUtils;
import app.base.TestScreens;

/**
 * The find bar (ciisaa/search/SearchView) on the main screen's thread list.
 */
@RunWith(RobolectricTestRunner.class)
public class FindBarTest extends TestScreens {
    @Test
    public void findsLiteralRefusesBadRegexAndKeepsHistory() throws Exception {
        var c = mainScreen();
        SubjectsActivity a = c.get();
        openBoard(a, "http://x.5ch.net/news/", "News");
        ListView list = list(a);
        // Searching before both rows are loaded would leave nothing to move to the top.
        waitFor(() -> list.getCount() == 2);
        a.onSearchRequested();
        ComboBox query = (ComboBox) a.findViewById(ViewIds.searchQueryBox);
        query.getEditText().setText("最初");
        a.findViewById(ViewIds.searchButton).performClick();
        // Running the main looper's queued work lets the search reorder the list before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The match is moved to the top of the list.
        assertEquals("1700000000.dat", ((Subject) list.getItemAtPosition(0)).name);

        // Regex option on: a bad pattern is refused with its message.
        a.findViewById(ViewIds.searchOptionsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The options dialog is shown only after the looper has run the click's work, so it is
        // fetched after idling.
        Dialog options = ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(ViewIds.regexCheck)).setChecked(true);
        options.findViewById(ViewIds.okButton).performClick();
        // "[" opens a character class that is never closed, which java.util.regex rejects as a
        // pattern.
        query.getEditText().setText("[");
        a.findViewById(ViewIds.searchButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Bad regular expression"));

        // History and options are saved under files/search when the screen closes; the drop
        // menu clears the history.
        a.finish();
        // The history is written when the screen closes, so the files are read only after finish
        // and pause.
        c.pause();
        boolean saved = false;
        // Each session under the search directory is loaded, and one history holding the first
        // query is enough to pass.
        for (String name : new File(SearchUtils.getSearchDir()).list()) {
            search.SearchState st = SearchStorage.loadSession(name);
            saved |= st.getHistory().toList().contains("最初");
        }
        assertTrue(saved);
        // A true return means the screen handled the clear-history item.
        assertTrue(a.onContextItemSelected(new RoboMenuItem(ViewIds.clearHistoryItem)));
    }
}
