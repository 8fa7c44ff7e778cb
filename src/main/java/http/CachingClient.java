/*
 * Downloads a URL into a file through one reused GET transport, using HTTP conditional requests.
 * Last-Modified and ETag values kept in a PrefsStore become If-Modified-Since and If-None-Match
 * headers, and a positive start offset becomes a Range request. Every fetch overload funnels into
 * execute, which resets the request config, adds these headers, records whether a range was
 * requested, runs the request, and stores the new validators when the state is 0. The nested
 * validator reads this object's flags while the request is running.
 */
package http;

import app.http2.BaseHttpClient;
import app.net.IconUtils;

import prefs.PrefsStore;

import java.net.HttpURLConnection;
import java.net.URL;

public class CachingClient {
	/**
	 * Created once and reused by every fetch; cancel targets this instance.
	 */
	private final CacheValidator transport;
	/**
	 * Set by execute before each request and read by isSuccessStatus while that request runs.
	 */
	private boolean rangeRequested;
    private boolean cacheEnabled = true;

	public CachingClient() {
		this.transport = new CacheValidator(this);
	}

	private static class CacheValidator extends GetRequest {
		private final CachingClient owner;
		
		CacheValidator(CachingClient owner) {
			this.owner = owner;
		}

		@Override
		protected boolean followRedirects() {
			// Redirects are followed only while caching is enabled, as toggled by setCacheEnabled.
			return owner.cacheEnabled;
		}
		
		@Override
		protected boolean isSuccessStatus(int statusCode) {
			if (HttpURLConnection.HTTP_OK == statusCode) {
				return true;
			}
			// 200 always counts as success, but 206 counts only when a Range was sent; a 206
			// answer to a start offset of 0 is treated as a failure.
			return (owner.rangeRequested && (HttpURLConnection.HTTP_PARTIAL == statusCode));
		}

	}

    public static class CachedResponse extends BaseRequest.RequestState {

        /**
         * Used for an unparseable URL, so no request is made.
         */
        protected CachedResponse(String errorMessage) {
            setErrorMessage(errorMessage);
        }

        protected CachedResponse(BaseRequest.RequestState parent) {
            super(parent);
        }

        /**
         * Not supported; the body is written to the file given to the request.
         */
        @Override
        public String getBody() {
            throw new UnsupportedOperationException();
        }

    }

	/**
	 * Keeps the text from the first to the last double quote inclusive, so W/"abc" gives "abc"
	 * (indexes 2 and 6, substring 2 to 7). A missing header, or one with fewer than two quotes,
	 * gives an empty string.
	 */
	private static String getEtag(BaseHttpClient.HttpResponse.ResponseHeaders headers) {
		String etag = headers.get("ETag");
		if (null != etag) {
			int startIndex = etag.indexOf('\"');
			int endIndex = etag.lastIndexOf('\"');
			if ((startIndex >= 0) && (startIndex < endIndex)) {
				etag = etag.substring(startIndex, endIndex + 1);				
			}
			else {
				etag = "";
			}
		}
		else {
			etag = "";
		}
		return etag;
	}
	
	private static String getLastModified(BaseHttpClient.HttpResponse.ResponseHeaders headers) {
		String lastModified = headers.get("Last-Modified");
		if (null == lastModified) {
			lastModified = "";
		}
		return lastModified;
	}

    /**
     * With a null cache only Accept and either Range or Accept-Encoding are set. Empty stored
     * validators are skipped.
     */
    public static void addConditionalHeaders(PrefsStore cache, int start, BaseHttpClient.RequestConfig.RequestHeaders headers) {
        headers.set("Accept", "text/*");
        if (null != cache) {
            String lastModified = cache.getString("Last-Modified", "");
            if (lastModified.length() > 0) {
                headers.set("If-Modified-Since", lastModified);
            }
            String etag = cache.getString("ETag", "");
            if (etag.length() > 0) {
                headers.set("If-None-Match", etag);
            }
        }
        if (0 < start) {
            // Resume from the given byte offset.
            headers.set("Range", "bytes=" + start + "-");
        }
        else {
            // gzip is requested only on full fetches, never together with Range.
            headers.set("Accept-Encoding", "gzip");
        }
    }

	/**
	 * Absent headers are stored as empty strings, so validators left over from an earlier response
	 * are overwritten.
	 */
	public static void storeValidators(BaseHttpClient.HttpResponse.ResponseHeaders headers, PrefsStore cache) {
		if (null == cache) {
			return;
		}
		String lastModified = getLastModified(headers);
		String etag = getEtag(headers);
		cache.setString("Last-Modified", lastModified);
		cache.setString("ETag", etag);
	}

	public void cancel() {
		transport.cancel();
	}

	public CachedResponse fetch(String url, String filename) throws InterruptedException {
		return fetchCached(url, filename, null);
	}

	public CachedResponse fetchCached(String url, String filename, PrefsStore cache) throws InterruptedException {
        return fetchRange(url, filename, cache, 0);
	}

	public CachedResponse fetchRange(String url, String filename, PrefsStore cache, int start) throws InterruptedException {
		// A URL that fails to parse yields an error response without any network call.
		URL parsedUrl = IconUtils.toUrl(url);
		if (null != parsedUrl) {
			return execute(parsedUrl, filename, cache, start);
		}
		return new CachedResponse("Invalid URL: " + url);
	}
	
	public CachedResponse fetch(URL url, String filename) throws InterruptedException {
		return fetchCached(url, filename, null);
	}

	public CachedResponse fetchCached(URL url, String filename, PrefsStore cache) throws InterruptedException {
		return execute(url, filename, cache, 0);
	}

	public CachedResponse execute(URL url, String filename, PrefsStore cache, int start) throws InterruptedException {
		// Resetting discards the headers and file path left by the previous call on the shared
		// transport.
		BaseHttpClient.RequestConfig requestConfig = transport.resetRequestConfig();
		requestConfig.setFilePath(filename);

		addConditionalHeaders(cache, start, requestConfig.getHeaders());
		
		// Must be set before executeUrl, because isSuccessStatus reads it during the request.
		rangeRequested = (0 < start);
		BaseRequest.RequestState response = (BaseRequest.RequestState) transport.executeUrl(url);
		// Validators are saved only when the state is 0.
		if (0 == response.getState()) {
			storeValidators(response.getHeaders(), cache);
		}

		// The wrapper delegates its retry flag to the transport's state.
		return new CachedResponse(response);
	}

    public void setCacheEnabled(boolean value) {
        cacheEnabled = value;
    }

}
