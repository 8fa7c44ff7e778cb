package com.gmail.aosoan.ciisaa.boardlists;

import app.util.ModTrackingList;

import com.gmail.aosoan.subjects.SubjectInfo;

import java.util.ArrayList;

/**
 * An in-memory list containing a hierarchy of categories containing subjects.
 */
public class BoardList extends ModTrackingList<BoardList2> {

    /** Resets the modified flag of this list and of all member categories.
     *
     * @see #isModified()
     */
    @Override
    public void clearModified() {
        // Saved state is reset on the list and on every category.
        super.clearModified();
        for ( BoardList2 cat : this ) {
            cat.markSaved();
        }
    }

    /** Returns whether contents have been modified.
     *
     * @return {@code true} if the modified flag is set on this instance
     * or any member category,
     * or {@code false} if unmodified.
     *
     * @see #clearModified()
     */
    @Override
    public boolean isModified() {
        // Modified if the list itself changed or any category has changes.
        if (super.isModified()) {
            return true;
        }
        for ( BoardList2 cat : this ) {
            if (cat.hasChanges()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if any category of this boardlist has the given host.
     *
     * @param host the host to check for
     * @return {@code true} if a category has the host
     */
    public boolean containsUrl(String host) {
        // Returns false for an empty list.
        for (int i = 0, category = size(); i < category; ++i ) {
            BoardList2 cat = get(i);
            if (cat.hasHost(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * カテゴリ名リストの取得
     */
    ArrayList getBoardNames() {
        ArrayList names = new ArrayList();
        for (int i = 0, category = this.size(); i < category; ++i) {
            BoardList2 cat = get(i);
            names.add(cat.getName());
        }
        return names;
    }

    /**
     * カテゴリ名に対するカテゴリの位置の取得、なければ -1
     *
     * @param name カテゴリ名
     */
    int indexOfName(String name) {
        // Returns the first match; name must not be null.
        for (int i = 0, category = size(); i < category; ++i) {
            BoardList2 cat = get(i);
            if (name.equals(cat.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * URLに対応する板を検索、最初に見つかった
     * SubjectInfo が返る
     *
     * @param url URL
     *
     */
    SubjectInfo findSubjectByUrl(String url) {
        // Exact string match, so a URL without the trailing slash will not match one that has it.
        for (int i = 0, category = size(); i < category; ++i) {
            BoardList2 cat = get(i);
            for (int j = 0, board = cat.size(); j < board; ++j) {
                SubjectInfo subject = cat.getSubject(j);
                if (subject.getUrlString().equals(url)) {
                    return subject;
                }
            }
        }
        return null;
    }

    //Returns the name of the first board found by the given id,
    //or {@code null}.
    public String findSubjectName(String id) {
        // Searches categories in order and returns the name of the first match.
        for (int i = 0, category = size(); i < category; ++i) {
            BoardList2 cat = get(i);
            SubjectInfo subject = cat.getById(id);
            if (subject != null) {
                return subject.getName();
            }
        }
        return null;
    }

    //name検索
    public String findSubjectNameAlt(String name) {
        for (int i = 0, category = size(); i < category; ++i) {
            BoardList2 cat = get(i);
            SubjectInfo subject = cat.getByName(name);
            if (subject != null) {
                return subject.getName();
            }
        }
        return null;
    }




}
