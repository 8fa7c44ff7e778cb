/*
 * Base for request runners. A caller stores a Request with setRequest and then calls execute,
 * which subclasses implement to read that request and return a Result. cancel lets a caller stop
 * the work. Result wraps an HttpResponse and adds isSuccessful.
 */
package com.gmail.aosoan.download.sure;

import app.http2.BaseHttpClient;
import prefs.PrefsStore;

import java.net.URL;

/**
 * リクエストを実行して結果を返すタスクの基底クラス.
 */
public abstract class Task {
    static class Request {
        final URL url;
        final String name;
        final PrefsStore options;
        final int retryCount;

        Request(URL url, String name, PrefsStore options, int retryCount) {
            this.url = url;
            this.name = name;
            this.options = options;
            this.retryCount = retryCount;
        }
    }

    private Request request;

    Request getRequest() {
        return request;
    }

    void setRequest(Request request) {
        this.request = request;
    }

    abstract Result execute()
            throws InterruptedException;

    abstract void cancel();

    abstract static class Result extends BaseHttpClient.HttpResponse {
        @Override
        public String getBody() {
            // Results carry the wrapped response's other data but no body; a getBody call always
            // throws UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        public abstract boolean isSuccessful();

        protected Result(BaseHttpClient.HttpResponse delegate) {
            super(delegate);
        }
    }
}
