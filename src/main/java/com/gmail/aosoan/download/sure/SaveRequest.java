/*
 * Carries the inputs of one save job: the cache paths, a directory path and an optional document
 * tree URI. It also receives the SaveResult the worker writes. The result is guarded by the
 * instance lock, so it can be set on the worker thread and read from another.
 */
package com.gmail.aosoan.download.sure;

import android.net.Uri;

import app.job.Job;

import java.util.List;

/**
 * キャッシュ済みファイルを保存先へコピーする要求.
 * treeUri があればそのドキュメントツリーへ, なければ dirPath へ保存する.
 */
class SaveRequest extends Job.JobOwner {
    static class SaveResult {
        final int savedCount;
        /**
         * Newline-separated quoted names of failed files; empty when every file was saved or
         * skipped.
         */
        final String errorLog;

        SaveResult(int savedCount, String errorLog) {
            this.savedCount = savedCount;
            this.errorLog = errorLog;
        }
    }

    private SaveResult result;
    final List paths;
    final String dirPath;
    final Uri treeUri;

    synchronized SaveResult getResult() {
        return result;
    }

    synchronized void setResult(SaveResult result) {
        this.result = result;
    }

    SaveRequest(List paths, String dirPath, Uri treeUri) {
        this.paths = paths;
        this.dirPath = dirPath;
        this.treeUri = treeUri;
    }
}
