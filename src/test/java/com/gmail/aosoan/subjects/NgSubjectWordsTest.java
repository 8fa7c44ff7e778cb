package com.gmail.aosoan.subjects;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.gmail.aosoan.colortheme.pref.EntryList2;
import com.gmail.aosoan.colortheme.pref.NgFilterStore;
import com.gmail.aosoan.colortheme.pref.PatternSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.base.FreshStart;
import app.base.TestScreens;

/**
 * An NG thread title word hides the matching rows of the main screen's list.
 */
@RunWith(RobolectricTestRunner.class)
public class NgSubjectWordsTest extends TestScreens {
    @Test
    public void subjectWordHidesMatchingThreads() throws Exception {
        // The count of one hidden row below holds only when no other NG word is stored, so the
        // stores start empty.
        FreshStart.reset();
        SubjectsActivity a = mainScreen().get();
        EntryList2 words = NgFilterStore.loadSubjectWords();
        // plain text (flags 0): matched ignoring case and width
        words.add(new PatternSpec(System.currentTimeMillis(), 0, "最初", 0));
        // Saved before the board is opened, so the rows are checked against the word as they load.
        NgFilterStore.saveRules(words);
        openBoard(a, "http://x.5ch.net/news/", "News");
        ListView list = list(a);
        waitFor(() -> list.getCount() > 0);
        int hidden = 0;
        for (int i = 0; i < list.getCount(); i++) {
            Subject subject = (Subject) list.getItemAtPosition(i);
            // bit 2 of hidden: matched by an NG word
            if ((subject.hidden & 2) != 0) {
                assertEquals("1700000000.dat", subject.name);
                hidden++;
            }
        }
        // Only one of the stub board's two threads carries the word in its title.
        assertEquals(1, hidden);
    }
}
