/*
 * Handles hosts ending in ".machi.to", with threads read under /bbs/read.cgi/; board parsing,
 * cookies and encoding come from Ch2Site. Unlike its parent, it names threads by folder, keeps the
 * full host in folder keys and uses the thread stem as the file name without an extension.
 */
package app.source;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.download.sure.RemoteFile;

import app.base.ResourceIds;
import app.resources.ContextStrings;

import java.net.URL;

public class MachiSite extends Ch2Site {
    private static final String[] MACHI_SUFFIXES = new String[] {
        ".machi.to"
    };

    MachiSite() {
        super(2, "machi", ContextStrings.getString(ResourceIds.SITE_NAME_MACHI), MACHI_SUFFIXES);
    }

    @Override
    public String getDataDirectory() {
        return AppPrefs.getLanguageTag();
    }

    @Override
    public String getThreadName(RemoteFile remoteFile) {
        return getSetting(remoteFile.getFolder());
    }

    @Override
    protected String getReadCgiPath() {
        return "/bbs/read.cgi/";
    }

    @Override
    public String getHostAndPath(URL url) {
        return url.getHost() + url.getPath();
    }

    @Override
    protected String toFileName(String stem) {
        return stem;
    }
}
