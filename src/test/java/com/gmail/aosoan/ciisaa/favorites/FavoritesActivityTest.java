package com.gmail.aosoan.ciisaa.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.gmail.aosoan.ciisaa.boardlists.BoardListsActivity;
import com.gmail.aosoan.ciisaa.main.MainActivity;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.subjects.SubjectsActivity;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.base.ViewIds;
import stub.StubServer;

/**
 * The favorites tree, opened from the main screen's favorites button, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {
    private static StubServer server;

    @BeforeClass
    public static void startStub() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopStub() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Opens a board on the main screen, adds it to the favorites and opens the favorites. */
    static FavoritesActivity openWithBoard(SubjectsActivity a) throws Exception {
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_board_lists));
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(BoardListsActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(a).receiveResult(request, android.app.Activity.RESULT_OK,
                new Intent().putExtra("board", new SubjectInfo(new URL("http://x.5ch.net/news/"), "News")));
        ListView subjects = (ListView) a.findViewById(android.R.id.list);
        waitFor(() -> subjects.getCount() == 2);
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_add_favorite));
        a.findViewById(ViewIds.favorites).performClick();
        Intent favorites = shadowOf(a).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), favorites.getComponent().getClassName());
        return Robolectric.buildActivity(FavoritesActivity.class, favorites).setup().get();
    }

    static int indexOfKind(ListView list, int kind) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((FavoriteNode) list.getItemAtPosition(i)).kind == kind) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void tappingAFavoriteBoardHandsItBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        SubjectsActivity subjects = Robolectric.buildActivity(SubjectsActivity.class, next).setup().get();
        FavoritesActivity a = openWithBoard(subjects);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        int board = indexOfKind(list, FavoriteNode.KIND_SUBJECT);
        assertTrue(board >= 0);
        shadowOf(list).performItemClick(board);
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
        SubjectInfo picked = shadowOf(a).getResultIntent().getParcelableExtra("board");
        assertEquals("http://x.5ch.net/news/", picked.getUrlString());
    }
}
