/*
 * Maps board and thread URLs to boards, threads and local file names for one board site, and
 * builds read URLs back from parsed threads. Subclasses supply the abstract path, host and parse
 * rules, while the defaults here return null or empty values for cookies, encoding and file
 * extension. getThreadKeyOf finds the site through SiteRegistry.findByUrl and then asks that site
 * for the thread name. Setting lookups go through the site's own DataCache board lists.
 * toThreadUrl rebuilds a thread URL from a parsed ThreadUrl and names the file through the
 * subclass's toFileName.
 */
package app.source;

import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.ThreadUrl;
import com.gmail.aosoan.util.AoLog;

import app.cache.DataCache;
import app.helpers.DottedNumbers;
import app.http2.CookieKey;
import app.util.TextUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public abstract class BoardSite {
    public final int id;
    public final String name;
    public final String label;

    /**
     * Returns "" when no registered site matches the URL. SiteRegistry.initialize must have run
     * first, because the lookup walks its site list.
     */
    public static String getThreadKeyOf(RemoteFile remoteFile) {
        URL url = remoteFile.getUrl();
        BoardSite site = SiteRegistry.findByUrl(url);
        if (site == null) {
            return "";
        }
        return site.getThreadName(remoteFile);
    }

    /**
     * Returns 0 for empty input or when the first character is not a digit. Otherwise it parses
     * the digit run that TextUtil.skipDigits marks from index 1, so the first digit is always
     * kept. A digit run beyond int range makes Integer.parseInt throw NumberFormatException.
     */
    protected static int parseLeadingInt(String input) {
        int n = input.length();
        if (n <= 0) {
            return 0;
        }
        char ch = input.charAt(0);
        if (ch < '0' || ch > '9') {
            return 0;
        }
        char[] digits = input.toCharArray();
        int n2 = TextUtil.skipDigits(digits, 1, digits.length);
        String substring = new String(digits, 0, n2);
        return Integer.parseInt(substring);
    }

    protected BoardSite(int id, String name, String label) {
        this.id = id;
        this.name = name;
        this.label = label;
    }

    public CookieKey getCookieForRead() {
        return null;
    }

    public CookieKey getCookieForWrite() {
        return null;
    }

    /**
     * By default the directory equals the board path; ShitarabaSite overrides this to use platform
     * separators.
     */
    public String getBoardDirectory(URL url) {
        return getBoardPath(url);
    }

    public abstract String getBoardPath(URL url);

    public abstract String getDataDirectory();

    /**
     * Looks the key up with findSubjectName in this site's cache and turns a null result into "",
     * so callers never get null.
     */
    protected String getSetting(String key) {
        String name = DataCache.getCacheForSite(this).getBoardLists().findSubjectName(key);
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * Same as getSetting but uses findSubjectNameAlt.
     */
    protected String getSettingText(String key) {
        String name = DataCache.getCacheForSite(this).getBoardLists().findSubjectNameAlt(key);
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * Keys the name by the thread's folder; Ch2Site keys it by the title instead.
     */
    public String getThreadName(RemoteFile remoteFile) {
        return getSetting(remoteFile.getFolder());
    }

    public String getEncodingName() {
        return null;
    }

    public String getFileExtension() {
        return "";
    }

    /** The folder of a thread of the board: its host-and-path key. */
    public String folderFor(URL url) {
        return getHostAndPath(url);
    }

    public String titleFor(URL url) {
        return getBoardPath(url);
    }

    /** The board path and the file's key, as in "news/1234567890". */
    public String fileTitleFor(URL url, String fileName) {
        return titleFor(url) + "/" + DottedNumbers.getPrefixBeforeDot(fileName);
    }

    protected abstract String getReadCgiPath();

    public boolean isSettingEnabled(URL url) {
        return false;
    }

    public abstract boolean matchesUrl(URL url);
    public abstract boolean isHostSupported(String host);

    public abstract String getHostAndPath(URL url);

    public String buildBoardUrl(URL url, String boardName) {
        URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            // A URISyntaxException is logged and rethrown unchecked, so callers see a
            // RuntimeException.
            AoLog.d(e.toString());
            throw new RuntimeException(e);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(uri.getScheme());
        sb.append("://");
        sb.append(uri.getAuthority());
        sb.append(getReadCgiPath());
        String path = uri.getPath();
        int n = path.length();
        // Every read CGI path shown here already ends in '/', so a leading slash in the path would
        // double it.
        if (n > 0 && path.charAt(0) == '/') {
            sb.append(path, 1, n);
        } else {
            sb.append(path);
        }
        // Adds a slash only for a non-empty path that lacks one; an empty path adds nothing at
        // all.
        if (n > 0 && path.charAt(n - 1) != '/') {
            sb.append('/');
        }
        String prefix = DottedNumbers.getPrefixBeforeDot(boardName);
        sb.append(prefix);
        sb.append('/');
        return sb.toString();
    }

    public abstract ThreadUrl parseThreadUrl(String url);

    protected abstract String toFileName(String boardId);

    public RemoteFile toThreadUrl(ThreadUrl threadUrl) {
        URL base = threadUrl.url;
        StringBuilder sb = new StringBuilder();
        sb.append(base.getProtocol());
        sb.append("://");
        sb.append(base.getAuthority());
        if (threadUrl.boardId != null) {
            sb.append('/');
            sb.append(threadUrl.boardId);
        }
        sb.append('/');
        sb.append(threadUrl.threadId);
        sb.append('/');
        String spec = sb.toString();

        URL urlObj = null;
        try {
            urlObj = new URL(spec);
        } catch (MalformedURLException e) {
            AoLog.d(e.toString());
        }
        if (urlObj == null) {
            return null;
        }
        String fileName = toFileName(threadUrl.fileStem);
        return new RemoteFile(urlObj, fileName);
    }

}
