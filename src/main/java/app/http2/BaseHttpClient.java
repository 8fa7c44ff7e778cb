/*
 * Runs one HTTP request per call through OkHttp, using the subclass-chosen method, and fills an
 * HttpResponse with the status, headers and either a decoded text body or a written file. The
 * entry points (executeString, executeStringWithParams, executeWithParams, executeUrl,
 * executeToStream) each resolve a URL and funnel into executeRequest, which builds a per-request
 * client from SharedClient, sends the headers and streams the body into a StreamCopier. A lazily
 * created RequestConfig carries cookies, charset, body, headers and file path, and it persists
 * across calls until resetRequestConfig replaces it. Protected hooks let subclasses change success
 * rules, timeouts, redirects, headers and failure messages.
 */
package app.http2;

import app.http.BufferedStreamCopier;
import app.http.CaseInsensitiveList;
import app.http.FormEncoder;
import app.http.HttpCharsets;
import app.http.NameValuePair;
import app.http.ParameterList;
import app.http.StreamCopier;

import app.net.IconUtils;

import app.util.ArrayListFactory;
import app.util.DefaultChecks;
import app.util.TextUtil;

import com.gmail.aosoan.util.AoLog;
import com.gmail.aosoan.util.IoUtils;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public abstract class BaseHttpClient {

	/**
	 * Receives progress from the StreamCopier during body copy; it is attached only when set
	 * before executeRequest reaches the body.
	 */
	public static interface ProgressListener
	{
		public void onProgress(long total, long current);
	}

	private final String method;
	private RequestConfig requestConfig;
	private ProgressListener progressListener;
	/**
	 * The call in flight, so cancel() on another thread can abort it; it is guarded by the
	 * object's monitor and cleared after each request.
	 */
	private Call activeCall;

	public BaseHttpClient(String method)
	{
		this.method = method;
	}

	/**
	 * Only 200 counts as success by default, so 204 or 206 are reported as errors unless a
	 * subclass widens this.
	 */
	protected boolean isSuccessStatus(int statusCode)
	{
		return statusCode == 200;
	}

	/**
	 * executeRequest passes the bare reason phrase as statusLine, so a 404 with "Not Found" stores
	 * "Not Found", and an empty reason stores "HTTP Status 404". Returning false also forces the
	 * response state to 1 through setErrorMessage.
	 */
	protected boolean validateStatus(int statusCode, String statusLine, HttpResponse response)
	{
		if ( isSuccessStatus(statusCode) ) {
			return true;
		}

		String errorMsg = DefaultChecks.isNullOrEmpty(statusLine)
				? "HTTP Status " + statusCode : statusLine;
		response.setErrorMessage( errorMsg );
		return false;
	}

	/**
	 * Receives defaults of 10000 ms that subclasses may change before they are applied to the
	 * OkHttp builder.
	 */
	protected void customizeTimeouts(TimeoutConfig timeout)
	{

	}

	protected boolean followRedirects()
	{
		return true;
	}

	protected int getBufferSize()
	{
		return 8192;
	}

	/**
	 * A configured CookieManager supplies the cookie jar for this request only, because the
	 * builder is a copy of the shared client.
	 */
	protected void applyCredentials(OkHttpClient.Builder builder)
	{
		CookieManager credentials = getRequestConfig().getCredentials();
		if ( credentials != null ) {
			builder.cookieJar(credentials.getJar());
		}
	}

	/**
	 * Added first in executeRequest, so a Connection header from the request config replaces it.
	 */
	protected void addConnectionClose(ParameterList headers)
	{
		headers.set("Connection", "close");
	}

	/**
	 * Wraps an I/O failure seen after the thread was interrupted, keeping the original as the
	 * cause.
	 */
	protected InterruptedException toInterrupted(Throwable cause)
	{
		InterruptedException dest = new InterruptedException();
		dest.initCause(cause);
		return dest;
	}

	public HttpResponse executeString(String link) throws InterruptedException
	{
		URL url = IconUtils.toUrl(link);
		if ( url == null ) {
			return (HttpResponse) errorResponse( invalidUrlMessage(link) );
		}
		return executeUrl(url);
	}

	public HttpResponse executeStringWithParams(String link, List<? extends NameValuePair> params, String encoding)
			throws InterruptedException
	{
		URL url = IconUtils.toUrl(link);
		if ( url == null ) {
			return (HttpResponse) errorResponse( invalidUrlMessage(link) );
		}
		return executeWithParams(url, params, encoding);
	}

	/**
	 * A configured file path takes precedence: the body is then written to disk and no charset
	 * check or decoding happens. Otherwise the whole body is buffered in memory and decoded to a
	 * string.
	 */
	public HttpResponse executeUrl(URL url) throws InterruptedException
	{
		RequestConfig requestConfig = getRequestConfig();

		String filePath = requestConfig.getFilePath();
		if ( filePath != null ) {
			return downloadToFile(url, filePath);
		}

		String encoding = requestConfig.getEncoding();
		if ( encoding != null && ! Charset.isSupported(encoding) ) {
			return (HttpResponse) errorResponse( unsupportedEncodingMessage(encoding) );
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		HttpResponse response;

		try {
			response = executeToStream(url, buffer);
			decodeBody(response, buffer, encoding);
		} finally {
			try {
				buffer.close();
			} catch ( IOException e ) {
				AoLog.logError( e.toString() );
				throw new RuntimeException(e);
			}
		}

		return response;
	}

	public HttpResponse executeWithHandler(URL url, StreamCopier handler) throws InterruptedException
	{
		return executeRequest(url, handler);
	}

	/**
	 * The file is opened before the request, so an unwritable path fails without any network
	 * traffic. The partial file is deleted whenever the response state is not 0, sync fails, or
	 * the final close fails. The file path is recorded on the response only on success.
	 */
	private HttpResponse downloadToFile(URL url, String filePath) throws InterruptedException
	{
		OutputStream os;

		try {
			os = new FileOutputStream(filePath);
		} catch ( IOException e ) {
			AoLog.logError( e.toString() );
			return (HttpResponse) errorResponse( e.getMessage() );
		}

		boolean successfulTransfer = false;
		HttpResponse response = null;

		try {
			response = executeToStream(url, os);
			((FileOutputStream) os).getFD().sync();
			successfulTransfer = response.getState() == 0;
		} catch ( IOException e ) {
			AoLog.logError( e.toString() );
			return (HttpResponse) failResponse( response, e.getMessage() );
		} finally {
			// On any failure the stream is closed here; on success it stays open and is closed
			// below, where a close error can still turn the result into a failure.
			if ( ! successfulTransfer ) {
				try {
					os.close();
				} catch ( IOException e ) {
					AoLog.logError( e.toString() );
				}

				// remove incomplete file
				new File(filePath).delete();
			}
		}

		try {
			os.close();
		} catch ( IOException e ) {
			successfulTransfer = false;
			AoLog.logError( e.toString() );
			response.setErrorMessage( e.getMessage() );
		}

		// remove incomplete file
		if ( ! successfulTransfer ) {
			new File(filePath).delete();
		}

		if ( response.getState() == 0 ) {
			response.setFilePath(filePath);
		}
		return response;
	}

	public HttpResponse executeToStream(URL url, OutputStream os) throws InterruptedException
	{
		return executeWithHandler( url, createStreamHandler(os) );
	}

	protected StreamCopier createStreamHandler(OutputStream os)
	{
		return new BufferedStreamCopier(os, getBufferSize());
	}

	public HttpResponse executeWithParams(URL url, List<? extends NameValuePair> params, String encoding)
			throws InterruptedException
	{
		List<NameValuePair> encodedParams;

		try {
			encodedParams = FormEncoder.encodePairs(params, encoding);
		} catch ( UnsupportedEncodingException e ) {
			AoLog.logError( e.toString() );
			return (HttpResponse) errorResponse( unsupportedEncodingMessage(encoding) );
		}

		RequestConfig requestConfig = getRequestConfig();
		String urlParams = FormEncoder.encode(encodedParams);

		if ( method.equals("POST") ) {
			MediaType contentType = MediaType.parse("application/x-www-form-urlencoded");
			requestConfig.setBody( RequestBody.create( TextUtil.getBytes(urlParams, "US-ASCII"), contentType ) );
		} else {
			// Appends with "?", or with "&" when the URL already has a query string.
			String link = url.toString() + (url.getQuery() != null ? "&" : "?") + urlParams;
			url = IconUtils.toUrl(link);
			if ( url == null ) {
				return (HttpResponse) errorResponse( invalidUrlMessage(link) );
			}
		}

		return executeUrl(url);
	}

	/**
	 * Created on first use so subclasses can supply their own type through createRequestConfig.
	 */
	public RequestConfig getRequestConfig()
	{
		if ( requestConfig == null ) {
			requestConfig = createRequestConfig();
		}
		return requestConfig;
	}

	public RequestConfig resetRequestConfig()
	{
		requestConfig = createRequestConfig();
		return requestConfig;
	}

	public void setProgressListener(ProgressListener listener)
	{
		this.progressListener = listener;
	}

	/**
	 * Copies the field first so a concurrent clear cannot change it between the null check and
	 * cancel.
	 */
	public synchronized void cancel()
	{
		Call activeCall = this.activeCall;
		if ( activeCall != null ) {
			activeCall.cancel();
		}
	}

	/**
	 * All names from the config are removed before any are added, so config values replace earlier
	 * ones while repeated config names survive. With dest holding Connection: close and the config
	 * holding Connection: keep-alive plus two Accept entries, the result has keep-alive and both
	 * Accept entries.
	 */
	protected void addRequestHeaders(ParameterList dest)
	{
		ParameterList src = getRequestConfig().getHeaders();

		for ( NameValuePair pair : src ) {
			dest.remove( pair.getName() );
		}
		for ( NameValuePair pair : src ) {
			dest.add(pair);
		}
	}

	protected void addExtraHeaders(ParameterList dest)
	{

	}

	/**
	 * Returns an error text, or null when the URL uses http or https and has a non-blank host.
	 */
	protected String validateUrl(URL url)
	{
		String protocol = url.getProtocol();
		if ( ! protocol.equals("http") && ! protocol.equals("https") ) {
			return "Invalid URL protocol: '" + protocol + "'";
		}

		String host = url.getHost();
		if ( DefaultChecks.isNullOrBlank(host) ) {
			return "Invalid URL host: '" + host + "'";
		}

		return null;
	}

	protected String invalidUrlMessage(String link)
	{
		return "Invalid URL format: '" + link + "'";
	}

	/**
	 * Used when no response arrived at all; a timeout replaces the message, an unknown host
	 * prefixes it, and an empty result becomes "Request error".
	 */
	private String describeRequestError(IOException e)
	{
		String errorMsg = e.getMessage();
		if ( e instanceof SocketTimeoutException ) {
			errorMsg = "Request timeout";
		}
		else if ( e instanceof UnknownHostException ) {
			errorMsg = "Unknown host: " + errorMsg;
		}

		if ( DefaultChecks.isNullOrEmpty(errorMsg) ) {
			errorMsg = "Request error";
		}

		return errorMsg;
	}

	/**
	 * Used once headers have arrived; the exception message is kept, and only an empty one is
	 * replaced by a timeout or generic text.
	 */
	private String describeTransferError(IOException e)
	{
		String errorMsg = e.getMessage();

		if ( DefaultChecks.isNullOrEmpty(errorMsg) ) {
			errorMsg = e instanceof SocketTimeoutException
					? "Transfer timeout"
					: "Transfer error";
		}

		return errorMsg;
	}

	/**
	 * Runs before the default message is built; any error message set here is kept.
	 */
	protected void onConnectFailure(IOException e, HttpResponse response)
	{

	}

	protected void onTransferFailure(IOException e, HttpResponse response)
	{

	}

	private String unsupportedMethodMessage(String method)
	{
		return "Method " + method + " with request body is not supported";
	}

	/**
	 * Returns Object, so callers cast back to HttpResponse.
	 */
	protected Object failResponse(HttpResponse response, String errorMsg)
	{
		response.setErrorMessage(errorMsg);
		return response;
	}

	protected Object errorResponse(String errorMsg)
	{
		HttpResponse response = createResponse();
		response.setErrorMessage(errorMsg);
		return response;
	}

	private void copyHeaders(Request.Builder builder, ParameterList headers)
	{
		for ( NameValuePair pair : headers ) {
			builder.addHeader( pair.getName(), pair.getValue() );
		}
	}

	private List extractHeaders(Response okResponse)
	{
		List headers = ArrayListFactory.newArrayList();
		Headers okHeaders = okResponse.headers();
		int size = okHeaders.size();

		for ( int i=0; i<size; ++i ) {
			NameValuePair pair = new NameValuePair( okHeaders.name(i), okHeaders.value(i) );
			headers.add(pair);
		}

		return headers;
	}

	/**
	 * The write timeout also takes the read timeout value. Retrying on connection failure is
	 * switched on and off together with redirect following.
	 */
	private void applyTimeouts(OkHttpClient.Builder dest, TimeoutConfig src)
	{
		dest.connectTimeout( src.getConnectTimeout(), TimeUnit.MILLISECONDS );
		dest.readTimeout( src.getReadTimeout(), TimeUnit.MILLISECONDS );
		dest.writeTimeout( src.getReadTimeout(), TimeUnit.MILLISECONDS );
		boolean followRedirects = followRedirects();
		dest.followRedirects(followRedirects);
		dest.retryOnConnectionFailure(followRedirects);
	}

	private synchronized void setActiveCall(Call call)
	{
		activeCall = call;
	}

	protected RequestConfig createRequestConfig()
	{
		return new RequestConfig();
	}

	protected abstract HttpResponse createResponse();

	public static class RequestConfig
	{
		public static class RequestHeaders extends ParameterList
		{

		}

		private CookieManager cookieManager;
		private String charset;
		private RequestBody requestBody;
		private String filePath;
		protected final RequestHeaders requestHeaders = new RequestHeaders();

		public CookieManager getCredentials()
		{
			return cookieManager;
		}

		public String getEncoding()
		{
			return charset;
		}

		public RequestHeaders getHeaders()
		{
			return requestHeaders;
		}

		public String getFilePath()
		{
			return filePath;
		}

		public RequestBody getBody()
		{
			return requestBody;
		}

		public void setCredentials(CookieManager cookies)
		{
			this.cookieManager = cookies;
		}

		public void setEncoding(String charset)
		{
			this.charset = charset;
		}

		public void setFilePath(String filePath)
		{
			this.filePath = filePath;
		}

		public void setBody(RequestBody body)
		{
			this.requestBody = body;
		}
	}

	/**
	 * A response either stores its own fields or forwards every get and set to a delegate. State 1
	 * marks failure or an unfinished request and 0 marks success; any call to setErrorMessage
	 * resets it to 1.
	 */
	public static abstract class HttpResponse
	{
		public static class ResponseHeaders extends CaseInsensitiveList
		{
			protected ResponseHeaders(List headers)
			{
				super(headers);
			}

			protected ResponseHeaders()
			{
				super();
			}
		}

		private HttpResponse delegate;
		private String charset;
		private ResponseHeaders headers = new ResponseHeaders();
		private String errorMessage;
		private int statusCode;
		private String statusLine;
		private String filePath;
		private String body;
		private int state;

		/**
		 * Starts in state 1 so a response is treated as failed until executeRequest finishes and
		 * sets 0.
		 */
		protected HttpResponse()
		{
			state = 1;
		}

		protected HttpResponse(HttpResponse delegate)
		{
			this.delegate = delegate;
		}

		/**
		 * Reads the charset parameter of the last Content-Type header, not the field set by
		 * setCharset.
		 */
		public String getCharset()
		{
			if ( delegate != null ) {
				return delegate.getCharset();
			}
			String ct = getHeaders().getLast("Content-Type");
			return HttpCharsets.extractCharset(ct);
		}

		public String getErrorMessage()
		{
			return delegate != null ? delegate.getErrorMessage() : errorMessage;
		}

		public ResponseHeaders getHeaders()
		{
			return delegate != null ? delegate.getHeaders() : headers;
		}

		public int getStatusCode()
		{
			return delegate != null ? delegate.getStatusCode() : statusCode;
		}

		public String getStatusLine()
		{
			return delegate != null ? delegate.getStatusLine() : statusLine;
		}

		public String getBody()
		{
			return delegate != null ? delegate.getBody() : body;
		}

		public int getState()
		{
			return delegate != null ? delegate.getState() : state;
		}

		protected void setState(int state)
		{
			if ( delegate != null ) {
				delegate.setState(state);
			} else {
				this.state = state;
			}
		}

		/**
		 * A null message is stored as an empty string, which the failure hooks treat as not yet
		 * set.
		 */
		public void setErrorMessage(String errorMessage)
		{
			if ( delegate != null ) {
				delegate.setErrorMessage(errorMessage);
			} else {
				state = 1;
				this.errorMessage = errorMessage;
				if ( errorMessage == null ) {
					this.errorMessage = "";
				}
			}
		}

		protected void setHeaders(ResponseHeaders headers)
		{
			if ( delegate != null ) {
				delegate.setHeaders(headers);
			} else {
				this.headers = headers;
			}
		}

		/**
		 * Status 200 with reason "OK" gives "200 OK"; an empty reason, as HTTP/2 sends, gives
		 * "200".
		 */
		protected void setStatus(int statusCode, String statusReason)
		{
			if ( delegate != null ) {
				delegate.setStatus(statusCode, statusReason);
			} else {
				this.statusCode = statusCode;
				this.statusLine = statusReason.isEmpty()
						? String.valueOf(statusCode)
						: statusCode + " " + statusReason;
			}
		}

		protected void setFilePath(String filePath)
		{
			if ( delegate != null ) {
				delegate.setFilePath(filePath);
			} else {
				this.filePath = filePath;
			}
		}

		protected void setCharset(String charset)
		{
			if ( delegate != null ) {
				delegate.setCharset(charset);
			} else {
				this.charset = charset;
			}
		}

		protected void setBody(String body)
		{
			if ( delegate != null ) {
				delegate.setBody(body);
			} else {
				this.body = body;
			}
		}
	}

	/**
	 * Picks the charset in order: from the response Content-Type, then the configured charset,
	 * then UTF-8. Each candidate is passed through resolveEncoding and skipped with a log line if
	 * the JVM lacks it. The chosen name is stored on the response together with the decoded body.
	 */
	protected void decodeBody(HttpResponse response, ByteArrayOutputStream stream, String charset)
	{
		String newEncoding;
		String newCharset;

		newCharset = response.getCharset();
		newEncoding = newCharset != null
				? resolveEncoding(newCharset)
				: null;
		if ( newEncoding != null && ! isSupportedCharset(newEncoding) ) {
			AoLog.logError( unsupportedEncodingMessage(newEncoding) );
			newEncoding = null;
		}
		if ( newEncoding == null ) {
			newCharset = charset;
			newEncoding = newCharset != null
					? resolveEncoding(newCharset)
					: null;
			if ( newEncoding != null && ! Charset.isSupported(newEncoding) ) {
				AoLog.logError( unsupportedEncodingMessage(newEncoding) );
				newEncoding = null;
			}
		}
		if ( newEncoding == null ) {
			newCharset = "UTF-8";
			AoLog.logInfo( "Fallback encoding: " + newCharset );
			newEncoding = newCharset;
		}

		String body;
		try {
			body = stream.toString(newEncoding);
		} catch ( UnsupportedEncodingException e ) {
			AoLog.logError( unsupportedEncodingMessage(newEncoding) );
			throw new RuntimeException(e);
		}

		response.setCharset(newEncoding);
		response.setBody(body);
	}

	/**
	 * Illegal names such as ones with spaces throw instead of returning false, so they are caught
	 * and treated as unsupported.
	 */
	private static boolean isSupportedCharset(String name)
	{
		try {
			return Charset.isSupported(name);
		} catch ( IllegalCharsetNameException e ) {
			return false;
		}
	}

	protected String unsupportedEncodingMessage(String encoding)
	{
		return "Unsupported encoding: '" + encoding + "'";
	}

	protected boolean isShiftJis(String encoding)
	{
		encoding = encoding.toLowerCase(Locale.ENGLISH);
		return encoding.equals("Shift_JIS".toLowerCase(Locale.ENGLISH))
				|| encoding.equals("x-sjis");
	}

	/**
	 * Both Shift_JIS and x-sjis map to Windows-31J, matched without regard to case.
	 */
	protected String resolveEncoding(String encoding)
	{
		return isShiftJis(encoding) ? "Windows-31J" : encoding;
	}

	/**
	 * Steps run in a fixed order: URL check, interrupt check, timeouts, per-request client, body
	 * check, headers, then the call. A body is only allowed with POST. Interrupts are checked
	 * before sending, after a failure, and before reading the body, and they are thrown rather
	 * than reported in the response.
	 */
	public HttpResponse executeRequest(URL url, StreamCopier handler) throws InterruptedException
	{
		final HttpResponse response = createResponse();
		String errorMsg;

		errorMsg = validateUrl(url);
		if ( errorMsg != null ) {
			return (HttpResponse) failResponse(response, errorMsg);
		}
		if ( Thread.interrupted() ) {
			throw new InterruptedException();
		}

		TimeoutConfig timeout = TimeoutConfig.create();
		customizeTimeouts(timeout);

		OkHttpClient httpClient = SharedClient.getClient();
		// newBuilder keeps the shared client's connection pool while cookies and timeouts change
		// only for this request.
		OkHttpClient.Builder builder = httpClient.newBuilder();
		applyCredentials(builder);
		applyTimeouts(builder, timeout);
		httpClient = builder.build();

		RequestBody body = getRequestConfig().getBody();
		if ( body != null && ! method.equals("POST") ) {
			return (HttpResponse) failResponse( response, unsupportedMethodMessage(method) );
		}

		Request.Builder requestBuilder = new Request.Builder();

		requestBuilder.method(method, body);
		requestBuilder.url(url);
		RequestConfig.RequestHeaders requestHeaders = new RequestConfig.RequestHeaders();
		addConnectionClose(requestHeaders);
		addRequestHeaders(requestHeaders);
		addExtraHeaders(requestHeaders);
		copyHeaders(requestBuilder, requestHeaders);

		Request rawRequest = requestBuilder.build();
		Call httpCall = httpClient.newCall(rawRequest);

		// Set before execute so cancel() can abort a blocking connect or read.
		setActiveCall(httpCall);

		boolean transferred = false;
		try {
			if ( Thread.interrupted() ) {
				throw new InterruptedException();
			}

			Response okResponse;
			try {
				okResponse = httpCall.execute();
			} catch ( IOException e ) {
				AoLog.logError( e.toString() );
				// Cancels so the connection is released, then checks the interrupt flag, which the
				// catch would otherwise lose.
				if ( ! httpCall.isCanceled() ) {
					httpCall.cancel();
				}
				if ( Thread.interrupted() ) {
					throw toInterrupted(e);
				}
				onConnectFailure(e, response);
				if ( DefaultChecks.isNullOrEmpty( response.getErrorMessage() ) ) {
					errorMsg = describeRequestError(e);
					failResponse(response, errorMsg);
				}
				return response;
			}

			int statusCode = okResponse.code();
			errorMsg = okResponse.message();
			AoLog.logInfoFormat( "HTTP STATUS[%s]: %d %s", method, statusCode, errorMsg );

			response.setStatus(statusCode, errorMsg);
			List headers = extractHeaders(okResponse);
			response.setHeaders( new HttpResponse.ResponseHeaders(headers) );

			if ( ! validateStatus(statusCode, errorMsg, response) ) {
				return response;
			}

			// Closing the ResponseBody releases the connection even if copying fails.
			try (ResponseBody responseBody = okResponse.body()) {
				if ( responseBody == null ) {
					throw new IllegalStateException();
				}
				if ( Thread.interrupted() ) {
					throw new InterruptedException();
				}
				if ( progressListener != null ) {
					handler.setListener(new StreamCopier.CopyProgressListener() {
						@Override
						public void onProgress(long total, long current)
						{
							BaseHttpClient.this.progressListener.onProgress(total, current);
						}
					});
				}
				InputStream responseStream = responseBody.byteStream();
				long expectedByteCount = responseBody.contentLength();
				// When the gzip Content-Encoding header is still present, the stream is
				// decompressed here and the length is set to -1, because contentLength counts
				// compressed bytes.
				if ( "gzip".equals(response.getHeaders().getLast("Content-Encoding")) ) {
					responseStream = new GZIPInputStream(responseStream);
					expectedByteCount = -1L;
				}
				try {
					handler.copy(responseStream, expectedByteCount);
				} finally {
					IoUtils.closeInputStream(responseStream);
				}
			} catch ( IOException e ) {
				AoLog.logError( e.toString() );
				if ( ! httpCall.isCanceled() ) {
					httpCall.cancel();
				}
				if ( Thread.interrupted() ) {
					throw toInterrupted(e);
				}
				onTransferFailure(e, response);
				if ( DefaultChecks.isNullOrEmpty( response.getErrorMessage() ) ) {
					errorMsg = describeTransferError(e);
					failResponse(response, errorMsg);
				}
				return response;
			}

			transferred = true;
		} finally {
			// a call whose body was read completely is not cancelled
			if ( ! transferred && ! httpCall.isCanceled() ) {
				httpCall.cancel();
			}
			setActiveCall(null);
		}

		// Only a fully copied body reaches here, making state 0 the success marker that
		// downloadToFile checks.
		response.setState(0);
		return response;
	}
}
