package http.call;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Intercepts a request on its way through a chain and yields the response.
 */
public interface CallFactory {

    /**
     * Produces a Response for the given chain.
     */
    Response intercept(Chain chain);

    /**
     * The view one interceptor has of the rest of the chain.
     */
    interface Chain {

        Request request();

        /**
         * Passes the request on and returns its Response.
         */
        Response proceed(Request request);

        /**
         * The call this chain belongs to.
         */
        Call call();
    }
}
