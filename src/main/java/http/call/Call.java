/*
 * Declares a cancellable call whose execute method returns an OkHttp Response.
 */
package http.call;

import okhttp3.Response;

public interface Call
        extends Cloneable {
    Response execute();

    void cancel();

    boolean isCanceled();
}
