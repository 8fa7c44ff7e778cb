package com.gmail.aosoan.ciisaa.suresearch;

import app.job.Job;

/**
 * Job owner that carries the query in and the RssLoader result out; the synchronized accessors
 * share the result between writer and reader.
 */
class SearchRequest extends Job.JobOwner {
    final String query;
    private RssLoader.LoadResult result;

    SearchRequest(String query) {
        this.query = query;
    }

    synchronized RssLoader.LoadResult getResult() {
        return result;
    }

    synchronized void setResult(RssLoader.LoadResult result) {
        this.result = result;
    }
}
