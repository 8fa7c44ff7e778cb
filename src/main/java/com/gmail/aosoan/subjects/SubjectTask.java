/*
 * Owns one subject download job: the record, its index, a RemoteFile callback and the FetchResult
 * that SubjectLoader's task stores after fetching. The result accessors are synchronized so a
 * reader sees the value set by SubjectLoadTask.execute; it stays null until the fetch returns.
 */
package com.gmail.aosoan.subjects;

import app.job.Job;
import com.gmail.aosoan.download.sure.RemoteFile;

class SubjectTask extends Job.JobOwner {
    private final ThreadRecord subject;
    private final int index;
    private final RemoteFile callback;
    private SubjectFetcher.FetchResult result;
    
    SubjectTask(ThreadRecord subject, int index, RemoteFile callback) {
        this.subject = subject;
        this.index = index;
        this.callback = callback;
    }
    
    int getIndex() {
        return index;
    }
    
    ThreadRecord getSubject() {
        return subject;
    }
    
    synchronized SubjectFetcher.FetchResult getResult() {
        return result;
    }
    
    RemoteFile getCallback() {
        return callback;
    }
    
    synchronized void setResult(
    		SubjectFetcher.FetchResult result) {
        this.result = result;
    }
}
