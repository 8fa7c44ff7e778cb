/*
 * A BaseRequest fixed to the GET method, with nothing else changed.
 */
package http;

public class GetRequest extends BaseRequest {

    public GetRequest() {
        super("GET");
    }

}
