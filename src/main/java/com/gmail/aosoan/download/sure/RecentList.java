/*
 * Keeps string keys ordered by timestamp and drops the oldest entry once the count exceeds
 * capacity. A HashMap gives lookup by key and a SortedList keeps the order, and each of add,
 * insert, touch and remove updates both together. Entries compare by timestamp and then by a
 * sequence number from a running counter. Keys that share a millisecond therefore keep insertion
 * order, and no two entries compare equal. add, addAll and remove notify the optional listener.
 */
package com.gmail.aosoan.download.sure;

import app.util.SortedList;

import com.gmail.aosoan.colortheme.pref.NgUrlRecord;

import java.util.HashMap;
import java.util.List;

/**
 * キーを時刻順に保持し <br>
 * 指定した個数を超えたら最も古いものから削除します <br>
 */
class RecentList {
    interface ChangeListener {
        void onChanged();
    }

    static class Entry implements Comparable {
        final String key;
        private long timestamp;
        int sequence;

        Entry(String key, long timestamp, int sequence) {
            this.key = key;
            this.timestamp = timestamp;
            this.sequence = sequence;
        }

        static long getTimestamp(Entry entry) {
            return entry.timestamp;
        }

        static void setTimestamp(Entry entry, long timestamp) {
            entry.timestamp = timestamp;
        }

        public int compareByTime(Entry item) {
            long v = item.timestamp;
            if (timestamp < v) {
                return -1;
            } else if (timestamp > v) {
                return 1;
            }
            // Equal timestamps fall back to sequence: sequences 5 and 7 give -2, which puts the
            // entry added earlier first.
            return (sequence - item.sequence);
        }

        @Override
        public int compareTo(Object o) {
            return compareByTime((Entry) o);
        }
    }

    private final HashMap index = new HashMap();
    private final SortedList ordered;
    private final int capacity;

    private int counter;
    private ChangeListener listener;

    RecentList(int capacity) {
        ordered = new SortedList();
        this.capacity = capacity;
    }

    private void notifyListener() {
        ChangeListener listener = this.listener;
        if (listener != null) listener.onChanged();
    }

    boolean touch(String key) {
        Entry item = (Entry) index.get(key);
        if (item == null) return false;
        // The entry is found while it still has its old timestamp, because changing the timestamp
        // first would break the binary search over the sorted order.
        int i = ordered.binarySearch(item);
        ordered.remove(i);
        long now = System.currentTimeMillis();
        Entry.setTimestamp(item, now);
        // A fresh sequence places the touched entry after every other entry with the same new
        // timestamp.
        item.sequence = counter++;
        ordered.insertSorted(item, false);
        return true;
    }

    /**
     * Entries are copied oldest first as NgUrlRecord pairs of key and timestamp.
     */
    void copyTo(List list) {
        for (Object o : ordered) {
            Entry entry = (Entry) o;
            list.add(new NgUrlRecord(entry.key, Entry.getTimestamp(entry)));
        }
    }

    void add(String key) {
        long now = System.currentTimeMillis();
        insert(key, now, true);
    }

    void insert(String key, long timestamp, boolean notify) {
        // A key that is already present is ignored and keeps its original timestamp.
        if (index.get(key) != null) return;
        Entry entry = new Entry(key, timestamp, counter++);
        index.put(key, entry);
        ordered.insertSorted(entry, false);
        // With capacity 3, a fourth insert removes index 0, the oldest entry, from both
        // structures. This can be the entry just inserted if its given timestamp is older than all
        // the others.
        if (ordered.size() > capacity) {
            entry = (Entry) ordered.remove(0);
            index.remove(entry.key);
        }
        if (notify) {
            notifyListener();
        }
    }

    void addAll(List list) {
        long now = System.currentTimeMillis();
        int count = list.size();
        for (int i = 0; i < count; ++i) {
            String item = (String) list.get(i);
            // All keys share one timestamp, so sequence alone orders them. Notification is
            // deferred to a single call after the loop.
            insert(item, now, false);
        }
        // Notifies whenever the list is non-empty, even if every key was already present.
        if (count > 0) {
            notifyListener();
        }
    }

    void remove(String key) {
        Entry entry = (Entry) index.remove(key);
        // An unknown key returns without notifying.
        if (entry == null) return;
        int i = ordered.binarySearch(entry);
        ordered.remove(i);
        notifyListener();
    }

    void setListener(ChangeListener listener) {
        this.listener = listener;
    }
}
