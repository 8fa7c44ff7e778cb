/*
 * Job runner for board-list downloads. createTask2 wraps a BoardLoadTask in a Job. createTask
 * gives each Job a Runner, which picks the fetcher for the site of the request, runs the fetch and
 * stores the result back in the owning BoardLoadTask.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import app.job.Job;
import app.job.JobRunner;
import app.job.Task;
import app.source.BoardSite;

import com.gmail.aosoan.util.AoLog;

class BoardLoaderFactory extends JobRunner {

    static Job createTask2(BoardLoadTask request) {
        return new Job(request);

    }

    @Override
    protected Task createTask(Job task) {
        return new Runner(task);
    }


    private static class Runner extends Task {

        private final BoardFetcher loader;


        Runner(Job task) {
            super(task);
            // The job's owner has to be a BoardLoadTask; any other owner fails this cast.
            BoardLoadTask request2 = (BoardLoadTask)task.getOwner();
            BoardSite source = request2.getRequest().owner;
            loader = BoardFetcher.create(source);
        }

        @Override
        public void abort() {
            // Cancels the fetcher's HTTP client so that a fetch waiting on the network can end.
            this.loader.reset();
        }

        /**
         * Fetches the board list and stores the result
         * in the {@link BoardLoadTask} that owns this job.
         */
        @Override
        public void execute() throws InterruptedException {
            String id = this.loader.getClass().getSimpleName();
            AoLog.logDebug(id);

            // An InterruptedException from fetch propagates, and in that case no result is stored.
            BoardFetcher.FetchResult result = this.loader.fetch();
            BoardLoadTask sub = (BoardLoadTask)this.getRequest().getOwner();
            sub.setResult(result);
        }

    } // end class Runner

    /** Receives updates about job status changes.
     */
    static abstract class Listener implements JobRunner.JobListener {
        /**
         * {@inheritDoc}
         * Empty default implementation.
         */
        @Override
        public void onJobUpdated(Job task) {
        }

    }



}
