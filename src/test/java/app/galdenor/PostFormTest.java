/*
 * Checks the three post form builders, each of which turns a board URL plus title, thread key,
 * name, mail and message into an ordered FormField list, a posting endpoint and a charset. It then
 * checks how a confirmation page is merged back into those fields, and how PostMatcher locates the
 * user's own post among subjects or among a thread's replies. The cache test environment is
 * started before each test because the reply lookup reads saved thread data.
 */
package app.galdenor;

import static org.junit.Assert.assertEquals;

import app.cache.DataCache;
import app.cache.DataCacheTest;
import app.http.FormField;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.ResList;
import com.gmail.aosoan.subjects.Subject;
import prefs.PrefsStore;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostFormTest {
    @Before
    public void setUp() {
        DataCacheTest.start();
    }

    /**
     * Flattens the fields to name=value; in list order, so each assertion also checks the order in
     * which the fields are sent.
     */
    private static String fields(List list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            FormField f = (FormField) o;
            sb.append(f.getName()).append('=').append(f.getValue()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void eachFormBuildsItsSiteFields() throws Exception {
        // A reply passes the thread key; a new thread passes its title first.
        Windows31JPost ch2 = new Windows31JPost();
        URL board = new URL("https://news.5ch.net/newsplus/");
        // The board URL's path segment newsplus becomes bbs, and the endpoint is /test/bbs.cgi on
        // the same host.
        assertEquals("bbs=newsplus;key=1234567890;time=1;FROM=名無し;mail=sage;MESSAGE=本文;submit=書き込む;",
                fields(ch2.parsePosts(board, null, "1234567890", "名無し", "sage", "本文")));
        assertEquals("https://news.5ch.net/test/bbs.cgi", ch2.getBoardUrl(board));
        assertEquals("Windows-31J", ch2.getEncoding());

        EucJpPost jbbs = new EucJpPost();
        URL jboard = new URL("https://jbbs.shitaraba.net/game/12345/");
        // The two path segments game/12345 split into DIR and BBS, and an empty name and mail are
        // still sent as empty fields; the expected endpoint is plain http and ends with a slash.
        assertEquals("DIR=game;BBS=12345;SUBJECT=新スレ;TIME=1;NAME=;MAIL=;MESSAGE=m;submit=新規スレッド作成;",
                fields(jbbs.parsePosts(jboard, "新スレ", null, "", "", "m")));
        assertEquals("http://jbbs.shitaraba.net/bbs/write.cgi/", jbbs.getBoardUrl(jboard));
        assertEquals("EUC_JP", jbbs.getEncoding());

        LegacyGaldeNor machi = new LegacyGaldeNor();
        URL mboard = new URL("http://kanto.machi.to/tokyo/");
        assertEquals("BBS=tokyo;KEY=1234567890;TIME=1;NAME=a;MAIL=b;MESSAGE=c;submit=書き込む;",
                fields(machi.parsePosts(mboard, null, "1234567890", "a", "b", "c")));
        assertEquals("http://kanto.machi.to/bbs/write.cgi", machi.getBoardUrl(mboard));
        // A body containing POST ERROR counts as a failure; other HTML counts as success.
        assertEquals(false, machi.isSuccessBody("<html>POST ERROR: empty message</html>"));
        assertEquals(true, machi.isSuccessBody("<html>ok</html>"));
    }

    @Test
    public void confirmationPageFieldsAreSentAgain() throws Exception {
        Windows31JPost ch2 = new Windows31JPost();
        ArrayList required = ch2.parsePosts(new URL("https://news.5ch.net/newsplus/"), null, "1", "n", "", "m");
        String page = "<html><b>POST CONFIRM</b><form method=POST action=\"../test/bbs.cgi\">"
                + "<input type=hidden name=\"yuki\" value=\"akari\">"
                + "<input type=hidden name=\"bbs\" value=\"other\">"
                + "<input type=submit name=\"submit\" value=\"上記全てを承諾して書き込む\"></form></html>";
        // POST CONFIRM in the body marks it as a page to post again.
        assertEquals(true, ch2.isRetryBody(page));
        // The page's hidden bbs=other is dropped because bbs is already set, and yuki is placed
        // ahead of submit.
        String sent = fields(ch2.extractNames(required, page.toCharArray()));
        // The page's new fields are added and its submit label replaces ours; known fields stay.
        assertEquals("bbs=newsplus;key=1;time=1;FROM=n;mail=;MESSAGE=m;yuki=akari;submit=上記全てを承諾して書き込む;", sent);
    }

    @Test
    public void matcherFindsOwnNewThread() {
        OwnPost own = new OwnPost("新スレ", "", "本文", 1700000100000L);
        List subjects = Arrays.asList(
                new Subject(1, "1700000000.dat", 1700000000L, "新スレ", 1),
                new Subject(2, "1700000099.dat", 1700000099L, "新スレ", 1),
                new Subject(3, "1700000100.dat", 1700000100L, "別スレ", 1));
        // The post time is in milliseconds and the subjects' times are in seconds: 1700000100 s.
        // Subject 3 has that exact time but another title; of the two with the matching title,
        // index 1 at 1700000099 is 1 s away and index 0 is 100 s away, so index 1 is expected. A
        // title found nowhere gives -1.
        assertEquals(1, PostMatcher.create(1).findNearestIndex(subjects, own));
        assertEquals(-1, PostMatcher.create(1).findNearestIndex(subjects, new OwnPost("無い", "", "", 0)));
    }

    @Test
    public void matcherFindsOwnReplyInReloadedThread() throws Exception {
        RemoteFile thread = new RemoteFile(new URL("https://news.5ch.net/newsplus/"), "1234567777.dat");
        DataCache cache = DataCache.getCacheForThread(thread);
        // The base file is saved first, and the extra data is then saved with the properties read
        // back for the same thread.
        cache.saveResFile(thread, DataCacheTest.download("2ch.dat"), new PrefsStore());
        cache.saveResource(thread, DataCacheTest.download("2ch_more.dat"), cache.readThreadProps(thread));
        ResList posts = cache.readResponse(thread, 1).takeResult();
        // Posted as post 3 at 2024/01/01 00:00:02 JST; the server's clock is 3 seconds later.
        OwnPost own = new OwnPost(null, "", "＞＞1-2 どうも", 1704034805000L);
        // Text and time stay the same and only number changes: with 2 the match is at index 2, and
        // with 3 nothing matches.
        own.number = 2;
        assertEquals(2, PostMatcher.create(1).findNearestInThread(posts, own));
        own.number = 3;
        assertEquals(-1, PostMatcher.create(1).findNearestInThread(posts, own));
    }
}
