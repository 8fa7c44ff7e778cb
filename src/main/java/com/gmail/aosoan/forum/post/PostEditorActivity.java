/*
 * Runs a form for writing a new post, either to a board (with a title) or to an existing thread,
 * and sends it through a background loader. A post button click checks the name, records name and
 * mail history, builds a request with stored and session cookies, and starts the loader while a
 * progress dialog is shown. The loader's result then finishes the activity, asks for confirmation,
 * retries, or shows an error. An EditorState object carries the board or thread, draft store,
 * throttle and running loader across configuration changes, and onPause writes the form back to
 * the draft store.
 */
package com.gmail.aosoan.forum.post;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.base.AnimIds;
import app.base.LayoutIds;
import app.base.MenuIds;
import app.base.ResourceIds;
import app.base.StyleIds;
import app.base.ViewIds;

import app.galdenor.ChangeTracker;
import app.galdenor.OwnPost;
import app.galdenor.TrackerMap;

import app.cache.DataCache;
import app.cache.SettingsReader;

import app.dialog.DialogUtils;
import app.dialog.HtmlDialog;

import app.helpers.ThemeUtil;

import app.http.FormField;

import app.http2.CookieKey;
import app.http2.CookieManager;
import app.http2.StoredCookie;

import app.job.Job;
import app.job.Job2;

import app.json.JsonException;

import app.source.BoardSite;
import app.source.SiteRegistry;

import app.session.SessionStore;

import app.util.ArrayListFactory;
import app.util.StringSlicer;
import app.util.TextUtil;

import com.gmail.aosoan.colortheme.pref.AppSettings;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseActivity;
import com.gmail.aosoan.ciisaa.ui.widget.ComboBox;
import com.gmail.aosoan.util.AoLog;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PostEditorActivity extends MyBaseActivity {

	/**
	 * Prefix that keeps this activity's saved-state keys distinct.
	 */
	private static final String tagPrefix = PostEditorActivity.class.getSimpleName() + ".";

	/**
	 * Bundle key under which a pending post is saved and restored across process recreation.
	 */
	private static final String tmpStateKey = tagPrefix + "tmpStateBdl";

	/**
	 * Retained as a whole by onRetainCustomNonConfigurationInstance, so a running loader and the
	 * loaded draft survive a rotation. waitUntil is a wall-clock time in milliseconds, with 0
	 * meaning posting is not blocked; remainingTries and attemptCount drive the retry loop in
	 * handlePostRetry.
	 */
	private static class EditorState {
		SubjectInfo board;
		RemoteFile sure;
		PostStore draft;
		ChangeTracker throttle;
		PostLoader poster;

		long waitUntil;
		int remainingTries;
		int attemptCount;
	}


	private EditorState state;
	private MenuInflater menuInflater;

	private boolean posted;
	/**
	 * Cookies and form parameters kept while dialog 3 waits for an answer; consumed and cleared by
	 * handleConfirmResult.
	 */
	private PendingPost pendingPost;

	private ProgressDialog progressDialog;

	private ComboBox nameCombo;
	private ComboBox tagCombo;
	private EditText bodyEdit;
	private EditText titleEdit;
	private Button postButton;


	/**
	 * When board is null the editor works on the thread in state.sure, and every helper below
	 * branches on this.
	 */
	private boolean hasBoard() {
		return state.board != null;
	}

	/**
	 * For example, with attemptCount 2 the message is the posting text, a newline, the retry label
	 * and "2"; attemptCount 0 gives just the posting text.
	 */
	private String buildProgressMessage() {
		String msg = getString(ResourceIds.posting);
		if (state.attemptCount > 0) {
			msg += "\n" +
				getString(ResourceIds.retryCount) + " " + state.attemptCount;
		}
		return msg;
	}

	private Dialog createHelpDialog(int dlgId) {
		HtmlDialog.ResultListener all = new HtmlDialog.ResultListener() {
			public void onResult(int dlgId) {
				removeDialog(dlgId);
			}
		};
		String path = "help/postEditor_index.html";
		return new HtmlDialog(this, dlgId, all, path, true);
	}

	/**
	 * The dialog contents must already have been put under this key by showConfirmDialog; take
	 * consumes them.
	 */
	private Dialog createConfirmDialog(int dlgId) {
		CookieDialog.CookieDialogCallback all = new CookieDialog.CookieDialogCallback() {
			public void onResult(int dlgId, boolean ok) {
				handleConfirmResult(dlgId, ok);
			}
		};
		CookieDialog.CookieDialogState contents;
		String key = "postConfirmDlgContents";
		contents = (CookieDialog.CookieDialogState)lifecycleHelper.take(key);
		Dialog dialog = new CookieDialog(this, dlgId, all, contents);
		return dialog;
	}

	/**
	 * Contents are supplied by showErrorDialog under the same key, so the two key strings must
	 * stay equal.
	 */
	private Dialog createErrorDialog(int dlgId) {
		LinkDialog.LinkDialogCallback all = new LinkDialog.LinkDialogCallback() {
			public void onResult(int dlgId) {
				removeDialog(dlgId);
			}
		};
		LinkDialog.LinkDialogState contents;
		String key = "postErrorDlgContents";
		contents = (LinkDialog.LinkDialogState)lifecycleHelper.take(key);
		return new LinkDialog(this, dlgId, all, contents);
	}

	/**
	 * Dialog 2, shown by checkAndPost; only a positive choice goes on to saveAndPost.
	 */
	protected Dialog createSureDialog(int dlgId) {
		return DialogUtils.buildChoiceDialog(this, dialogState.findById(dlgId), dialogState, new DialogUtils.ChoiceCallback() {
			public void onChoice(int dlgId, boolean ok) {
				submitIfConfirmed(ok);
			}
		});
	}

	private void submitIfConfirmed(boolean ok) {
		if (ok) {
			saveAndPost();
		}
	}

	/**
	 * Posting is ignored while a countdown is running. If the typed name is empty, the board's
	 * configured default name is checked too, so the same warning covers a default that matches.
	 */
	private void checkAndPost() {
		if (state.waitUntil > 0) {
			return;
		}
		String editText = nameCombo.getEditText().getText().toString().trim();
		boolean match = false;
		if (editText.equals("fusianasan")) {
			match = true;
		} else if (editText.length() == 0) {
			String s = getRememberedName();
			if (s != null && s.equals("fusianasan")) {
				match = true;
			}
		}
		if (match) {
			// Ask before posting with the host-revealing name
			DialogUtils.showOkCancelDialog(this, 2, dialogState, 1, ResourceIds.confirmTitle, getString(ResourceIds.fusianasanWarning));
		} else {
			saveAndPost();
		}
	}

	/**
	 * The dialog is removed so it is rebuilt with fresh contents next time. The stored post is
	 * cleared whatever the answer; when ok is false its parameters are sent again with the stored
	 * cookies.
	 */
	private void handleConfirmResult(int dlgId, boolean ok) {
		removeDialog(dlgId);
		PendingPost pendingPost = this.pendingPost;
		CookieManager cm = pendingPost.cookies;
		ArrayList pl = pendingPost.formParams;
		this.pendingPost = null;
		if (!ok) {
			startPostWithCookies(pl, cm);
		}
	}

	/**
	 * View.post defers the resend until the current onFinished callback has returned, so the new
	 * loader is not started from inside the old one's notification.
	 */
	private void handleModeratorRejection(final ArrayList posts, final CookieManager cookies) {
		contentView.post(new Runnable() {
			public void run() {
				startPostWithCookies(posts, cookies);
			}
		});
	}

	/**
	 * A null poster means the request was already dropped, such as by onPause while finishing, so
	 * the result is ignored. Status 0 saves cookies and closes, status 2 opens the confirm dialog,
	 * and any other status shows an error.
	 */
	private void handlePostResult(Job job) {
		dismissProgress();
		if (state.poster == null) {
			return;
		}
		state.poster = null;
		if (job.isCanceled()) {
			return;
		}
		PostRequest req = (PostRequest)job.getOwner();
		PostParser.ParseResult result = req.getResult();
		if (result == null) {
			AoLog.logDebug("result == null");
			return;
		}
		AoLog.logInfo("Poster.Result.code: " + result.status);
		switch (result.status) {
		case 0:
			saveCookiesToHistory(req.options);
			finishWithResult(result);
			break;

		case 2:
			showConfirmDialog(job);
			break;

		default:
			showResultError(result);
			break;
		}
	}

	/**
	 * Unlike handlePostResult, cookies are saved for every parsed result before the status is
	 * checked, and the progress dialog stays up while a status-2 resend is in flight.
	 */
	private void handlePostRetry(Job job) {
		if (state.poster == null) {
			dismissProgress();
			return;
		}
		state.poster = null;
		if (job.isCanceled()) {
			dismissProgress();
			return;
		}
		PostRequest req = (PostRequest)job.getOwner();
		PostParser.ParseResult result = req.getResult();
		if (result == null) {
			AoLog.logDebug("result == null");
			dismissProgress();
			return;
		}
		AoLog.logInfo("Poster.Result.code: " + result.status);
		saveCookiesToHistory(req.options);
		switch (result.status) {
		case 0:
			dismissProgress();
			finishWithResult(result);
			break;

		case 2:
			// Each status-2 reply uses one try. For example, with remainingTries 2 the request is
			// sent twice more, and a third status-2 reply shows the limit dialog.
			if (state.remainingTries > 0) {
				--state.remainingTries;
				++state.attemptCount;
				String msg = buildProgressMessage();
				progressDialog.setMessage(msg);
				handleModeratorRejection(result.posts, req.options);
			} else {
				dismissProgress();
				DialogUtils.showQueuedDialog(this, dialogState, 1, ResourceIds.postFailedTitle, getString(ResourceIds.retryLimitReached), ResourceIds.ok);
			}
			break;

		default:
			dismissProgress();
			showResultError(result);
			break;
		}
	}

	/**
	 * Cookies come from the stored cookie file. The session's read and write cookies are merged in
	 * only when the site setting is on for this URL and both are present.
	 */
	private void startPost() {
		String name = nameCombo.getEditText().getText().toString().trim();
		String mail = tagCombo.getEditText().getText().toString().trim();
		String body = TextUtil.normalizeNewlines(bodyEdit.getText().toString());
		CookieManager cookies = null;
		cookies = CookieStorage.load(PostStore.getCookiesPath());
		BoardSite src = getPostSource();
		if (src.isSettingEnabled(getSubjectUrl())) {
			CookieManager cm;
			cm = SessionCookies.getCookies();
			StoredCookie cookie1 = cm.get(src.getCookieForRead());
			StoredCookie cookie2 = cm.get(src.getCookieForWrite());
			if (cookie1 != null && cookie2 != null) {
				cookies.save(cookie1);
				cookies.save(cookie2);
			}
		}
		PostRequest req;
		if (hasBoard()) {
			String title = getTrimmedTitle();
			req = new PostRequest(state.board, title, name, mail, body, cookies, state.throttle);
		} else {
			req = new PostRequest(state.sure, name, mail, body, cookies, state.throttle);
		}
		Job job = PostLoader.createRequest(req);
		PostLoader poster = new PostLoader();
		state.poster = poster;
		poster.addListener(resultListener);
		// Fresh posts reset the retry budget and counter; startPostWithCookies leaves them alone
		// so retries keep counting down.
		state.remainingTries = AppSettings.getTextSizeLarge();
		state.attemptCount = 0;
		// An existing progress dialog is reused, so retries update the same dialog instead of
		// stacking new ones.
		if (progressDialog == null) {
			progressDialog = createProgressDialog();
			progressDialog.show();
		}
		poster.start(job);
	}

	/**
	 * Resends the form fields returned by the server as they are, without reading the editor
	 * fields again.
	 */
	private void startPostWithCookies(ArrayList list, CookieManager cookies) {
		PostRequest req;
		if (hasBoard()) {
			req = new PostRequest(state.board, list, cookies, state.throttle);
		} else {
			req = new PostRequest(state.sure, list, cookies, state.throttle);
		}
		Job job = PostLoader.createRequest(req);
		PostLoader poster = new PostLoader();
		state.poster = poster;
		poster.addListener(resultListener);
		if (progressDialog == null) {
			progressDialog = createProgressDialog();
			progressDialog.show();
		}
		poster.start(job);
	}

	/**
	 * Only the read and write cookie keys are copied into the session store and listed for saving;
	 * a save failure is logged and shown as a toast without stopping the flow.
	 */
	private void saveCookiesToHistory(CookieManager cookies) {
		List listToSave = new ArrayList();
		BoardSite src = getPostSource();
		StoredCookie cookie;
		CookieKey key;
		key = src.getCookieForRead();
		if (key != null) {
			cookie = cookies.get(key);
			if (cookie != null) {
				SessionCookies.getCookies().save(cookie);
				listToSave.add(key);
			}
		}
		key = src.getCookieForWrite();
		if (key != null) {
			cookie = cookies.get(key);
			if (cookie != null) {
				SessionCookies.getCookies().save(cookie);
				listToSave.add(key);
			}
		}
		String path = PostStore.getCookiesPath();
		try {
			CookieStorage.save(path, cookies, listToSave);
		} catch (IOException e) {
			String msg = e.toString();
			AoLog.logError(msg);
			Toast.makeText(this, getString(ResourceIds.saveFailed) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses the last mail remembered for this key, if any, and moves it to the front of the history
	 * list.
	 */
	private void restoreTagFor(PostStore p, String key) {
		String s = (String)p.lastMailMap.get(key);
		if (s != null) {
			tagCombo.getEditText().setText(s);
			p.mailNames.moveToFront(s);
		}
	}

	private void restoreNameFor(PostStore p, String key) {
		String s = (String)p.lastPosterNameMap.get(key);
		if (s != null) {
			nameCombo.getEditText().setText(s);
			p.posterNames.moveToFront(s);
		}
	}

	/**
	 * A non-null message, passed in by the starting intent, replaces the draft body in thread mode
	 * only; board mode ignores it. The title and body are restored only when the draft was saved
	 * for the same board or thread, because saveFormToHistory records just one of the two ids.
	 */
	private void restoreFormFields(String message) {
		PostStore draft = state.draft;
		boolean hasBoard = hasBoard();
		String id;
		if (hasBoard) {
			id = state.board.resolveCachedPath();
			if (id.equals(draft.getBoardId())) {
				titleEdit.setText(draft.getTitle());
			} else {
				titleEdit.setText("");
			}
		}
		ArrayList list;
		list = draft.posterNames.getItems();
		nameCombo.setItemList(list);
		list = draft.mailNames.getItems();
		tagCombo.setItemList(list);

		if (!hasBoard) {
			if (state.sure.getBaseName().equals(draft.getSureId())) {
				nameCombo.getEditText().setText(draft.getFirstPosterName());
				tagCombo.getEditText().setText(draft.getFirstMail());
				if (message == null) {
					bodyEdit.setText(draft.getMessage());
				} else {
					bodyEdit.setText(message);
				}
			} else {
				String key = state.sure.getFolder();
				restoreNameFor(draft, key);
				restoreTagFor(draft, key);
				if (message == null) {
					message = "";
				}
				bodyEdit.setText(message);
			}
		} else {
			id = state.board.resolveCachedPath();
			if (id.equals(draft.getBoardId())) {
				nameCombo.getEditText().setText(draft.getFirstPosterName());
				tagCombo.getEditText().setText(draft.getFirstMail());
				bodyEdit.setText(draft.getMessage());
			} else {
				restoreNameFor(draft, id);
				restoreTagFor(draft, id);
				bodyEdit.setText("");
			}
		}
		// Focus goes to an empty board title first, otherwise to the body.
		View v;
		if (hasBoard && titleEdit.getText().length() == 0) {
			v = titleEdit;
		} else {
			v = bodyEdit;
		}
		v.requestFocus();
	}

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View view) {
			int id = view.getId();
			if (id == ViewIds.postButton) {
				checkAndPost();
			} else if (id == ViewIds.helpButton) {
				showDialog(1);
			}
		}
	};

	/**
	 * The request's kind chooses the handler: kind 1 goes to handlePostResult, and every other
	 * kind goes through the retry path.
	 */
	private PostLoader.PostListenerAdapter resultListener = new PostLoader.PostListenerAdapter() {

		public void onFinished(Job job) {
			PostRequest req = (PostRequest)job.getOwner();
			if (req.kind == 1) {
				handlePostResult(job);
			} else {
				handlePostRetry(job);
			}
		}
	};

	/**
	 * Form fields are flattened into two parallel string lists for a Bundle; fromBundle rebuilds
	 * them by index, so both lists must have the same length. A cookie JSON parse failure is
	 * rethrown as a RuntimeException.
	 */
	private static class PendingPost {

		CookieManager cookies;
		ArrayList formParams;


		static PendingPost fromBundle(Bundle bdl) {
			String s = bdl.getString("cookieStoreJson");
			CookieManager cookies = null;
			try {
				cookies = CookieManager.parse(s);
			} catch (JsonException e) {
				s = e.toString();
				AoLog.logError(s);
				throw new RuntimeException(e);
			}
			ArrayList alName = bdl.getStringArrayList("formParam_names");
			ArrayList alValue = bdl.getStringArrayList("formParam_values");
			ArrayList r = ArrayListFactory.newArrayList();
			FormField ff;
			String name, value;
			int i, n = alName.size();
			for (i = 0; i < n; ++i) {
				name = (String)alName.get(i);
				value = (String)alValue.get(i);
				ff = new FormField(name, value);
				r.add(ff);
			}
			return new PendingPost(cookies, r);
		}

		void toBundle(Bundle bdl) {

			bdl.putString("cookieStoreJson", cookies.toJson());
			ArrayList alName = ArrayListFactory.newArrayList();
			ArrayList alValue = ArrayListFactory.newArrayList();
			FormField ff;
			String name, value;
			for (Iterator it = formParams.iterator(); it.hasNext(); ) {
				ff = (FormField)it.next();
				name = ff.getName();
				value = ff.getValue();
				alName.add(name);
				alValue.add(value);
			}
			bdl.putStringArrayList("formParam_names", alName);
			bdl.putStringArrayList("formParam_values", alValue);
		}


		PendingPost(CookieManager cookies, ArrayList formParams) {
			this.cookies = cookies;
			this.formParams = formParams;
		}
	}

	/**
	 * Returns null unless the post succeeded and the server date parses with the US-locale
	 * pattern; finishWithResult then returns RESULT_OK with no data. The body is unescaped and
	 * CRLF pairs are turned into LF; the name is not included.
	 */
	private OwnPost buildOwnPost(PostParser.ParseResult result) {
		if (result.status != 0) {
			return null;
		}
		if (result.date == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		Date date;
		try {
			date = sdf.parse(result.date);
		} catch (java.text.ParseException e) {
			return null;
		}
		long time = date.getTime();
		String title = null;
		if (hasBoard()) {
			title = getTrimmedTitle();
		}
		String mail, body;
		mail = tagCombo.getEditText().getText().toString().trim();
		body = StringSlicer.unescape(bodyEdit.getText().toString()).replace("\r\n", "\n");
		return new OwnPost(title, mail, body, time);
	}

	/**
	 * posted is set before finish so the following onPause saves the draft as a success, clearing
	 * the title and message.
	 */
	private void finishWithResult(PostParser.ParseResult result) {
		OwnPost op = buildOwnPost(result);
		Intent intent = null;
		if (op != null) {
			intent = new Intent();
			intent.putExtra("ownPost", op);
		}
		setResult(RESULT_OK, intent);
		posted = true;
		finish();
	}

	/**
	 * Setting the field to null lets onResume and the start methods know to create a new dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private ProgressDialog createProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		String msg = buildProgressMessage();
		dialog.setMessage(msg);
		// Cancelling the dialog cancels the running loader, if any.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				PostLoader p = state.poster;
				if (p != null) {
					p.cancel();
				}
			}
		});
		return dialog;
	}

	private void showErrorDialog(String message, String body) {
		LinkDialog.LinkDialogState contents = new LinkDialog.LinkDialogState(message, body);
		String key = "postErrorDlgContents";
		lifecycleHelper.put(key, contents);
		showDialog(4);
	}

	/**
	 * Name and mail are added to history and remembered per subject key before sending, so
	 * restoreNameFor and restoreTagFor can refill them next time.
	 */
	private void saveAndPost()
	{
		PostStore p = state.draft;
		String name, mail, key = getSubjectKey();
		name = nameCombo.getEditText().getText().toString().trim();
		p.addPosterName(name);
		p.lastPosterNameMap.put(key, name);
		mail = tagCombo.getEditText().getText().toString().trim();
		p.addMail(mail);
		p.lastMailMap.put(key, mail);
		startPost();
	}

	/**
	 * After a success the title and message are stored empty so they are not restored. Only one of
	 * the board id or thread id is kept, and the other is set to an empty string.
	 */
	private void saveFormToHistory(boolean success) {
		PostStore draft = state.draft;
		String title = "";
		boolean hasBoard = hasBoard();
		if (hasBoard && !success) {
			title = titleEdit.getText().toString();
		}
		draft.setTitle(title);
		String name, mail, message;
		name = nameCombo.getEditText().getText().toString().trim();
		draft.addPosterName(name);
		mail = tagCombo.getEditText().getText().toString().trim();
		draft.addMail(mail);
		message = "";
		if (!success) {
			message = bodyEdit.getText().toString();
		}
		draft.setMessage(message);

		String id;
		if (hasBoard) {
			id = state.board.resolveCachedPath();
			draft.setBoardId(id);
			draft.setSureId("");
		} else {
			id = state.sure.getBaseName();
			draft.setBoardId("");
			draft.setSureId(id);
		}
	}

	/**
	 * The loader's returned form fields and cookies are held in pendingPost until dialog 3 gets an
	 * answer.
	 */
	private void showConfirmDialog(Job job) {
		PostRequest req = (PostRequest)job.getOwner();
		PostParser.ParseResult result = req.getResult();
		String body = result.body;
		CookieDialog.CookieDialogState contents = new CookieDialog.CookieDialogState(body);
		this.pendingPost = new PendingPost(req.options, result.posts);
		String key = "postConfirmDlgContents";
		lifecycleHelper.put(key, contents);
		showDialog(3);
	}


	/**
	 * A reason string is shown first; failing that, the body goes to the link dialog with an empty
	 * URL if none was given; otherwise a generic failure message is shown.
	 */
	private void showResultError(PostParser.ParseResult result) {
		String reason = result.reason;
		if (reason != null) {
			DialogUtils.showQueuedDialog(this, dialogState, 1, ResourceIds.postFailedTitle, reason, ResourceIds.ok);
			return;
		}
		String message = result.body;
		if (message != null) {
			String url = result.url;
			if (url == null) {
				url = "";
			}
			showErrorDialog(url, message);
			return;
		}
		DialogUtils.showQueuedDialog(this, dialogState, 1, ResourceIds.postFailedTitle, getString(ResourceIds.postFailed), ResourceIds.ok);
	}

	private Runnable countdownTick = new Runnable() {
		public void run() {
			updateCountdown();
		}
	};

	/**
	 * Seconds are rounded up: 1500 ms left gives (1500+999)/1000 = 2. The method reschedules
	 * itself each second until the time has passed, then clears waitUntil and puts back the normal
	 * label. At exactly 0 ms left it shows 0 and runs once more.
	 */
	private void updateCountdown() {
		long remaining = state.waitUntil - System.currentTimeMillis();
		if (remaining < 0) {
			postButton.setText(getString(ResourceIds.post));
			state.waitUntil = 0;
		} else {
			String text;
			long seconds = (remaining + 999) / 1000;
			String tmpl = getString(ResourceIds.waitCountdown);
			text = String.format(tmpl, seconds);
			postButton.setText(text);
			contentView.postDelayed(countdownTick, 1000);
		}
	}

	/**
	 * Clears both the combo's visible list and the stored history.
	 */
	private void clearTagHistory() {
		tagCombo.setItemList(null);
		state.draft.mailNames.clear();
	}

	private void clearNameHistory() {
		nameCombo.setItemList(null);
		state.draft.posterNames.clear();
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.postEditor;
	}

	@Override
	protected int getActivityThemeResId() {
		int primary = StyleIds.editorTheme;
		int secondary = StyleIds.editorThemeAlt;
		return ThemeUtil.chooseForTheme(primary, secondary);
	}

	/**
	 * Applies the closing animation to every finish, including the one after a successful post.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(AnimIds.closeEnter, AnimIds.closeExit);
	}

	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == ViewIds.clearNameHistory) {
			clearNameHistory();
			return true;
		}
		if (itemId == ViewIds.clearMailHistory) {
			clearTagHistory();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	public void onCreate(Bundle bundle) {
		AoLog.logDebug("ENTERED");
		super.onCreate(bundle);
		String message;

		// A retained EditorState means a configuration change, so the intent is not read again and
		// a null message makes restoreFormFields use the saved draft.
		Object o = getLastCustomNonConfigurationInstance();
		if (o == null) {
			EditorState sb = new EditorState();
			state = sb;
			Intent intent = getIntent();
			sb.board = (SubjectInfo)intent.getParcelableExtra("board");
			sb.sure = (RemoteFile)intent.getParcelableExtra("sure");
			message = intent.getStringExtra("message");
			PostStore p = PostStore.load();
			sb.draft = p;
		} else {
			state = (EditorState)o;
			message = null;
		}

		boolean hasBoard = hasBoard();
		int resId;
		String title;
		if (hasBoard) {
			title = state.board.getName();
		} else {
			title = state.sure.getTag();
		}
		TextView tv;
		resId = ViewIds.titleText;
		tv = (TextView)findViewById(resId);
		tv.setText(title);
		menuInflater = getMenuInflater();

		contentView.setVerticalScrollBarEnabled(true);
		contentView.setHorizontalScrollBarEnabled(false);
		contentView.setBackgroundColor(AppSettings.getOpaqueColor());

		EditText et;
		resId = ViewIds.titleEdit;
		et = (EditText)findViewById(resId);
		titleEdit = et;
		if (hasBoard) {
			// In board mode the post button is enabled only while the title is not empty.
			et.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable text) {
					boolean b = (text.length() > 0);
					postButton.setEnabled(b);
				}
				public void beforeTextChanged(CharSequence charsequence, int start, int before, int after) {
				}
				public void onTextChanged(CharSequence charsequence, int start, int before, int after) {
				}
			});
		} else {
			et.setVisibility(View.GONE);
		}
		ComboBox cb;
		resId = ViewIds.nameCombo;
		cb = (ComboBox)findViewById(resId);
		nameCombo = cb;
		EditText editText;
		editText = cb.getEditText();
		editText.setHint(ResourceIds.nameHint);

		registerForContextMenu(cb.getDropButton());

		cb = (ComboBox)findViewById(ViewIds.mailCombo);
		tagCombo = cb;
		editText = cb.getEditText();
		editText.setHint(ResourceIds.mailHint);

		registerForContextMenu(cb.getDropButton());

		et = (EditText)findViewById(ViewIds.messageEdit);
		bodyEdit = et;

		// Registered so that the message field's context menu passes through onCreateContextMenu.
		registerForContextMenu(et);

		resId = ViewIds.postButton;
		Button btn1 = (Button)findViewById(resId);
		btn1.setOnClickListener(buttonListener);
		postButton = btn1;

		resId = ViewIds.helpButton;
		btn1 = (Button)findViewById(resId);
		btn1.setOnClickListener(buttonListener);

		restoreFormFields(message);
		// A loader retained from the previous instance is hooked back up so its result reaches
		// this activity.
		Job2 runner = state.poster;
		if (runner != null) {
			runner.addListener(resultListener);
		}

		// The throttle applies only on a fresh start, for post source id 1, with no current
		// session. A new tracker starts with count -1, which skips the wait check below.
		if (o == null && getPostSource().id == 1 && SessionStore.getCurrent() == null) {
			TrackerMap map;
			String key;
			ChangeTracker ot;
			map = state.draft.getSambaMap();
			key = getSubjectKey();
			ot = (ChangeTracker)map.get(key);
			state.throttle = ot;
			if (ot == null) {
				ot = new ChangeTracker(-1, 0, 0);
				state.throttle = ot;
				map.put(key, ot);
			} else {
				int n = ot.getCount();
				// The count is treated as seconds after the stored time. For example, with count
				// 30 and a stored time 10 s ago, delay is 30000 ms, the elapsed 10000 ms is within
				// it, and waitUntil ends 20 s from now.
				if (n >= 0) {
					long t1 = ot.getTotal();
					long t0 = System.currentTimeMillis();
					long d = t0 - t1;
					long delay = n * 1000L;
					if (d <= delay) {
						state.waitUntil = t1 + delay;
					}
				}
			}
		}
		if (state.waitUntil > 0) {
			updateCountdown();
		}
	}

	/**
	 * The two combo drop buttons get their history menus; the message field keeps the default menu
	 * without the add-to-dictionary item.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		boolean found = true;
		int resId = 0;
		if (nameCombo.getDropButton() == view) {
			resId = MenuIds.nameHistory;
		} else if (tagCombo.getDropButton() == view) {
			resId = MenuIds.mailHistory;
		} else {
			found = false;
			super.onCreateContextMenu(menu, view, menuInfo);
			if (view.getId() == ViewIds.messageEdit) {
				menu.removeItem(android.R.id.addToDictionary);
			}
		}
		if (found) {
			menuInflater.inflate(resId, menu);
		}
	}

	/**
	 * Dialog ids: 1 help, 2 name warning, 3 server confirmation, 4 error with link.
	 */
	protected Dialog onCreateDialog(int dlgId) {
		Dialog r;
		switch (dlgId) {
		case 1:
			r = createHelpDialog(dlgId);
			break;

		case 2:
			r = createSureDialog(dlgId);
			break;

		case 3:
			r = createConfirmDialog(dlgId);
			break;

		case 4:
			r = createErrorDialog(dlgId);
			break;

		default:
			r = super.onCreateDialog(dlgId);
			break;
		}
		return r;
	}

	/**
	 * The listener is removed so a retained loader does not call back into a destroyed activity;
	 * onCreate adds it again on the new instance.
	 */
	protected void onDestroy() {
		boolean finishing = this.isFinishing();
		Job2 poster = this.state.poster;
		if (poster != null) {
			poster.removeListener(resultListener);
		}
		super.onDestroy();
		AoLog.logDebug("EXITING finishing=" + finishing);
	}

	/**
	 * The progress dialog is always dismissed here, and onResume brings it back if the loader is
	 * still running. Only a finishing activity cancels the loader, and the draft is saved in every
	 * case.
	 */
	protected void onPause() {
		boolean finishing = this.isFinishing();
		AoLog.logDebug("ENTERED finishing=" + finishing + ", success=" + posted);
		dismissProgress();
		boolean success = false;
		if (finishing) {
			success = posted;
			Job2 poster = this.state.poster;
			if (poster != null) {
				poster.cancel();
				this.state.poster = null;
			}
		}
		saveFormToHistory(success);
		try {
			PostStore.save(state.draft);
		} catch (IOException e) {
			String str = e.toString();
			AoLog.logError(str);
			Toast.makeText(this, getString(ResourceIds.saveFailed) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		super.onPause();
		AoLog.logDebug("EXITING");
	}

	/**
	 * Brings back a post that was waiting for the confirm dialog when the process was recreated.
	 */
	protected void onRestoreInstanceState(Bundle bundle) {
		AoLog.logDebug("ENTERED");
		super.onRestoreInstanceState(bundle);
		Bundle bdl = bundle.getBundle(tmpStateKey);
		if (bdl != null) {
			PendingPost pending = PendingPost.fromBundle(bdl);
			pendingPost = pending;
		}
	}

	protected void onResume() {
		AoLog.logDebug("ENTERED");
		super.onResume();
		if (progressDialog == null && state.poster != null) {
			ProgressDialog dialog = createProgressDialog();
			progressDialog = dialog;
			dialog.show();
		}
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return state;
	}

	/**
	 * Only a pending confirmation is bundled; everything else comes from the retained state or the
	 * draft store.
	 */
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingPost != null) {
			Bundle bdl = new Bundle();
			pendingPost.toBundle(bdl);
			bundle.putBundle(tmpStateKey, bdl);
		}
		AoLog.logDebug("EXITING");
	}

	private BoardSite getPostSource() {
		EditorState editorstate = state;
		SubjectInfo board = editorstate.board;
		if (board != null) {
			return SiteRegistry.findBySubject(board);
		} else {
			return SiteRegistry.findByThread(editorstate.sure);
		}
	}

	private String getSubjectKey() {
		EditorState editorstate = state;
		SubjectInfo board = editorstate.board;
		if (board != null) {
			return board.resolveCachedPath();
		} else {
			return editorstate.sure.getFolder();
		}
	}

	private URL getSubjectUrl() {
		EditorState editorstate = state;
		SubjectInfo board = editorstate.board;
		if (board != null) {
			return board.getUrl();
		} else {
			return editorstate.sure.getUrl();
		}
	}

	/**
	 * Returns null when the subject has no cached settings.
	 */
	private String getRememberedName() {
		EditorState editorstate = state;
		SubjectInfo board = editorstate.board;
		SettingsReader r = (board != null
			? DataCache.getCacheForSubject(board)
			: DataCache.getCacheForThread(editorstate.sure)).readSettingText(getSubjectUrl());
		String s = null;
		if (r != null) {
			s = r.getNoNameName();
		}
		return s;
	}

	private String getTrimmedTitle() {
		return titleEdit.getText().toString().trim();
	}

}
