/*
 * Job owner that pairs a board-list request with the FetchResult its job produces; the getter and
 * setter share the instance lock, and the result stays null until the job sets it.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import app.job.Job;
import app.state.ItemState;

class BoardLoadTask extends Job.JobOwner {

    private final ItemState request;

    private BoardFetcher.FetchResult result;

    BoardLoadTask(ItemState request) {
        this.request = request;
    }

    ItemState getRequest() {
        return this.request;
    }

    synchronized BoardFetcher.FetchResult getResult() {
        return this.result;
    }

    synchronized void setResult(BoardFetcher.FetchResult result) {
        this.result = result;
    }
}
