/*
 * Active and archived threads are kept in two lists of ThreadItem. Each structural change sets the
 * modified flag and notifies the registered listeners. Changes to the selection set neither.
 * hasUnsavedChanges combines three sources: the modified flag, the selected index against the one
 * saved at the last commitSelection, and each item's own changed flag.
 */
package com.gmail.aosoan.download.sure;

import app.source.BoardSite;
import app.source.SiteRegistry;

import com.gmail.aosoan.subjects.SubjectInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The sure profiles: the open (active) threads with a selected index, and the archived threads that
 * are no longer open but still referenced (from favorites). Changes stay unsaved until
 * commitSelection.
 */
public class ThreadList {
    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Raw lists holding ThreadItem objects. The order of active is the list order that
     * selectedIndex points into.
     */
    private final ArrayList active = new ArrayList();
    private final ArrayList archived = new ArrayList();
    private final ArrayList listeners = new ArrayList();
    /**
     * -1 means no thread is selected.
     */
    private int selectedIndex = -1;
    private int savedIndex = -1;
    private boolean modified;

    /**
     * References are copied into this object's own lists, so later edits to the caller's lists do
     * not reach it.
     */
    public synchronized void replaceThreads(List activeThreads, List archivedThreads) {
        active.clear();
        active.addAll(activeThreads);
        archived.clear();
        archived.addAll(archivedThreads);
        modified = true;
        notifyChanged();
    }

    public synchronized List getActiveThreads() {
        // Returns a copy, so callers can iterate without holding this list's lock.
        return new ArrayList(active);
    }

    /** Active and archived threads. */
    public synchronized List getItems() {
        ArrayList items = new ArrayList(active);
        items.addAll(archived);
        return items;
    }

    public synchronized int getActiveCount() {
        return active.size();
    }

    public synchronized ThreadItem getActiveThread(int index) {
        return (ThreadItem) active.get(index);
    }

    public synchronized int getArchivedCount() {
        return archived.size();
    }

    public synchronized ThreadItem getArchivedThread(int index) {
        return (ThreadItem) archived.get(index);
    }

    /**
     * Uses equals and looks only at the active list, so an archived thread gives -1.
     */
    public synchronized int indexOfThread(ThreadItem thread) {
        return active.indexOf(thread);
    }

    public synchronized int indexOfActive(String id) {
        return indexOfId(active, id);
    }

    public synchronized int indexOfArchived(String id) {
        return indexOfId(archived, id);
    }

    /**
     * Linear scan by getId. The first match wins if an id appears twice.
     */
    private static int indexOfId(List list, String id) {
        for (int i = 0, n = list.size(); i < n; i++) {
            if (((ThreadItem) list.get(i)).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized ThreadItem findThread(String id) {
        // Active is searched first, so an id present in both lists resolves to the active thread.
        int index = indexOfId(active, id);
        if (index >= 0) {
            return (ThreadItem) active.get(index);
        }
        index = indexOfId(archived, id);
        return (index >= 0) ? (ThreadItem) archived.get(index) : null;
    }

    /** Whether a thread of the board folder (RemoteFile.getFolder) is kept. */
    public synchronized boolean containsThread(String folder) {
        List items = getItems();
        for (int i = 0, n = items.size(); i < n; i++) {
            if (((ThreadItem) items.get(i)).getFolder().equals(folder)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(String folder) {
        return containsThread(folder);
    }

    public synchronized void removeActiveAt(int index) {
        active.remove(index);
        modified = true;
        notifyChanged();
    }

    public synchronized void removeArchivedAt(int index) {
        archived.remove(index);
        modified = true;
        notifyChanged();
    }

    /** Moves an active thread to the head of the archived threads. */
    public synchronized void archiveThread(int index) {
        // The item removed from active goes to index 0 of archived. An invalid index throws before
        // either list changes.
        archived.add(0, active.remove(index));
        modified = true;
        notifyChanged();
    }

    public synchronized int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Neither marks modified nor notifies. The new value differs from savedIndex, so it still
     * counts as unsaved.
     */
    public synchronized void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /** The current state is saved: nothing is pending any more. */
    public synchronized void commitSelection() {
        // Item changed flags are left alone; each item clears its own through ThreadItem.setBoard.
        // hasUnsavedChanges can therefore still be true right after this call.
        savedIndex = selectedIndex;
        modified = false;
    }

    public synchronized boolean hasUnsavedChanges() {
        // The cheap list-level checks run before the scan over every item.
        if (modified || savedIndex != selectedIndex) {
            return true;
        }
        List items = getItems();
        for (int i = 0, n = items.size(); i < n; i++) {
            if (((ThreadItem) items.get(i)).isChanged()) {
                return true;
            }
        }
        return false;
    }

    /** The threads of one site, active and archived. */
    public synchronized List getThreadsByType(BoardSite site) {
        List result = new ArrayList();
        List items = getItems();
        for (int i = 0, n = items.size(); i < n; i++) {
            ThreadItem item = (ThreadItem) items.get(i);
            // Compares by reference, so site must be the same object SiteRegistry returns.
            if (SiteRegistry.findByThread(item) == site) {
                result.add(item);
            }
        }
        return result;
    }

    public List getFiles(BoardSite site) {
        return getThreadsByType(site);
    }

    public synchronized void clearAllExtras() {
        List items = getItems();
        for (int i = 0, n = items.size(); i < n; i++) {
            ((ThreadItem) items.get(i)).clearExtras();
        }
    }

    /** Moves the threads of a board to its new URL. */
    public synchronized void updateThreadUrl(SubjectInfo board, URL url) {
        String folder = board.resolveCachedPath();
        List items = getItems();
        for (int i = 0, n = items.size(); i < n; i++) {
            ThreadItem item = (ThreadItem) items.get(i);
            // Matches on RemoteFile.getFolder, the cached path of the board.
            if (item.getFolder().equals(folder)) {
                item.setUrl(url);
            }
        }
        // Leaves modified untouched, because ThreadItem.setUrl marks each moved item changed.
        // Listeners are notified even when no thread matched.
        notifyChanged();
    }

    public synchronized void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only called from synchronized methods, so listeners run on the caller's thread while it
     * holds this list's lock.
     */
    private void notifyChanged() {
        for (int i = 0, n = listeners.size(); i < n; i++) {
            ((ChangeListener) listeners.get(i)).onChanged();
        }
    }
}
