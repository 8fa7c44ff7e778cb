/*
 * A BaseRequest fixed to POST that asks for text and gzip only when no Accept header is already
 * present.
 */
package http;

import app.http.ParameterList;

public abstract class PostRequest extends BaseRequest {

    public PostRequest() {
        super("POST");
    }

    @Override
    protected void addExtraHeaders(ParameterList params) {
        super.addExtraHeaders(params);
        if (null == params.get("Accept")) {
            params.set("Accept", "text/*");
            params.set("Accept-Encoding", "gzip");
        }
    }

}
