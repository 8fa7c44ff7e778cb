/*
 * In-memory table of download records kept sorted by url, so lookup, replacement and insertion use
 * binary search in String.compareTo order. Every change to the table sets dirty, which
 * StatsFile.save checks before writing and clears afterwards. time, size and extra feed the
 * age-based queries and selectToEvict, which picks the oldest records until their combined size
 * reaches a goal.
 */
package app.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class StatsStore {
    /**
     * url is the sort key and cannot change, so the other fields can be updated in place without
     * reordering.
     */
    static class Record {
        final String url;
        final String group;
        String path;
        int kind;
        long time;
        long size;
        long extra;

        Record(String url, String group, String path, int kind, long time, long size, long extra) {
            super();
            this.url = url;
            this.group = group;
            this.path = path;
            this.kind = kind;
            this.time = time;
            this.size = size;
            this.extra = extra;
        }
    }

    /**
     * Orders records by ascending time, oldest first; equal times compare as 0.
     */
    private static class TimeComparator implements Comparator {
        public int compareTime(Record record1, Record record2) {
            final long t1 = record1.time;
            final long t2 = record2.time;
            return t1 > t2 ? 1
                    : t1 < t2 ? -1 : 0;
        }

        public int compare(Object obj1, Object obj2) {
            return compareTime((Record) obj1, (Record) obj2);
        }
    }

    /**
     * The url and path of a record picked by selectToEvict.
     */
    static class PathSummary {
        final String url;
        final String path;

        PathSummary(String url, String path) {
            super();
            this.url = url;
            this.path = path;
        }
    }

    /**
     * Sorted by url, with no two records sharing a url; insertSorted keeps both rules.
     */
    private final ArrayList records = new ArrayList();
    private boolean dirty;

    /**
     * Binary search for the url: a record with an equal url is overwritten in place, otherwise the
     * new record is inserted where the search ends. With urls b and d and a new c, end stops at d,
     * begin moves past b, and c goes to index 1. Returns the index used.
     */
    private int insertSorted(Record record) {
        final String url = record.url;
        final List list = records;
        int begin = 0;
        int end = list.size();
        while (begin < end) {
            final int mid = (begin + end) / 2;
            final int cmp = url.compareTo(((Record) list.get(mid)).url);
            if (cmp < 0) {
                end = mid;
            } else if (cmp <= 0) {
                list.set(mid, record);
                return mid;
            } else {
                begin = mid + 1;
            }
        }
        list.add(begin, record);
        return begin;
    }

    /**
     * The same search as insertSorted, without changing anything; returns -1 when the url is
     * absent.
     */
    private int indexOfUrl(String url) {
        final List list = records;
        int begin = 0;
        final int last = size();
        int end = last;
        while (begin < end) {
            final int mid = (begin + end) / 2;
            final Record m = (Record) list.get(mid);
            final int cmp = url.compareTo(m.url);
            if (cmp < 0) {
                end = mid;
            } else if (cmp <= 0) {
                return mid;
            } else {
                begin = mid + 1;
            }
        }
        return -1;
    }

    /**
     * Stamps the record with the current time and zero extra; an existing record for the url is
     * replaced.
     */
    void add(String url, String group, String path, int kind, long size) {
        final Record record = new Record(url, group, path, kind, System.currentTimeMillis(), size, 0L);
        put(record);
    }

    void put(Record record) {
        insertSorted(record);
        dirty = true;
    }

    void markClean() {
        dirty = false;
    }

    void removeUrl(String url) {
        final int idx = indexOfUrl(url);
        if (idx < 0) {
            return;
        }
        final List list = records;
        list.remove(idx);
        dirty = true;
    }

    void clear() {
        if (records.isEmpty()) {
            return;
        }
        final List list = records;
        list.clear();
        dirty = true;
    }

    void removeGroup(String group) {
        boolean changed = false;
        final List list = records;
        // Walks backwards, so removing an index does not shift the records still to be checked.
        for (int i = list.size() - 1; i >= 0; i--) {
            final Record record = (Record) list.get(i);
            if (record.group.equals(group)) {
                list.remove(i);
                changed = true;
            }
        }
        if (changed) {
            dirty = true;
        }
    }

    void removeOlderThan(long threshold) {
        boolean changed = false;
        final List list = records;
        for (int i = list.size() - 1; i >= 0; i--) {
            final Record record = (Record) list.get(i);
            if (record.time < threshold) {
                list.remove(i);
                changed = true;
            }
        }
        if (changed) {
            dirty = true;
        }
    }

    /**
     * Index order is url order, which is also the order save writes lines in.
     */
    Record getAt(int index) {
        return (Record) records.get(index);
    }

    Record getByUrl(final String url) {
        final int idx = indexOfUrl(url);
        if (idx < 0) {
            return null;
        }
        final List list = records;
        return (Record) list.get(idx);
    }

    String getPath(final String url) {
        final int idx = indexOfUrl(url);
        if (idx < 0) {
            return null;
        }
        final List list = records;
        return ((Record) list.get(idx)).path;
    }

    /**
     * Scans every record, since the list is sorted by url, not by time.
     */
    List pathsOlderThan(long threshold) {
        final List paths = new ArrayList();
        for (Iterator i = records.iterator(); i.hasNext();) {
            final Record record = (Record) i.next();
            if (record.time < threshold) {
                paths.add(record.path);
            }
        }
        return paths;
    }

    /**
     * Sorts a copy, so the url order of records stays intact; Collections.sort is stable, so
     * records with equal times stay in url order. Each record adds its size plus extra, and the
     * record that reaches goal is included. With oldest amounts 10, 20 and 30 and a goal of 25,
     * the first two come back, since 10 plus 20 reaches 25. A goal of 0 or less still returns the
     * oldest record when any exist.
     */
    List selectToEvict(long goal) {
        final List list = (ArrayList) records.clone();
        Collections.sort(list, new TimeComparator());
        long estimated = 0;
        final List urls = new ArrayList();
        for (Iterator i = list.iterator(); i.hasNext();) {
            final Record record = (Record) i.next();
            urls.add(new PathSummary(record.url, record.path));
            estimated += record.size + record.extra;
            if (estimated >= goal) {
                break;
            }
        }
        return urls;
    }

    /**
     * Adds size plus extra for each record, the same measure selectToEvict adds up.
     */
    long totalSize() {
        long size = 0;
        for (Iterator i = records.iterator(); i.hasNext();) {
            final Record record = (Record) i.next();
            size += record.size + record.extra;
        }
        return size;
    }

    List findByGroup(String group) {
        final ArrayList results = new ArrayList();
        for (Iterator i = records.iterator(); i.hasNext();) {
            final Record record = (Record) i.next();
            if (record.group.equals(group)) {
                results.add(record);
            }
        }
        return results;
    }

    boolean isDirty() {
        return dirty;
    }

    int size() {
        return records.size();
    }

    /**
     * Keeps an existing record for the url untouched, unlike put, which replaces it.
     */
    void addIfAbsent(Record record) {
        if (indexOfUrl(record.url) < 0) {
            insertSorted(record);
        }
        dirty = true;
    }

    /**
     * Zeroes extra on every record, so totalSize and selectToEvict then count size alone.
     */
    void resetExtra() {
        for (Iterator i = records.iterator(); i.hasNext();) {
            final Record record = (Record) i.next();
            record.extra = 0;
        }
        dirty = true;
    }

    /**
     * Changing time keeps the url order valid; an unknown url is ignored and leaves dirty
     * unchanged.
     */
    void setTime(String url, long time) {
        int idx = indexOfUrl(url);
        if (idx < 0) {
            return;
        }
        final List list = records;
        ((Record) list.get(idx)).time = time;
        dirty = true;
    }

    /**
     * An unknown url is ignored, as in setTime.
     */
    void setKind(String url, int kind) {
        int idx = indexOfUrl(url);
        if (idx < 0) {
            return;
        }
        final List list = records;
        ((Record) list.get(idx)).kind = kind;
        dirty = true;
    }

    /**
     * An unknown url is ignored; a known one adds the new extra to totalSize from then on.
     */
    void setExtra(String url, long extra) {
        int idx = indexOfUrl(url);
        if (idx < 0) {
            return;
        }
        final List list = records;
        ((Record) list.get(idx)).extra = extra;
        dirty = true;
    }
}
