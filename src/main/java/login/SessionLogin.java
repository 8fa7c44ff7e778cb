package login;

import app.http.FormField;
import app.http2.CookieManager;
import app.source.Ch2Site;
import http.HttpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs the current session in once more before a post, with a cookie jar of its own; the cookies
 * the server sets are handed back for SessionStore.
 */
public class SessionLogin {

	/**
	 * status 0 is a login; status 1 a failure with the server's message or body.
	 */
	public static class Result {
		public int status;
		public String body;
		public CookieManager cookies;
	}

	public Result login(String user, String password) throws InterruptedException {
		List<FormField> params = new ArrayList<FormField>();
		params.add(new FormField("ID", user));
		params.add(new FormField("PW", password));
		Result result = new Result();
		// A fresh jar for each login, so only the cookies this login sets are handed back.
		result.cookies = new CookieManager();
		HttpClient.ClientResponse response = new HttpClient().buildRequest(Ch2Site.getDefaultBaseUrl(), null, result.cookies, params, "Shift_JIS");
		String body = response.getBody();
		// A transport error keeps the client's message. The check below looks for "ERROR" at 11,
		// the length of "SESSION-ID=".
		if (response.getState() != 0) {
			result.status = 1;
			result.body = response.getErrorMessage();
		} else if (body == null || !body.startsWith("SESSION-ID=") || body.startsWith("ERROR", 11)) {
			result.status = 1;
			result.body = body;
		}
		// On success status stays 0; the session id is not kept, only the cookies.
		return result;
	}
}
