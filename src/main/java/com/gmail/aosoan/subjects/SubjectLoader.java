/*
 * Runs subject downloads as jobs whose owner is a SubjectTask. For each Job, createTask builds a
 * SubjectLoadTask, which picks a fetcher for the subject's site and a SettingFetcher for its URL.
 * execute runs the fetch and stores the result on the owning SubjectTask. After a saved or
 * not-modified result it also fetches the board settings. abort cancels the HTTP request and
 * closes the settings fetcher.
 */
package com.gmail.aosoan.subjects;

import app.job.Job;
import app.job.JobRunner;
import app.job.Task;
import com.gmail.aosoan.util.AoLog;

import java.net.URL;

class SubjectLoader extends JobRunner {
    /**
     * The task becomes the job's owner, which SubjectLoadTask later reads back.
     */
    static Job createLoader(SubjectTask task) {
        return new Job(task);
    }

    /**
     * Gives an empty onJobUpdated, so listeners only implement the remaining JobListener
     * callbacks.
     */
    abstract static class SubjectLoadListener  
    		implements JobRunner.JobListener {
        @Override
        public void onJobUpdated(Job job) {
        }
    }

    private static class SubjectLoadTask extends Task {
        private final SubjectFetcher fetcher;
        private final SettingFetcher cacheWriter;
        
        SubjectLoadTask(Job job) {
            super(job);
            // The job owner must be a SubjectTask, or this cast fails.
            SubjectTask owner = 
            		(SubjectTask)job.getOwner();
            SubjectInfo subject = owner.getSubject();
            fetcher = SubjectFetcher.create(subject);
            // cacheWriter may be null; abort and execute both check it before use.
            cacheWriter = SettingFetcher
            		.forUrl(subject.getUrl());
        }
        
        @Override
        public void abort() {
            fetcher.cancel();
            SettingFetcher cw = cacheWriter;
            if (cw != null) {
                cw.close();
            }
        }
        
        @Override
        public void execute() 
        		throws InterruptedException {
            AoLog.logDebug(fetcher.getClass()
            		.getSimpleName());
            Job request = getRequest();
            SubjectTask requestedTask 
            		= (SubjectTask) request.getOwner();
            // An InterruptedException from fetch propagates before setResult, so an interrupted
            // job stores no result.
            SubjectFetcher.FetchResult result = fetcher.fetch();
            requestedTask.setResult(result);
            int status = result.status;
            SettingFetcher cw = cacheWriter;
            // Settings are refreshed only after a successful or not-modified fetch.
            if (cw != null 
            		&& (status == 0 || status == 2)) {
                SubjectInfo subject = requestedTask
                		.getSubject();
                URL requestUrl = subject.getUrl();
                cw.fetchSetting(requestUrl);
            }
        }
    }

    @Override
    protected Task createTask(Job request) {
        return new SubjectLoadTask(request);
    }
}
