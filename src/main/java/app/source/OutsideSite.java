/*
 * Acts as a catch-all Ch2Site with no host suffixes. A host is supported only when this site's
 * DataCache board lists contain it, yet matchesUrl skips the host test and accepts any URL with a
 * one-segment board path. SiteRegistry registers it last, so it only receives URLs the other sites
 * reject.
 */
package app.source;

import com.gmail.aosoan.download.sure.RemoteFile;

import app.base.ResourceIds;
import app.cache.DataCache;
import app.resources.ContextStrings;

import java.net.URL;

/**
 * Represents board sites outside the standard ones
 * (not 2ch, not Machi, not Shitaraba).
 */
public class OutsideSite extends Ch2Site {
    private static final String[] NO_SUFFIXES = new String[0];

    OutsideSite() {
        super(4, "outside", ContextStrings.getString(ResourceIds.SITE_NAME_OUTSIDE), NO_SUFFIXES);
    }

    @Override
    public String getDataDirectory() {
        return null;
    }

    @Override
    public String getThreadName(RemoteFile remoteFile) {
        return getSetting(remoteFile.getFolder());
    }

    @Override
    public boolean matchesUrl(URL url) {
        String path = getBoardDirectory(url);
        return path != null;
    }

    @Override
    public boolean isHostSupported(String host) {
        return DataCache.getCacheForSite(this).getBoardLists().containsUrl(host);
    }

    @Override
    public String getHostAndPath(URL url) {
        return url.getHost() + url.getPath();
    }
}
