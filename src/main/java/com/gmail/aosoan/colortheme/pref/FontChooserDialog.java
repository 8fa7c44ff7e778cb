/*
 * Shows a dialog for choosing one slot's font, either a built-in family or a font file, plus a
 * size between 5 and 40. FontDialogState carries the slot target, size and picked URI across
 * recreation, and onCreate loads the current FontSetting from it to fill the controls. Browsing
 * and applying a file first check read-storage permission, and the answer comes back through
 * onRequestPermissionsResult with code 1 for browse and 2 for apply. On Android Q and later the
 * file comes from a picker run by the host, which calls onUriPicked; earlier versions open an
 * in-app FileChooserDialog. submit validates the choice and reports it, or null, through the
 * listener.
 */
package com.gmail.aosoan.colortheme.pref;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gmail.aosoan.ciisaa.App;
import app.dialog.BaseDialog;
import app.dialog.DialogUtils;
import app.dialog.FileChooserDialog;
import app.helpers.PermissionUtil;
import app.base.LayoutIds;
import app.base.StringIds;
import app.base.ViewIds;
import storage2.AndroidVersion;
import storage2.FileSource;

import java.io.File;

/**
 * 글꼴 설정 대화상자
 */
class FontChooserDialog extends BaseDialog {
    /**
     * Receives the result; settings is null when the user cancels or when the applied setting
     * equals the one loaded at open.
     */
    interface OnFontSelectedListener {
        void onFontSelected(int commandId, FontSetting settings);
    }

    private static final String TAG = FontChooserDialog.class.getSimpleName() + ".";

    /**
     * Bundle key under which an open file chooser's own saved state is nested, so the chooser can
     * be reopened after recreation.
     */
    private static final String FILE_CHOOSER_BUNDLE_KEY = TAG + "fileChooserDlgBundle";

    private final BasePrefsActivity host;
    private final OnFontSelectedListener callback;

    private static final String[] FONT_EXTENSIONS = {".ttf", ".ttc", ".otf"};

    /**
     * Replaced in onCreate by a fresh state when none was passed in; onUriPicked and
     * changeFontSize write to it.
     */
    private FontDialogState state;

    /**
     * Loaded in onCreate; submit keeps its slot, keeps its name when no file is used and its
     * family when the file radio is checked, and compares the result against it.
     */
    private FontSetting initialSettings;

    private FileChooserDialog fileChooserDialog;

    private RadioButton fileRadio;
    private EditText pathEd;
    private Button browseBtn;

    private RadioGroup sourceRg;
    private TextView sizeTv;
    private Button applyBtn;

    FontChooserDialog(BasePrefsActivity host, int commandId, OnFontSelectedListener listener, FontDialogState state) {
        super(host, commandId);
        this.host = host;
        this.callback = listener;
        this.state = state;
    }

    /**
     * Fresh state with target 0 and an empty path, used when the constructor received null.
     */
    protected FontDialogState createState() {
        return new FontDialogState();
    }

    @Override
    protected int getLayoutResId() {
        return LayoutIds.fontChooserDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State must be restored before loading, since the setting to show is chosen by
        // state.target.
        FontDialogState state = this.state;
        if (state == null) {
            state = this.state = createState();
        }
        if (savedInstanceState != null) {
            state.restoreFrom(savedInstanceState);
        }
        final FontSetting currSettings = FontSetting.load(state.target);
        this.initialSettings = currSettings;
        FontDialogState dlgState = this.state;
        // A size of 0 means none was saved yet, so the size starts from the loaded setting; a size
        // restored from a half-edited dialog wins.
        if (dlgState.fontSize == 0) {
            dlgState.fontSize = currSettings.fontSize;
        }
        // The title depends on initialSettings.slot, so it is built only after the setting has
        // loaded.
        setOnCancelListener(cancelListener);
        setTitle(buildTitle());
        RadioButton defaultFontRb = (RadioButton)findViewById(ViewIds.defaultFontRadio);
        RadioButton fontFamily1Rb = (RadioButton)findViewById(ViewIds.fontFamily1Radio);
        RadioButton fontFamily2Rb = (RadioButton)findViewById(ViewIds.fontFamily2Radio);
        fileRadio = (RadioButton)findViewById(ViewIds.fontFileRadio);
        pathEd = (EditText)findViewById(ViewIds.fontPathEdit);
        // The text is set before the watcher is attached, so updateApplyState does not run while
        // applyBtn is still unassigned.
        pathEd.setText(currSettings.fontName);
        pathEd.setSelection(pathEd.getText().length());
        pathEd.addTextChangedListener(pathChangeListener);
        if (AndroidVersion.isAtLeastQ()) {
            // 경로는 직접 입력하지 않고 선택기로만 지정한다.
            pathEd.setKeyListener(null);
            pathEd.setRawInputType(0);
        }
        browseBtn = (Button)findViewById(ViewIds.browseFontButton);
        browseBtn.setOnClickListener(clickListener);
        // A setting that uses a file checks the file radio; otherwise family 2 and family 0 pick
        // their radios and any other value falls to family 1.
        if (currSettings.enabled) {
            fileRadio.setChecked(true);
        } else {
            switch (currSettings.fontFamily) {
                case 2:
                    fontFamily2Rb.setChecked(true);
                    break;
                case 0:
                    defaultFontRb.setChecked(true);
                    break;
                default:
                    fontFamily1Rb.setChecked(true);
                    break;
            }
        }
        // The radio was checked before the group listener is attached, so the path field and
        // Browse button are enabled here by hand.
        updateFileInputState();
        sourceRg = (RadioGroup)findViewById(ViewIds.fontSourceGroup);
        sourceRg.setOnCheckedChangeListener(sourceCheckedListener);
        sizeTv = (TextView)findViewById(ViewIds.fontSizeText);
        // Shows the restored size or, with none saved, the loaded one; changeFontSize later reads
        // the size back from this text.
        String fontSize = Integer.toString(state.fontSize);
        sizeTv.setText(fontSize);
        Button decreaseFontSizeBtn = (Button)findViewById(ViewIds.decreaseFontSizeButton);
        decreaseFontSizeBtn.setOnClickListener(clickListener);
        Button inceaseFontSizeBtn = (Button)findViewById(ViewIds.increaseFontSizeButton);
        inceaseFontSizeBtn.setOnClickListener(clickListener);
        applyBtn = (Button)findViewById(ViewIds.applyButton);
        applyBtn.setOnClickListener(clickListener);
        updateApplyState();
        Button cancelBtn = (Button) findViewById(ViewIds.cancelButton);
        cancelBtn.setOnClickListener(clickListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Codes match those passed to requestPermissions by checkStoragePermission (1) and
        // onApplyWithPermission (2); any other code is ignored.
        switch (requestCode) {
            case 1:
                onReadPermissionForBrowse(grantResults);
                break;
            case 2:
                onReadPermissionForApply(grantResults);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Bundle fileChooserBundle
                = savedInstanceState.getBundle(FILE_CHOOSER_BUNDLE_KEY);
        // Reopens the file chooser only if one was open when the state was saved.
        if (fileChooserBundle != null) {
            showFileChooser(fileChooserBundle);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        FontDialogState state = this.state;
        state.saveTo(bundle);
        FileChooserDialog fileChooserDialog = this.fileChooserDialog;
        // The chooser's state is nested under its own key so that onRestoreInstanceState can
        // reopen it.
        if (fileChooserDialog != null) {
            Bundle fileChooserBundle = fileChooserDialog.onSaveInstanceState();
            bundle.putBundle(FILE_CHOOSER_BUNDLE_KEY, fileChooserBundle);
        }
        return bundle;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the nested chooser with the stop and clears the field so it is not saved or
        // reused afterwards.
        if (fileChooserDialog != null) {
            fileChooserDialog.dismiss();
            fileChooserDialog = null;
        }
    }

    private void submit() {
        String fontName;
        // With the file radio checked the font must come from a readable file; otherwise the name
        // is carried over unchanged from the loaded setting.
        boolean useFile = fileRadio.isChecked();
        if (useFile) {
            FileSource fileSource;
            // A picked URI takes precedence over the text in the path field, and the reported name
            // is then the name the URI's source gives.
            if (state.fontUri != null) {
                fileSource = new FileSource(state.fontUri);
                fontName = fileSource.getName2();
            } else {
                fontName = pathEd.getText().toString().trim();
                fileSource = new FileSource(fontName);
            }
            // A missing file shows the path error and leaves the dialog open with nothing
            // reported.
            if (!fileSource.exists2()) {
                showInvalidPathError(fontName);
                return;
            }
            // A file that exists but yields no typeface gets its own error and also keeps the
            // dialog open.
            if (TypefaceLoader.loadTypeface(fileSource) == null) {
                String msg = this.getContext().getString(StringIds.invalidFontFileMessage)
                        + "\n'" + fontName + "'";
                DialogUtils.showErrorMessage(this.getContext(), msg);
                return;
            }
        } else {
            fontName = this.initialSettings.fontName;
        }
        int checkedId = sourceRg.getCheckedRadioButtonId();
        int fontFamily;
        if (checkedId == ViewIds.fontFamily1Radio) {
            fontFamily = 1;
        } else if (checkedId == ViewIds.fontFamily2Radio) {
            fontFamily = 2;
        } else if (checkedId == ViewIds.fontFileRadio) {
            fontFamily = this.initialSettings.fontFamily;
        } else {
            fontFamily = 0;
        }
        FontDialogState fontDialog = this.state;
        FontSetting afterSetting = new FontSetting(this.initialSettings.slot,
                fontFamily, useFile,
                fontName, fontDialog.fontUri, fontDialog.fontSize);
        // An unchanged result is reported as null, the same value cancelSelection sends.
        if (afterSetting.equals(this.initialSettings)) {
            afterSetting = null;
        }
        callback.onFontSelected(requestCode, afterSetting);
    }

    private void onReadPermissionForBrowse(int[] grantResults) {
        // An empty result array is treated as a denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileChooserOrBrowse();
        } else {
            Context context = this.getContext();
            String msg = context.getString(StringIds.storagePermissionDeniedMessage);
            DialogUtils.showInfoMessage(context, msg);
        }
    }

    private void onReadPermissionForApply(int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            submit();
        } else {
            Context context = this.getContext();
            String msg = context.getString(StringIds.storagePermissionDeniedMessage);
            DialogUtils.showInfoMessage(context, msg);
        }
    }

    private void showFileChooser(@Nullable Bundle restoreBundle) {
        FileChooserDialog.OnPathSelectedListener listener
                = new FileChooserDialog.OnPathSelectedListener() {
            @Override
            public void onResult(int commandId, String path) {
                FontChooserDialog.this.onFileChosen(commandId, path);
            }
        };
        FileChooserDialog fileChooserDialog;
        if (restoreBundle == null) {
            // The chooser opens in the folder of the current path, e.g. "/sdcard/fonts/a.ttf"
            // gives "/sdcard/fonts"; an empty field or a bare name such as "a.ttf" gives null.
            String path = pathEd.getText().toString().trim();
            String currDir;
            if (path.length() > 0) {
                File file = new File(path);
                currDir = file.getParent();
            } else {
                currDir = null;
            }
            FileChooserDialog.FileChooserState state
                = new FileChooserDialog.FileChooserState(
                        0, currDir, null, FONT_EXTENSIONS);
            fileChooserDialog = new FileChooserDialog(
                    this.getContext(), 0, listener, state);
        } else {
            // When restoring, the chooser's state comes entirely from the saved bundle, so no
            // initial state is built.
            fileChooserDialog = new FileChooserDialog(
                    this.getContext(), 0, listener, null);
            fileChooserDialog.onRestoreInstanceState(restoreBundle);
        }
        // Kept so onSaveInstanceState, onStop and onFileChosen can reach the open chooser.
        this.fileChooserDialog = fileChooserDialog;
        fileChooserDialog.show();
    }

    private void updateFileInputState() {
        boolean enabled = fileRadio.isChecked();
        pathEd.setEnabled(enabled);
        browseBtn.setEnabled(enabled);
    }

    private void updateApplyState() {
        // Apply is disabled only when the file source is selected and the path field is blank or
        // all spaces.
        boolean enabled = !fileRadio.isChecked()
                || pathEd.getText().toString().trim().length() > 0;
        applyBtn.setEnabled(enabled);
    }

    private void openFileChooserOrBrowse() {
        // On Android Q and later the file comes from the host's document picker, whose result
        // arrives through onUriPicked; earlier versions use the in-app chooser.
        if (AndroidVersion.isAtLeastQ()) {
            launchHostPicker();
        } else {
            showFileChooser(null);
        }
    }

    private void launchHostPicker() {
        host.launchOpenThemeDocument();
    }

    private void changeFontSize(boolean decrease) {
        // The size is parsed from the label, which holds an integer written either by onCreate or
        // by this method.
        String currFontSizeStr = sizeTv.getText().toString();
        int currFontSize = Integer.parseInt(currFontSizeStr);
        // Keeps the size within 5 to 40: at 5 a decrease does nothing while at 6 it gives 5, and
        // at 40 an increase does nothing.
        if (decrease) {
            if (currFontSize <= 5) {
                return;
            }
            currFontSize--;
        } else {
            if (currFontSize >= 40) {
                return;
            }
            currFontSize++;
        }
        currFontSizeStr = Integer.toString(currFontSize);
        sizeTv.setText(currFontSizeStr);
        // Saved to the state so the size survives recreation and is the one submit reports.
        state.fontSize = currFontSize;
    }

    private String buildTitle() {
        Context context = this.getContext();
        StringBuilder builder = new StringBuilder(context.getString(StringIds.fontDialogTitle));
        int titleId;

        // Slots 1 to 7 append a slot-specific title to the base title; any other slot shows the
        // base title alone.
        switch (this.initialSettings.slot) {
            case 1:
                titleId = StringIds.quotedFontTitle;
                break;
            case 2:
                titleId = StringIds.commentFontTitle;
                break;
            case 3:
                titleId = StringIds.keywordFontTitle;
                break;
            case 4:
                titleId = StringIds.idAndLabelFontTitle;
                break;
            case 5:
                titleId = StringIds.generalFontTitle;
                break;
            case 6:
                titleId = StringIds.lineNumberFontTitle;
                break;
            case 7:
                titleId = StringIds.referenceViewFontTitle;
                break;
            default:
                titleId = 0;
                break;
        }
        if (titleId != 0) {
            builder.append(context.getString(titleId));
        }
        return builder.toString();
    }

    private void showInvalidPathError(String path) {
        String msg = this.getContext().getString(StringIds.invalidPathMessage)
                + "\n'" + path + "'";
        DialogUtils.showErrorMessage(this.getContext(), msg);
    }

    private void checkStoragePermission() {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (PermissionUtil.hasPermission(
                this.getContext(), permission)) {
            openFileChooserOrBrowse();
        } else {
            // The answer arrives in onRequestPermissionsResult with code 1, which opens the
            // chooser if granted.
            requestPermissions(
                    new String[] {permission},
                    1);
        }
    }

    private void cancelSelection() {
        callback.onFontSelected(requestCode, null);
    }

    /**
     * Called by the chooser's listener; the chooser is dismissed and forgotten first, whether or
     * not a path was chosen.
     */
    private void onFileChosen(int commmandId, String fontName) {
        fileChooserDialog.dismiss();
        fileChooserDialog = null;
        // A null path means the chooser closed without a choice, so the field keeps its text.
        if (fontName == null) {
            return;
        }
        pathEd.setText(fontName);
        pathEd.setSelection(pathEd.getText().length());
    }

    private void onApplyWithPermission() {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        // Permission is needed only when a file will be read; a built-in family submits directly.
        if (!fileRadio.isChecked()
                || PermissionUtil.hasPermission(
                        this.getContext(), permission)) {
            submit();
        } else {
            // Code 2 makes a grant continue straight into submit.
            requestPermissions(
                    new String[] {permission},
                    2);
        }
    }

    /**
     * Called with the host picker's result; null means nothing was picked and leaves the dialog
     * unchanged.
     */
    void onUriPicked(@Nullable Uri uri) {
        if (uri == null) {
            return;
        }
        // The field shows only the display name; the URI itself is kept in state and is what
        // submit reads.
        String name = FileSource.queryDisplayName(uri);
        pathEd.setText(name);
        pathEd.setSelection(pathEd.getText().length());
        // 나중에도 읽을 수 있도록 영구 읽기 권한을 획득해 놓는다.
        ContentResolver resolver = App.getInstance().getContentResolver();
        resolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Stored after the grant so a later submit, or a recreated dialog, can read the file
        // through this URI.
        state.fontUri = uri;
    }

    /**
     * Re-evaluates both enabled states whenever the source changes, since the path field and
     * Browse only serve the file source.
     */
    private final RadioGroup.OnCheckedChangeListener sourceCheckedListener
            = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int valueId) {
            updateFileInputState();
            updateApplyState();
        }
    };

    /**
     * Only the final text matters: Apply is re-evaluated after each edit, including setText calls
     * from the chooser or the picker.
     */
    private final TextWatcher pathChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateApplyState();
        }
    };

    /**
     * One listener for all five buttons, dispatching by view id; other ids are ignored.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(@NonNull View view) {
            int id = view.getId();
            if (id == ViewIds.browseFontButton) {
                checkStoragePermission();
            } else if (id == ViewIds.decreaseFontSizeButton) {
                changeFontSize(true);
            } else if (id == ViewIds.increaseFontSizeButton) {
                changeFontSize(false);
            } else if (id == ViewIds.applyButton) {
                onApplyWithPermission();
            } else if (id == ViewIds.cancelButton) {
                cancelSelection();
            }
        }
    };

    /**
     * Cancelling the dialog reports null, the same as the Cancel button.
     */
    private final DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelSelection();
                }
            };

    /** 대화상자 상태 저장/복원에 쓰이는 상태 */
    static class FontDialogState {
        /**
         * Keys carry the dialog's tag and this class's name so they do not clash with other
         * entries in the bundle that also holds the dialog's own saved state.
         */
        private static final String KEY_PREFIX
                = TAG + FontDialogState.class.getSimpleName() + ".";
        private static final String TARGET_KEY = KEY_PREFIX + "target";
        private static final String FONT_SIZE_KEY
                = KEY_PREFIX + "currFontSize";
        private static final String FONT_PATH_KEY
                = KEY_PREFIX + "fontFilePath";
        private static final String FONT_URI_KEY = KEY_PREFIX + "fontFileUri";
        /**
         * Which font slot to edit; onCreate loads the setting for it.
         */
        int target;
        /**
         * 0 means not yet chosen, and onCreate then fills it from the loaded setting.
         */
        int fontSize;
        String fontPath;
        Uri fontUri;

        private FontDialogState() {
            fontPath = "";
        }

        FontDialogState(int target) {
            this.target = target;
        }

        /**
         * Keys absent from the bundle leave 0 for the ints and null for the path and URI.
         */
        void restoreFrom(Bundle bundle) {
            target = bundle.getInt(TARGET_KEY);
            fontSize = bundle.getInt(FONT_SIZE_KEY);
            fontPath = bundle.getString(FONT_PATH_KEY);
            fontUri = bundle.getParcelable(FONT_URI_KEY);
        }

        void saveTo(Bundle bundle) {
            bundle.putInt(TARGET_KEY, target);
            bundle.putInt(FONT_SIZE_KEY, fontSize);
            bundle.putString(FONT_PATH_KEY, fontPath);
            bundle.putParcelable(FONT_URI_KEY, fontUri);
        }
    }
}
