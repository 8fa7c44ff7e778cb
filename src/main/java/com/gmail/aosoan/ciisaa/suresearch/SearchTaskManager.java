/*
 * Runs each search Job as a SearchTask. createTask builds a task whose RssLoader uses the query
 * from the job's SearchRequest; execute loads and stores the result back on that request, and
 * abort closes the loader. Listeners hear about completion through JobRunner.
 */
package com.gmail.aosoan.ciisaa.suresearch;

import app.job.Job;
import app.job.JobRunner;
import app.job.Task;

import com.gmail.aosoan.util.AoLog;

class SearchTaskManager extends JobRunner {
    /**
     * Gives onJobUpdated an empty body, so a listener only has to implement the other callbacks.
     */
    abstract static class SearchTaskListener implements JobRunner.JobListener {
        public void onJobUpdated(Job job) {}
    }

    static Job createJob(SearchRequest request) {
        return new Job(request);
    }

    @Override
    protected Task createTask(Job job) {
        return new SearchTask(job);
    }

    private static class SearchTask extends Task {
        private final RssLoader searcher;

        SearchTask(Job job) {
            super(job);

            SearchRequest request = (SearchRequest)job.getOwner();
            // The loader is created per task, so each job owns its own loader, and abort closes
            // only that one.
            searcher = new RssLoader(request.query);
        }

        @Override
        public void abort() {
            searcher.close();
        }

        @Override
        public void execute() throws InterruptedException {
            AoLog.logDebug(searcher.getClass().getSimpleName());
            Job job = getRequest();

            RssLoader.LoadResult result = searcher.load();
            SearchRequest request = (SearchRequest)job.getOwner();
            // The activity reads this through getResult once the job is reported done.
            request.setResult(result);
        }
    }
}
