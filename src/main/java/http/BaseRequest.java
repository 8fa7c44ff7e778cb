/*
 * Adds app-wide behaviour to the base HTTP client: timeouts taken from preferences, the full
 * User-Agent header, debug logging of that header, and conversion of connect and transfer
 * IOExceptions into an error message and a retry flag on the response. The base client obtains its
 * response object from createResponse, and both failure hooks cast that object back to
 * RequestState, so subclasses must keep returning a RequestState. RequestState objects can be
 * chained to a parent, so that wrappers built around a state share one retry flag.
 */
package http;

import app.base.ResourceIds;
import app.base.UserAgent;
import app.http.ParameterList;
import app.http2.BaseHttpClient;
import app.http2.TimeoutConfig;
import app.resources.ContextStrings;
import app.util.DefaultChecks;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.util.AoLog;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

public abstract class BaseRequest extends BaseHttpClient {

    protected BaseRequest(String method) {
        super(method);
    }

    @Override
    protected void customizeTimeouts(TimeoutConfig timeouts) {
        // Calls super first, so these two preference values override any timeouts the base class
        // set.
        super.customizeTimeouts(timeouts);
        // The connectTimeout is set to the delay time.
        timeouts.setConnectTimeout(AppPrefs.getDelayMillis());
        timeouts.setReadTimeout(AppPrefs.getTimeoutMillis());
    }

    @Override
    protected void addConnectionClose(ParameterList headers) {
        super.addConnectionClose(headers);
        // Set in this hook after super; HttpClient's transport overrides the same hook and
        // replaces this value with the short user agent.
        headers.set("User-Agent", UserAgent.getFullUserAgent());
    }

    @Override
    protected void addExtraHeaders(ParameterList headers) {
        super.addExtraHeaders(headers);
        // Logs only after super has added its headers, so the value shown is the one that is
        // actually sent.
        AoLog.logDebug("User-Agent: " + headers.get("User-Agent"));
    }

    @Override
    protected RequestState createResponse() {
        // The failure handlers below cast the response to RequestState, so this must return that
        // type.
        return new RequestState();
    }

    @Override
    protected void onConnectFailure(IOException ex, HttpResponse response) {
        super.onConnectFailure(ex, response);
        RequestState state = (RequestState) response;
        String message = null;
        int resourceId;
        // Timeouts and SSL errors map to fixed localized strings. Any other exception keeps its
        // own message, and the generic connection string is used only when that message is null or
        // empty.
        if (ex instanceof SocketTimeoutException) {
            resourceId = ResourceIds.errorTimeout;
            message = ContextStrings.getString(resourceId);
        }
        else if (ex instanceof SSLException) {
            resourceId = ResourceIds.errorSsl;
            message = ContextStrings.getString(resourceId);
        }
        else {
            message = ex.getMessage();
            if (DefaultChecks.isNullOrEmpty(message)) {
                resourceId = ResourceIds.errorConnection;
                message = ContextStrings.getString(resourceId);
            }
        }
        // If we could specify some information
        if (null != message) {
            state.setErrorMessage(message);
        }
        // SSL errors are not worth retrying.
        if (!(ex instanceof SSLException)) {
            // Every non-SSL connect failure, timeouts included, is flagged retryable.
            state.setRetryable(true);
        }
    }

    @Override
    protected void onTransferFailure(IOException ex, HttpResponse response) {
        super.onTransferFailure(ex, response);
        RequestState state = (RequestState) response;
        String message = null;
        int resourceId;
        // On transfer failure only a SocketException is marked retryable; any other IOException
        // leaves the retry flag unchanged.
        if (ex instanceof SocketException) {
            resourceId = ResourceIds.errorConnection;
            message = ContextStrings.getString(resourceId);
            state.setRetryable(true);
        }
        else {
            message = ex.getMessage();
            if (DefaultChecks.isNullOrEmpty(message)) {
                resourceId = ResourceIds.errorTransfer;
                message = ContextStrings.getString(resourceId);
            }
        }
        // If we could specify some information
        if (null != message) {
            state.setErrorMessage(message);
        }
    }

	/**
	 * The retry flag is stored only at the root of the parent chain; a state with a parent reads
	 * and writes its parent's flag.
	 */
	public static class RequestState extends HttpResponse {
		private RequestState parent;
		private boolean retryable;

        protected RequestState(RequestState parent) {
            super(parent);
            this.parent = parent;
        }

        protected RequestState() {
        }

		public boolean isRetryable() {
			// For example, a CachedResponse wrapping the transport's state reports the flag that
			// onConnectFailure set on that state.
			return ((null != parent) ? parent.isRetryable() : retryable);
		}

		public void setRetryable(boolean value) {
			if (null != parent) {
				parent.setRetryable(value);
			}
			else {
				retryable = value;
			}
		}

	}



}
