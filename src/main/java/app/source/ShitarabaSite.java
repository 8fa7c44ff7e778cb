/*
 * Handles jbbs.shitaraba.net and jbbs.livedoor.jp, whose boards are two-segment paths such as
 * "category/number". Thread URLs come either as /bbs/read.cgi/category/number/thread[/res] or as
 * storage pages ending in ".html". parseThreadUrl chooses between the two forms by that ending.
 * File names are the thread stem unchanged.
 */
package app.source;

import com.gmail.aosoan.download.sure.ThreadUrl;
import com.gmail.aosoan.util.AoLog;

import app.base.ResourceIds;
import app.resources.ContextStrings;
import app.util.TextUtil;
import regex.Regex;
import regex.RegexException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ShitarabaSite extends BoardSite {
    
    ShitarabaSite() {
        super(3, "shitaraba", ContextStrings.getString(ResourceIds.SITE_NAME_SHITARABA));
    }
    
    /**
     * The pattern is compiled on every call, and a compile failure is rethrown unchecked. A
     * positive match length is required. For "/game/12345/storage/1111.html", the split gives "",
     * "game", "12345", "storage" and "1111.html", so the directory is game, the thread stem is
     * 12345 and the file stem is 1111, with res 0.
     */
    private ThreadUrl parseStorageUrl(URL url) {
        Regex regex = null;
        try {
            regex = Regex.compile("/[\\w-]+/\\d+/storage/\\d+\\.html", 0);
        } catch (RegexException e) {
            throw new RuntimeException(e);
        }
        String path = url.getPath();
        char[] pathValue = path.toCharArray();
        int matchLength = regex.match(pathValue, 0, pathValue.length);
        if (matchLength <= 0) {
            return null;
        }
        String[] pathComponents = path.split("/");
        String directory = pathComponents[1];
        String threadStem = pathComponents[2];
        String fileName = pathComponents[4];
        int dotPos = fileName.indexOf('.');
        String fileStem = fileName.substring(0, dotPos);
        return new ThreadUrl(url, directory, threadStem, fileStem, 0);
    }

    @Override
    public String getBoardDirectory(URL url) {
        String name = getBoardPath(url);
        char sepChar = File.separatorChar;
        if (sepChar == '/') {
            return name;
        }
        return name.replace('/', sepChar);
    }
    
    @Override
    public String getBoardPath(URL url) {
        String path = url.getPath();
        int n = path.length();
        if (n <= 1) {
            return null;
        }
        boolean b = path.charAt(n - 1) == '/';
        String boardPath = path.substring(1, b ? n - 1 : n);
        String[] parts = boardPath.split("/");
        if (parts.length != 2) {
            return null;
        }
        String suffix = parts[1];
        if (!TextUtil.isDigits(suffix)) {
            return null;
        }
        if (!b && suffix.indexOf('.') >= 0) {
            return null;
        }
        return boardPath;
    }
    
    @Override
    public String getDataDirectory() {
        return null;
    }
    
    @Override
    protected String getReadCgiPath() {
        return "/bbs/read.cgi/";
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
        // Compares the whole host, so subdomains or other hosts are not accepted.
        return host.equals("jbbs.shitaraba.net") || host.equals("jbbs.livedoor.jp");
    }

    @Override
    public String getHostAndPath(URL url) {
        return url.getHost() + url.getPath();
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
        String host = url.getHost();
        if (!isHostSupported(host)) {
            return null;
        }
        if (threadUrl.endsWith(".html")) {
            return parseStorageUrl(url);
        }
        String path = url.getPath();
        String readCgiPath = getReadCgiPath();
        if (!path.startsWith(readCgiPath)) {
            return null;
        }
        String remainder = path.substring(readCgiPath.length());
        String[] components = remainder.split("/");
        if (components.length < 3) {
            return null;
        }
        String category = components[0];
        String threadGroup = components[1];
        if (!TextUtil.isDigits(threadGroup)) {
            return null;
        }
        String threadId = components[2];
        if (!TextUtil.isDigits(threadId)) {
            return null;
        }
        int resNo = 0;
        if (components.length >= 4) {
            resNo = BoardSite.parseLeadingInt(components[3]);
        }
        return new ThreadUrl(url, category, threadGroup, threadId, resNo);
    }
    
    @Override
    protected String toFileName(String boardId) {
        return boardId;
    }
}
