/*
 * Robolectric tests of the data cache. Each test first runs the start-up steps so the caches begin
 * empty. It then feeds test resource files, copied into the temp directory as downloads, to the
 * caches and checks what they parse. Parsing covers board menus in HTML and JSON, subject files,
 * and thread logs of three board kinds. Other tests check that saved profiles and favorites are
 * read back after a cache reset, and that flushAll keeps only the logs of threads in the thread
 * list.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.base.StoragePaths;
import app.base.TempDirectory;
import app.resources.ContextStrings;
import app.source.SiteRegistry;
import app.state.ItemState;
import app.state.StateList;
import com.gmail.aosoan.ciisaa.boardlists.BoardList;
import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.ciisaa.favorites.RootFolder;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.ResList;
import com.gmail.aosoan.download.sure.SureItem;
import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.download.sure.ThreadList;
import com.gmail.aosoan.subjects.Subject;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.subjects.ThreadRecord;
import prefs.PrefsStore;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {
    /**
     * The steps of AppLifecycle.initialize that the data cache rests on, in the same order; the
     * caches start anew, as in a new process.
     */
    public static void start() {
        // resetCaches comes last, so each test starts with empty caches even though static state
        // lasts across tests in one JVM.
        Context context = RuntimeEnvironment.getApplication();
        storage.StoragePaths.init(context);
        StoragePaths.initFilesPath(context);
        TempDirectory.init();
        ContextStrings.init(context);
        AppPrefs.initialize(context);
        SiteRegistry.initialize();
        LogDirectory.init(context);
        DataCache.resetCaches();
    }

    @Before
    public void setUp() {
        start();
    }

    /** A copy of a test data file in the temporary directory, as a fetcher leaves a download. */
    public static String download(String name) throws Exception {
        // createTempFile gives a new empty file in the cache's temp directory, so each call
        // returns a fresh path; the copy must replace that existing file.
        File f = File.createTempFile("download", ".tmp", new File(DataCache.getTempDir()));
        try (InputStream in = DataCacheTest.class.getResourceAsStream(name)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f.getPath();
    }

    @Test
    public void boardMenuHtmlAndJsonBecomeCategories() throws Exception {
        DataCache.getCacheByType(1).loadBoardLists(download("bbsmenu.html"), null);
        // Reading back after a reset shows the loaded menu was stored, not just held in memory.
        DataCache.resetCaches();
        BoardList menu = DataCache.getCacheByType(1).getBoardLists();
        assertEquals(2, menu.size());
        assertEquals("ニュース", menu.get(0).getName());
        assertEquals(1, menu.get(0).size());
        assertEquals("ニュース速報+", menu.get(0).getSubject(0).getName());
        assertEquals("https://news.5ch.net/newsplus/", menu.get(0).getSubject(0).getUrlString());
        assertEquals("ニュー速VIP", menu.get(1).getSubject(0).getName());

        // Loading the JSON menu replaces the HTML one: the list falls from 2 categories to 1.
        DataCache.getCacheByType(1).loadBoardLists(download("bbsmenu.json"), null);
        menu = DataCache.getCacheByType(1).getBoardLists();
        assertEquals(1, menu.size());
        assertEquals("ニュース速報+", menu.get(0).getSubject(0).getName());
    }

    @Test
    public void subjectTextBecomesSortedSubjects() throws Exception {
        ParseResult r = DataCache.getCacheByType(1).readSubjectTextFile(download("subject_2ch.txt"));
        assertEquals(0, r.state);
        assertEquals(2, r.subjects.size());
        Subject newest = (Subject) r.subjects.get(0);
        assertEquals("新しいスレ & 話", newest.getText());
        assertEquals(3, newest.getRating());
        assertEquals(1234567999L, newest.getTimestamp());
        // The first subject rates 3 and the second 12, so the order is not by rating descending.
        assertEquals(12, ((Subject) r.subjects.get(1)).getRating());
        // isValidBoard accepts the same subject file.
        assertTrue(DataCache.getCacheByType(1).isValidBoard(download("subject_2ch.txt")));

        r = DataCache.getCacheByType(3).readSubjectTextFile(download("subject_jbbs.txt"));
        assertEquals("したらばのスレ", ((Subject) r.subjects.get(0)).getText());
        assertEquals(7, ((Subject) r.subjects.get(0)).getRating());
    }

    private static SureItem read(RemoteFile thread, String data, int count) throws Exception {
        return readLog(thread, download(data), count);
    }

    /**
     * After saveResFile, the props must hold lastResNo equal to count. readResponse from post 1
     * must give status 0 and all count posts, and the first post is returned.
     */
    private static SureItem readLog(RemoteFile thread, String log, int count) throws Exception {
        DataCache cache = DataCache.getCacheForThread(thread);
        cache.saveResFile(thread, log, new PrefsStore());
        assertEquals(count, cache.readThreadProps(thread).getInt("lastResNo", 0));
        ReadResult r = cache.readResponse(thread, 1);
        assertEquals(0, r.status);
        ResList posts = r.takeResult();
        assertEquals(count, posts.size());
        return (SureItem) posts.get(0);
    }

    @Test
    public void storedThreadsBecomePosts() throws Exception {
        RemoteFile ch2 = new RemoteFile(new URL("https://news.5ch.net/newsplus/"), "1234567890.dat");
        SureItem p = read(ch2, "2ch.dat", 2);
        assertEquals(1, p.number);
        assertEquals("名無しさん", new String(p.bodyChars));
        assertEquals("sage", p.mail);
        assertEquals("2024/01/01(月) 00:00:00.00", p.timestamp);
        assertEquals("abc123", new String(p.nameChars));
        assertEquals("本文 >>2 http://example.com/a", new String(p.spannedChars));
        // The second link span carries the URL found in the plain text.
        assertEquals(2, p.linkSpans.length);
        assertEquals(2, p.linkSpans[0].kind);
        assertEquals("http://example.com/a", p.linkSpans[1].getURL());
        assertEquals(2, p.markupSpans[0].first);

        // A later download is appended: the props move on and reading can start there.
        DataCache cache = DataCache.getCacheForThread(ch2);
        cache.saveResource(ch2, download("2ch_more.dat"), cache.readThreadProps(ch2));
        assertEquals(3, cache.getLastResNo(ch2, 0));
        // Index 0 of this result is post 3, the start number passed in, not post 1.
        SureItem third = (SureItem) cache.readResponse(ch2, 3).takeResult().get(0);
        assertEquals(3, third.number);
        assertEquals(1, third.markupSpans[0].first);
        assertEquals(2, third.markupSpans[0].last);

        // The same reading path handles a machi.to thread and, below, a shitaraba one; their
        // thread keys have no .dat suffix.
        RemoteFile machi = new RemoteFile(new URL("http://kanto.machi.to/tokyo/"), "1234567890");
        p = read(machi, "machi.dat", 2);
        assertEquals("名無し", new String(p.bodyChars));
        assertEquals("xyz", new String(p.nameChars));
        assertEquals("まち&本文", new String(p.spannedChars));

        RemoteFile jbbs = new RemoteFile(new URL("https://jbbs.shitaraba.net/game/12345/"), "1234567890");
        p = read(jbbs, "jbbs.dat", 1);
        assertEquals("sage", p.mail);
        assertEquals("したらば本文", new String(p.spannedChars));
        assertEquals("ID123", new String(p.nameChars));
    }

    @Test
    public void postWhoseDateFieldIsOnlyAnIdIsRead() throws Exception {
        RemoteFile thread = new RemoteFile(new URL("https://news.5ch.net/newsplus/"), "1234567891.dat");
        // The log is written directly in Shift_JIS rather than copied from a resource, so the
        // second line can hold only an ID where the date goes.
        File log = File.createTempFile("download", ".tmp", new File(DataCache.getTempDir()));
        Files.write(log.toPath(), ("一人目<><>2024/01/01(月) 00:00:00.00 ID:abc<>本文<>スレ\n"
                + "二人目<>sage<>ID:xyz<>二番目<>\n").getBytes("Shift_JIS"));
        readLog(thread, log.getPath(), 2);
        SureItem second = (SureItem) DataCache.getCacheForThread(thread).readResponse(thread, 2).takeResult().get(0);
        // With no date before it, the whole field "ID:xyz" becomes the timestamp, and the body is
        // still read from the fourth field.
        assertEquals("ID:xyz", second.timestamp);
        assertEquals("二番目", new String(second.spannedChars));
    }

    @Test
    public void profilesAndFavoritesSurviveRestart() throws Exception {
        URL board = new URL("https://news.5ch.net/newsplus/");
        // Of the five numbers, the checks after the restart tie the first, 10, to getLastResNo and
        // the third, 8, to getFlags.
        ThreadItem thread = new ThreadItem(board, "1234567890", "スレ", 10, 5, 8, 3, 4);
        ThreadList threads = DataCache.getSureProfiles();
        threads.replaceThreads(new ArrayList(Arrays.asList(thread)), new ArrayList());
        threads.setSelectedIndex(0);
        ThreadRecord record = new ThreadRecord(new SubjectInfo(board, "ニュース速報+"));
        DataCache.getBoardProfilesData().add(record);
        RootFolder favorites = DataCache.getFavorites();
        // The thread and the board record both go into the root folder, so after the restart it
        // holds 2 members.
        favorites.addMember(thread, favorites.getName());
        favorites.addSubject(record, favorites.getName());
        StateList bbs = DataCache.getBbsProfilesData();
        ((ItemState) bbs.get(1)).setPosition(7, 9);
        // Each of the four lists is saved separately; resetCaches then drops the in-memory copies,
        // so every check after it reads what was saved.
        DataCache.saveSureProfiles();
        DataCache.saveBoardProfiles();
        DataCache.saveFavorites();
        DataCache.saveBbsProfiles();

        DataCache.resetCaches();
        threads = DataCache.getSureProfiles();
        assertEquals(1, threads.getActiveCount());
        ThreadItem t = threads.getActiveThread(0);
        assertEquals("スレ", t.getDisplayName());
        assertEquals(10, t.getLastResNo());
        assertEquals(8, t.getFlags());
        assertEquals(0, threads.getSelectedIndex());
        // contains is asked with the record's resolved cached path, so the reloaded board profiles
        // are matched by that path, not by the record object.
        assertTrue(DataCache.getBoardProfilesData().contains(record.resolveCachedPath()));
        assertEquals(2, DataCache.getFavorites().size());
        assertNotNull(threads.findThread(thread.getId()));
        assertEquals(7, ((ItemState) DataCache.getBbsProfilesData().get(1)).getX());
        assertEquals(9, ((ItemState) DataCache.getBbsProfilesData().get(1)).getY());
    }

    @Test
    public void flushDropsOnlyLogsOfThreadsNotKept() throws Exception {
        URL board = new URL("https://jbbs.shitaraba.net/game/12345/");
        // kept is a ThreadItem, so it can go into the thread list; dropped is a bare RemoteFile of
        // the same board that is never listed.
        ThreadItem kept = new ThreadItem(board, "1234567890", "", 0, 0, 0, 0, 0);
        RemoteFile dropped = new RemoteFile(board, "1234567891");
        read(kept, "jbbs.dat", 1);
        // Both threads are stored first, so the flush has a log of each to judge.
        read(dropped, "jbbs.dat", 1);
        DataCache.getSureProfiles().replaceThreads(new ArrayList(Arrays.asList(kept)), new ArrayList());

        // After flushAll, the read of the kept thread still returns a result, while the read of
        // the dropped one returns null, its log gone.
        DataCache.flushAll();
        assertNotNull(DataCache.getCacheForThread(kept).readResponse(kept, 1));
        assertNull(DataCache.getCacheForThread(dropped).readResponse(dropped, 1));
    }
}
