/*
 * Drives the app's HTTP clients against the stub board server held in TestScreens' server field,
 * which serves and stores files under server.getRoot(). Each test first runs
 * AppLifecycle.initialize, as the screens do. The tests cover a CachingClient download and a
 * conditional refetch through the validators kept in a PrefsStore, and a 404. They also cover form
 * posts in Windows-31J and EUC-JP, with the stored logs read back in the same charsets, cookies
 * carried across posts and through a JSON save and restore, and an HTTPS search feed.
 */
package http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.base.AppLifecycle;
import app.http.FormField;
import app.http2.CookieManager;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.PrefsStore;
import stub.StubServer;
import app.base.TestScreens;

/**
 * HTTP over okhttp against the stub board server: downloads with conditional GETs, errors, form
 * posts in the boards' encodings, and cookies kept across a restart of the client.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientsTest extends TestScreens {
    /**
     * Each test gets fresh files that are removed afterwards; newFile fails on a name already used
     * in the same test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** As the program's screens do before their first request. */
    @Before
    public void initialize() {
        AppLifecycle.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void downloadThenNotModified() throws Exception {
        CachingClient client = new CachingClient();
        PrefsStore props = new PrefsStore();
        File file = tmp.newFile();

        CachingClient.CachedResponse first = client.fetchCached("http://x.5ch.net/news/subject.txt", file.getPath(), props);
        // State 0 means the body was saved; the saved file must match the served file byte for
        // byte, and props now hold the quoted ETag.
        assertEquals(0, first.getState());
        assertArrayEquals(Files.readAllBytes(server.getRoot().resolve("x.5ch.net/news/subject.txt")), Files.readAllBytes(file.toPath()));
        assertTrue(props.getString("ETag", "").startsWith("\""));

        // The same props go along, so the stored ETag is sent as If-None-Match and the server
        // answers 304, which gives a non-zero state.
        CachingClient.CachedResponse second = client.fetchCached("http://x.5ch.net/news/subject.txt", tmp.newFile().getPath(), props);
        assertNotEquals(0, second.getState());
        assertEquals(304, second.getStatusCode());
    }

    @Test
    public void missingFileIsAnError() throws Exception {
        CachingClient.CachedResponse response = new CachingClient().fetch("http://x.5ch.net/news/dat/1.dat", tmp.newFile().getPath());
        assertNotEquals(0, response.getState());
        assertEquals(404, response.getStatusCode());
        assertEquals("Not Found", response.getErrorMessage());
    }

    /**
     * Pairs consecutive arguments into fields, e.g. ("a", "1", "b", "2") gives a=1 and b=2; an odd
     * count throws on the last name.
     */
    private static List<FormField> fields(String... nameValues) {
        List<FormField> list = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            list.add(new FormField(nameValues[i], nameValues[i + 1]));
        }
        return list;
    }

    @Test
    public void postsInBoardEncodingsAreStored() throws Exception {
        HttpClient.ClientResponse machi = new HttpClient().buildRequest("http://kanto.machi.to/bbs/write.cgi", null, null,
                fields("BBS", "kanto", "KEY", "1700000300", "NAME", "", "MAIL", "sage", "MESSAGE", "雨が降ってきた"), "Windows-31J");
        assertEquals(0, machi.getState());
        assertTrue(machi.getBody().contains(StubServer.SUCCESS_MARKER));
        // The post is appended to the thread's dat file, so the message is checked in its last
        // line, read back in the board's encoding.
        List<String> log = Files.readAllLines(server.getRoot().resolve("kanto.machi.to/kanto/dat/1700000300.dat"), Charset.forName("Windows-31J"));
        assertTrue(log.get(log.size() - 1).contains("雨が降ってきた"));

        // DIR and BBS together name the board game/12345, and the URL ends with a slash.
        HttpClient.ClientResponse shitaraba = new HttpClient().buildRequest("http://jbbs.shitaraba.net/bbs/write.cgi/", null, null,
                fields("DIR", "game", "BBS", "12345", "KEY", "1700000500", "NAME", "名前", "MAIL", "", "MESSAGE", "こんばんは"), "EUC_JP");
        assertEquals(0, shitaraba.getState());
        // The raw log from number 2 on must start with the new post as reply 2, with its name and
        // an empty mail field.
        CachingClient.CachedResponse raw = new CachingClient().fetch("http://jbbs.shitaraba.net/bbs/rawmode.cgi/game/12345/1700000500/2-", tmp.newFile("raw").getPath());
        assertEquals(0, raw.getState());
        String line = new String(Files.readAllBytes(new File(tmp.getRoot(), "raw").toPath()), "EUC-JP");
        assertTrue(line, line.startsWith("2<>名前<><>") && line.contains("<>こんばんは<>"));
        // After the post, the thread heads subject.txt with its count raised to 2.
        List<String> subjects = Files.readAllLines(server.getRoot().resolve("jbbs.shitaraba.net/game/12345/subject.txt"), Charset.forName("EUC-JP"));
        assertEquals("1700000500.dat<>雑談スレ (2)", subjects.get(0));
    }

    @Test
    public void cookiesComeBackAndSurviveRestart() throws Exception {
        List<FormField> post = fields("bbs", "tech", "key", "1700000200", "FROM", "", "mail", "", "MESSAGE", "テスト");
        CookieManager cookies = new CookieManager();
        // With no bbs_ok cookie, the first post only gets the confirmation page, and the cookie is
        // kept in the CookieManager; the second post sends it back and is stored.
        HttpClient.ClientResponse first = new HttpClient().buildRequest("http://y.5ch.net/test/bbs.cgi", null, cookies, post, "Windows-31J");
        assertTrue(first.getBody().contains(StubServer.CONFIRM_MARKER));
        assertEquals(1, cookies.getAll().size());
        HttpClient.ClientResponse second = new HttpClient().buildRequest("http://y.5ch.net/test/bbs.cgi", null, cookies, post, "Windows-31J");
        assertTrue(second.getBody().contains(StubServer.SUCCESS_MARKER));

        // toJson and parse stand for a restart of the client; the restored cookie must still get
        // past the confirmation.
        CookieManager restored = CookieManager.parse(cookies.toJson());
        HttpClient.ClientResponse third = new HttpClient().buildRequest("http://y.5ch.net/test/bbs.cgi", null, restored, post, "Windows-31J");
        assertTrue(third.getBody().contains(StubServer.SUCCESS_MARKER));
        // Only the second and third posts were stored, so the log ends at four lines.
        assertEquals(4, Files.readAllLines(server.getRoot().resolve("y.5ch.net/tech/dat/1700000200.dat"), Charset.forName("Windows-31J")).size());
    }

    @Test
    public void searchFeedOverHttps() throws Exception {
        GetRequest request = new GetRequest();
        String body = request.executeString("https://ff2ch.syoboi.jp/?q=%E6%94%BB%E7%95%A5&alt=rss").getBody();
        // A thread on an EUC-JP board is linked through /bbs/read.cgi/, not /test/read.cgi/.
        assertTrue(body, body.contains("<link>http://jbbs.shitaraba.net/bbs/read.cgi/game/12345/1700000600/</link>"));
    }
}
