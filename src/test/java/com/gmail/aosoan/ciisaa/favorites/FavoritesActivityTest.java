/*
 * Drives the favorites tree screen through Robolectric, opened from a main screen that each test
 * starts first. favoritesIntent opens a board, adds it to the favorites and captures the intent of
 * the favorites button. openWithThreads clears the tree before that step and puts the given
 * threads into folder "f" and the thread store before the screen is built, so the screen starts
 * with the board and those threads. A test reads a pick from the result: code 1 with a "board"
 * extra, 2 with a "sure" thread, 3 with a "sureIdList" of thread ids. Other tests check update
 * checks, cancels, error lists, folder edits, moves, reordering, saving and a board's new URL.
 */
package com.gmail.aosoan.ciisaa.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.os.Looper;
import android.widget.ListView;

import com.gmail.aosoan.colortheme.pref.AppSettings;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.subjects.SubjectsActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;

import app.base.ViewIds;
import app.cache.DataCache;
import app.dialog.HtmlDialog;
import app.dialog.ListDialog;
import prefs.PrefsStore;
import app.base.TestScreens;

/**
 * The favorites tree, opened from the main screen's favorites button, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest extends TestScreens {
    /**
     * Set before each test; favoritesIntent and openWithThreads use it as the screen that hosts
     * the board.
     */
    private SubjectsActivity subjects;

    /** Every test starts the program first (this also sets up the sites that the threads need). */
    @Before
    public void startApp() {
        subjects = mainScreen().get();
    }

    /** Opens a board on the main screen, adds it to the favorites and opens the favorites. */
    static FavoritesActivity openWithBoard(SubjectsActivity a) throws Exception {
        return Robolectric.buildActivity(FavoritesActivity.class, favoritesIntent(a)).setup().get();
    }

    static Intent favoritesIntent(SubjectsActivity a) throws Exception {
        openBoard(a, "http://x.5ch.net/news/", "News");
        ListView subjects = list(a);
        // The board must have listed its two threads before it can be added as a favorite.
        waitFor(() -> subjects.getCount() == 2);
        // Adds the open board to the favorites, which gives the board row the tests look up by
        // KIND_SUBJECT.
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_add_favorite));
        a.findViewById(ViewIds.favorites).performClick();
        Intent favorites = shadowOf(a).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), favorites.getComponent().getClassName());
        return favorites;
    }

    /** Starts the app, opens the board and the favorites screen, with the given threads in folder "f" (none: no folder). */
    ActivityController<FavoritesActivity> openWithThreads(ThreadItem... threads) throws Exception {
        // The tree is cleared before favoritesIntent, so it keeps the board added there and loses
        // everything else.
        RootFolder root = DataCache.getFavorites();
        root.clear();
        Intent favorites = favoritesIntent(subjects);
        // Folder "f" is created only when threads are given, so openWithThreads() with no
        // arguments leaves no folder.
        if (threads.length > 0) {
            root.addFolder("f");
        }
        for (ThreadItem t : threads) {
            root.addMember(t, "f");
        }
        // The program keeps a favorite thread in the thread store too (favorites.json names it by id).
        DataCache.getSureProfiles().replaceThreads(new ArrayList(), Arrays.asList(threads));
        // Built after the tree and the store are filled, so the screen shows them from its first
        // layout.
        return Robolectric.buildActivity(FavoritesActivity.class, favorites).setup();
    }

    static ThreadItem thread(String board, String key, int lastResNo) throws Exception {
        // The key also serves as the title, and lastResNo is passed for both post counts.
        return new ThreadItem(new URL("http://x.5ch.net/" + board + "/"), key, key, lastResNo, lastResNo, 0, 0, 0);
    }

    static void contextItem(FavoritesActivity a, int id, int position) {
        a.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        // Runs the tasks queued on the main looper, so dialogs and list updates from the action
        // are in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the row's toString, which for folder rows is the folder name; returns -1
            // when nothing matches.
            if (name.equals(list.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Types a name into the open folder name dialog and presses OK. */
    static Dialog enterName(String name) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(ViewIds.input_text)).setText(name);
        d.findViewById(ViewIds.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the dialog, so a caller can check it stayed open after a refused name.
        return d;
    }

    static int indexOfKind(ListView list, int kind) {
        for (int i = 0; i < list.getCount(); i++) {
            // Returns the first row of the given kind, or -1 when none is listed.
            if (((FavoriteNode) list.getItemAtPosition(i)).kind == kind) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void tappingAFavoriteBoardHandsItBack() throws Exception {
        FavoritesActivity a = openWithBoard(subjects);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        int board = indexOfKind(list, FavoriteNode.KIND_SUBJECT);
        assertTrue(board >= 0);
        shadowOf(list).performItemClick(board);
        assertTrue(a.isFinishing());
        // Result code 1 means a board was picked.
        assertEquals(1, shadowOf(a).getResultCode());
        SubjectInfo picked = shadowOf(a).getResultIntent().getParcelableExtra("board");
        assertEquals("http://x.5ch.net/news/", picked.getUrlString());
    }

    @Test
    public void tappingAFavoriteThreadHandsItBack() throws Exception {
        ThreadItem t = thread("news", "1700000000", 1);
        FavoritesActivity a = openWithThreads(t).get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Thread rows stay hidden until their folder is expanded.
        assertEquals(-1, indexOfKind(list, FavoriteNode.KIND_MEMBER));
        shadowOf(list).performItemClick(rowOf(list, "f"));
        int row = indexOfKind(list, FavoriteNode.KIND_MEMBER);
        assertTrue(row >= 0);
        shadowOf(list).performItemClick(row);
        assertTrue(a.isFinishing());
        // Result code 2 carries the picked thread as the "sure" extra.
        assertEquals(2, shadowOf(a).getResultCode());
        RemoteFile picked = shadowOf(a).getResultIntent().getParcelableExtra("sure");
        assertEquals(t.getBaseName(), picked.getBaseName());
    }

    /** A checked folder is checked: a thread with new posts is marked, a thread gone from subject.txt is flagged. */
    @Test
    public void checkForUpdatesFlagsThreadsAndSelectsMarked() throws Exception {
        ThreadItem updated = thread("news", "1700000000", 1);
        ThreadItem same = thread("news", "1700000100", 3);
        ThreadItem dropped = thread("news", "1600000000", 5);
        FavoritesActivity a = openWithThreads(updated, same, dropped).get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        Button upload = (Button) a.findViewById(ViewIds.upload_button);
        // The upload button stays disabled until some folder is checked.
        assertFalse(upload.isEnabled());
        contextItem(a, ViewIds.menu_check, rowOf(list, "f"));
        assertTrue(upload.isEnabled());
        upload.performClick();
        // The check is done once the dropped thread has bit 0x10 and the button is enabled again.
        waitFor(() -> (dropped.getFlags() & 0x10) != 0 && upload.isEnabled());
        assertEquals(8, updated.getFlags() & 8);
        // 0x18 is 8 | 0x10, so the unchanged thread has neither bit.
        assertEquals(0, same.getFlags() & 0x18);
        a.findViewById(ViewIds.select_marked_button).performClick();
        // Selecting the marked threads returns code 3 with the ids of those marked by bit 8, here
        // only updated.
        assertEquals(3, shadowOf(a).getResultCode());
        assertEquals(Arrays.asList(updated.getId()),
                shadowOf(a).getResultIntent().getStringArrayListExtra("sureIdList"));
    }

    @Test
    public void selectAllReturnsEveryThreadOfTheFolder() throws Exception {
        ThreadItem one = thread("news", "1700000000", 1);
        ThreadItem two = thread("news", "1700000100", 3);
        FavoritesActivity a = openWithThreads(one, two).get();
        contextItem(a, ViewIds.menu_select_all, rowOf((ListView) a.findViewById(android.R.id.list), "f"));
        assertEquals(3, shadowOf(a).getResultCode());
        // The ids come back in folder order.
        assertEquals(Arrays.asList(one.getId(), two.getId()),
                shadowOf(a).getResultIntent().getStringArrayListExtra("sureIdList"));
    }

    /** A new folder is saved on pause and is read back from favorites.json after a restart. */
    @Test
    public void theTreeIsSavedOnPauseAndReadBack() throws Exception {
        ActivityController<FavoritesActivity> c = openWithThreads();
        FavoritesActivity a = c.get();
        shadowOf(a).clickMenuItem(ViewIds.menu_new_folder);
        enterName("keep");
        ListView list = (ListView) a.findViewById(android.R.id.list);
        assertTrue(rowOf(list, "keep") >= 0);
        // Pausing saves the tree; after the caches are reset, a new screen built without an intent
        // reads it back.
        c.pause();
        DataCache.resetCaches();
        FavoritesActivity again = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        assertTrue(rowOf((ListView) again.findViewById(android.R.id.list), "keep") >= 0);
    }

    @Test
    public void renameRefusesAnEmptyOrDuplicateName() throws Exception {
        FavoritesActivity a = openWithThreads(thread("news", "1700000000", 1)).get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        shadowOf(a).clickMenuItem(ViewIds.menu_new_folder);
        enterName("g");
        contextItem(a, ViewIds.menu_rename, rowOf(list, "f"));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(ViewIds.input_text)).setText("");
        assertFalse(d.findViewById(ViewIds.ok_button).isEnabled());
        // A duplicate name is refused: the dialog stays open and "f" keeps its name, so the next
        // enterName still types into this dialog.
        enterName("g");
        assertTrue(d.isShowing());
        assertTrue(rowOf(list, "f") >= 0);
        enterName("h");
        assertTrue(rowOf(list, "h") >= 0);
        assertEquals(-1, rowOf(list, "f"));
    }

    /** A folder with children asks first; OK deletes it with its threads. An empty folder goes at once. */
    @Test
    public void deletingAFolderWithChildrenAsksFirst() throws Exception {
        FavoritesActivity a = openWithThreads(thread("news", "1700000000", 1)).get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        shadowOf(a).clickMenuItem(ViewIds.menu_new_folder);
        enterName("empty");
        // The new folder has no children, so it is deleted without a dialog.
        contextItem(a, ViewIds.menu_delete, rowOf(list, "empty"));
        assertEquals(-1, rowOf(list, "empty"));
        contextItem(a, ViewIds.menu_delete, rowOf(list, "f"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Until OK is pressed, the folder is still listed.
        assertTrue(rowOf(list, "f") >= 0);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, rowOf(list, "f"));
        assertEquals(-1, indexOfKind(list, FavoriteNode.KIND_MEMBER));
    }

    /** With the setting on, each updated thread is then downloaded (the folder's context menu). */
    @Test
    public void updatedThreadsAreDownloadedWhenTheSettingSaysSo() throws Exception {
        // The settings keep the preferences of the first test's application.
        Field field = AppSettings.class.getDeclaredField("preferences");
        // The static field is read through reflection, and the finally block removes the key again
        // so later tests start without it.
        field.setAccessible(true);
        SharedPreferences prefs = (SharedPreferences) field.get(null);
        try {
            prefs.edit().putBoolean("notify", true).commit();
            ThreadItem updated = thread("news", "1700000000", 1);
            FavoritesActivity a = openWithThreads(updated).get();
            contextItem(a, ViewIds.menu_upload_folder, rowOf((ListView) a.findViewById(android.R.id.list), "f"));
            // A log file larger than zero shows the updated thread was downloaded.
            waitFor(() -> DataCache.getCacheForThread(updated).getResFileSize(updated) > 0);
        } finally {
            prefs.edit().remove("notify").commit();
        }
    }

    /** Two boards that fail give one error list dialog. */
    @Test
    public void checkErrorsAreCollectedInOneDialog() throws Exception {
        FavoritesActivity a = openWithThreads(thread("gone1", "1700000000", 1), thread("gone2", "1700000000", 1)).get();
        contextItem(a, ViewIds.menu_upload_folder, rowOf((ListView) a.findViewById(android.R.id.list), "f"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ListDialog
                && a.findViewById(ViewIds.progress).getVisibility() != View.VISIBLE);
        int lists = 0;
        // Counts every ListDialog shown during the test; two failed boards must still give only
        // one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            lists += d instanceof ListDialog ? 1 : 0;
        }
        assertEquals(1, lists);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertEquals(2, ((ListView) first.findViewById(ViewIds.LIST_VIEW)).getCount());
        // OK closes it: the next failed check opens a new list (the activity forgot the old one).
        first.findViewById(ViewIds.OK_BUTTON).performClick();
        contextItem(a, ViewIds.menu_upload_folder, rowOf((ListView) a.findViewById(android.R.id.list), "f"));
        // The old dialog was closed, so the failed check must open a new one rather than reuse it.
        waitFor(() -> ShadowDialog.getLatestDialog() != first
                && a.findViewById(ViewIds.progress).getVisibility() != View.VISIBLE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ListDialog);
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.LIST_VIEW)).getCount());
    }

    @Test
    public void movesAThreadToAnotherFolder() throws Exception {
        FavoritesActivity a = openWithThreads(thread("news", "1700000000", 1)).get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        shadowOf(a).clickMenuItem(ViewIds.menu_new_folder);
        enterName("g");
        // Expands "f" so its thread row is listed for the move.
        shadowOf(list).performItemClick(rowOf(list, "f"));
        contextItem(a, ViewIds.menu_move, indexOfKind(list, FavoriteNode.KIND_MEMBER));
        // The move dialog lists folder names; picking "g" moves the thread there.
        ListView names = (ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.list);
        shadowOf(names).performItemClick(rowOf(names, "g"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DataCache.getFavorites().findFolder("f").size());
        assertEquals(1, DataCache.getFavorites().findFolder("g").size());
    }

    /** The folder picker (edit): ticked threads are moved to the folder picked under "move checked", or deleted by OK. */
    @Test
    public void folderPickerMovesOrDeletesTheCheckedThreads() throws Exception {
        ThreadItem one = thread("news", "1700000000", 1);
        FavoritesActivity a = openWithThreads(one, thread("news", "1700000100", 3)).get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        shadowOf(a).clickMenuItem(ViewIds.menu_new_folder);
        enterName("g");
        shadowOf(list).performItemClick(rowOf(list, "f"));
        // Ticks the first thread in the picker; the new-folder button then opens the folder list
        // for moving the ticked ones.
        Dialog d = tickInPicker(a, indexOfKind(list, FavoriteNode.KIND_MEMBER));
        d.findViewById(ViewIds.pickerNewButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView names = (ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.list);
        shadowOf(names).performItemClick(rowOf(names, "g"));
        shadowOf(Looper.getMainLooper()).idle();
        // One of the two threads stays in "f", and the ticked one is the only child of "g".
        assertEquals(1, DataCache.getFavorites().findFolder("f").size());
        assertEquals(one, ((MemberNode) DataCache.getFavorites().findFolder("g").getChild(0)).member);
        // The picker now ticks the remaining thread, and OK deletes it, leaving "f" empty.
        tickInPicker(a, indexOfKind(list, FavoriteNode.KIND_MEMBER)).findViewById(ViewIds.pickerOkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DataCache.getFavorites().findFolder("f").size());
    }

    /** The progress button cancels a running check: the thread is not flagged when the board answers. */
    @Test
    public void theProgressButtonCancelsACheck() throws Exception {
        ThreadItem updated = thread("news", "1700000000", 1);
        FavoritesActivity a = openWithThreads(updated).get();
        View progress = a.findViewById(ViewIds.progress);
        // Holds the board's subject.txt answer, so the check is still running when the progress
        // button is pressed.
        server.hold("x.5ch.net/news/subject.txt");
        try {
            contextItem(a, ViewIds.menu_upload_folder, rowOf((ListView) a.findViewById(android.R.id.list), "f"));
            waitFor(() -> progress.getVisibility() == View.VISIBLE);
            progress.performClick();
        } finally {
            // Releasing the hold in finally keeps later requests from hanging if the clicks fail.
            server.release();
        }
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        // The canceled task may still be winding down: give it time to flag the thread if it would.
        Thread.sleep(1000);
        // Bit 8 stays clear, so the canceled check did not mark the thread.
        assertEquals(0, updated.getFlags() & 8);
    }

    /** An unchecked folder is left out of the update check. */
    @Test
    public void anUncheckedFolderIsNotChecked() throws Exception {
        ThreadItem inF = thread("news", "1700000000", 1);
        ThreadItem inG = thread("news", "1700000100", 1);
        FavoritesActivity a = openWithThreads(inF).get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        shadowOf(a).clickMenuItem(ViewIds.menu_new_folder);
        enterName("g");
        // Adds the thread straight into the tree after the screen is built, so only "g" holds it.
        DataCache.getFavorites().addMember(inG, "g");
        contextItem(a, ViewIds.menu_check, rowOf(list, "f"));
        contextItem(a, ViewIds.menu_check, rowOf(list, "g"));
        // Checking and then unchecking "g" leaves only "f" in the check.
        contextItem(a, ViewIds.menu_uncheck, rowOf(list, "g"));
        Button upload = (Button) a.findViewById(ViewIds.upload_button);
        upload.performClick();
        waitFor(() -> (inF.getFlags() & 8) != 0 && upload.isEnabled());
        // The thread in "g" is not marked, which shows its folder was not checked.
        assertEquals(0, inG.getFlags() & 8);
    }

    @Test
    public void reorderMovesAThreadDown() throws Exception {
        ThreadItem one = thread("news", "1700000000", 1);
        ThreadItem two = thread("news", "1700000100", 3);
        FavoritesActivity a = openWithThreads(one, two).get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(rowOf(list, "f"));
        // The first thread row holds "one"; moving it down and confirming swaps the two threads.
        contextItem(a, ViewIds.menu_reorder, indexOfKind(list, FavoriteNode.KIND_MEMBER));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(ViewIds.move_down_button).performClick();
        d.findViewById(ViewIds.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FolderNode f = DataCache.getFavorites().findFolder("f");
        assertEquals(two, ((MemberNode) f.getChild(0)).member);
        assertEquals(one, ((MemberNode) f.getChild(1)).member);
        // The screen's rows show the new order too, with "two" right below the folder.
        assertEquals(two, ((MemberNode) list.getItemAtPosition(rowOf(list, "f") + 1)).member);
    }

    @Test
    public void helpShowsTheFavoritesPage() throws Exception {
        FavoritesActivity a = openWithThreads().get();
        shadowOf(a).clickMenuItem(ViewIds.menu_help);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof HtmlDialog && d.isShowing());
        String text = ((android.widget.TextView) d.findViewById(ViewIds.TEXT_VIEW)).getText().toString();
        assertTrue(text, text.startsWith("Favorites"));
    }

    /** A check that meets a moved board (404, then the 5ch redirect) stores the board's new URL. */
    @Test
    public void aMovedBoardGetsItsNewUrlEverywhere() throws Exception {
        ThreadItem moved = thread("tech", "1700000200", 1);
        FavoritesActivity a = openWithThreads(moved).get();
        contextItem(a, ViewIds.menu_upload_folder, rowOf((ListView) a.findViewById(android.R.id.list), "f"));
        // Waits on the thread object itself; the reset below then shows the new URL was also saved
        // to the thread store and the favorites.
        waitFor(() -> moved.getUrlString().equals("http://y.5ch.net/tech/"));
        DataCache.resetCaches();
        ThreadItem stored = DataCache.getSureProfiles().findThread(moved.getId());
        assertEquals("http://y.5ch.net/tech/", stored.getUrlString());
        MemberNode member = (MemberNode) DataCache.getFavorites().findFolder("f").getChild(0);
        assertEquals("http://y.5ch.net/tech/", member.member.getUrlString());
    }

    /** Deleting a favorite thread deletes its log, unless the thread is open in the thread view. */
    @Test
    public void deletingAThreadDeletesItsLogUnlessItIsOpen() throws Exception {
        ThreadItem closed = thread("news", "1700000000", 1);
        ThreadItem open = thread("news", "1700000100", 3);
        FavoritesActivity a = openWithThreads(closed, open).get();
        // Puts "open" in the first list, which the test treats as the threads open in the thread
        // view, and "closed" in the second.
        DataCache.getSureProfiles().replaceThreads(Arrays.asList(open), Arrays.asList(closed));
        for (ThreadItem t : new ThreadItem[] {closed, open}) {
            File log = File.createTempFile("dat", null, new File(DataCache.getTempDir()));
            // Copies a log from the stub data into a temporary file, which saveResFile then stores
            // as the thread's log.
            Files.copy(new File("stubs/data/x.5ch.net/news/dat/" + t.fileName).toPath(), log.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            DataCache.getCacheForThread(t).saveResFile(t, log.getPath(), new PrefsStore());
            assertTrue(DataCache.getCacheForThread(t).getResFileSize(t) > 0);
        }
        ListView list = (ListView) a.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(rowOf(list, "f"));
        contextItem(a, ViewIds.menu_delete, indexOfKind(list, FavoriteNode.KIND_MEMBER));
        // After the first delete removes "closed", "open" moves up to the same row, so the same
        // lookup deletes it.
        contextItem(a, ViewIds.menu_delete, indexOfKind(list, FavoriteNode.KIND_MEMBER));
        assertEquals(-1, indexOfKind(list, FavoriteNode.KIND_MEMBER));
        assertEquals(0, DataCache.getCacheForThread(closed).getResFileSize(closed));
        // The log of the open thread is kept, while that of the closed one is gone.
        assertTrue(DataCache.getCacheForThread(open).getResFileSize(open) > 0);
    }

    /** Opens the folder picker on a thread row and ticks the first thread of its folder. */
    static Dialog tickInPicker(FavoritesActivity a, int row) {
        contextItem(a, ViewIds.menu_edit, row);
        Dialog d = ShadowDialog.getLatestDialog();
        // Row 0 of the check list is the first thread of the folder.
        shadowOf((ListView) d.findViewById(ViewIds.CHECK_LIST_VIEW)).performItemClick(0);
        return d;
    }
}
