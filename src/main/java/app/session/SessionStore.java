package app.session;

import app.http2.CookieManager;

/**
 * The login session: the session id the login returned and the cookies of the session login.
 */
public abstract class SessionStore {

	private static String current;
	private static CookieManager cookies;

	/**
	 * Clears both, so isLoggedIn stays false until setCurrent gives an id.
	 */
	public static void initialize() {
		current = null;
		cookies = null;
	}

	public static String getCurrent() {
		return current;
	}

	/**
	 * A new session id (or null on logout) drops the cookies of the previous session.
	 */
	public static void setCurrent(String sessionId) {
		current = sessionId;
		cookies = null;
	}

	public static String getSid() {
		return current;
	}

	public static boolean isLoggedIn() {
		return current != null;
	}

	/**
	 * Must come after setCurrent, since a later setCurrent drops these cookies.
	 */
	public static void save(CookieManager sessionCookies) {
		cookies = sessionCookies;
	}
}
