/*
 * A Task that passes its Request's URL, name, options and retry count to a CachingClient and wraps
 * the response in a LoadResult. cancel forwards to that same client.
 */
package com.gmail.aosoan.download.sure;

import http.CachingClient;

/**
 * リクエストを CachingClient で実行するタスク.
 */
public class LoadTask extends Task {
    static class LoadResult extends Result {
        private CachingClient.CachedResponse loadResult;

        @Override
        public boolean isSuccessful() {
            // Success requires a response to exist and its isRetryable() to return true.
            return loadResult != null && loadResult.isRetryable();
        }

        protected LoadResult(CachingClient.CachedResponse loadResult) {
            super(loadResult);
            this.loadResult = loadResult;
        }
    }

    /**
     * Each task owns its own client, so cancel reaches only the work this task runs.
     */
    private final CachingClient loader;

    LoadTask() {
        loader = new CachingClient();
    }

    @Override
    void cancel() {
        loader.cancel();
    }

    @Override
    Result execute()
            throws InterruptedException {
        Request request = getRequest();
        CachingClient.CachedResponse result = loader.execute(
                request.url, request.name, request.options, request.retryCount);
        return new LoadResult(result);
    }
}
