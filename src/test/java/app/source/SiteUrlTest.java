/*
 * Checks that SiteRegistry maps board and thread URLs to sites 1 to 3, and that each site turns a
 * thread URL into a board URL plus a data file name and back. open() runs one URL through host
 * lookup, parsing and conversion, asserting the site id and post number along the way.
 */
package app.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.cache.DataCacheTest;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.ThreadUrl;

import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiteUrlTest {
    @Before
    public void setUp() {
        DataCacheTest.start();
    }

    private static RemoteFile open(String threadUrl, int siteId, int resNo) throws Exception {
        BoardSite site = SiteRegistry.findByHost(new URL(threadUrl).getHost());
        assertEquals(siteId, site.id);
        ThreadUrl parsed = site.parseThreadUrl(threadUrl);
        assertEquals(resNo, parsed.resNo);
        return site.toThreadUrl(parsed);
    }

    @Test
    public void eachSiteReadsItsBoardAndThreadUrls() throws Exception {
        URL board = new URL("https://news.5ch.net/newsplus/");
        assertEquals(1, SiteRegistry.findByUrl(board).id);
        assertEquals("newsplus", SiteRegistry.findByUrl(board).getBoardPath(board));
        assertEquals(2, SiteRegistry.findByUrl(new URL("http://kanto.machi.to/tokyo/")).id);
        URL shitaraba = new URL("https://jbbs.shitaraba.net/game/12345/");
        assertEquals(3, SiteRegistry.findByUrl(shitaraba).id);
        assertEquals("game/12345", SiteRegistry.findByUrl(shitaraba).getBoardPath(shitaraba));

        // A trailing post number is kept as resNo, and a read URL without one gives 0. Site 1
        // names the file with .dat, while sites 2 and 3 use the bare key.
        RemoteFile ch2 = open("https://news.5ch.net/test/read.cgi/newsplus/1234567890/5", 1, 5);
        assertEquals("https://news.5ch.net/newsplus/", ch2.getUrlString());
        assertEquals("1234567890.dat", ch2.fileName);
        RemoteFile machi = open("http://kanto.machi.to/bbs/read.cgi/tokyo/1234567890/", 2, 0);
        assertEquals("http://kanto.machi.to/tokyo/", machi.getUrlString());
        assertEquals("1234567890", machi.fileName);
        RemoteFile jbbs = open("https://jbbs.shitaraba.net/bbs/read.cgi/game/12345/1234567890/10", 3, 10);
        assertEquals("https://jbbs.shitaraba.net/game/12345/", jbbs.getUrlString());
        assertEquals("1234567890", jbbs.fileName);
        // The stored-page form of the URL maps to the same board as the read.cgi form.
        RemoteFile stored = open("https://jbbs.shitaraba.net/game/12345/storage/1234567890.html", 3, 0);
        assertEquals("https://jbbs.shitaraba.net/game/12345/", stored.getUrlString());

        BoardSite site = SiteRegistry.findById(1);
        // A thread key that is not numeric does not parse.
        assertNull(site.parseThreadUrl("https://news.5ch.net/test/read.cgi/newsplus/abc/"));
        // buildBoardUrl goes the other way, dropping .dat from the file name and ending with a
        // slash.
        assertEquals("https://news.5ch.net/test/read.cgi/newsplus/1234567890/",
                site.buildBoardUrl(board, "1234567890.dat"));
        // The folder drops the first host label and appends the board path.
        assertEquals(".5ch.net/newsplus/", ch2.getFolder());
    }
}
