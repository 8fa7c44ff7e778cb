/*
 * Holds the board sites in a static list that initialize fills in the fixed order 2ch, Machi,
 * Shitaraba, Outside. Each lookup scans that list in order and returns the first site that
 * matches, so the order settles overlaps. initialize must run before any lookup, since the list is
 * null until then. Calling it again replaces the list with new instances.
 */
package app.source;

import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.subjects.SubjectInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class SiteRegistry {
    private static ArrayList sites;

    /**
     * Returns null when no site has the id.
     */
    public static BoardSite findById(int siteId) {
        for (int i = 0, n = sites.size(); i < n; ++i) {
            BoardSite site = (BoardSite) sites.get(i);
            if (site.id == siteId) {
                return site;
            }
        }
        return null;
    }

    public static BoardSite findBySubject(SubjectInfo subject) {
        return findByUrl(subject.getUrl());
    }

    public static BoardSite findByThread(RemoteFile remoteFile) {
        return findByUrl(remoteFile.getUrl());
    }

    public static BoardSite findByUrl(URL url) {
        for (int i = 0, n = sites.size(); i < n; ++i) {
            BoardSite site = (BoardSite) sites.get(i);
            if (site.matchesUrl(url)) {
                return site;
            }
        }
        return null;
    }

    public static BoardSite findByHost(String host) {
        for (int i = 0, n = sites.size(); i < n; ++i) {
            BoardSite site = (BoardSite) sites.get(i);
            if (site.isHostSupported(host)) {
                return site;
            }
        }
        return null;
    }

    /**
     * Returns the live list itself, so changes made by callers affect later lookups.
     */
    public static List getAll() {
        return sites;
    }

    public static void initialize() {
        sites = new ArrayList();
        sites.add(new Ch2Site());
        sites.add(new MachiSite());
        sites.add(new ShitarabaSite());
        sites.add(new OutsideSite());
    }
}
