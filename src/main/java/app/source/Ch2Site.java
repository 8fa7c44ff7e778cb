/*
 * Handles sites whose hosts end in one of a list of suffixes, with .5ch.net, .2ch.net and
 * .bbspink.com as the default list. MachiSite and OutsideSite extend it and pass their own
 * suffixes. Boards are single path segments, and thread URLs take the form
 * /test/read.cgi/board/thread[/res]. The class supplies fixed read and write cookie keys,
 * Windows-31J encoding and ".dat" file names.
 */
package app.source;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.ThreadUrl;
import com.gmail.aosoan.util.AoLog;

import app.base.ResourceIds;
import app.cache.DataCache;
import app.cache.SettingsReader;
import app.http2.CookieKey;
import app.resources.ContextStrings;
import app.util.TextUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class Ch2Site extends BoardSite {
    /**
     * Matching uses endsWith, so "egg.5ch.net" matches but a bare "5ch.net" does not.
     */
    private static final String[] DEFAULT_HOST_SUFFIXES = new String[] {
        ".5ch.net", ".2ch.net", ".bbspink.com"
    };

    private static final CookieKey cookieForRead = new CookieKey("DMDM", "5ch.net", "/");
    private static final CookieKey cookieForWrite = new CookieKey("MDMD", "5ch.net", "/");

    /**
     * getHostAndPath checks suffixes in array order, and the first match wins.
     */
    private final String[] hostSuffixes;

    public static String getDefaultBaseUrl() {
        return "https://2chv.tora3.net/futen.cgi";
    }
    
    Ch2Site() {
        this(1, "2ch", ContextStrings.getString(ResourceIds.SITE_NAME_2CH), DEFAULT_HOST_SUFFIXES);
    }
    
    protected Ch2Site(int id, String name, String label, String[] hostSuffixes) {
        super(id, name, label);
        this.hostSuffixes = hostSuffixes;
    }
    
    @Override
    public CookieKey getCookieForRead() {
        return cookieForRead;
    }

    @Override
    public CookieKey getCookieForWrite() {
        return cookieForWrite;
    }

    @Override
    public String getBoardPath(URL url) {
        String path = url.getPath();
        int n = path.length();
        if (n <= 1) {
            return null;
        }
        boolean b = path.charAt(n - 1) == '/';
        String boardName = path.substring(1, b ? n - 1 : n);
        if (boardName.indexOf('/') >= 0) {
            return null;
        }
        if (!b && boardName.indexOf('.') >= 0) {
            return null;
        }
        return boardName;
    }

    @Override
    public String getDataDirectory() {
        return AppPrefs.getDisplayNameOrDefault();
    }

    @Override
    public String getThreadName(RemoteFile remoteFile) {
        return getSettingText(remoteFile.getTitle());
    }
    
    @Override
    public String getEncodingName() {
        return "Windows-31J";
    }

    @Override
    public String getFileExtension() {
        return ".dat";
    }

    @Override
    protected String getReadCgiPath() {
        return "/test/read.cgi/";
    }

    @Override
    public boolean isSettingEnabled(URL url) {
        if (url == null) {
            return false;
        }
        SettingsReader settingsReader = DataCache.getCacheByType(1).readSettingText(url);
        if (settingsReader == null) {
            return false;
        }
        String text = settingsReader.getBbsBeId();
        if (text == null) {
            return false;
        }
        text = text.trim().toLowerCase(Locale.ENGLISH);
        return text.equals("1") || text.equals("checked");
    }
    @Override
    public boolean matchesUrl(URL url) {
        String host = url.getHost();
        if (!isHostSupported(host)) {
            return false;
        }
        String boardName = getBoardDirectory(url);
        return boardName != null;
    }
    
    @Override
    public boolean isHostSupported(String host) {
        for (String suffix : hostSuffixes) {
            if (host.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public String getHostAndPath(URL url) {
        String host = url.getHost();
        String matchedSuffix = null;
        for (String suffix : hostSuffixes) {
            if (host.endsWith(suffix)) {
                matchedSuffix = suffix;
                break;
            }
        }
        if (matchedSuffix == null) {
            return null;
        }
        return matchedSuffix + url.getPath();
    }
    
    @Override
    public ThreadUrl parseThreadUrl(String threadUrl) {
        URL url = null;
        try {
            url = new URL(threadUrl);
        } catch (MalformedURLException e) {
            AoLog.d(e.toString());
        }
        if (url == null) {
            return null;
        }
        return parseThreadFromUrl(url);
    }
    
    @Override
    protected String toFileName(String boardId) {
        return boardId + getFileExtension();
    }

    /**
     * For the path "/test/read.cgi/news/1234567890/50-60", the parts are "news", "1234567890" and
     * "50-60", and the res number is 50 through parseLeadingInt. The thread part must pass
     * TextUtil.isDigits. String.split drops trailing empty strings, so "news/123/" still yields
     * two parts.
     */
    public ThreadUrl parseThreadFromUrl(URL url) {
        String host = url.getHost();
        if (!isHostSupported(host)) {
            return null;
        }
        String path = url.getPath();
        String cgiPath = getReadCgiPath();
        if (!path.startsWith(cgiPath)) {
            return null;
        }
        String[] components = path.substring(cgiPath.length()).split("/");
        if (components.length < 2) {
            return null;
        }
        String boardId = components[0];
        String threadStem = components[1];
        if (!TextUtil.isDigits(threadStem)) {
            return null;
        }
        int resNo = 0;
        if (components.length >= 3) {
            resNo = BoardSite.parseLeadingInt(components[2]);
        }
        return new ThreadUrl(url, boardId, threadStem, resNo);
    }
}
