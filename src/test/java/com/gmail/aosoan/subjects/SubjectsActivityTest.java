/*
 * Tests the main screen's core flows against the stub board server: loading and sorting a board,
 * following a moved board, load errors, opening threads, read marks, locking, closing, login,
 * reloads, thread removal and board status colours. Its static helpers are shared with
 * SubjectsActivityMenusTest. current() reads the board at the board list's cursor, and rowItem()
 * makes a context item aimed at one row. row(), thread() and readThread() let a test open a
 * thread, let it load and come back to the list. Because the screen's lists persist across tests,
 * tests that change the stub's files restore them and reload in finally.
 */
package com.gmail.aosoan.subjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.main.MainActivity;
import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.SureActivity;
import com.gmail.aosoan.download.sure.ThreadItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.base.ResourceIds;
import app.base.ViewIds;
import app.cache.DataCache;
import app.session.SessionStore;
import app.util.HexBitCodec;
import app.base.TestScreens;

/**
 * The main screen, started as the program starts (MainActivity), against the stub board server.
 */
@RunWith(RobolectricTestRunner.class)
public class SubjectsActivityTest extends TestScreens {
    /**
     * The board shown is the entry at the board list's cursor.
     */
    static ThreadRecord current() {
        SubjectList boards = DataCache.getBoardProfilesData();
        return boards.get(boards.getCursor());
    }

    /** A context menu item on the list row at the given position. */
    static RoboMenuItem rowItem(int id, int position) {
        // The anonymous item returns an AdapterContextMenuInfo with a null view, the given
        // position and id 0. A handler that reads the row position from the menu info therefore
        // sees the chosen row.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void loadsBoardFromNetworkNewestFirst() throws Exception {
        SubjectsActivity a = mainScreen().get();
        openBoard(a, "http://x.5ch.net/news/", "News");
        ListView list = list(a);
        waitFor(() -> list.getCount() == 2);
        Subject first = (Subject) list.getItemAtPosition(0);
        Subject second = (Subject) list.getItemAtPosition(1);
        // Sorted by speed: the newer thread with more posts comes first; both are new rows.
        assertEquals("1700000100.dat", first.name);
        assertEquals("1700000000.dat", second.name);
        // Bit 2 of a row's flags marks it as new, which holds right after the first load.
        assertTrue((first.flags & 2) != 0);
    }

    @Test
    public void movedBoardFollowsTheRedirect() throws Exception {
        SubjectsActivity a = mainScreen().get();
        // The stub answers the tech board at x.5ch.net with a move, and the stored board URL must
        // change to y.5ch.net.
        openBoard(a, "http://x.5ch.net/tech/", "Tech");
        ListView list = list(a);
        waitFor(() -> list.getCount() > 0);
        assertEquals("http://y.5ch.net/tech/", current().getUrlString());
    }

    @Test
    public void failedLoadShowsItsError() throws Exception {
        SubjectsActivity a = mainScreen().get();
        // A board the stub does not have ends with an error dialog and an empty list.
        openBoard(a, "http://kanto.machi.to/nosuch/", "None");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(0, list(a).getCount());
    }

    @Test
    public void tappingARowOpensTheThread() throws Exception {
        SubjectsActivity a = mainScreen().get();
        openBoard(a, "http://x.5ch.net/news/", "News");
        ListView list = list(a);
        waitFor(() -> list.getCount() == 2);
        // Tapping row 0 starts SureActivity with a "sure" extra naming that thread's file and
        // board.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SureActivity.class.getName(), intent.getComponent().getClassName());
        RemoteFile sure = intent.getParcelableExtra("sure");
        assertEquals("1700000100.dat", sure.fileName);
        assertEquals("http://x.5ch.net/news/", sure.getUrlString());
    }

    @Test
    public void markReadIsStoredAndUnreadClearsIt() throws Exception {
        SubjectsActivity a = mainScreen().get();
        openBoard(a, "http://x.5ch.net/news/", "News");
        ListView list = list(a);
        waitFor(() -> list.getCount() == 2);
        Subject row = (Subject) list.getItemAtPosition(0);
        // Marking the row read stores its timestamp among the board's read numbers; marking it
        // unread leaves that list empty.
        a.onContextItemSelected(rowItem(ViewIds.menu_mark_read, 0));
        List<Long> read = new ArrayList<Long>();
        DataCache.getCacheForSubject(current()).readSureNos(current(), read);
        assertTrue(read.contains(row.timestamp));
        a.onContextItemSelected(rowItem(ViewIds.menu_mark_unread, 0));
        read.clear();
        DataCache.getCacheForSubject(current()).readSureNos(current(), read);
        assertTrue(read.isEmpty());
    }

    @Test
    public void lockingABoardDisablesClose() throws Exception {
        SubjectsActivity a = mainScreen().get();
        openBoard(a, "http://x.5ch.net/news/", "News");
        waitFor(() -> list(a).getCount() == 2);
        assertTrue(a.findViewById(ViewIds.close_board).isEnabled());
        // The lock item toggles, and close_board is enabled only while the board is unlocked.
        a.onContextItemSelected(new RoboMenuItem(ViewIds.menu_lock_board));
        assertTrue(!a.findViewById(ViewIds.close_board).isEnabled());
        a.onContextItemSelected(new RoboMenuItem(ViewIds.menu_lock_board));
        assertTrue(a.findViewById(ViewIds.close_board).isEnabled());
    }

    @Test
    public void closingABoardRemovesIt() throws Exception {
        SubjectsActivity a = mainScreen().get();
        openBoard(a, "http://kanto.machi.to/kanto/", "Kanto");
        waitFor(() -> list(a).getCount() == 2);
        String id = current().getId();
        a.findViewById(ViewIds.close_board).performClick();
        // After closing, no board with that id is left, so the lookup returns -1.
        assertEquals(-1, DataCache.getBoardProfilesData().indexOfPrimaryName(id));
    }

    @Test
    public void loginStoresTheSessionAndLogoutDropsIt() throws Exception {
        SubjectsActivity a = mainScreen().get();
        // The password is stored in the form HexBitCodec.encodeText produces, not as plain text.
        android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putString(a.getString(ResourceIds.keyAccountName), "user")
                .putString(a.getString(ResourceIds.keyPassword), HexBitCodec.encodeText("pass"))
                .commit();
        // The settings are static across tests: read them again from this run's preferences.
        com.gmail.aosoan.colortheme.pref.AppPrefs.initialize(a);
        // An unchecked login item logs in, and the stub's session starts with "stub:". The same
        // item checked logs out and clears the session.
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_login));
        waitFor(() -> SessionStore.getCurrent() != null);
        assertTrue(SessionStore.getCurrent().startsWith("stub:"));
        RoboMenuItem logout = new RoboMenuItem(ViewIds.opt_login);
        logout.setChecked(true);
        a.onOptionsItemSelected(logout);
        assertEquals(null, SessionStore.getCurrent());
    }

    @Test
    public void longPressOnReloadReloadsEveryOpenBoard() throws Exception {
        SubjectsActivity a = mainScreen().get();
        openBoard(a, "http://x.5ch.net/news/", "News");
        waitFor(() -> list(a).getCount() == 2);
        a.findViewById(ViewIds.reload).performLongClick();
        // A long press starts a reload of every open board and reports it with a toast.
        assertEquals(a.getString(ResourceIds.reload_all_started), ShadowToast.getTextOfLatestToast());
        SubjectList boards = DataCache.getBoardProfilesData();
        // The reload is over once no board has bit 1 of its index set.
        waitFor(() -> {
            for (int i = 0; i < boards.getSize(); i++) {
                if ((boards.get(i).getIndex() & 1) != 0) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(2, list(a).getCount());
    }

    @Test
    public void progressButtonCancelsTheReload() throws Exception {
        SubjectsActivity a = mainScreen().get();
        openBoard(a, "http://x.5ch.net/news/", "News");
        waitFor(() -> list(a).getCount() == 2);
        Path subjects = server.getRoot().resolve("x.5ch.net/news/subject.txt");
        byte[] old = Files.readAllBytes(subjects);
        // Appending a fourth thread means a reload that finished would show three rows.
        Files.write(subjects, "1700000900.dat<>Fresh (5)\n".getBytes(), StandardOpenOption.APPEND);
        try {
            // Holding subject.txt keeps the request waiting, so the progress view stays up long
            // enough to be clicked.
            server.hold("x.5ch.net/news/subject.txt");
            a.findViewById(ViewIds.reload).performClick();
            View progress = a.findViewById(ViewIds.progress);
            waitFor(() -> progress.getVisibility() == View.VISIBLE);
            // Clicking the progress view cancels the reload; the server is released only
            // afterwards.
            progress.performClick();
            server.release();
            waitFor(() -> progress.getVisibility() == View.GONE);
            // After the cancel the board is no longer loading and still has its two old rows.
            assertEquals(0, current().getIndex() & 1);
            assertEquals(2, list(a).getCount());
            // The board is free again: the next reload gets the new thread.
            a.findViewById(ViewIds.reload).performClick();
            waitFor(() -> list(a).getCount() == 3);
        } finally {
            // The screen's lists are kept across tests: reload the board as the others expect it.
            Files.write(subjects, old);
            a.findViewById(ViewIds.reload).performClick();
            waitFor(() -> list(a).getCount() == 2);
        }
    }

    /**
     * Returns the position of the first row with this file name, or -1 when no row has it.
     */
    static int row(SubjectsActivity a, String name) {
        for (int i = 0; i < list(a).getCount(); i++) {
            if (((Subject) list(a).getItemAtPosition(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the active thread with this file name, or returns null when none matches.
     */
    static ThreadItem thread(String fileName) {
        for (Object item : DataCache.getSureProfiles().getActiveThreads()) {
            if (((ThreadItem) item).fileName.equals(fileName)) {
                return (ThreadItem) item;
            }
        }
        return null;
    }

    /** Reads a thread in the thread view as a tap opens it, and hands its result back. */
    static RemoteFile readThread(SubjectsActivity a, String name) throws Exception {
        // The tap's intent is used to build the thread view itself, so the thread is really
        // loaded.
        shadowOf(list(a)).performItemClick(row(a, name));
        Intent intent = shadowOf(a).getNextStartedActivity();
        RemoteFile sure = intent.getParcelableExtra("sure");
        SureActivity view = Robolectric.buildActivity(SureActivity.class, intent).setup().get();
        // The wait ends once the thread is active and its log file has bytes.
        waitFor(() -> thread(name) != null && DataCache.getCacheForThread(sure).getResFileSize(sure) > 0);
        view.onBackPressed();
        // The thread view's result code and intent are handed back as if the screen had got them
        // from it.
        shadowOf(a).receiveResult(intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        // Rows of threads in the thread list carry flag 1, which offers "remove".
        waitFor(() -> row(a, name) >= 0 && (((Subject) list(a).getItemAtPosition(row(a, name))).flags & 1) != 0);
        return sure;
    }

    @Test
    public void removingAThreadDeletesItsLogUnlessItIsAFavorite() throws Exception {
        SubjectsActivity a = mainScreen().get();
        openBoard(a, "http://x.5ch.net/news/", "News");
        waitFor(() -> list(a).getCount() == 2);
        RemoteFile plain = readThread(a, "1700000100.dat");
        RemoteFile kept = readThread(a, "1700000000.dat");
        DataCache.getFavorites().addMember(thread("1700000000.dat"));
        a.onContextItemSelected(rowItem(ViewIds.menu_remove_thread, row(a, "1700000100.dat")));
        a.onContextItemSelected(rowItem(ViewIds.menu_remove_thread, row(a, "1700000000.dat")));
        assertEquals(null, thread("1700000100.dat"));
        assertEquals(null, thread("1700000000.dat"));
        assertEquals(0, DataCache.getCacheForThread(plain).getResFileSize(plain));
        assertTrue(DataCache.getCacheForThread(kept).getResFileSize(kept) > 0);
    }

    @Test
    public void busyAndFailedBoardsShowTheirColourAndABoardKeepsItsRow() throws Exception {
        SubjectsActivity a = mainScreen().get();
        // A board long enough to scroll, and one whose server answers 404.
        Path many = Files.createDirectories(server.getRoot().resolve("x.5ch.net/many"));
        StringBuilder rows = new StringBuilder();
        // Forty rows, 1700001000.dat to 1700001039.dat, each titled "Row i (1)", are enough to
        // scroll to row 10.
        for (int i = 0; i < 40; i++) {
            rows.append(1700001000 + i).append(".dat<>Row ").append(i).append(" (1)\n");
        }
        Files.write(many.resolve("subject.txt"), rows.toString().getBytes());
        openBoard(a, "http://x.5ch.net/many/", "Many");
        waitFor(() -> list(a).getCount() == 40);
        list(a).setSelection(10);
        waitFor(() -> list(a).getFirstVisiblePosition() == 10);
        TextView label = (TextView) a.findViewById(ViewIds.board_select);
        // Holding every request for the gone board keeps it loading while its colours are checked.
        server.hold("/gone/");
        try {
            openBoard(a, "http://kanto.machi.to/gone/", "Gone");
            // While the board is loading, the board label uses the accent colour.
            assertEquals(AppPrefs.getAccentColor(), label.getCurrentTextColor());
            label.performClick();
            ListView boards = (ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.list);
            // The gone board was opened last, so it is the last row of the dropdown, and that row
            // is also drawn in the accent colour.
            int gone = boards.getCount() - 1;
            assertEquals("Gone", boards.getItemAtPosition(gone).toString());
            TextView row = (TextView) boards.getAdapter().getView(gone, null, boards).findViewById(ViewIds.item_text);
            assertEquals(AppPrefs.getAccentColor(), row.getCurrentTextColor());
            shadowOf(boards).performItemClick(gone);
            // Picking a board that is still loading shows the t1 toast.
            assertEquals(a.getString(ResourceIds.t1), ShadowToast.getTextOfLatestToast());
        } finally {
            server.release();
        }
        // The released request fails with 404, and the wait ends when the board's loading bit
        // clears.
        waitFor(() -> (current().getIndex() & 1) == 0);
        openBoard(a, "http://x.5ch.net/many/", "Many");
        // Going back to Many restores its first visible row of 10, so each board keeps its scroll
        // row.
        waitFor(() -> list(a).getFirstVisiblePosition() == 10);
        openBoard(a, "http://kanto.machi.to/gone/", "Gone");
        // The failed board's label now uses the failed colour.
        assertEquals(AppPrefs.getFailedColor(), label.getCurrentTextColor());
        DataCache.saveBoardProfiles();
        DataCache.resetCaches();
        // Bit 2 of the failed board's index is still set after a save and a cache reset.
        assertEquals(2, current().getIndex() & 2);
    }
}
