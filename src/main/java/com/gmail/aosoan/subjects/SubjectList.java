/*
 * Keeps the subject records in two indexes, an active one and an "other" one, each pairing an
 * ordered modification-tracking list with a map keyed by record id. Records move between the
 * indexes. Active records carry changeListener, so a change to one reaches every PositionListener
 * as its position in the active list, while other records have no listener. The cursor points into
 * the active list and is clamped after each removal or replacement. markSaved records a baseline
 * that hasChanges compares against, using the list modification flags, record snapshots and the
 * saved cursor.
 */
package com.gmail.aosoan.subjects;

import app.source.BoardSite;
import app.source.SiteRegistry;
import app.util.ModTrackingList;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SubjectList {
	private final SubjectIndex activeIndex = new SubjectIndex();
    private final SubjectIndex otherIndex = new SubjectIndex();
    
    /**
     * Holds PositionListeners without nulls or duplicates; addListener and removeListener maintain
     * that.
     */
    private final List listeners = new ArrayList();
    
    private ThreadRecord.Listener changeListener 
    		= new ThreadRecord.Listener() {
        @Override
        public void onChanged(ThreadRecord record) {
            notifyListeners(record);
        }
    };
    /**
     * The cursor value at the last markSaved; hasChanges compares it with the current cursor.
     */
    private int savedCursor = -1;
    private int cursor = -1;
    
    // Keeps the cursor inside the bounds of the active list.
    private void adjustCursor() {
        int count = activeIndex.size();
        int pos = cursor;
        if (count == 0) {
            cursor = -1;
            return;
        }
        if (pos < 0) {
            cursor = 0;
            return;
        }
        if (count > pos) {
            return;
        }
        // Example: with 5 records and cursor 7 the cursor becomes 4; with 0 records it becomes -1,
        // and a cursor of -1 becomes 0.
        cursor = count - 1;
    }
    
	/**
	 * Static entry point for notifying a given list's listeners about a changed record.
	 */
	static void dispatchChange(SubjectList list, ThreadRecord record) {
		list.notifyListeners(record);
	}
    
    private void notifyListeners(ThreadRecord record) {
    	int pos = activeIndex.indexOf(record);
    	// A record not in the active list notifies no one, so changes to "other" records are
    	// silent.
    	if (pos < 0) {
    		return;
    	}
    	for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            PositionListener l = (PositionListener)iter.next();
            l.onPositionChanged(pos);
        }
    }
    
    /**
     * The value is stored unclamped; only later adds or removals pass it through adjustCursor.
     */
    public void setCursor(int pos) {
        this.cursor = pos;
    }
    
    public int getSize() {
        return activeIndex.size();
    }
    
    public void add(ThreadRecord record) {
        activeIndex.add(record);
        // Adding the first record to an empty list moves the cursor from -1 to 0.
        adjustCursor();
        record.setListener(changeListener);
    }
    
    void addListener(PositionListener l) {
    	if (l == null) {
			return;
		}
    	// Duplicates are found with indexOf, which compares by equals.
    	int pos = listeners.indexOf(l);
    	if (pos >= 0) {
			return;
		}
    	listeners.add(l);
    }
    
    public void updateSubject(SubjectInfo subject, URL url) {
        // The active index is tried first, and the other index only when the subject was not found
        // there.
        if (activeIndex.updateUrl(subject, url)) {
            return;
        }
        otherIndex.updateUrl(subject, url);
    }
    
    public void markSaved() {
        // Clears the modification flags and snapshots every record, so hasChanges is false until
        // the next edit or cursor move.
        activeIndex.resetAll();
        otherIndex.resetAll();
        savedCursor = cursor;
    }
    
    public boolean contains(String key) {
        ThreadRecord t = findByName(key);
        return t != null;
    }
    
    public int indexOfPrimaryName(String key) {
        // Linear scan by id over the active list; -1 when the key is absent.
        return activeIndex.indexOfName(key);
    }
    
    public int indexOfOtherName(String key) {
        return otherIndex.indexOfName(key);
    }
    
    public ThreadRecord get(int index) {
        return activeIndex.get(index);
    }
    
    List toList() {
        // A new list, so callers can reorder or trim it without touching the index; the records
        // themselves are shared.
        List copy = new ArrayList();
        activeIndex.copyTo(copy);
        return copy;
    }
    
    public List filterByCategory(BoardSite category) {
        List result = new ArrayList();
        // Matching active records come first, then matching other records, each in list order.
        activeIndex.collectByCategory(category, 
        		result);
        otherIndex.collectByCategory(category, 
        		result);
        return result;
    }
    
    public ThreadRecord findByName(String key) {
    	// When both indexes hold the key, the active record wins.
    	ThreadRecord record = activeIndex.getByName(key);
    	if (record != null) {
    		return record;
    	}
        return otherIndex.getByName(key);
    }
    
    public int getCursor() {
        return cursor;
    }
    
    public ThreadRecord getOther(int index) {
        return otherIndex.get(index);
    }
    
    public int getOtherSize() {
        return otherIndex.size();
    }
    
    int indexOf(ThreadRecord record) {
        return activeIndex.indexOf(record);
    }
    
    public boolean hasChanges() {
    	// True if either list was structurally changed, any record changed since its snapshot, or
    	// the cursor moved since markSaved.
    	return activeIndex.hasDirty() 
    			|| otherIndex.hasDirty() 
    			|| cursor != savedCursor;
    }
    
    void restoreFromOther(int pos) {
        // The record is appended at the end of the active list and starts notifying listeners.
        ThreadRecord record = otherIndex.removeAt(pos);
        activeIndex.add(record);
        record.setListener(changeListener);
    }
    
    void moveToOther(int pos) {
        ThreadRecord record = activeIndex.removeAt(pos);
        adjustCursor();
        otherIndex.add(record);
        // Once in the other index, the record no longer notifies position listeners.
        record.setListener(null);
    }
    
    ThreadRecord takeAt(int pos) {
        // Removes a record from the active list without placing it anywhere else; the caller owns
        // it afterwards.
        ThreadRecord record = activeIndex.removeAt(pos);
        adjustCursor();
        record.setListener(null);
        return record;
    }
    
    public ThreadRecord getFromOther(int pos) {
        // The record leaves the other index and is returned; its listener is not changed here.
        return otherIndex.removeAt(pos);
    }
    
    void removeListener(PositionListener l) {
    	if (l == null) {
			return;
		}
    	listeners.remove(l);
    }
    
    void replacePrimary(List subs) {
    	// Only the active index is replaced, because a null other list leaves that index
    	// untouched.
    	replaceBoth(subs, null);
    }
    
    public void replaceBoth(List activeSubs, 
    		List otherSubs) {
    	// A null argument keeps that index as it is; old active records are detached before
    	// clearing so they stop notifying.
    	if (activeSubs != null) {
    		SubjectIndex idx = activeIndex;
    		int count = idx.size();
        	for (int i=0; i<count; ++i) {
        		ThreadRecord r = idx.get(i);
        		r.setListener(null);
        	}
    		idx.clear();
    		idx.addAll(activeSubs);
    		count = idx.size();
        	for (int i=0; i<count; ++i) {
        		ThreadRecord r = idx.get(i);
        		r.setListener(changeListener);
        	}
            adjustCursor();
    	}
        if (otherSubs != null) {
        	SubjectIndex idx = otherIndex;
            idx.clear();
            idx.addAll(otherSubs);
            int count = idx.size();
        	// Every record placed in the other index gets a null listener, matching moveToOther.
        	for (int i=0; i<count; ++i) {
        		ThreadRecord r = idx.get(i);
        		r.setListener(null);
        	}
        }
    }

    /**
     * An ordered list plus an id map that add, addAll, removeAt and clear keep in step; with
     * duplicate ids the list keeps both records but the map only the last.
     */
    private static class SubjectIndex {
        private final ModTrackingList items 
        		= new ModTrackingList();
        private final HashMap byName 
        		= new HashMap();
        
        void add(ThreadRecord record) {
            items.add(record);
            byName.put(record.getId(), record);
        }
        
        void addAll(List records) {
            List listCopy = items;
            HashMap mapCopy = byName;
            for (Iterator iter = records.iterator(); 
					iter.hasNext();) {
                SubjectInfo subject 
                		= (ThreadRecord)iter.next();
                listCopy.add(subject);
                mapCopy.put(subject.getId(), 
                		subject);
            }
        }
        
        boolean updateUrl(SubjectInfo subject, URL url) {
            String key = subject.getId();
            // The entry is removed under the old id and re-added under the id read after setUrl,
            // so the map follows any id change caused by the new URL.
            ThreadRecord record = (ThreadRecord)
                    byName.remove(key);
            if (record == null) {
                return false;
            }
            record.setUrl(url);
            key = record.getId();
            byName.put(key, record);
            // The list order is unchanged, but it is flagged as modified so hasChanges reports the
            // update.
            items.markModified();
            return true;
        }
        
        void clear() {
            items.clear();
            byName.clear();
        }
        
        void resetAll() {
        	ModTrackingList list = items;
            list.clearModified();
            for (Iterator iter = list.iterator(); 
					iter.hasNext();) {
                ThreadRecord rec = (ThreadRecord)iter
                		.next();
                rec.snapshot();
            }
        }
        
        int indexOfName(String key) {
        	List list = items;
        	int count = list.size();
        	for (int i=0; i<count; ++i) {
        		ThreadRecord r = (ThreadRecord)list.get(i);
        		if (r.getId().equals(key)) {
        			return i;
        		}
        	}
            return -1;
        }
        
        ThreadRecord get(int i) {
            return (ThreadRecord) items.get(i);
        }
        
        void copyTo(List out) {
            out.addAll(items);
        }
        
        void collectByCategory(BoardSite category, List items) {
            for (Iterator iter = this.items.iterator(); 
					iter.hasNext();) {
                // The parameter named items shadows the field, so the source is this.items and the
                // output is the argument.
                SubjectInfo subject = (ThreadRecord)iter.next();
                // Sites are compared by identity, not by equals.
                if (SiteRegistry.findByUrl(subject.getUrl()) != category) {
                    continue;
                }
                items.add(subject);
            }
        }
        
        ThreadRecord getByName(String key) {
            return (ThreadRecord) byName.get(key);
        }
        
        int indexOf(ThreadRecord record) {
            return items.indexOf(record);
        }
        
        boolean hasDirty() {
        	ModTrackingList list = items;
            // A structural change answers at once; only otherwise is each record's own change
            // state checked.
            if (list.isModified()) {
                return true;
            }
            for (Iterator iter = list.iterator(); 
					iter.hasNext();) {
                ThreadRecord record = (ThreadRecord)iter
                		.next();
                if (record.hasChanged()) {
                    return true;
                }
            }
            return false;
        }
        
        ThreadRecord removeAt(int index) {
            ThreadRecord removed = (ThreadRecord)items
            		.remove(index);
            // The map entry is removed under the removed record's id so both structures stay in
            // step.
            byName.remove(removed.getId());
            return removed;
        }
        
        int size() {
            return items.size();
        }
    }

    /**
     * Receives the record's position in the active list, as found by notifyListeners.
     */
    interface PositionListener {
        void onPositionChanged(int position);
    }
}
