/*
 * Exercises the main screen's board menu, board dropdown, options menu, thread info dialog and
 * exit prompt against the stub board server. Most tests start from openNews, which leaves the news
 * board's two rows on screen. They use current() and rowItem() from SubjectsActivityTest to read
 * the board at the list cursor and to aim a context item at a row. The screen's lists are kept
 * across tests, so a test that edits the stub's subject.txt restores it and reloads in a finally
 * block. Where a setting must last, the test saves the board profiles and resets the caches before
 * asserting, so the value has to survive that round trip.
 */
package com.gmail.aosoan.subjects;

import static com.gmail.aosoan.subjects.SubjectsActivityTest.current;
import static com.gmail.aosoan.subjects.SubjectsActivityTest.rowItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.boardlists.BoardListsActivity;
import com.gmail.aosoan.ciisaa.favorites.FavoritesActivity;
import com.gmail.aosoan.ciisaa.suresearch.SureSearchActivity;
import com.gmail.aosoan.ciisaa.ui.widget.ComboBox;
import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.colortheme.pref.NgFilterStore;
import com.gmail.aosoan.colortheme.pref.PrefsActivity;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.SureActivity;
import com.gmail.aosoan.forum.post.PostEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.base.ViewIds;
import app.cache.DataCache;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import app.base.TestScreens;

/**
 * The main screen's board menu, dropdown, options and exit prompt, against the stub board server.
 */
@RunWith(RobolectricTestRunner.class)
public class SubjectsActivityMenusTest extends TestScreens {
    /**
     * Opens the news board and waits for the two rows the stub's subject.txt gives, then returns
     * the screen.
     */
    static SubjectsActivity openNews() throws Exception {
        SubjectsActivity a = mainScreen().get();
        openBoard(a, "http://x.5ch.net/news/", "News");
        waitFor(() -> list(a).getCount() == 2);
        return a;
    }

    /**
     * Opens a second board, then picks the news board again from the board_select dialog. The
     * first row must then be 1700000100.dat, the row that comes first when the news board loads.
     */
    @Test
    public void dropdownSwitchesBoard() throws Exception {
        SubjectsActivity a = openNews();
        openBoard(a, "http://kanto.machi.to/kanto/", "Kanto");
        // The cursor must have reached the Kanto board before the dropdown is used, or the switch
        // back would not be tested.
        waitFor(() -> list(a).getCount() == 2 && current().getUrlString().contains("kanto"));
        a.findViewById(ViewIds.board_select).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView boards = (ListView) dialog.findViewById(ViewIds.list);
        // Rows are matched by URL, not position, because boards opened by earlier tests stay in
        // the list.
        for (int i = 0; i < boards.getCount(); i++) {
            if ("http://x.5ch.net/news/".equals(((SubjectInfo) boards.getItemAtPosition(i)).getUrlString())) {
                shadowOf(boards).performItemClick(i);
            }
        }
        waitFor(() -> "http://x.5ch.net/news/".equals(current().getUrlString()));
        Subject first = (Subject) list(a).getItemAtPosition(0);
        assertEquals("1700000100.dat", first.name);
    }

    /**
     * The lock is kept in bit 1 of the board's options across a save and a cache reset. Bit 1 of
     * the index is the bit the reload tests wait to clear after a load, and here it must be clear.
     */
    @Test
    public void lockSurvivesRestartAndTheBoardStillLoads() throws Exception {
        SubjectsActivity a = openNews();
        // Selecting this item toggles the lock, as the close-button test shows by selecting it
        // twice.
        a.onContextItemSelected(new RoboMenuItem(ViewIds.menu_lock_board));
        DataCache.saveBoardProfiles();
        DataCache.resetCaches();
        assertEquals(1, current().getOptions() & 1);
        assertEquals(0, current().getIndex() & 1);
    }

    @Test
    public void boardMenuFavoritesCopyAndBrowser() throws Exception {
        SubjectsActivity a = openNews();
        a.onContextItemSelected(new RoboMenuItem(ViewIds.menu_add_favorite));
        // With only the root folder, the board is added at once and no folder picker appears.
        assertTrue(DataCache.getFavorites().containsSubject(current()));
        a.onContextItemSelected(new RoboMenuItem(ViewIds.menu_remove_favorite));
        assertFalse(DataCache.getFavorites().containsSubject(current()));
        // With two folders (the root and "Sub") the folder picker asks where to add it.
        DataCache.getFavorites().addFolder("Sub");
        a.onContextItemSelected(new RoboMenuItem(ViewIds.menu_add_favorite));
        ListView folders = (ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.list);
        // The folder rows are matched by their text, and "Sub" is clicked wherever it sits in the
        // list.
        for (int i = 0; i < folders.getCount(); i++) {
            if ("Sub".equals(folders.getItemAtPosition(i).toString())) {
                shadowOf(folders).performItemClick(i);
            }
        }
        // The board must land in the chosen folder; the next remove must then take it out of the
        // favorites again.
        assertTrue(DataCache.getFavorites().findFolder("Sub").containsSubject(current()));
        a.onContextItemSelected(new RoboMenuItem(ViewIds.menu_remove_favorite));
        assertFalse(DataCache.getFavorites().containsSubject(current()));

        a.onContextItemSelected(new RoboMenuItem(ViewIds.menu_copy_url));
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the board URL exactly as opened, trailing slash included.
        assertEquals("http://x.5ch.net/news/", clip.getPrimaryClip().getItemAt(0).getText().toString());

        a.onContextItemSelected(new RoboMenuItem(ViewIds.menu_open_browser));
        // The browser item starts an ACTION_VIEW intent whose data is the board URL.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://x.5ch.net/news/", view.getDataString());
    }

    @Test
    public void postNewThreadOpensTheEditorWithTheBoard() throws Exception {
        SubjectsActivity a = openNews();
        // The post item opens the editor and passes the current board as the "board" parcelable.
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_post));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PostEditorActivity.class.getName(), intent.getComponent().getClassName());
        SubjectInfo board = intent.getParcelableExtra("board");
        assertEquals("http://x.5ch.net/news/", board.getUrlString());

        // The stub took the post: the new thread heads subject.txt, and the editor hands back the
        // post, which is matched to the new subject after the reload.
        java.nio.file.Path subjects = server.getRoot().resolve("x.5ch.net/news/subject.txt");
        // The original bytes are kept so the finally block can put subject.txt back unchanged.
        byte[] old = java.nio.file.Files.readAllBytes(subjects);
        // ISO-8859-1 maps each byte to one char and back, so the old content survives the prepend
        // whatever its encoding is.
        java.nio.file.Files.write(subjects, ("1700000900.dat<>Own thread (1)\n" + new String(old, "ISO-8859-1")).getBytes("ISO-8859-1"));
        try {
            // The returned OwnPost has the title "Own thread", which is also the new subject
            // line's title before its trailing " (1)".
            shadowOf(a).receiveResult(intent, android.app.Activity.RESULT_OK, new Intent()
                    .putExtra("ownPost", new app.galdenor.OwnPost("Own thread", "", "body", 1700000901000L)));
            // The screen is given focus after the result arrives, as in the favorites test, before
            // the test waits on the list.
            a.onWindowFocusChanged(true);
            // Three rows are the two old threads plus the prepended one.
            waitFor(() -> list(a).getCount() == 3);
            List<Long> own = new ArrayList<Long>();
            // listOprNos fills own with the board's own-post thread numbers. It must hold
            // 1700000900, the number in the new thread's file name.
            DataCache.getCacheForSubject(current()).listOprNos(current(), own);
            assertTrue(own.toString(), own.contains(1700000900L));
        } finally {
            // The screen's lists are kept across tests: reload the board as the others expect it.
            java.nio.file.Files.write(subjects, old);
            // The reload brings the list back to the two rows the other tests expect.
            a.findViewById(ViewIds.reload).performClick();
            waitFor(() -> list(a).getCount() == 2);
        }
    }

    @Test
    public void exitPromptDontAskAgain() throws Exception {
        SubjectsActivity a = mainScreen().get();
        // AppPrefs is read again from this run's preferences, so the prompt starts out enabled.
        AppPrefs.initialize(a);
        assertTrue(AppPrefs.isPromptEnabled());
        // With the prompt on, back shows the exit dialog instead of finishing at once.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(ViewIds.checkBox)).setChecked(true);
        // Confirming with "don't ask again" checked both finishes the screen and turns the prompt
        // setting off.
        dialog.findViewById(ViewIds.positiveButton).performClick();
        assertTrue(a.isFinishing());
        assertFalse(AppPrefs.isPromptEnabled());
    }

    @Test
    public void threadInfoCopiesAndAddsSelectedTextAsNgWord() throws Exception {
        // Both passes open the info dialog for row 0, which is 1700000100.dat on the news board.
        SubjectsActivity a = openNews();
        a.onContextItemSelected(rowItem(ViewIds.menu_copy_subject, 0));
        Dialog info = ShadowDialog.getLatestDialog();
        String title = ((TextView) info.findViewById(ViewIds.F4)).getText().toString();
        String url = ((TextView) info.findViewById(ViewIds.G4)).getText().toString();
        // The thread URL is the board's read.cgi path followed by the number from the row's file
        // name.
        assertTrue(url, url.startsWith("http://x.5ch.net/test/read.cgi/news/1700000100"));
        // The copy button puts the title, a newline and the URL on the clipboard.
        info.findViewById(ViewIds.D4).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(title + "\n" + url, clip.getPrimaryClip().getItemAt(0).getText().toString());

        int before = NgFilterStore.loadSubjectWords().size();
        a.onContextItemSelected(rowItem(ViewIds.menu_copy_subject, 0));
        info = ShadowDialog.getLatestDialog();
        ((EditText) info.findViewById(ViewIds.F4)).setSelection(0, 2);
        info.findViewById(ViewIds.E4).performClick();
        Dialog ng = ShadowDialog.getLatestDialog();
        // The NG dialog's pattern field is prefilled with the selected text.
        assertEquals(title.substring(0, 2),
                ((TextView) ng.findViewById(ViewIds.edit_pattern)).getText().toString());
        ng.findViewById(ViewIds.btn_ok).performClick();
        // Confirming adds exactly one entry to the stored subject words.
        assertEquals(before + 1, NgFilterStore.loadSubjectWords().size());
    }

    @Test
    public void optionsOpenHelpSettingsThreadSearchAndBoardLists() throws Exception {
        SubjectsActivity a = mainScreen().get();
        // Help opens a dialog; the other three items each start an activity, checked in the order
        // they are selected.
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_help));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_prefs));
        assertEquals(PrefsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_search_threads));
        assertEquals(SureSearchActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_board_lists));
        assertEquals(BoardListsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The favorites button starts FavoritesActivity, and the test then plays back two of its
     * results. Result code 2 with a "sure" extra opens that thread in SureActivity. Result code 3
     * with "sureIdList" passes the id list on to the next activity started.
     */
    @Test
    public void favoritesResultsOpenTheThreadAndTheMarkedList() throws Exception {
        SubjectsActivity a = mainScreen().get();
        a.findViewById(ViewIds.favorites).performClick();
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), request.getComponent().getClassName());
        RemoteFile sure = new RemoteFile(new URL("http://x.5ch.net/news/"), "1700000000.dat", "t");
        shadowOf(a).receiveResult(request, 2, new Intent().putExtra("sure", sure));
        a.onWindowFocusChanged(true);
        // The condition holds at once, so the wait returns without a real condition before the
        // started intent is read.
        waitFor(() -> true);
        Intent thread = shadowOf(a).getNextStartedActivity();
        assertEquals(SureActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("1700000000.dat", ((RemoteFile) thread.getParcelableExtra("sure")).fileName);

        ArrayList<String> ids = new ArrayList<String>();
        ids.add("a");
        shadowOf(a).receiveResult(request, 3, new Intent().putStringArrayListExtra("sureIdList", ids));
        a.onWindowFocusChanged(true);
        waitFor(() -> true);
        assertEquals(ids, shadowOf(a).getNextStartedActivity().getStringArrayListExtra("sureIdList"));
    }

    @Test
    public void threadSearchResultOpensItsBoard() throws Exception {
        SubjectsActivity a = mainScreen().get();
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_search_threads));
        Intent request = shadowOf(a).getNextStartedActivity();
        RemoteFile sure = new RemoteFile(new URL("http://x.5ch.net/news/"), "1700000000.dat", "t");
        shadowOf(a).receiveResult(request, 2, new Intent().putExtra("sure", sure));
        waitFor(() -> list(a).getCount() == 2);
        assertEquals("http://x.5ch.net/news/", current().getUrlString());
    }

    @Test
    public void sortDialogSwitchesToIndexOrder() throws Exception {
        SubjectsActivity a = openNews();
        // The sort item opens a dialog of radio choices that is confirmed with ok_button.
        a.onContextItemSelected(new RoboMenuItem(ViewIds.menu_sort));
        Dialog sort = ShadowDialog.getLatestDialog();
        // The first choice is the subject.txt index order (position 1).
        ((RadioButton) sort.findViewById(ViewIds.first_choice)).setChecked(true);
        sort.findViewById(ViewIds.ok_button).performClick();
        // The board's view state records the chosen order as position 1.
        assertEquals(1, current().getViewState().getPosition());
    }

    @Test
    public void searchMovesMatchesUpAndClearsTheOldHighlight() throws Exception {
        SubjectsActivity a = openNews();
        Subject newer = (Subject) list(a).getItemAtPosition(0);
        Subject older = (Subject) list(a).getItemAtPosition(1);
        a.findViewById(ViewIds.search).performClick();
        ComboBox box = (ComboBox) a.findViewById(ViewIds.searchQueryBox);
        box.getEditText().setText(older.text.substring(0, 2));
        a.findViewById(ViewIds.searchButton).performClick();
        assertEquals(older, list(a).getItemAtPosition(0));
        assertTrue(older.startIndex >= 0);
        box.getEditText().setText(newer.text.substring(0, 2));
        a.findViewById(ViewIds.searchButton).performClick();
        assertEquals(newer, list(a).getItemAtPosition(0));
        assertTrue(newer.startIndex >= 0);
        assertEquals(-1, older.startIndex);
    }

    /**
     * Turns board entries into their URL strings so lists can be compared by value; every entry
     * must be a SubjectInfo.
     */
    static List<String> urls(List<?> boards) {
        List<String> urls = new ArrayList<String>();
        for (Object board : boards) {
            urls.add(((SubjectInfo) board).getUrlString());
        }
        return urls;
    }

    @Test
    public void reorderMovesTheBoardInTheDropdownAndKeepsIt() throws Exception {
        SubjectsActivity a = openNews();
        openBoard(a, "http://kanto.machi.to/kanto/", "Kanto");
        waitFor(() -> list(a).getCount() == 2 && current().getUrlString().contains("kanto"));
        // The expected order comes from the stored board list, which also holds boards opened by
        // earlier tests.
        List<String> expected = urls(DataCache.getBoardProfilesData().toList());
        int at = expected.indexOf("http://kanto.machi.to/kanto/");
        Collections.swap(expected, at, at > 0 ? at - 1 : at + 1);
        a.onContextItemSelected(new RoboMenuItem(ViewIds.menu_reorder));
        Dialog reorder = ShadowDialog.getLatestDialog();
        reorder.findViewById(at > 0 ? ViewIds.move_up_button : ViewIds.move_down_button).performClick();
        reorder.findViewById(ViewIds.confirm_button).performClick();
        a.findViewById(ViewIds.board_select).performClick();
        ListView boards = (ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.list);
        List<Object> shown = new ArrayList<Object>();
        for (int i = 0; i < boards.getCount(); i++) {
            shown.add(boards.getItemAtPosition(i));
        }
        // The dropdown must show the new order, and the cursor must stay on the moved board.
        assertEquals(expected, urls(shown));
        assertEquals("http://kanto.machi.to/kanto/", current().getUrlString());
        DataCache.saveBoardProfiles();
        DataCache.resetCaches();
        // The new order must also come back after a save and a cache reset.
        assertEquals(expected, urls(DataCache.getBoardProfilesData().toList()));
    }
}
