package http;

import app.base.UserAgent;
import app.http.NameValuePair;
import app.http.ParameterList;
import app.http2.BaseHttpClient;
import app.http2.CookieManager;

import java.util.Iterator;
import java.util.List;

public class HttpClient {
    private final UserAgentPostRequest transport;

    public HttpClient() {
        transport = createTransport();
    }

    public void shutdown() {
        transport.cancel();
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialized.
     */
    protected UserAgentPostRequest createTransport() {
        return new UserAgentPostRequest();
    }

    /**
     * Create a post request.
     * @param url the URL to access.
     * @param headers additional headers.
     * @param cookies the cookies.
     * @param text the parameters for the post request.
     * @param encoding of the text.
     * @return the response.
     */
    public ClientResponse buildRequest(String url, ParameterList headers, CookieManager cookies, List text, String encoding) throws InterruptedException {
        BaseHttpClient.RequestConfig requestConfig = transport.resetRequestConfig();
        requestConfig.setEncoding(encoding);
        BaseHttpClient.RequestConfig.RequestHeaders outgoingHeaders = requestConfig.getHeaders();
        if (null != headers) {
            Iterator iterator = headers.iterator();
            while (iterator.hasNext()) {
                outgoingHeaders.add((NameValuePair) iterator.next());
            }
        }
        // An Accept header supplied by the caller is kept.
        if (! outgoingHeaders.contains("Accept")) {
            outgoingHeaders.set("Accept", "text/*");
        }
        if (null != cookies) {
            requestConfig.setCredentials(cookies);
        }
        BaseRequest.RequestState response = (BaseRequest.RequestState) transport.executeStringWithParams(url, text, encoding);
        return new ClientResponse(response);
    }

    public static class UserAgentPostRequest extends  PostRequest {

        protected UserAgentPostRequest() {
        }

        @Override
        protected void addConnectionClose(ParameterList headers) {
            super.addConnectionClose(headers);
            // Runs after BaseRequest has set the full user agent, so this replaces it.
            headers.set("User-Agent", UserAgent.getUserAgent());
        }

    }

    public static class ClientResponse extends BaseRequest.RequestState {

        protected ClientResponse(BaseRequest.RequestState parent) {
            super(parent);
        }

    }

}
