/*
 * Carries the inputs of one extraction job, the archive source and the ImportEntry selection, and
 * holds the result the worker stores when it finishes.
 */
package com.gmail.aosoan.ciisaa.session;

import app.job.Job;
import storage2.FileSource;

import java.util.List;

class ArchiveJob extends Job.JobOwner {

    final FileSource source;
    final List<ImportEntry> entries;

    private ArchiveJobResult result;

    ArchiveJob(
            FileSource source,
            List<ImportEntry> entries) {

        this.source = source;
        this.entries = entries;
    }

    /**
     * Synchronized with setResult, so a result stored on one thread is visible to a reader on
     * another; it is null until set.
     */
    synchronized ArchiveJobResult getResult() {
        return result;
    }

    synchronized void setResult(ArchiveJobResult result) {
        this.result = result;
    }

    static class ArchiveJobResult {

        final List<ImportEntry> entries;
        /**
         * Holds the IOException message when extraction failed; otherwise it is null.
         */
        final String errorMessage;

        ArchiveJobResult(
                List<ImportEntry> entries,
                String errorMessage) {
            this.entries = entries;
            this.errorMessage = errorMessage;
        }
    }
}
