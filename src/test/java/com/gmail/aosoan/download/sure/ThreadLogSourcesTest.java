/*
 * Checks two sources of a thread's posts against the stub server. Before each test, shared state
 * is reset and the app lifecycle is initialized with the Robolectric application. The first test
 * stores an NG poster-ID rule before any screen opens, reaches the thread through the board list
 * and checks the hidden flag on each post. The second rewrites the stub server's subject list so
 * that the thread is gone from it, then opens the thread's storage-page URL directly.
 */
package com.gmail.aosoan.download.sure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.R;
import com.gmail.aosoan.colortheme.pref.EntryList2;
import com.gmail.aosoan.colortheme.pref.NgFilterStore;
import com.gmail.aosoan.colortheme.pref.PatternSpec;
import com.gmail.aosoan.subjects.SubjectsActivity;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.base.AppLifecycle;
import app.base.FreshStart;
import app.base.TestScreens;

/**
 * Where a thread's posts come from: the 2ch dat log (its IDs, read from the date field, feed the
 * NG poster IDs) and the storage page of a shitaraba thread that rawmode no longer serves.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadLogSourcesTest extends TestScreens {
    @Before
    public void freshStart() {
        FreshStart.reset();
        AppLifecycle.initialize(RuntimeEnvironment.getApplication());
    }

    static SureActivity open(Intent intent, int posts) throws Exception {
        SureActivity a = Robolectric.buildActivity(SureActivity.class, intent).setup().get();
        ListView list = (ListView) a.findViewById(R.id.sure_list);
        TextView status = (TextView) a.findViewById(R.id.sure_status);
        // Loading runs in the background, so this waits for both the post count and a non-empty
        // status.
        waitFor(() -> list.getCount() == posts && status.getText().length() > 0);
        return a;
    }

    static String name(Object subject) throws Exception {
        java.lang.reflect.Field f = subject.getClass().getDeclaredField("name");
        f.setAccessible(true);
        // String.valueOf turns a null field into "null", so prefix matching never throws.
        return String.valueOf(f.get(subject));
    }

    static SureItem post(SureActivity a, int index) {
        return (SureItem) ((ListView) a.findViewById(R.id.sure_list)).getItemAtPosition(index);
    }

    @Test
    public void ngPosterIdHidesItsPostsInA2chDatThread() throws Exception {
        // The stored poster-ID list is loaded, extended and saved, so the rule is in place before
        // the thread view reads it.
        EntryList2 ids = NgFilterStore.loadPosterIds();
        ids.add(new PatternSpec(System.currentTimeMillis(), 0, "Xy12Ab34", 0));
        NgFilterStore.saveRules(ids);

        SubjectsActivity subjects = mainScreen().get();
        openBoard(subjects, "http://x.5ch.net/news/", "news");
        ListView threads = list(subjects);
        waitFor(() -> threads.getCount() > 0);
        // Each thread whose name starts with the key is clicked.
        for (int i = 0; i < threads.getCount(); i++) {
            if (name(threads.getItemAtPosition(i)).startsWith("1700000100")) {
                shadowOf(threads).performItemClick(i);
            }
        }
        // posts 1 and 3 are by ID:Xy12Ab34, post 2 by ID:Qw56Er78
        SureActivity a = open(shadowOf(subjects).getNextStartedActivity(), 3);
        // sourceChars holds the poster ID read from the post.
        assertEquals("Xy12Ab34", new String(post(a, 0).sourceChars));
        // Bit 2 of status is set on the two posts whose ID matches the rule, indices 0 and 2, and
        // clear on post 2.
        assertEquals(2, post(a, 0).status & 2);
        assertEquals(0, post(a, 1).status & 2);
        assertEquals(2, post(a, 2).status & 2);
    }

    @Test
    public void storedShitarabaThreadIsReadFromItsStoragePage() throws Exception {
        // The thread leaves the board's list: rawmode answers "ERROR: STORAGE IN" with no lines.
        Path subjects = server.getRoot().resolve("jbbs.shitaraba.net/game/12345/subject.txt");
        // The shitaraba subject list is EUC-JP, so it is read and written back in that charset to
        // keep the other lines intact.
        List<String> lines = Files.readAllLines(subjects, Charset.forName("EUC-JP"));
        // Lines for this thread start with its key followed by ".dat<>"; removing them drops the
        // thread from the board.
        lines.removeIf(s -> s.startsWith("1700000600.dat<>"));
        Files.write(subjects, lines, Charset.forName("EUC-JP"));

        SureActivity a = open(new Intent(RuntimeEnvironment.getApplication(), SureActivity.class)
                .putExtra("sureUrl", "http://jbbs.shitaraba.net/game/12345/storage/1700000600.html"), 2);
        assertEquals(a.getString(R.string.sure_saved), ((TextView) a.findViewById(R.id.sure_status)).getText().toString());
        // spannedChars of the first post is its body text; the second post carries its own ID and
        // the number 2.
        assertEquals("攻略情報はこちら", new String(post(a, 0).spannedChars));
        assertEquals("Qr78St90", new String(post(a, 1).sourceChars));
        assertEquals(2, post(a, 1).resNo);
    }
}
