/*
 * Holds the pattern entries of one group, fixed by id and name, on top of a modification-tracking
 * list, and tells an optional listener whenever the list is marked modified.
 */
package com.gmail.aosoan.colortheme.pref;

import app.util.ModTrackingList;

public class EntryList2
        extends ModTrackingList {
    public static interface EntryListListener {
        public abstract void onListChanged(EntryList2 entryList);
    };
    public final int groupId;
    public final String groupName;
    private EntryListListener listener;
    private int flag;

    EntryList2(int groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    @Override
    public void markModified() {
        super.markModified();
        if (listener != null) {
            listener.onListChanged(this);
        }
    }

    public boolean isDuplicate(PatternSpec entry) {
        return isDuplicateExcept(entry, -1);
    }

    /**
     * Compares the entry with sameTextAndCase against every element except the one at exceptPos.
     * isDuplicate passes -1, which matches no index, so nothing is skipped.
     */
    public boolean isDuplicateExcept(PatternSpec entry, int exceptPos) {
        int size = size();
        for (int i = 0; i < size; i++) {
            if (i == exceptPos) {
                continue;
            }
            PatternSpec cmpTarget = (PatternSpec)get(i);
            if (cmpTarget.sameTextAndCase(entry)) {
                return true;
            }
        }
        return false;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag, boolean modify) {
        if (this.flag == flag) {
            return;
        }
        this.flag = flag;
        // Calls the base markModified rather than the override, so the listener fires only once,
        // and only when modify is true.
        super.markModified();
        if (modify && listener != null) {
            listener.onListChanged(this);
        }
    }

    public void setListener(EntryListListener listener) {
        this.listener = listener;
    }
}
