/*
 * Tree leaf wrapping a ThreadRecord; it always uses the subject icon, and the record's name is its
 * label.
 */
package com.gmail.aosoan.ciisaa.favorites;

import app.base.DrawableIds;
import com.gmail.aosoan.subjects.ThreadRecord;

/**
 * お気に入りスレ項目
 */
public class SubjectItem extends FavoriteNode {
    public final ThreadRecord subject;

    public SubjectItem(ThreadRecord subject) {
        super(KIND_SUBJECT);
        this.subject = subject;
    }

    @Override
    int getIcon() {
        return DrawableIds.subjectIcon;
    }

    @Override
    public String toString() {
        return subject.getName();
    }
}
