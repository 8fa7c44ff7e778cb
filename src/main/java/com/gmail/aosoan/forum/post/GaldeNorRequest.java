/*
 * Posts to a board after making sure the needed cookies exist. When two stored preference values
 * are set and site 1 enables its setting for the URL, a LoginRequest fills in missing read and
 * write cookies. When SessionStore holds a logged-in session id, a SessionLogin saves fresh
 * session cookies. The post then goes through the Windows31JPost base with UTF-8, corrected submit
 * fields and an added sid field. A failed post marked as checked is retried once after
 * MonaKeyStore.reset, and any login failure returns status 1 with a reason instead of posting.
 */
package com.gmail.aosoan.forum.post;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.util.AoLog;

import app.galdenor.Windows31JPost;
import app.http.FormField;
import app.http2.CookieKey;
import app.http2.CookieManager;
import app.http2.StoredCookie;
import app.resources.ContextStrings;
import app.base.ResourceIds;
import app.source.BoardSite;
import app.source.SiteRegistry;
import app.util.DefaultChecks;
import login.SessionLogin;
import app.session.SessionStore;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GaldeNorRequest extends Windows31JPost {

	@Override
	public ParseResult fetch(
			URL url, String title, String threadKey, String name, String mail,
			String body, CookieManager cookies) throws InterruptedException {
		String mail1 = AppPrefs.getFontFamilyName();
		String mail2 = AppPrefs.getSubtitle();
		BoardSite board = SiteRegistry.findById(1);
		if (null == board) {
			// A missing site 1 is treated as an error rather than as a reason to skip login.
			throw new IllegalStateException();
		}
		if (!DefaultChecks.isBlank(mail1)
				&& !DefaultChecks.isBlank(mail2)
				&& board.isSettingEnabled(url)) {
			// ログイン
			CookieKey cookieForRead =
					board.getCookieForRead();
			CookieKey cookieForWrite =
					board.getCookieForWrite();
			// Login runs only when either cookie is missing; cookies already in the manager are
			// reused.
			if (!cookies.contains(cookieForRead) ||
					!cookies.contains(cookieForWrite)) {
				LoginRequest.LoginResult result = LoginRequest.login(mail1, mail2);
				if (result.status != 0) {
					String reason = ContextStrings.getString(ResourceIds.login_failed);
					if (null != result.body) {
						// The server's response body, when present, is appended below a separator
						// line after the localized failure message.
						reason += "\n---";
						reason += "\n";
						reason += result.body;
					}
					return new ParseResult(1, reason);
				}
				CookieManager newCookies = result.cookies;
				StoredCookie readCookie = newCookies.get(cookieForRead);
				StoredCookie writeCookie = newCookies.get(cookieForWrite);
				// A login with status 0 that still lacks either cookie is treated as a failure.
				if (null == readCookie || null == writeCookie) {
					String reason = ContextStrings.getString(ResourceIds.login_failed);
					return new ParseResult(1, reason);
				}
				// Saved into the caller's manager so the following fetch sends them.
				cookies.save(readCookie);
				cookies.save(writeCookie);
			}
		}
		// Runs on every call while a session id exists and the session is logged in, independent
		// of the cookie login above.
		if (null != SessionStore.getSid() && SessionStore.isLoggedIn()) {
			// セッションのログイン
			SessionLogin.Result result = new SessionLogin().login(AppPrefs.getAppTitle(), AppPrefs.getCustomTitle());
			if (result.status != 0) {
				String reason = ContextStrings.getString(ResourceIds.session_login_failed);
				if (null != result.body) {
					reason += "\n---";
					reason += "\n";
					reason += result.body;
				}
				return new ParseResult(1, reason);
			}
			SessionStore.save(result.cookies);
		}
		ParseResult ret = super.fetch(url, title, threadKey, name, mail, body, cookies);
		// Retried at most once; the second result is returned whatever its status.
		if (ret.status == 1 && ret.isChecked()) {
			AoLog.logDebug("Resetting MonaKey");
			MonaKeyStore.reset();
			AoLog.logDebug("Auto reposting to " + url.toString());
			ret = super.fetch(url, title, threadKey, name, mail, body, cookies);
		}
		return ret;
	}

	@Override
	protected String getEncoding() {

		return "UTF-8";
	}

	@Override
	protected boolean isBlockedBody(String body) {

		return body.contains(ContextStrings.getString(ResourceIds.post_blocked));
	}

	@Override
	protected ArrayList extractNames(List forms, char[] charset) {
		ArrayList fields = super.extractNames(forms, charset);
		boolean hasSubject = false;
		// A subject field marks a new-thread form, which selects the submit label set below.
		for (Object o : fields) {
			FormField ff = (FormField) o;
			if ("subject".equals(ff.getName())) {
				hasSubject = true;
				break;
			}
		}
		for (Object o : fields) {
			FormField ff = (FormField) o;
			if ("submit".equals(ff.getName())) {
				String submit = ff.getValue();
				String correct = ContextStrings.getString(
						hasSubject ? ResourceIds.submit_new_thread : ResourceIds.submit_reply);
				if (!submit.equals(correct)) {
					ff.setValue(correct);
				}
			}
		}
		// Walking backwards keeps the indices of unvisited fields valid while matching ones are
		// removed.
		for (int i = fields.size() - 1; i >= 0; i--) {
			FormField ff = (FormField) fields.get(i);
			if ("feature".equals(ff.getName()) && "confirmed".equals(ff.getValue())) {
				fields.remove(i);
			}
		}
		return fields;
	}

	@Override
	protected ArrayList parsePosts(
			URL url, String title, String threadKey, String name, String mail,
			String body) {
		ArrayList posts = super.parsePosts(url, title, threadKey, name, mail, body);

		String sid = SessionStore.getSid();
		// The sid field is added only when a session id exists.
		if (null != sid) {
			posts.add(new FormField("sid", sid));
		}
		return posts;
	}
}
