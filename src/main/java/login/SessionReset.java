package login;

import app.session.SessionStore;

/**
 * Drops the cookies of the session login, so the next post signs the current session in again.
 */
public abstract class SessionReset {

	public static void reset() {
		// Saving null is how the stored cookies are dropped.
		SessionStore.save(null);
	}
}
