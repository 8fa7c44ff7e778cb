package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import stub.StubServer;

/** The set-up that the screen tests share; a test class that needs the stub server extends it. */
public class TestScreens {
    /** The stub board server, up while the test class runs. */
    protected static StubServer server;

    @BeforeClass
    public static void startStub() throws Exception {
        // One server serves all tests of the class, started before the first.
        server = StubServer.start();
    }

    @AfterClass
    public static void stopStub() {
        // Stopped after the last test of the class.
        server.stop();
    }

    /** Runs what the main looper holds. */
    public static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Work done on other threads posts back to the looper, so idling and checking repeat until
        // done holds or 20 s pass.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The timeout is checked only after done, so a last passing check still counts.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets background threads make progress between idles.
            Thread.sleep(20);
        }
    }

    /** The main screen, as MainActivity opens it at the program's start. */
    public static ActivityController<SubjectsActivity> mainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity only forwards. The next started activity must be SubjectsActivity, which is
        // then built from that same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SubjectsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SubjectsActivity.class, next).setup();
    }

    /** Picks a board on the main screen the way the board list hands it back. */
    public static void openBoard(SubjectsActivity a, String url, String name) throws Exception {
        // The menu item starts BoardListsActivity. Its result is then delivered by hand, carrying
        // the chosen board as the list would return it.
        a.onOptionsItemSelected(new RoboMenuItem(ViewIds.opt_board_lists));
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(BoardListsActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("board", new SubjectInfo(new URL(url), name)));
    }

    /** The thread list of the main screen. */
    public static ListView list(SubjectsActivity a) {
        // The thread list is looked up by android.R.id.list.
        return (ListView) a.findViewById(android.R.id.list);
    }
}
