/*
 * Extends a sorted list of Subject entries ordered newest first. It adds a binary search by
 * timestamp, wholesale replacement, extraction of flagged entries and removal of hidden ones.
 */
package com.gmail.aosoan.subjects;

import app.util.SortedList;

import java.util.ArrayList;
import java.util.List;

public class SubjectSortedList extends SortedList {
	// Binary search over subjects ordered newest first.
	public int indexOfTime(long time) {
        int size = size();
        // Example: timestamps [50, 40, 30] and time 35 check index 1 (40, larger, so i=2) then
        // index 2 (30, smaller, so j=2) and return -1; with equal timestamps any matching index
        // may be returned.
        for (int i=0, j=size; i<j;) {
            int k = (i + j) / 2;
            Subject s = (Subject) get(k);
            long diff = s.timestamp - time;
            if (diff < 0) {
                j = k;
            } else if (diff == 0) {
                return k;
            } else {
                i = k + 1;
            }
        }
        return -1;
    }
    
	void replaceWith(SubjectSortedList rep) {
        clear();
        // A null replacement leaves the list empty.
        if (rep != null) {
            addAll(rep);
        }
    }
    
	List getFlagged() {
        List subjects = new ArrayList();
        for (int i=0, j=size(); i<j; ++i) {
            Subject subject = (Subject) get(i);
            // Only subjects with flag bit 0x2 set are collected, in list order.
            if ((subject.flags & 0x2) == 0) {
                continue;
            }
            subjects.add(subject);
        }
        return subjects;
    }
    
	void removeHidden() {
        // Walking backwards keeps the indexes still to be visited valid after each remove.
        for (int i = size() - 1; i >= 0; --i) {
            Subject s = (Subject) get(i);
            if (s.hidden == 0) {
                continue;
            }
            remove(i);
        }
    }
}
