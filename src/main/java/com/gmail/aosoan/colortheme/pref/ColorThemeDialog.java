/*
 * Lets the user choose the dark or light built-in theme or a custom theme file, and returns the
 * choice to a listener as a new ColorThemeSettings tagged with the dialog's request code, or null
 * on cancel. A custom file is found through the activity's document launcher on Android Q and
 * later, or an in-app FileChooserDialog on older versions; applyUri takes in a picked URI and the
 * chooser writes a path into the path field. Browsing and saving a custom theme both first need
 * READ_EXTERNAL_STORAGE, with permission answers routed back through onRequestPermissionsResult by
 * codes 1 and 2. Settings and any open chooser survive recreation through the saved-instance
 * bundle.
 */
package com.gmail.aosoan.colortheme.pref;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gmail.aosoan.ciisaa.App;
import com.gmail.aosoan.ciisaa.R;
import com.gmail.aosoan.util.IoUtils;

import app.dialog.BaseDialog;
import app.dialog.DialogUtils;
import app.dialog.FileChooserDialog;
import app.helpers.PermissionUtil;
import storage2.AndroidVersion;
import storage2.FileSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

class ColorThemeDialog extends BaseDialog
{
	interface OnThemeResultListener
	{
		void onResult(int requestCode, ColorThemeSettings settings);
	}

	/**
	 * Holds the dialog's input and output; save and restore write all four fields under keys
	 * prefixed "ColorThemeDialog.ColorThemeSettings." so they do not clash with other entries in
	 * the same bundle.
	 */
	static class ColorThemeSettings
	{
		private static final String keyPrefix = ColorThemeDialog.getKeyPrefix() + ColorThemeSettings.class.getSimpleName() + ".";
		private static final String keyBuiltinName = ColorThemeSettings.keyPrefix + "builtinColorThemeName";
		private static final String keyLoadFromFile = ColorThemeSettings.keyPrefix + "loadFromColorThemeFile";
		private static final String keyFilePath = ColorThemeSettings.keyPrefix + "colorThemeFilePath";
		private static final String keyFileUri = ColorThemeSettings.keyPrefix + "colorThemeFileUri";

		String themeName;
		boolean loadFromFile;
		String filePath;
		Uri fileUri;

		/**
		 * Defaults leave loadFromFile false and fileUri null, which selects the dark theme; the
		 * empty strings let onCreate call equals on themeName and show filePath without null
		 * checks.
		 */
		ColorThemeSettings()
		{
			themeName = "";
			filePath = "";
		}

		ColorThemeSettings(String themeName, boolean loadFromFile, String filePath, Uri fileUri)
		{
			this.themeName = themeName;
			this.loadFromFile = loadFromFile;
			this.filePath = filePath;
			this.fileUri = fileUri;
		}

		/**
		 * Overwrites every field from the bundle; keys absent from it come back as null or false.
		 */
		void restore(Bundle state)
		{
			themeName = state.getString(keyBuiltinName);
			loadFromFile = state.getBoolean(keyLoadFromFile);
			filePath = state.getString(keyFilePath);
			fileUri = state.getParcelable(keyFileUri);
		}

		void save(Bundle state)
		{
			state.putString(keyBuiltinName, themeName);
			state.putBoolean(keyLoadFromFile, loadFromFile);
			state.putString(keyFilePath, filePath);
			state.putParcelable(keyFileUri, fileUri);
		}
	}

	private static final String keyPrefix = ColorThemeDialog.class.getSimpleName() + ".";
	private static final String fileChooserBundleKey = ColorThemeDialog.keyPrefix + "fileChooserDlgBundle";
	private final BasePrefsActivity activity;
	private final OnThemeResultListener resultListener;
	/**
	 * Replaced in onCreate when none was passed; save builds a fresh object rather than editing
	 * this one, while applyUri stores the picked URI here.
	 */
	private ColorThemeSettings settings;
	/**
	 * Set only while the in-app chooser is open, so onSaveInstanceState knows whether to nest its
	 * state.
	 */
	private FileChooserDialog fileChooser;
	private RadioButton darkRadio;
	private RadioButton lightRadio;
	private RadioButton customRadio;
	private EditText pathEdit;
	private Button okButton;
	private Button browseButton;

	private final OnCancelListener cancelListener = new OnCancelListener()
	{
		public void onCancel(DialogInterface dialogInterface)
		{
			handleCancelClick(ColorThemeDialog.this);
		}
	};

	ColorThemeDialog(BasePrefsActivity activity, int requestCode, OnThemeResultListener resultListener, ColorThemeSettings settings)
	{
		super(activity, requestCode);

		this.activity = activity;
		this.resultListener = resultListener;

		this.settings = settings;
	}

	/**
	 * Supplies the settings used when the constructor got null; subclasses may return their own
	 * defaults.
	 */
	protected ColorThemeSettings createSettings()
	{
		return new ColorThemeSettings();
	}

	/**
	 * Both handlers run because switching to or from the custom theme changes whether the path
	 * counts toward enabling OK.
	 */
	private final RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener()
	{
		public void onCheckedChanged(RadioGroup radioGroup, int id)
		{
			handleThemeChanged(ColorThemeDialog.this);
			handlePathTextChanged(ColorThemeDialog.this);
		}
	};

	private final TextWatcher textWatcher = new TextWatcher()
	{
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
		{
		}

		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
		{
		}

		public void afterTextChanged(Editable editable)
		{
			handlePathTextChanged(ColorThemeDialog.this);
		}
	};

	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			int id = view.getId();

			if (id == R.id.browseButton) {
				handleBrowseClick(ColorThemeDialog.this);
			} else if (id == R.id.okButton) {
				handleOkClick(ColorThemeDialog.this);
			} else if (id == R.id.cancelButton) {
				handleCancelClick(ColorThemeDialog.this);
			}
		}
	};

	@Override
	protected int getLayoutResId()
	{
		return R.layout.color_theme;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A saved bundle wins over the settings passed to the constructor, so a recreated dialog
		// shows what the user had before.
		if (settings == null) {
			settings = createSettings();
		}
		if (savedInstanceState != null) {
			settings.restore(savedInstanceState);
		}

		setOnCancelListener(cancelListener);

		setTitle(getContext().getString(R.string.colorTheme));

		darkRadio = (RadioButton) findViewById(R.id.radioDarkTheme);
		lightRadio = (RadioButton) findViewById(R.id.radioLightTheme);
		customRadio = (RadioButton) findViewById(R.id.radioCustomTheme);
		pathEdit = (EditText) findViewById(R.id.pathEdit);
		// The text is filled before the watcher is attached, so this does not call updateOkEnabled
		// before okButton is found.
		pathEdit.setText(settings.filePath);
		pathEdit.setSelection(pathEdit.getText().length());
		pathEdit.addTextChangedListener(textWatcher);
		if (AndroidVersion.isAtLeastQ()) { // モダン版でpathEditを読取専用にする
			// 入力禁止にするが、TextViewのみ設定させる
			pathEdit.setKeyListener(null);
			// The field then only shows text set by code, such as the display name written by
			// applyUri.
			pathEdit.setRawInputType(0);
		}

		browseButton = (Button) findViewById(R.id.browseButton);
		browseButton.setOnClickListener(clickListener);

		RadioButton checkedRadio;
		// A file choice takes precedence over themeName; among built-ins only "Light" selects the
		// light radio, and any other name, including "", falls back to dark.
		if (!settings.loadFromFile) {
			if (settings.themeName.equals("Light")) {
				checkedRadio = lightRadio;
			} else {
				checkedRadio = darkRadio;
			}
		} else {
			checkedRadio = customRadio;
		}
		// The group listener is attached only afterwards, so this initial check fires no handler;
		// updatePathEnabled and updateOkEnabled are called directly instead.
		checkedRadio.setChecked(true);

		updatePathEnabled();

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(radioListener);

		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(clickListener);

		updateOkEnabled();

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(clickListener);

	}

	/**
	 * Opens the URI only to check that it holds theme entries; an unopenable URI gives false, and
	 * the stream is closed in finally whether the check returns or throws.
	 */
	private boolean canReadUri(Uri uri)
	{
		InputStream is;
		try {
			is = App.getInstance().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			return false;
		}
		try {
			return ColorThemeManager.hasThemeEntries(is);
		} finally {
			IoUtils.closeInputStream(is);
		}
	}

	/**
	 * Validates before touching anything, so a rejected URI leaves the field and settings as they
	 * were. On success the field shows the document's display name rather than a path, a
	 * persistable read grant is taken so the URI stays readable later, and settings.fileUri is
	 * set, which save then prefers over the typed text.
	 */
	void applyUri(Uri uri)
	{
		if (uri == null) {
			return;
		}

		if (!canReadUri(uri)) {
			String errorMessage = getContext().getString(R.string.reading_font_file_is_failed);
			DialogUtils.showErrorMessage(getContext(), errorMessage);
			return;
		}

		String displayName = FileSource.queryDisplayName(uri);
		pathEdit.setText(displayName);
		pathEdit.setSelection(pathEdit.getText().length());

		App app = App.getInstance();
		ContentResolver resolver = app.getContentResolver();
		resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

		settings.fileUri = uri;
	}

	/**
	 * On Q and later the activity launches the picker; older versions open a fresh in-app chooser
	 * with no saved state.
	 */
	private void openBrowser()
	{
		if (AndroidVersion.isAtLeastQ()) { // モダン版
			launchSystemPicker();
		} else { // レガシー版
			openFileChooser(null);
		}
	}

	private void showError(String path)
	{
		String message = getContext().getString(R.string.specified_file_does_not_exist)
				+ "\n'" + path + "'";
		DialogUtils.showErrorMessage(getContext(), message);
	}

	/**
	 * Answer to request code 1; an empty result array counts as denied.
	 */
	private void onReadPermissionResult(int[] grantResults)
	{
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openBrowser();
		} else {
			String message = getContext().getString(R.string.no_permission_is_acquired);
			DialogUtils.showInfoMessage(getContext(), message);
		}
	}

	private void launchSystemPicker()
	{
		activity.launchOpenFontDocument();
	}

	private void dispatchCancel()
	{
		resultListener.onResult(requestCode, null);
	}

	/**
	 * Both browse paths are gated on this permission; when it is missing, openBrowser runs only
	 * after onReadPermissionResult sees a grant.
	 */
	private void requestBrowsePermission()
	{
		if (PermissionUtil.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
			openBrowser();
		} else {
			String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
			requestPermissions(permissions, 1);
		}
	}

	/**
	 * Only a custom theme needs file access; built-in themes skip the request and save at once.
	 * Request code 2 resumes in onWritePermissionResult.
	 */
	private void checkSavePermission()
	{
		boolean useExternalFile = customRadio.isChecked();
		if (useExternalFile && !PermissionUtil.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
			String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
			requestPermissions(permissions, 2);

			return;
		}
		save();
	}

	/**
	 * For a custom theme, a picked URI is checked in preference to the typed path; if the source
	 * does not exist an error naming it is shown and no result is sent.
	 */
	private void save()
	{
		String themeName;

		boolean loadFromFile = customRadio.isChecked();
		if (loadFromFile) {
			String path;
			FileSource source;
			Uri uri = settings.fileUri;
			if (uri != null) {
				source = new FileSource(uri);
				path = source.getName2();
			} else {
				path = pathEdit.getText().toString().trim();
				source = new FileSource(path);
			}
			if (!source.exists2()) {
				showError(path);
				return;
			}
		}
		// Built-in radios map to fixed names; for a custom file the previous themeName is carried
		// over unchanged.
		if (darkRadio.isChecked()) {
			themeName = "Dark";
		} else if (lightRadio.isChecked()) {
			themeName = "Light";
		} else {
			themeName = settings.themeName;
		}
		// The path comes from the field only for a custom theme, otherwise the previous path is
		// kept; the URI is always carried from the current settings, so a built-in choice keeps
		// any earlier file selection.
		String filePath = loadFromFile ? pathEdit.getText().toString().trim() : settings.filePath;
		// This local shadows the field, which is left unchanged; only the new object goes to the
		// listener.
		ColorThemeDialog.ColorThemeSettings settings = new ColorThemeDialog.ColorThemeSettings(themeName, loadFromFile, filePath, this.settings.fileUri);

		resultListener.onResult(requestCode, settings);
	}

	/**
	 * Answer to request code 2 from checkSavePermission; an empty result array counts as denied,
	 * and a grant runs save.
	 */
	private void onWritePermissionResult(int[] grantResults)
	{
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			save();
		} else {
			String message = getContext().getString(R.string.no_permission_is_acquired);
			DialogUtils.showInfoMessage(getContext(), message);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 1) {
			onReadPermissionResult(grantResults);
		} else if (requestCode == 2) {
			onWritePermissionResult(grantResults);
		}
	}

	/**
	 * With no saved bundle the chooser starts in the parent folder of the typed path and filters
	 * on ".clt"; File.getParent gives null for a bare name, the same as an empty field. When
	 * restoring, the chooser is built with null state and refilled from the bundle. The reference
	 * is kept so the chooser can be dismissed and its state saved.
	 */
	private void openFileChooser(Bundle savedBundle)
	{
		FileChooserDialog.OnPathSelectedListener resultListener = new FileChooserDialog.OnPathSelectedListener()
		{
			public void onResult(int requestCode, String filePath)
			{
				handleFileChosen(ColorThemeDialog.this, requestCode, filePath);
			}
		};
		FileChooserDialog dialog;
		if (savedBundle == null) {
			String text = pathEdit.getText().toString().trim();
			String initialDir;
			if (text.length() > 0) {
				File colorTheme = new File(text);
				initialDir = colorTheme.getParent();
			} else {
				initialDir = null;
			}
			FileChooserDialog.FileChooserState settings = new FileChooserDialog.FileChooserState(0,
					initialDir, null, new String[]{".clt"});
			dialog = new FileChooserDialog(getContext(), 0,
					resultListener, settings);
		} else {
			dialog = new FileChooserDialog(getContext(), 0,
					resultListener, null);
			dialog.onRestoreInstanceState(savedBundle);
		}

		fileChooser = dialog;

		dialog.show();
	}

	/**
	 * The chooser is dismissed and forgotten first so a later onSaveInstanceState does not nest a
	 * closed chooser; a null path leaves the field unchanged, and setting a path fires the watcher
	 * that updates OK.
	 */
	private void applyChosenFile(int requestCode, String filePath)
	{
		fileChooser.dismiss();
		fileChooser = null;
		if (filePath == null) {
			return;
		}
		pathEdit.setText(filePath);
		pathEdit.setSelection(pathEdit.getText().length());
	}

	private void updatePathEnabled()
	{
		boolean loadFromFile = customRadio.isChecked();
		pathEdit.setEnabled(loadFromFile);
		browseButton.setEnabled(loadFromFile);
	}

	/**
	 * Built-in themes always allow OK; a custom theme needs a path that is non-blank after
	 * trimming, so "  " keeps OK disabled.
	 */
	private void updateOkEnabled()
	{
		boolean loadFromFile = customRadio.isChecked();
		boolean enabled;
		if (!loadFromFile) {
			enabled = true;
		} else {
			String text = pathEdit.getText().toString().trim();
			enabled = text.length() > 0;
		}
		okButton.setEnabled(enabled);
	}

	/**
	 * Only reopens a chooser that was open when state was saved; the settings themselves are read
	 * back in onCreate.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Bundle savedFileChooserDialog = savedInstanceState.getBundle(fileChooserBundleKey);
		if (savedFileChooserDialog == null) {
			return;
		}

		openFileChooser(savedFileChooserDialog);
	}

	/**
	 * Settings share the base bundle under their own keys; the chooser state is nested under
	 * fileChooserBundleKey only while one is open.
	 */
	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle state = super.onSaveInstanceState();

		settings.save(state);

		if (fileChooser != null) {
			Bundle savedBundle = fileChooser.onSaveInstanceState();
			state.putBundle(fileChooserBundleKey, savedBundle);
		}
		return state;
	}

	static String getKeyPrefix()
	{
		return keyPrefix;
	}

	/**
	 * These static forwarders are what the listeners call; each takes the dialog explicitly and
	 * calls one instance method.
	 */
	static void handleBrowseClick(ColorThemeDialog self)
	{
		self.requestBrowsePermission();
	}

	static void handleCancelClick(ColorThemeDialog self)
	{
		self.dispatchCancel();
	}

	static void handleFileChosen(ColorThemeDialog self, int requestCode, String filePath)
	{
		self.applyChosenFile(requestCode, filePath);
	}

	static void handleOkClick(ColorThemeDialog self)
	{
		self.checkSavePermission();
	}

	static void handleThemeChanged(ColorThemeDialog self)
	{
		self.updatePathEnabled();
	}

	static void handlePathTextChanged(ColorThemeDialog self)
	{
		self.updateOkEnabled();
	}
}
