/*
 * An Android screen that lets the user pick a zip session file: a path chooser before Android Q,
 * the system document picker from Q on. It reads the archive's entry names, enables the log, ng,
 * post and search checkboxes for names that are present, and starts an ArchiveJob through an
 * ArchiveTaskRunner for the checked ones. The path, URI and checkbox choices persist in the
 * "SessionImport" preferences through ImportSettings, and the picked URI also survives recreation
 * through SessionState. The running job lives in RetainedJob across configuration changes. On
 * success the activity writes import.props, sets result 1 and finishes.
 */
package com.gmail.aosoan.ciisaa.session;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.StyleIds;
import app.base.ViewIds;
import app.cache.LogDirectory;
import app.dialog.DialogUtils;
import app.dialog.FileChooserDialog;
import app.dialog.ProgressDialogHelper;
import app.helpers.ThemeUtil;
import app.helpers.ZipDetector;
import app.job.Job;
import app.job.Job2;
import importer.ImportPaths;
import app.util.NullSafe;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseActivity;
import com.gmail.aosoan.util.AoLog;
import com.gmail.aosoan.util.IoUtils;
import prefs.IniWriter;
import prefs.PrefsStore;
import storage2.AndroidVersion;
import storage2.FileSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SessionImportActivity
		extends MyBaseActivity {
	/**
	 * Bundle key prefix, e.g. "SessionImportActivity." in front of the saved URI key.
	 */
	private static final String keyPrefix =
			SessionImportActivity.class.getSimpleName() + ".";
	/**
	 * Set in startImportJob and cleared in onFinished; handed to the next instance on rotation.
	 */
	private RetainedJob retained;
	private ImportSettings settings;
	/**
	 * Holds the picked document URI; when null, reads use the plain path shown in inputText.
	 */
	private SessionState state;

	private EditText inputText;
	private Button browseButton;
	private CheckBox logCheck;
	private CheckBox ngCheck;
	private CheckBox postCheck;
	private CheckBox searchCheck;
	private Button importButton;
	private ProgressDialogHelper progress;

	/**
	 * Checkboxes count only when enabled and checked, so a disabled box is saved as false even if
	 * it shows a tick.
	 */
	private void collectSettings() {
		settings.sessionFile = getSessionPath();
		settings.sessionFileUri = state.uri;
		settings.logEnabled = isLogChecked();
		settings.ngEnabled = isNgChecked();
		settings.postEnabled = isPostChecked();
		settings.searchEnabled = isSearchChecked();
	}
	/**
	 * Any checkbox toggle re-evaluates whether Import may be enabled.
	 */
	private final CompoundButton.OnCheckedChangeListener checkedListener =
		new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
										boolean isChecked)
		{
			updateImportButton();
		}
	};
	private final Button.OnClickListener clickListener =
			new Button.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Browse, Import and Cancel all share this listener (see bindListeners), so the view
			// id selects the action.
			int id = v.getId();
			if (id == ViewIds.u4) {
				onBrowseButtonClick();
			}
			else if (id == ViewIds.f2) {
				startImport();
			}
			else if (id == ViewIds.z) {
				onCancelButtonClick();
			}
		}
	};
	/**
	 * Cancelling the progress dialog cancels the retained job.
	 */
	private final ProgressDialogHelper.CancelCallback cancelListener =
		new ProgressDialogHelper.CancelCallback()
	{
		@Override
		public void onCancel()
		{
			cancelImport();
		}
	};
	/**
	 * Forwards runner callbacks to this activity. It is removed in onDestroy and re-added in
	 * bindListeners, so a job that outlives a rotation reports to the new instance instead of the
	 * old one.
	 */
	private final ArchiveTaskRunner.ArchiveTaskListener jobListener =
		new ArchiveTaskRunner.ArchiveTaskListener()
	{
		@Override
		public void onProgress(Job job)
		{
			SessionImportActivity.this.onProgress(job);
		}
		@Override
		public void onFinished(Job job)
		{
			SessionImportActivity.this.onFinished(job);
		}
	};

	/**
	 * A container for a background job reference.
	 * This instance will be kept in memory after screen rotation.
	 */
	private static class RetainedJob {
		/**
		 * The job that imports a session.
		 */
		ArchiveTaskRunner job;
	}

	/**
	 * Each current value has a saved twin that mirrors what is in preferences, which lets save
	 * skip writing when nothing differs.
	 */
	private static class ImportSettings {
		/**
		 * The absolute path of the session file.
		 */
		String sessionFile;
		String savedSessionFile;
		Uri sessionFileUri;
		Uri savedSessionFileUri;
		/**
		 * True if log files are selected to import.
		 */
		boolean logEnabled;
		boolean savedLogEnabled;
		/**
		 * True if NG data files are selected to import.
		 */
		boolean ngEnabled;
		boolean savedNgEnabled;
		/**
		 * True if post data files are selected to import.
		 */
		boolean postEnabled;
		boolean savedPostEnabled;
		/**
		 * True if search data files are selected to import.
		 */
		boolean searchEnabled;
		boolean savedSearchEnabled;

		/**
		 * Marks the current values as persisted; called after load and after a real write.
		 */
		void commitSaved() {
			savedSessionFile = sessionFile;
			savedSessionFileUri = sessionFileUri;
			savedLogEnabled = logEnabled;
			savedNgEnabled = ngEnabled;
			savedPostEnabled = postEnabled;
			savedSearchEnabled = searchEnabled;
		}

		/**
		 * NullSafe.equal covers null paths and URIs; any single difference triggers a write.
		 */
		boolean isChanged() {
			return !NullSafe.equal(savedSessionFile, sessionFile) ||
					!NullSafe.equal(savedSessionFileUri, sessionFileUri) ||
					savedLogEnabled != logEnabled ||
					savedNgEnabled != ngEnabled ||
					savedPostEnabled != postEnabled ||
					savedSearchEnabled != searchEnabled;
		}

		/**
		 * Missing keys default to an empty path and all four types enabled. The URI is read only
		 * on Android Q and later, so older devices always start with a null URI.
		 */
		void load(Context context)
		{
			SharedPreferences s = context.getSharedPreferences(
					"SessionImport", MODE_PRIVATE);
			sessionFile = s.getString("sessionInputFile", "");
			sessionFileUri = null;
			if (AndroidVersion.isAtLeastQ()) {
				String uriString = s.getString("sessionInputFileUri", "");
				if (uriString.length() > 0) {
					sessionFileUri = Uri.parse(uriString);
				}
			}
			logEnabled = s.getBoolean("log", true);
			ngEnabled = s.getBoolean("ngData", true);
			postEnabled = s.getBoolean("postData", true);
			searchEnabled = s.getBoolean("searchData", true);
			commitSaved();
		}

		void save(Context context)
		{
			if (!isChanged()) {
				return;
			}
			SharedPreferences.Editor editor = context.getSharedPreferences(
					"SessionImport", MODE_PRIVATE).edit();
			try {
				// Clearing first drops stale keys, e.g. an old URI after sessionFileUri became
				// null, since null values are never written back.
				editor.clear();
				if (sessionFile != null) {
					editor.putString("sessionInputFile", sessionFile);
				}
				if (sessionFileUri != null) {
					editor.putString("sessionInputFileUri",
							sessionFileUri.toString());
				}
				editor.putBoolean("log", logEnabled);
				editor.putBoolean("ngData", ngEnabled);
				editor.putBoolean("postData", postEnabled);
				editor.putBoolean("searchData", searchEnabled);
			}
			finally {
				// commit runs in finally, so whatever was put is written synchronously even if a
				// put throws.
				editor.commit();
			}
			commitSaved();
		}
	}

	/**
	 * Keeps only the picked URI across activity recreation, using the saved-instance bundle rather
	 * than preferences.
	 */
	private static class SessionState {
		private static final String name_uri = keyPrefix + "sessionInputFileUri";

		Uri uri;

		void save(Bundle out) {
			out.putParcelable(name_uri, uri);
		}

		/**
		 * A missing key gives a null uri, meaning no document was picked.
		 */
		static SessionState restore(Bundle in) {
			SessionState state = new SessionState();
			state.uri = in.getParcelable(name_uri);
			return state;
		}
	}

	/**
	 * A null URI leaves the current choice unchanged. Otherwise the display name goes into the
	 * read-only field and the entries are re-read, with errors reported to the user.
	 */
	private void onUriPicked(Uri uri) {
		if (uri == null) {
			return;
		}
		state.uri = uri;
		String name = FileSource.queryDisplayName(uri);
		inputText.setText(name);
		// Moving the cursor to the end shows the tail of a long name.
		inputText.setSelection(inputText.getText().length());
		loadSessionContents(true);
	}

	/**
	 * Android Q and later use the document picker; older versions use the path-based
	 * FileChooserDialog under dialog id 1.
	 */
	private void onBrowseButtonClick() {
		if (AndroidVersion.isAtLeastQ()) {
			launchFilePicker();
		} else {
			showFileDialog();
		}
	}

	private void onCancelButtonClick() {
		finish();
	}

	/**
	 * Called from onCreateDialog for id 1. It takes the chooser state that showFileDialog stored
	 * under the same key, so the starting folder and extension filter come from that call.
	 */
	private Dialog createFileDialog(int id)
	{
		String title = getString(ResourceIds.w2);
		FileChooserDialog.OnPathSelectedListener onPathSelected =
				new FileChooserDialog.OnPathSelectedListener()
		{
			@Override
			public void onResult(int which, String path)
			{
				onFileDialogResult(which, path);
			}
		};
		FileChooserDialog.FileChooserState state =
				(FileChooserDialog.FileChooserState)
				lifecycleHelper.take("selectInputSessionFileDlgContents");
		return new FileChooserDialog(this, id, title, onPathSelected, state);
	}

	/**
	 * Reads entry names from the picked URI if there is one, otherwise from the typed path, and
	 * enables each checkbox whose name is present. An empty path, a non-zip file or an I/O failure
	 * all leave names null. That disables every checkbox and, when reportsError is true, queues an
	 * error dialog.
	 */
	private void loadSessionContents(boolean reportsError) {
		Set<String> names = null;
		try {
			String filePath = getSessionPath();
			if (filePath.length() > 0) {
				// With a URI the field only shows a display name, so reading must go through the
				// URI.
				if (state.uri != null) {
					names = listUriEntries(state.uri);
				} else {
					names = listFileEntries(filePath);
				}
			}
		}
		catch (IOException e)
		{
			AoLog.logError(e.toString());
		}
		if (names != null) {
			setCheckboxesEnabled(names);
		} else {
			disableCheckboxes();
		}
		// This must follow the checkbox update, because the is...Checked helpers ignore disabled
		// boxes.
		updateImportButton();
		if (names == null && reportsError) {
			String message =
					getString(ResourceIds.I7);
			DialogUtils.showQueuedDialog(this, dialogState,
					1,
					ResourceIds.A1, message, ResourceIds.M);
		}
	}

	/**
	 * startImportJob reads the source from settings, so collectSettings must run first; saving
	 * first also keeps the choice if the import later fails.
	 */
	private void startImport() {
		collectSettings();
		settings.save(this);
		startImportJob();
	}

	private void cancelImport() {
		Job2 job = retained.job;
		if (job != null) {
			job.cancel();
		}
	}

	/**
	 * Removing the dialog makes the next showDialog(1) rebuild it with fresh state. A null path
	 * changes nothing.
	 */
	private void onFileDialogResult(int fileDialogId, String result)
	{
		removeDialog(fileDialogId);
		if (result == null) {
			return;
		}
		inputText.setText(result);
		inputText.setSelection(inputText.getText().length());
		loadSessionContents(true);
	}

	/**
	 * Clears the retained job first, then handles each case in turn. A cancel shows a toast, a
	 * missing result is only logged, and a job error opens a dialog. Otherwise import.props is
	 * written; if that fails, the locations used by the entries are cleared through ImportPaths.
	 */
	private void onFinished(Job job) {
		progress.dismiss();
		retained.job = null;

		if (job.isCanceled()) {
			Toast.makeText(this, getString(ResourceIds.H),
					Toast.LENGTH_LONG).show();
			return;
		}
		// The owner is the ArchiveJob built in startImportJob.
		ArchiveJob t = (ArchiveJob) job.getOwner();
		ArchiveJob.ArchiveJobResult r = t.getResult();
		if (r == null) {
			AoLog.logDebug("result == null");
			return;
		}
		if (r.errorMessage != null) {
			DialogUtils.showQueuedDialog(this, dialogState,
					1,
					ResourceIds.K7, r.errorMessage, ResourceIds.M);
			return;
		}
		try {
			writeImportProps(r.entries);
		} catch (IOException e) {
			AoLog.logError(e.toString());
			clearImportTargets(r.entries);
			String message = e.getMessage();
			DialogUtils.showQueuedDialog(this, dialogState,
					1,
					ResourceIds.K7, message, ResourceIds.M);
			return;
		}
		// Only this path sets a result; cancel and failures leave the activity's default result.
		setResult(1);
		finish();
	}

	/**
	 * Example: a percent text of "42" shows the base message followed by "(42%)".
	 */
	private void onProgress(Job job) {
		String percentage = job.getProgress().getPercentText();
		String message = getString(ResourceIds.u2) + "(" + percentage + "%)";
		progress.setMessage(message);
	}

	/**
	 * Runs in onCreate before bindListeners, so these setChecked calls do not reach
	 * checkedListener; onCreate calls updateImportButton itself afterwards.
	 */
	private void restoreSettings() {
		inputText.setText(settings.sessionFile);
		state.uri = settings.sessionFileUri;
		logCheck.setChecked(settings.logEnabled);
		ngCheck.setChecked(settings.ngEnabled);
		postCheck.setChecked(settings.postEnabled);
		searchCheck.setChecked(settings.searchEnabled);
	}

	/**
	 * Starts the chooser in the folder of the current path, e.g. /sdcard/a/b.csn starts in
	 * /sdcard/a. It passes null when the field is empty and offers the .csn extension filter.
	 */
	private void showFileDialog()
	{
		String parent = getSessionPath();
		if (parent.length() > 0) {
			parent = new File(parent).getParent();
		} else {
			parent = null;
		}
		String[] exts = {".csn"};
		FileChooserDialog.FileChooserState state =
				new FileChooserDialog.FileChooserState(
						0, parent, null, exts);
		lifecycleHelper.put("selectInputSessionFileDlgContents",
				state);
		showDialog(1);
	}

	/**
	 * Accepts any MIME type; zip detection happens after picking, in loadSessionContents. The
	 * previous URI is offered as the starting location, and request code 1 is matched in
	 * onActivityResult.
	 */
	private void launchFilePicker() {
		Uri uri = state.uri;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		if (uri != null) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
		}
		startActivityForResult(intent,
				1);
	}

	/**
	 * Keeps the text selectable but not editable, so the path changes only through browsing.
	 */
	private void makeReadOnly(EditText editText) {
		editText.setKeyListener(null);
		editText.setRawInputType(InputType.TYPE_NULL);
		editText.setTextIsSelectable(true);
	}

	/**
	 * Also reattaches jobListener to a job carried over from a previous instance, so its progress
	 * and completion reach this one.
	 */
	private void bindListeners() {
		browseButton.setOnClickListener(clickListener);
		logCheck.setOnCheckedChangeListener(checkedListener);
		ngCheck.setOnCheckedChangeListener(checkedListener);
		postCheck.setOnCheckedChangeListener(checkedListener);
		searchCheck.setOnCheckedChangeListener(checkedListener);
		importButton.setOnClickListener(clickListener);
		((Button) findViewById(ViewIds.z)).setOnClickListener(clickListener);
		Job2 job = retained.job;
		if (job != null) {
			job.addListener(jobListener);
		}
		progress.setCancelListener(cancelListener);
	}

	/**
	 * Names come from listZipEntries with the trailing slash removed, so a "log/" directory entry
	 * matches "log".
	 */
	private void setCheckboxesEnabled(Set<String> entries) {
		logCheck.setEnabled(entries.contains("log"));
		ngCheck.setEnabled(entries.contains("ng"));
		postCheck.setEnabled(entries.contains("post"));
		searchCheck.setEnabled(entries.contains("search"));
	}

	private void disableCheckboxes() {
		logCheck.setEnabled(false);
		ngCheck.setEnabled(false);
		postCheck.setEnabled(false);
		searchCheck.setEnabled(false);
	}

	/**
	 * Import needs a non-empty path and at least one type that is both enabled and checked.
	 */
	private void updateImportButton() {
		importButton.setEnabled(getSessionPath().length() != 0 &&
				(isLogChecked() || isNgChecked() ||
						isPostChecked() || isSearchChecked()));
	}

	/**
	 * Builds one ImportEntry per checked type. Logs go to the secondary location when LogDirectory
	 * is ready, and everything else goes to the primary. The needed locations are initialised
	 * before the job starts; a failure shows an error dialog and starts nothing.
	 */
	private void startImportJob() {
		List<ImportEntry> targets = new ArrayList<ImportEntry>();
		// True only when the logs go to the external staging directory.
		boolean prepareLogDir = false;
		if (isLogChecked()) {
			String logDir;
			boolean useStorageDir = false;
			if (LogDirectory.isReady()) {
				logDir = ImportPaths.getSecondary();
				useStorageDir = true;
				prepareLogDir = true;
			} else {
				logDir = ImportPaths.getPrimary();
			}
			targets.add(new ImportEntry("log", true, logDir, useStorageDir));
		}
		String dirName = ImportPaths.getPrimary();
		if (isNgChecked()) {
			targets.add(new ImportEntry("ng", true, dirName, false));
		}
		if (isPostChecked()) {
			targets.add(new ImportEntry("post", true, dirName, false));
		}
		if (isSearchChecked()) {
			targets.add(new ImportEntry("search", true, dirName, false));
		}
		try {
			ImportPaths.initPrimary();
			if (prepareLogDir) {
				ImportPaths.initSecondary();
			}
		} catch (IOException e) {
			AoLog.logError(e.toString());
			String message = e.getMessage();
			DialogUtils.showQueuedDialog(this, dialogState,
					1,
					ResourceIds.K7, message, ResourceIds.M);
			return;
		}

		// The URI takes precedence over the path, matching how loadSessionContents chooses its
		// source.
		FileSource source;
		if (settings.sessionFileUri != null) {
			source = new FileSource(settings.sessionFileUri);
		} else {
			source = new FileSource(settings.sessionFile);
		}
		ArchiveJob archiveJob =
				new ArchiveJob(source, targets);
		Job job = ArchiveTaskRunner.createJob(archiveJob);
		// A fresh runner is used for each import. The listener is added before start, so early
		// callbacks are not lost. Storing the runner in retained lets cancelImport, onPause and a
		// recreated activity reach it.
		retained.job = new ArchiveTaskRunner();
		retained.job.addListener(jobListener);
		retained.job.start(job);
		progress.showDelayed(0);
	}

	/**
	 * Each location is cleared at most once, however many entries target it. For example, log in
	 * the secondary location plus ng in the primary clears both.
	 */
	private void clearImportTargets(List<ImportEntry> entries) {
		boolean normalCleared = false;
		boolean externalCleared = false;
		for (ImportEntry entry : entries) {
			if (entry.useStorageDir) {
				externalCleared = true;
			} else {
				normalCleared = true;
			}
		}
		if (normalCleared) {
			ImportPaths.clearPrimary();
		}
		if (externalCleared) {
			ImportPaths.clearSecondary();
		}
	}

	/**
	 * The text is trimmed, so a field holding only whitespace counts as empty.
	 */
	private String getSessionPath() {
		return inputText.getText().toString().trim();
	}

	/**
	 * A disabled box counts as unchecked even if it keeps its tick, so types missing from the
	 * archive are never imported.
	 */
	private boolean isLogChecked()
	{
		return logCheck.isEnabled() && logCheck.isChecked();
	}

	private boolean isNgChecked()
	{
		return ngCheck.isEnabled() && ngCheck.isChecked();
	}

	private boolean isPostChecked()
	{
		return postCheck.isEnabled() && postCheck.isChecked();
	}

	private boolean isSearchChecked()
	{
		return searchCheck.isEnabled() && searchCheck.isChecked();
	}

	/**
	 * Collects every entry name, including nested paths such as "log/a.txt", and strips one
	 * trailing slash from directory names. The zip stream is closed in finally.
	 */
	private Set<String> listZipEntries(InputStream in) throws IOException
	{
		Set<String> result = new HashSet<String>();
		ZipInputStream stream =
				new ZipInputStream(new BufferedInputStream(in));
		try {
			for (;;) {
				ZipEntry e = stream.getNextEntry();
				if (e == null) {
					break;
				}
				String name = e.getName();
				if (name.length() > 0 && name.charAt(name.length() - 1) == '/') {
					name = name.substring(0, name.length() - 1);
				}
				result.add(name);
			}
		} finally {
			IoUtils.closeInputStream(stream);
		}
		return result;
	}

	/**
	 * The ZipDetector check turns a non-zip file into an IOException, which loadSessionContents
	 * turns into disabled checkboxes.
	 */
	private Set<String> listFileEntries(String fileName) throws IOException
	{
		if (!ZipDetector.isZipFile(fileName)) {
			throw new IOException("File is not a zip file.");
		}
		FileInputStream in;
		in = new FileInputStream(fileName);
		try {
			return listZipEntries(in);
		} finally {
			IoUtils.closeInputStream(in);
		}
	}

	/**
	 * Same check and listing for a document URI, read through the ContentResolver.
	 */
	private Set<String> listUriEntries(Uri uri) throws IOException {
		if (!ZipDetector.isZipUri(uri)) {
			throw new IOException("File is not a zip file.");
		}
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return listZipEntries(in);
		} finally {
			IoUtils.closeInputStream(in);
		}
	}

	/**
	 * Maps each entry name to its target folder. For example, name "ng" with base "/x/" maps to
	 * "/x/ng" plus the platform separator. The file is written into the primary location as
	 * import.props.
	 */
	private void writeImportProps(List<ImportEntry> entries) throws IOException {
		PrefsStore props = new PrefsStore();
		for (ImportEntry entry: entries) {
			String targetDir = entry.basePath + entry.name;
			if (entry.directory) {
				targetDir += File.separator;
			}
			props.setString(entry.name, targetDir);
		}
		IniWriter.writeToFile(
				ImportPaths.getPrimary() + "import.props", props);
	}

	@Override
	protected int getLayoutId()
	{
		return AnimIds.O;
	}

	@Override
	protected int getActivityThemeResId()
	{
		return ThemeUtil.chooseForTheme(StyleIds.e, StyleIds.h);
	}

	/**
	 * Only request code 1, the document picker, is handled here. A cancelled or empty result
	 * passes null, which onUriPicked ignores.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		AoLog.logDebug("ENTERED requestCode=" + requestCode + ", resultCode=" +
				resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			Uri uri = null;
			if (resultCode == RESULT_OK) {
				if (data != null) {
					uri = data.getData();
				}
			}
			onUriPicked(uri);
		}
	}

	/**
	 * The retained job is recovered first, then views are found and preferences loaded. Listeners
	 * are bound only after the UI has been filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AoLog.logDebug("ENTERED");
		super.onCreate(savedInstanceState);
		Object temp = getLastCustomNonConfigurationInstance();
		retained = temp == null
				? new RetainedJob()
				: (RetainedJob) temp;
		setTitle(ResourceIds.J7);

		inputText = findViewById(ViewIds.v4);
		makeReadOnly(inputText);
		browseButton = findViewById(ViewIds.u4);
		logCheck = findViewById(ViewIds.w4);
		ngCheck = findViewById(ViewIds.x4);
		postCheck = findViewById(ViewIds.y4);
		searchCheck = findViewById(ViewIds.z4);
		importButton = findViewById(ViewIds.f2);

		settings = new ImportSettings();
		settings.load(this);
		// On a fresh start on Q and later, the stored text is cleared and the checkboxes disabled,
		// so Import stays off until the user picks again. The restored URI still seeds the
		// picker's starting location.
		if (savedInstanceState == null) {
			state = new SessionState();
			restoreSettings();
			if (AndroidVersion.isAtLeastQ()) {
				inputText.setText("");
				disableCheckboxes();
			} else {
				// Re-setting the trimmed text also moves the cursor to its end.
				String file = getSessionPath();
				inputText.setText(file);
				inputText.setSelection(inputText.getText().length());
			}
		} else {
			// After recreation only the URI comes from the bundle; onRestoreInstanceState rescans
			// the entries.
			state = SessionState.restore(savedInstanceState);
		}
		updateImportButton();
		progress = new ProgressDialogHelper(this, ResourceIds.u2);
		bindListeners();
		// Before Q, the stored path is scanned once without an error dialog.
		if (savedInstanceState == null && !AndroidVersion.isAtLeastQ()) {
			loadSessionContents(false);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			return createFileDialog(id);
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Only the listener is detached here; the job keeps running and the next instance picks it up
	 * through retained.
	 */
	@Override
	protected void onDestroy()
	{
		boolean isFinishing = isFinishing();
		Job2 job = retained.job;
		if (job != null) {
			job.removeListener(jobListener);
		}
		super.onDestroy();
		AoLog.logDebug("EXITING finishing=" + isFinishing);
	}

	/**
	 * Dismisses the dialog on every pause, and onResume shows it again while a job remains. The
	 * job is cancelled only when the activity is finishing, not on rotation.
	 */
	@Override
	protected void onPause()
	{
		boolean isFinishing = isFinishing();
		AoLog.logDebug("ENTERED finishing=" + isFinishing);
		progress.dismiss();
		if (isFinishing) {
			Job2 job = retained.job;
			if (job != null) {
				job.cancel();
			}
		}
		super.onPause();
		AoLog.logDebug("EXITING");
	}

	/**
	 * Rescans after the views are restored, so the checkbox enabled states match the restored
	 * file.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		loadSessionContents(false);
	}

	/**
	 * Shows the progress dialog again if a job survived, unless progress.isWaiting reports true.
	 */
	@Override
	protected void onResume()
	{
		AoLog.logDebug("ENTERED");
		super.onResume();
		if (retained.job != null && !progress.isWaiting()) {
			progress.show();
		}
	}

	/**
	 * Hands the job holder to the next instance, which reads it back in onCreate.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return retained;
	}

	/**
	 * Only the URI is saved explicitly; everything else comes from view state and preferences.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		state.save(outState);
		AoLog.logDebug("EXITING");
	}
}
