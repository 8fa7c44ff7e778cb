/*
 * Contract for an OkHttp-based download step: load takes a request and a long loaded count and
 * returns a Sink, read turns a Response into a Source, and there are controls for pause, resume
 * and cancel.
 */
package task;

import alrilin.Sink;
import alrilin.Source;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public interface Loader {
    public Sink load(Request params, long loaded);

    Source read(Response response)
;

    void pause();

    void cancel();

    void resume();

    public long getContentLength(Response response);

    public Response.Snapshot snapshot(boolean disconnect);

    public void setRequest(Request params);

    public Callback getCallback();
}
