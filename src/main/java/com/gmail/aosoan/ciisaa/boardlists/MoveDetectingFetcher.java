/*
 * Fetcher for site id 1. It downloads the main board list, blanking the cache validators first.
 * When the download succeeded or was not modified, it looks for boards whose recorded URL differs
 * from the URL the current list gives for the same board path. Candidates come from the site's
 * board profile entries and from the file records of the sure profiles. For each candidate, the
 * subject lists of the old and new URL are fetched, and the move is kept unless the new board's
 * newest subject is older. Kept moves become SubjectUrlPair entries in FetchResult.items.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import app.cache.DataCache;
import app.cache.ParseResult;
import app.source.BoardSite;
import app.util.FileOps;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.subjects.RedirectingSubjectFetcher;
import com.gmail.aosoan.subjects.Subject;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.subjects.SubjectSortedList;
import com.gmail.aosoan.subjects.SubjectUrlPair;
import com.gmail.aosoan.subjects.ThreadRecord;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.util.AoLog;

import prefs.PrefsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Detects boards that have moved to a new URL.
 */
public class MoveDetectingFetcher extends BoardFetcher {

    MoveDetectingFetcher(BoardSite source) {
        super(source);
    }

    /**
     * @return map board path -> board entry
     */
    private Map indexByUrl(BoardList boards) {
        // A later board with the same path replaces an earlier one, so each path maps to the last
        // match in category and board order.
        Map map = new HashMap();

        for ( BoardList2 cat : boards ) {
            for (int i = 0, board = cat.size(); i < board; ++i) {
                SubjectInfo subject = cat.getSubject(i);
                String path = this.source.getBoardPath(subject.getUrl());
                // URLs for which the site gives no board path are left out of the index.
                if (path != null) {
                    map.put(path, subject);
                }
            }
        }

        return map;
    }

    private String findNameByUrl(BoardList boards, String path) {
        for ( BoardList2 cat : boards ) {
            for (int i = 0, board = cat.size(); i < board; ++i) {
                SubjectInfo subject = cat.getSubject(i);
                String name = this.source.getBoardPath(subject.getUrl());
                // A null path matches nothing, so a file record whose URL yields no path gets no
                // name.
                if (name != null && name.equals(path)) {
                    return subject.getName();
                }
            }
        }
        return null;
    }

    private SubjectSortedList fetchSubjectEntries(DataCache cache, SubjectInfo named)
            throws InterruptedException {
        SubjectSortedList content = null;
        String cachePath = DataCache.getTempDir() + FileOps.uniqueName("fetchSubjectList");
        RedirectingSubjectFetcher ss = new RedirectingSubjectFetcher(named);
        // Returns null when the subject list could not be found at the given URL.
        if (!ss.checkSubjectExists(cachePath))
            return null;

        try {
            ParseResult pr = cache.readSubjectTextFile(cachePath);
            // Only parse state 0 yields subjects; the finally block deletes the temp file even
            // when reading throws.
            if (pr.state == 0) {
                content = pr.subjects;
            }
        }
        finally {
            FileOps.delete(cachePath);
        }

        return content;
    }

    private List collectBoards(DataCache cache) {
        List items = new ArrayList();
        Set urls = new HashSet();

        // Every profile entry is taken; the URL set then keeps the file records below from adding
        // a URL twice.
        for (Iterator i = DataCache.getBoardProfilesData().filterByCategory(this.source).iterator(); i.hasNext(); ) {
            SubjectInfo entry = (ThreadRecord)i.next();
            items.add(entry);
            urls.add(entry.getUrlString());
        }

        BoardList boards = cache.getBoardLists();
        for (Iterator i = DataCache.getSureProfiles().getFiles(this.source).iterator(); i.hasNext(); ) {
            RemoteFile profile = (ThreadItem)i.next();
            String url = profile.getUrlString();
            if (urls.contains(url))
                continue;

            String shortPath = this.source.getBoardPath(profile.getUrl());
            String fName = this.findNameByUrl(boards, shortPath);
            // A file record whose path matches no board in the list is dropped; otherwise it is
            // named after the matching board.
            if (fName == null) {
                continue;
            }

            items.add(new SubjectInfo(profile.getUrl(), fName));
            urls.add(url);
        }

        return items;
    }

    private List detectMoves() throws InterruptedException {
        List moves = new ArrayList();

        DataCache cache = DataCache.getCacheForSite(this.source);
        Map index = this.indexByUrl(cache.getBoardLists());
        List items = this.collectBoards(cache);

        ByUpdateTime ascComparator = new ByUpdateTime();

        for (Iterator i = items.iterator(); i.hasNext(); ) {
            SubjectInfo entry = (SubjectInfo)i.next();
            String shortPath = this.source.getBoardPath(entry.getUrl());
            SubjectInfo matched = (SubjectInfo)index.get(shortPath);
            // A path missing from the list, or found there with the same URL string, is not a
            // move.
            if (matched == null || matched.getUrlString().equals(entry.getUrlString()))
                continue;

            //firstProfile can be null
            SubjectSortedList firstProfile = this.fetchSubjectEntries(cache, entry);
            // Interruption is checked after each network fetch; Thread.interrupted also clears the
            // flag.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            SubjectSortedList secondProfile = this.fetchSubjectEntries(cache, matched);
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // A new board with no subject list, or an empty one, is never reported as a move.
            if (secondProfile == null || secondProfile.isEmpty())
                continue;

            //the move counts only if the new board is at least as recent as the old one
            if (firstProfile != null && !firstProfile.isEmpty()) {
                // After the ascending sort the last element is the newest. Example: newest
                // timestamps of 200 on the new board and 300 on the old give comp -1, so the
                // candidate is skipped; equal timestamps fall back to rating.
                Collections.sort(secondProfile, ascComparator);
                Subject latestSecond = (Subject)secondProfile.get(secondProfile.size() - 1);
                Collections.sort(firstProfile, ascComparator);
                Subject latestFirst = (Subject)firstProfile.get(firstProfile.size() - 1);

                int comp = ascComparator.compareEntries(latestSecond, latestFirst);
                if (comp < 0)
                    continue;
            }

            // Pairs the old entry, which keeps its name, with the URL found in the current list.
            SubjectUrlPair move = new SubjectUrlPair(entry, matched.getUrl());
            moves.add(move);

            AoLog.logDebugFormat("Detected board move: name=%s, oldUrl=%s, newUrl=%s", entry.getName(), entry.getUrlString(), matched.getUrlString());
        }

        return moves;
    }

    @Override
    FetchResult fetch() throws InterruptedException {
        FetchResult result = super.fetch();

        // Status 1 returns at once, without move detection.
        switch (result.status) {
        case 2:
        case 0:
            if (Thread.interrupted())
                throw new InterruptedException();

            List moves = this.detectMoves();
            if (!moves.isEmpty()) {
                // items stays null when no move is found.
                result.items = moves;
            }

            break;
        }

        return result;
    }

    @Override
    protected PrefsStore openCache(DataCache cache) {
        //clear the cache validators so that no conditional request is made
        PrefsStore props = super.openCache(cache);
        if (props != null) {
            props.setString("Last-Modified", "");
            props.setString("ETag", "");
        }
        return props;
    }

    @Override
    protected String getUrl() {
        return AppPrefs.getBoardListUrl();
    }

    private static class ByUpdateTime implements Comparator {

        public int compareEntries(Subject first, Subject second) {
            // The long difference is reduced to its sign rather than cast to int, which could wrap
            // around for large gaps.
            long comp = first.getTimestamp() - second.getTimestamp();
            if (comp < 0)
                return -1;
            if (comp > 0)
                return 1;

            return first.getRating() - second.getRating();
        }

        @Override
        public int compare(Object left, Object right) {
            return this.compareEntries((Subject)left, (Subject)right);
        }
    }

}
