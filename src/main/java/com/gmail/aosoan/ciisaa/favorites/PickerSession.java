/*
 * Job owner for favorites work on one subject, holding the subject, a pending list and a
 * replaceable CheckResult listener.
 */
package com.gmail.aosoan.ciisaa.favorites;

import app.job.Job;
import com.gmail.aosoan.subjects.SubjectInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * お気に入り操作のジョブ所有者
 */
class PickerSession extends Job.JobOwner {
    final SubjectInfo subject;

    final List pending = new ArrayList();

    private FavoriteChecker.CheckResult pickerListener;

    PickerSession(SubjectInfo subject) {
        this.subject = subject;
    }

    FavoriteChecker.CheckResult getListener() {
        return pickerListener;
    }

    void setListener(FavoriteChecker.CheckResult listener) {
        pickerListener = listener;
    }
}
