/*
 * Drives the board directory screen through Robolectric, the same way the main screen opens it.
 * open() selects the board-lists menu item on the main screen, captures the intent that item
 * starts and builds the directory from it. It keeps the main screen and that intent in static
 * fields, so a test can later hand a picked board back through receiveResult. The helpers click
 * views, type into the newest dialog and pick row context items by position. Each test starts from
 * FreshStart.reset and ends with DataCache.resetCaches, so lists and stores written by one test
 * never reach the next.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gmail.aosoan.ciisaa.favorites.FolderNode;
import com.gmail.aosoan.ciisaa.favorites.MemberNode;
import com.gmail.aosoan.ciisaa.favorites.RootFolder;
import com.gmail.aosoan.ciisaa.favorites.SubjectItem;
import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.subjects.SubjectsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.base.FreshStart;
import app.base.ResourceIds;
import app.base.StringIds;
import app.base.TestScreens;
import app.base.ThemeIds;
import app.base.ViewIds;
import app.cache.DataCache;

/**
 * The board directory, opened from the main screen, against the stub board server.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardListsActivityTest extends TestScreens {
    @Before
    public void freshStart() {
        FreshStart.reset();
    }

    @After
    public void dropStores() {
        // The site list (and its selected site) is static; the next test starts from a new one.
        DataCache.resetCaches();
    }

    /**
     * Uses commit rather than apply, so the value is written synchronously and the activity built
     * next reads it on its first load.
     */
    static void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(key, value).commit();
    }

    /** Chooses a site in the category picker (dialog 3), opened from the category label. */
    static void chooseSite(BoardListsActivity a, int index) {
        // Clicking the category label opens the site picker, which then is the latest dialog; the
        // index is the picker row, so 0 is the first site.
        a.findViewById(ViewIds.black_list_category_name).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView sites = (ListView) picker.findViewById(ViewIds.list);
        shadowOf(sites).performItemClick(index);
        idle();
    }

    /**
     * Set by open() and read by the tests that feed a pick back to the main screen, so open() must
     * run before those calls.
     */
    static SubjectsActivity subjects;
    static Intent request;

    static BoardListsActivity open() {
        subjects = mainScreen().get();
        subjects.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_board_lists));
        // The main screen does not start the directory itself under Robolectric; the recorded
        // intent is replayed below to build it.
        request = shadowOf(subjects).getNextStartedActivity();
        // setup() runs create, start and resume, so the list is laid out and its first load has
        // begun when this returns.
        return Robolectric.buildActivity(BoardListsActivity.class, request).setup().get();
    }

    /**
     * Returns the first row whose node type matches, or -1 when none does; the tests look up type
     * 2 for the row that appears once a category is expanded.
     */
    static int indexOfType(ListView list, int type) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((ListNode) list.getItemAtPosition(i)).type == type) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void downloadsTheMenuAndHandsBackAPickedBoard() throws Exception {
        BoardListsActivity a = open();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // A never-loaded list loads by itself: two categories.
        waitFor(() -> list.getCount() == 2);
        // Before any category is expanded, only category rows are listed.
        assertEquals(-1, indexOfType(list, 2));
        // Expanding the first category shows its board.
        shadowOf(list).performItemClick(0);
        // The expanded category's single board is inserted directly below it, at row 1.
        int board = indexOfType(list, 2);
        assertEquals(1, board);
        shadowOf(list).performItemClick(board);
        // Picking a board finishes the screen with RESULT_OK and the board as the "board" extra.
        assertTrue(a.isFinishing());
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        SubjectInfo picked = shadow.getResultIntent().getParcelableExtra("board");
        assertEquals("http://x.5ch.net/news/", picked.getUrlString());
    }

    @Test
    public void choosesSiteTwoAndLoadsItsListFromTheDefaultAddress() throws Exception {
        BoardListsActivity a = open();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 2);
        // Picker row 1 is the second site; its list replaces the first one and holds one category.
        chooseSite(a, 1);
        waitFor(() -> list.getCount() == 1);
        // Expands the only category, then picks row 1, the board shown beneath it.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        SubjectInfo picked = shadowOf(a).getResultIntent().getParcelableExtra("board");
        assertEquals("http://kanto.machi.to/kanto/", picked.getUrlString());
    }

    @Test
    public void aFailedDownloadShowsItsError() throws Exception {
        // Set before open() so the automatic first load already uses the missing page.
        setPref("board_list_url", "http://menu.5ch.net/missing.html");
        BoardListsActivity a = open();
        String expected = a.getString(StringIds.black_list_dialog_status_message);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = (TextView)
                ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Compared by prefix, because the dialog may add error detail after the status text.
        assertTrue(message.getText().toString().startsWith(expected));
        // A failed load leaves the list empty.
        assertEquals(0, ((ListView) a.findViewById(android.R.id.list)).getCount());
    }

    /** Picks an item of the row context menu (local categories only). */
    static void contextItem(BoardListsActivity a, int id, int position) {
        // The handler reads the row from AdapterContextMenuInfo, so the menu item carries a fake
        // info with only the position set; the view is null and the id 0.
        a.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        idle();
    }

    /**
     * Always writes into the newest dialog, so it must be called while the dialog that holds
     * editId is on top.
     */
    static void enter(int editId, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(editId)).setText(text);
    }

    static void click(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    /**
     * Category rows hold a BoardList2 and board rows a SubjectInfo; a row holding anything else
     * fails the cast.
     */
    static String nameAt(ListView list, int position) {
        Object value = ((ListNode) list.getItemAtPosition(position)).getValue();
        return value instanceof BoardList2 ? ((BoardList2) value).getName() : ((SubjectInfo) value).getName();
    }

    @Test
    public void editsLocalCategoriesAndTheirBoards() throws Exception {
        BoardListsActivity a = openLocalSite();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // A fresh start leaves the local site with no categories.
        assertEquals(0, list.getCount());
        // Add a category, then rename it.
        addCategory(a, "Mine");
        assertEquals("Mine", nameAt(list, 0));
        contextItem(a, ViewIds.black_list_rename_category, 0);
        enter(ViewIds.input_text, "Games");
        click(ViewIds.ok_button);
        assertEquals("Games", nameAt(list, 0));
        // Add a board: a URL of another site is refused, one of this site is taken.
        contextItem(a, ViewIds.black_list_add_board, 0);
        enter(ViewIds.boardNameEdit, "Game");
        enter(ViewIds.boardUrlEdit, "http://x.5ch.net/news/");
        // The refused URL shows a toast and adds nothing; the board dialog stays open, which is
        // why the URL field can be retyped just below.
        click(ViewIds.okButton);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(ResourceIds.unsupportedUrl)));
        assertEquals(1, list.getCount());
        enter(ViewIds.boardUrlEdit, "http://jbbs.shitaraba.net/game/12345");
        click(ViewIds.okButton);
        assertEquals(2, list.getCount());
        // The address is stored with a trailing slash added: ".../game/12345" becomes
        // ".../game/12345/".
        assertEquals("http://jbbs.shitaraba.net/game/12345/",
                ((SubjectInfo) ((ListNode) list.getItemAtPosition(1)).getValue()).getUrlString());
        // A second category is moved up to the top.
        addCategory(a, "Z");
        // Rows are Games (0), its board (1) and Z (2), so position 2 is the new category.
        contextItem(a, ViewIds.black_list_reorder_categories, 2);
        click(ViewIds.move_up_button);
        click(ViewIds.confirm_button);
        assertEquals("Z", nameAt(list, 0));
        assertEquals("Games", nameAt(list, 1));
        // A category with a board is deleted only after a confirmation.
        contextItem(a, ViewIds.black_list_delete_category, 1);
        assertEquals(3, list.getCount());
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes Games and its board, two of the three rows.
        assertEquals(1, list.getCount());
        // An empty one goes at once.
        contextItem(a, ViewIds.black_list_delete_category, 0);
        assertEquals(0, list.getCount());
    }

    /** The directory, its first menu read, switched to the site of local categories (2). */
    static BoardListsActivity openLocalSite() throws Exception {
        // Waits for the automatic two-category load to finish before switching to picker row 2.
        BoardListsActivity a = open();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 2);
        chooseSite(a, 2);
        return a;
    }

    static void addCategory(BoardListsActivity a, String name) {
        a.findViewById(ViewIds.black_list_add_category).performClick();
        enter(ViewIds.input_text, name);
        click(ViewIds.ok_button);
    }

    /**
     * category is a list row position, not a category index; it only matches the category's index
     * while every category above it is collapsed.
     */
    static void addBoard(BoardListsActivity a, int category, String name, String url) {
        contextItem(a, ViewIds.black_list_add_board, category);
        enter(ViewIds.boardNameEdit, name);
        enter(ViewIds.boardUrlEdit, url);
        click(ViewIds.okButton);
    }

    @Test
    public void editsMovesAndRemovesBoardsOfLocalCategories() throws Exception {
        BoardListsActivity a = openLocalSite();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        for (String name : new String[] { "A", "B" }) {
            addCategory(a, name);
        }
        addBoard(a, 0, "Game", "http://jbbs.shitaraba.net/game/12345/");
        addBoard(a, 0, "Other", "http://jbbs.shitaraba.net/game/67890/");
        // Rows are A, Game, Other and B: A stays expanded after each add, so its boards are listed
        // between A and B.
        assertEquals(4, list.getCount());
        contextItem(a, ViewIds.black_list_edit_board, 1);
        enter(ViewIds.boardNameEdit, "Game2");
        click(ViewIds.okButton);
        assertEquals("Game2", nameAt(list, 1));
        // Row 2 is Other; removing it leaves A, Game2 and B.
        contextItem(a, ViewIds.black_list_remove_board, 2);
        assertEquals(3, list.getCount());
        // Move to B, the only other category; B is expanded to show it.
        contextItem(a, ViewIds.black_list_move_board, 1);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.list)).performItemClick(0);
        idle();
        // After the move the rows are A and B; clicking row 1 expands B, putting Game2 at row 2.
        shadowOf(list).performItemClick(1);
        assertEquals("Game2", nameAt(list, 2));
        // An open board is not removed.
        shadowOf(list).performItemClick(2);
        // Picking Game2 and returning it to the main screen opens it there, which makes it the
        // open board.
        shadowOf(subjects).receiveResult(request, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        idle();
        contextItem(a, ViewIds.black_list_remove_board, 2);
        // Removing the open board is refused with a help toast, and all three rows remain.
        assertEquals(a.getString(StringIds.black_list_help_3), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getCount());
    }

    @Test
    public void aMovedOpenBoardGetsTheListedUrl() throws Exception {
        BoardListsActivity a = open();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 2);
        // The main screen opens news at its old host (older threads there); a reload of the list,
        // which holds news at x.5ch.net, moves it.
        Intent old = new Intent().putExtra("board",
                new SubjectInfo(new java.net.URL("http://y.5ch.net/news/"), "News"));
        // The main screen stores the returned board, so the first board profile holds the old host
        // before the reload.
        shadowOf(subjects).receiveResult(request, Activity.RESULT_OK, old);
        assertEquals("http://y.5ch.net/news/", DataCache.getBoardProfilesData().get(0).getUrlString());
        // The refresh reloads the menu; the open board is then matched to the listed entry and
        // takes its URL.
        a.findViewById(ViewIds.black_list_refresh).performClick();
        waitFor(() -> "http://x.5ch.net/news/".equals(
                DataCache.getBoardProfilesData().get(0).getUrlString()));
    }

    /**
     * A row counts as highlighted when its selection range is non-empty; returns the first such
     * row, or -1.
     */
    static int highlightedRow(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            ListNode node = (ListNode) list.getItemAtPosition(i);
            if (node.selectionStart < node.selectionEnd) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void searchesCategoriesAndBoardsForwardAndBackward() throws Exception {
        BoardListsActivity a = open();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 2);
        // Opens the search bar, whose combo box holds the query typed below.
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.searchres));
        ((com.gmail.aosoan.ciisaa.ui.widget.ComboBox) a.findViewById(ViewIds.searchQueryBox))
                .getEditText().setText("\u30cb\u30e5\u30fc\u30b9");
        // The query matches the category name (row 0) and its board (row 1, shown by expanding
        // the category); forward moves from one match to the other, backward goes back.
        a.findViewById(ViewIds.searchForwardButton).performClick();
        int first = highlightedRow(list);
        a.findViewById(ViewIds.searchForwardButton).performClick();
        int second = highlightedRow(list);
        // The two categories plus the board revealed by the match make three rows.
        assertEquals(3, list.getCount());
        // The two forward steps land on rows 0 and 1 in some order, so their sum is 1.
        assertEquals(1, first + second);
        // The search button steps back, returning to the first highlighted row.
        a.findViewById(ViewIds.searchButton).performClick();
        assertEquals(first, highlightedRow(list));
    }

    @Test
    public void cancelsADownload() throws Exception {
        // A server that takes the connection but never answers keeps the download running.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            setPref("board_list_url", "http://menu.5ch.net:" + silent.getLocalPort() + "/bbsmenu.html");
            BoardListsActivity a = open();
            android.view.View progress = a.findViewById(ViewIds.black_list_progress_button);
            // The progress button is shown only while a download runs; clicking it cancels the
            // download.
            waitFor(() -> progress.getVisibility() == android.view.View.VISIBLE);
            progress.performClick();
            waitFor(() -> progress.getVisibility() == android.view.View.GONE);
            // After a cancel, refresh is enabled again, no error dialog is shown and nothing has
            // been loaded.
            assertTrue(a.findViewById(ViewIds.black_list_refresh).isEnabled());
            assertEquals(null, ShadowDialog.getLatestDialog());
            assertEquals(0, ((ListView) a.findViewById(android.R.id.list)).getCount());
        }
    }

    @Test
    public void anEditedOpenBoardReachesTheMainScreenAndTheStores() throws Exception {
        BoardListsActivity a = openLocalSite();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        addCategory(a, "A");
        addBoard(a, 0, "Game", "http://jbbs.shitaraba.net/game/12345/");
        // The main screen opens the board; a rename with a new URL then reaches it.
        shadowOf(list).performItemClick(1);
        shadowOf(subjects).receiveResult(request, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        idle();
        // A thread of the board sits in the thread store and, with the board, in a favorites folder.
        ThreadItem t = new ThreadItem(new java.net.URL("http://jbbs.shitaraba.net/game/12345/"), "1700000000", "t", 1, 1, 0, 0, 0);
        // The thread goes into the thread store with an empty first list; the favorites entries
        // added next refer to it.
        DataCache.getSureProfiles().replaceThreads(new java.util.ArrayList(), java.util.Arrays.asList(t));
        RootFolder root = DataCache.getFavorites();
        root.addFolder("f");
        // The first board profile is the board the main screen just opened.
        root.addSubject(DataCache.getBoardProfilesData().get(0), "f");
        root.addMember(t, "f");
        DataCache.saveFavorites();
        contextItem(a, ViewIds.black_list_edit_board, 1);
        enter(ViewIds.boardNameEdit, "Game2");
        enter(ViewIds.boardUrlEdit, "http://jbbs.shitaraba.net/game/67890/");
        click(ViewIds.okButton);
        // The main screen's board label ends with the new name at once, without a restart.
        assertTrue(((TextView) subjects.findViewById(ViewIds.board_select)).getText().toString().endsWith("Game2"));
        // Drops the cached objects, so the checks below read what was saved to the stores.
        DataCache.resetCaches();
        SubjectInfo stored = DataCache.getBoardProfilesData().get(0);
        assertEquals("Game2", stored.getName());
        assertEquals("http://jbbs.shitaraba.net/game/67890/", stored.getUrlString());
        ThreadItem storedThread = (ThreadItem) DataCache.getSureProfiles().getItems().get(0);
        assertEquals("http://jbbs.shitaraba.net/game/67890/", storedThread.getUrlString());
        FolderNode f = DataCache.getFavorites().findFolder("f");
        assertEquals("http://jbbs.shitaraba.net/game/67890/", ((SubjectItem) f.getChild(0)).subject.getUrlString());
        assertEquals("http://jbbs.shitaraba.net/game/67890/", ((MemberNode) f.getChild(1)).member.getUrlString());
    }

    @Test
    public void reordersTheBoardsOfALocalCategory() throws Exception {
        BoardListsActivity a = openLocalSite();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        addCategory(a, "A");
        addBoard(a, 0, "One", "http://jbbs.shitaraba.net/game/1/");
        addBoard(a, 0, "Two", "http://jbbs.shitaraba.net/game/2/");
        // Rows are A (0), One (1) and Two (2); moving Two up puts it first.
        contextItem(a, ViewIds.black_list_reorder_boards, 2);
        click(ViewIds.move_up_button);
        click(ViewIds.confirm_button);
        assertEquals("Two", nameAt(list, 1));
        assertEquals("One", nameAt(list, 2));
        // Leaving the site saves its lists; a fresh cache reads the new order.
        chooseSite(a, 0);
        DataCache.resetCaches();
        // The cache is looked up by a board URL of the local site; its first list is category A.
        BoardList2 saved = DataCache.getCacheForUrl(new java.net.URL("http://jbbs.shitaraba.net/game/1/"))
                .getBoardLists().get(0);
        assertEquals("Two", saved.getSubject(0).getName());
    }

    @Test
    public void theOptionsMenuOpensTheHelpPage() throws Exception {
        BoardListsActivity a = open();
        // The test expects this menu item to show the help page as an HtmlDialog.
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.black_list_menu_add_category));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof app.dialog.HtmlDialog && help.isShowing());
        String text = ((TextView) help.findViewById(ViewIds.TEXT_VIEW)).getText().toString();
        assertTrue(text, text.contains("Board lists"));
    }

    @Test
    public void closingAppliesTheBoardListsAnimations() throws Exception {
        BoardListsActivity a = open();
        // finish() sets the enter and exit animations, which the shadow records.
        a.finish();
        assertEquals(ThemeIds.board_lists_enter, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        assertEquals(ThemeIds.board_lists_exit, shadowOf(a).getPendingTransitionExitAnimationResourceId());
    }
}
