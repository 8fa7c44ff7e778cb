/*
 * Holds the app's filter lists loaded from NgFilterStore and turns them into matchers on demand.
 * defaultList becomes a regex, nameList a char-array set, idList a long set and imageList a regex,
 * and the per-profile lists in postFilters become a per-post regex. Each derived matcher is cached
 * and rebuilt lazily once its stale flag is set. One shared list listener routes every edit to
 * handleChange, which drops the matching cache, saves the changed list and reports the list's
 * group id to the registered Listener. The per-post regex is cached for the last post only,
 * compared by identity.
 */
package com.gmail.aosoan.download.sure;

import android.content.Context;

import com.gmail.aosoan.colortheme.pref.EntryList;
import com.gmail.aosoan.colortheme.pref.EntryList2;
import com.gmail.aosoan.colortheme.pref.NgFilterStore;
import com.gmail.aosoan.colortheme.pref.PatternSpec;
import com.gmail.aosoan.colortheme.pref.ProfileEntry;
import com.gmail.aosoan.util.AoLog;

import app.helpers.FilterValidator;
import regex.Regex;
import app.source.SiteRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class FilterManager {
    final EntryList prefs;
    EntryList2 defaultList;
    EntryList2 nameList;
    EntryList2 idList;
    EntryList2 imageList;
    /**
     * Maps each non-null profile entry id in prefs to that profile's own EntryList2. loadFilters
     * clears and rebuilds it, so lists of profiles no longer in prefs do not linger.
     */
    final HashMap postFilters;

    // Cached filter data.
    private Regex generalFilter;
    private CharArraySet nameFilter;
    private LongSet idFilter;
    private Regex imageFilter;
    /**
     * Result of getFilterFor for lastPost. A null here with lastPost set means that post had no
     * applicable filters.
     */
    private Regex filterCache;
    private RemoteFile lastPost;

    // Cache staleness flags.
    private boolean isGeneralStale = true;
    private boolean isNameStale = true;
    private boolean isIdStale = true;
    private boolean isImageStale = true;

    private Listener filterListener;
    private EntryList2.EntryListListener listener = new EntryList2.EntryListListener() {
        @Override
        public void onListChanged(EntryList2 filterList) {
            handleChange(filterList);
        }
    };

    /**
     * resetFilters does not use prefs, so it can run first. loadFilters must come after prefs is
     * set, since it walks prefs.
     */
    FilterManager() {
        resetFilters();
        prefs = NgFilterStore.getExResCache();
        postFilters = new HashMap();
        loadFilters();
    }

    /**
     * Builds the set of nonzero numeric patterns, or returns null for an empty list. Entries that
     * fail Long.parseLong are logged and become 0, and 0 is never added, so the patterns "123",
     * "abc" and "0" give the set {123}.
     */
    private LongSet buildIdSet(EntryList2 prefs) {
        int count = idList.size();
        if (count == 0) return null;

        LongSet set = new LongSet();
        for (int i = 0; i < count; i++) {
            PatternSpec ps = (PatternSpec) prefs.get(i);
            long num;
            try {
                num = Long.parseLong(ps.pattern);
            } catch (NumberFormatException e) {
                AoLog.d(e.toString());
                num = 0;
            }
            if (num != 0) {
                set.add(num);
            }
        }
        return set;
    }

    /**
     * Adds one entry per pattern as a char array. Returns null when the list is empty, and
     * getNameSet caches that null like a built set.
     */
    private CharArraySet buildNameSet(EntryList2 prefs) {
        int count = prefs.size();
        if (count == 0) return null;

        CharArraySet set = new CharArraySet();
        for (int i = 0; i < count; i++) {
            PatternSpec ps = (PatternSpec) prefs.get(i);
            set.add(ps.pattern.toCharArray());
        }
        return set;
    }

    private void notifyType(int type) {
        if (filterListener != null) {
            filterListener.onTypeChanged(type);
        }
    }

    /**
     * Lists are matched by identity. Group 4 lists other than imageList are the per-profile lists
     * from postFilters, so an edit there drops the per-post cache instead. The list is saved and
     * its group id reported even when it matches none of these cases; a save failure is only
     * logged.
     */
    private void handleChange(EntryList2 filterList) {
        if (filterList == defaultList) {
            generalFilter = null;
            isGeneralStale = true;
        } else if (filterList == nameList) {
            nameFilter = null;
            isNameStale = true;
        } else if (filterList == idList) {
            idFilter = null;
            isIdStale = true;
        } else if (filterList.groupId == 4) {
            if (filterList == imageList) {
                imageFilter = null;
                isImageStale = true;
            } else {
                filterCache = null;
                lastPost = null;
            }
        }

        try {
            NgFilterStore.saveRules(filterList);
        } catch (IOException e) {
            AoLog.d(e.toString());
        }
        notifyType(filterList.groupId);
    }

    /**
     * Entries with a null id are skipped. Attaching the shared listener here is what makes later
     * edits to a profile's list reach handleChange.
     */
    private void loadFilters() {
        postFilters.clear();

        for (ProfileEntry e : prefs) {
            if (e.id == null) continue;
            EntryList2 list = NgFilterStore.loadResWordsFor(e.id);
            postFilters.put(e.id, list);
            list.setListener(listener);
        }
    }

    /**
     * Replaces all four main lists with fresh copies from the store and reattaches the listener to
     * each. Every derived cache is marked stale so the next getter rebuilds it.
     */
    private void resetFilters() {
        defaultList = NgFilterStore.loadPosterNames();
        defaultList.setListener(listener);
        generalFilter = null;
        isGeneralStale = true;

        nameList = NgFilterStore.loadPosterIds();
        nameList.setListener(listener);
        nameFilter = null;
        isNameStale = true;

        idList = NgFilterStore.loadBes();
        idList.setListener(listener);
        idFilter = null;
        isIdStale = true;

        imageList = NgFilterStore.loadResWords();
        imageList.setListener(listener);
        imageFilter = null;
        isImageStale = true;
    }

    void clearFilterCache() {
        filterCache = null;
        lastPost = null;
    }

    void clearImageFilter() {
        imageFilter = null;
        isImageStale = true;
    }

    LongSet getIdSet() {
        if (isIdStale) {
            idFilter = buildIdSet(idList);
            isIdStale = false;
        }
        return idFilter;
    }

    /**
     * Collects the per-profile lists whose profile applies to this post and validates them into
     * one regex under group 4. A profile applies when its args are empty or include the post's
     * board path, and when its key regex matches the post's tag. A profile with no key regex
     * applies only when a board path was found. With no applicable lists, the null result is still
     * cached for the post.
     */
    Regex getFilterFor(Context context, RemoteFile post) {
        if (post == null) {
            return null;
        }
        // Identity check, so a different object for the same post rebuilds the filter.
        if (post == lastPost) {
            return filterCache;
        }
        // Cleared first, so an exception below leaves no result tied to an older post.
        filterCache = null;
        lastPost = null;

        String boardCode = SiteRegistry.findByThread(post).getBoardPath(post.getUrl());
        char[] tag = post.getTag().toCharArray();
        Regex regex;

        Regex.Subject sbj = new Regex.Subject();
        sbj.chars = tag;
        sbj.offset = 0;
        // The subject covers the whole tag, with position and end both at its length.
        sbj.position = sbj.end = tag.length;
        List filters = new ArrayList();

        for (ProfileEntry e : prefs) {
            if (e.id == null) continue;
            // Check the applicable domain for the keyword match
            String[] domains = e.args;
            // When the board path is null, the domain restriction is not applied at all.
            if (domains != null && domains.length != 0 && boardCode != null) {
                boolean matched = false;
                for (String domain : domains) {
                    if (boardCode.equals(domain)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) continue;
            }

            // Check keyword match
            regex = e.loadKeyStore(context);
            if (regex == null) {
                if (boardCode == null) continue;
            } else if (regex.lookupAll(sbj) == null) {
                continue;
            }

            filters.addAll((EntryList2) postFilters.get(e.id));
        }

        if (filters.size() > 0) {
            filterCache = FilterValidator.validateFilters(context, filters, 4);
        }
        lastPost = post;
        return filterCache;
    }

    CharArraySet getNameSet() {
        if (isNameStale) {
            nameFilter = buildNameSet(nameList);
            isNameStale = false;
        }
        return nameFilter;
    }

    Regex getGeneralFilter(Context context) {
        if (isGeneralStale) {
            generalFilter = FilterValidator.validateFilters(context, defaultList, defaultList.groupId);
            isGeneralStale = false;
        }
        return generalFilter;
    }

    Regex getImageFilter(Context context) {
        if (isImageStale) {
            imageFilter = FilterValidator.validateFilters(context, imageList, imageList.groupId);
            isImageStale = false;
        }
        return imageFilter;
    }

    /**
     * Reloads only the per-profile lists; the main lists and their cached matchers stay as they
     * are.
     */
    void reloadFilters() {
        loadFilters();
        clearFilterCache();
    }

    /**
     * Also replaces the main lists, so every cached matcher is rebuilt on its next use.
     */
    void resetAndReload() {
        resetFilters();
        loadFilters();
        clearFilterCache();
    }

    void notifyPost(SureItem post) {
        if (filterListener != null) {
            filterListener.onPostChanged(post);
        }
    }

    void setListener(Listener l) {
        filterListener = l;
    }

    /**
     * onTypeChanged receives the group id of a list that was just edited and saved. onPostChanged
     * is forwarded from notifyPost.
     */
    interface Listener {
        void onTypeChanged(int type);

        void onPostChanged(SureItem post);
    }
}
