/*
 * Runs a LocalRequest through a CachingClient, as LoadTask does. When the response state is 0, it
 * also stores the response's validator headers into the request's options through
 * CachingClient.storeValidators. The response is returned wrapped in a LocalResult.
 */
package com.gmail.aosoan.download.sure;

import http.CachingClient;
import prefs.PrefsStore;

import java.net.URL;

class LocalTask extends Task {
    static class LocalRequest extends Task.Request {
        LocalRequest(URL url, String name, PrefsStore options, int retryCount) {
            super(url, name, options, retryCount);
        }
    }

    static class LocalResult extends Result {
        private CachingClient.CachedResponse loadResult;

        @Override
        public boolean isSuccessful() {
            return loadResult != null && loadResult.isRetryable();
        }

        protected LocalResult(CachingClient.CachedResponse loadResult) {
            super(loadResult);
            this.loadResult = loadResult;
        }
    }

    private final CachingClient loader;

    LocalTask() {
        loader = new CachingClient();
    }

    @Override
    synchronized void cancel() {
        loader.cancel();
    }

    @Override
    LocalResult execute()
            throws InterruptedException {
        // The cast requires setRequest to have been given a LocalRequest; a plain Task.Request
        // fails here with ClassCastException.
        LocalRequest request = (LocalRequest) getRequest();
        CachingClient.CachedResponse result = loader.execute(
                request.url, request.name, request.options, request.retryCount);
        // Validators are stored only for state 0; any other state leaves the options untouched.
        if (0 == result.getState()) {
            CachingClient.storeValidators(result.getHeaders(), request.options);
        }
        return new LocalResult(result);
    }
}
