/*
 * Holds one indexed unit of work for a ThreadItem together with its FetchResult. The source and
 * index are fixed at construction. The result is read and written under the instance lock, so a
 * value set on one thread is seen by a reader on another.
 */
package com.gmail.aosoan.download.sure;

import app.job.Job;

public class FileTask extends Job.JobOwner {
    private final ThreadItem source;
    private final int index;
    private ThreadFetcher.FetchResult result;

    public FileTask(ThreadItem source, int index) {
        this.source = source;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public ThreadItem getSource() {
        return source;
    }

    public synchronized ThreadFetcher.FetchResult getResult() {
        return result;
    }

    public synchronized void setResult(ThreadFetcher.FetchResult result) {
        this.result = result;
    }
}
