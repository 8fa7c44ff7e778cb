package com.gmail.aosoan.ciisaa.boardlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.gmail.aosoan.ciisaa.main.MainActivity;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.subjects.SubjectsActivity;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import app.base.ViewIds;
import stub.StubServer;

/**
 * The board directory, opened from the main screen, against the stub board server.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardListsActivityTest {
    private static StubServer server;

    @BeforeClass
    public static void startStub() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopStub() {
        server.stop();
    }

    static BoardListsActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        SubjectsActivity subjects = Robolectric.buildActivity(SubjectsActivity.class, next).setup().get();
        subjects.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_board_lists));
        Intent request = shadowOf(subjects).getNextStartedActivity();
        return Robolectric.buildActivity(BoardListsActivity.class, request).setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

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
        assertEquals(-1, indexOfType(list, 2));
        // Expanding the first category shows its board.
        shadowOf(list).performItemClick(0);
        int board = indexOfType(list, 2);
        assertEquals(1, board);
        shadowOf(list).performItemClick(board);
        assertTrue(a.isFinishing());
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        SubjectInfo picked = shadow.getResultIntent().getParcelableExtra("board");
        assertEquals("http://x.5ch.net/news/", picked.getUrlString());
    }
}
