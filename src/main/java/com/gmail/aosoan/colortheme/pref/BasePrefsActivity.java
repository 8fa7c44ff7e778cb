/*
 * Base preference screen that turns clicks on font, theme and storage preferences into dialogs and
 * system document pickers, then writes the chosen theme or font back to shared preferences. To
 * open a dialog, the code stores its starting state in dialogState under a string key and calls
 * showDialog with a fixed id (2 font chooser, 3 save-to-file, 4 theme chooser). onCreateDialog
 * then builds the dialog from that state. Results come back through listener callbacks or
 * onActivityResult, and each result handler removes its dialog so the next showDialog builds a
 * fresh one. A shared-preference listener, registered in onPostCreate and removed on pause or
 * destroy, reports changed keys through PrefChangeNotifier.
 */
package com.gmail.aosoan.colortheme.pref;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import app.base.AppLifecycle;
import app.base.ArrayIds;
import app.base.ResourceIds;
import app.base.StyleIds;
import app.dialog.BaseDialog;
import app.dialog.DialogUtils;
import app.dialog.FileChooserDialog;
import app.dialog.PendingValues;
import app.helpers.PermissionUtil;
import app.helpers.ThemeUtil;
import storage2.AndroidVersion;
import storage2.FileSource;

import com.gmail.aosoan.util.AoLog;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply createRetainedState and may override getActivityThemeResId and
 * onSpecialKeyChanged to change the theme or react to more keys.
 */
abstract class BasePrefsActivity extends PreferenceActivity {
    private static final String classPrefix = BasePrefsActivity.class.getSimpleName() + ".";
    /**
     * Bundle key under which a pendingTheme waiting for confirmation is saved; the class-name
     * prefix keeps it apart from other keys in the same instance-state bundle.
     */
    private static final String resultBundleKey = classPrefix + "colorThemeChooserDlgResultContents";
    /**
     * Comes from getLastNonConfigurationInstance after a configuration change, otherwise from
     * createRetainedState.
     */
    private RetainedState retainedState;
    protected SharedPreferences prefs;
    /**
     * Queue of generated dialogs with ids 10000 to 10999, written to and read back from the
     * instance-state bundle so queued dialogs survive recreation.
     */
    protected DialogUtils.DialogQueue requestCodes;
    /**
     * Each of these two fields is set only while its dialog exists and is set to null when its
     * result arrives, so picked document URIs can be forwarded to it.
     */
    private FontChooserDialog fontDialog;
    private ColorThemeDialog themeDialog;
    /**
     * Maps a dialog id to the dialog that handles permission results for it; created lazily and
     * dropped in onDestroy.
     */
    private SparseArray permissionHandlers;
    /**
     * Theme selection held while the reset-custom-colors confirmation is shown; applied or
     * discarded by the choice callback.
     */
    private ColorThemeDialog.ColorThemeSettings pendingTheme;
    /**
     * Passes dialog state from the method that calls showDialog to the create method, which reads
     * it back by the same string key.
     */
    protected final PendingValues dialogState = new PendingValues();
    protected Preference.OnPreferenceClickListener fontClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            onFontPreferenceClick(preference);
            return true;
        }
    };
    protected Preference.OnPreferenceClickListener storageClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            onStoragePermissionClick(preference);
            return true;
        }
    };
    protected Preference.OnPreferenceClickListener themeClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showThemeChooser(preference);
            return true;
        }
    };
    /**
     * Kept in a field so the same instance that was registered can later be unregistered.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                onPrefKeyChanged(key);
            }
        };

    private void importFontFromPath(int resultCode, String path) {
        // Removing the managed dialog makes the next showDialog(3) call onCreateDialog again with
        // new state instead of reusing the cached dialog.
        removeDialog(resultCode);
        // A null path means the chooser was cancelled.
        if (path == null) {
            return;
        }
        // A plain file path has no URI, so the stored theme URI preference is left as it was.
        saveSelectedTheme(new FileSource(path), path, null);
    }

    private void onFontChosen(int resultCode, FontSetting selection) {
        fontDialog = null;
        // Clears the dialog reference, the cached dialog and its permission routing before looking
        // at the result, so a cancelled choice (null) is cleaned up the same way.
        removeDialog(resultCode);
        unregisterPermissionHandler(resultCode);
        if (selection == null) {
            return;
        }

        FontSetting.save(selection);
        // Slot numbers mirror the mapping in onFontPreferenceClick; slot 0 or any other value is
        // saved but refreshes no summary.
        switch (selection.slot) {
            case 1: {
                updateSmallFontSummary();
                break;
            }
            case 2: {
                updateLargeFontSummary();
                break;
            }
            case 3: {
                updateHeadingFontSummary();
                break;
            }
            case 4: {
                updateCaptionFontSummary();
                break;
            }
            case 5: {
                updateBasicFontSummary();
                break;
            }
            case 6: {
                updateMediumFontSummary();
                break;
            }
            case 7: {
                updateBoldFontSummary();
                break;
            }
        }
    }

    private void onFontPreferenceClick(Preference preference) {
        int slot;
        String key = preference.getKey();
        // Maps the clicked key to a slot: small 1, large 2, heading 3, caption 4, basic 5, medium
        // 6, bold 7, and any other key 0.
        if (key.equals(getString(ResourceIds.keyBasicFont))) {
            slot = 5;
        } else if (key.equals(getString(ResourceIds.keyBoldFont))) {
            slot = 7;
        } else if (key.equals(getString(ResourceIds.keyMediumFont))) {
            slot = 6;
        } else if (key.equals(getString(ResourceIds.keySmallFont))) {
            slot = 1;
        } else if (key.equals(getString(ResourceIds.keyLargeFont))) {
            slot = 2;
        } else if (key.equals(getString(ResourceIds.keyCaptionFont))) {
            slot = 4;
        } else if (key.equals(getString(ResourceIds.keyHeadingFont))) {
            slot = 3;
        } else {
            slot = 0;
        }
        FontChooserDialog.FontDialogState choice = new FontChooserDialog.FontDialogState(slot);
        // The key must match the one createFontDialog reads the state back with.
        dialogState.put("fontChooserDlgContents", choice);
        showDialog(2);
    }

    private void onStoragePermissionResult(int[] grantResults) {
        // Zero is PackageManager.PERMISSION_GRANTED; an empty result array, as when the request is
        // interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == 0;
        if (granted) {
            onSaveThemeRequested();
        } else {
            String msg = getString(ResourceIds.msgStoragePermissionDenied);
            DialogUtils.showInfoMessage(this, msg);
        }
    }

    private void onStoragePermissionClick(Preference preference) {
        if (PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            onSaveThemeRequested();
        } else {
            String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
            // Request code 1 is handled directly in onRequestPermissionsResult rather than routed
            // to a dialog.
            ActivityCompat.requestPermissions(this, perms, 1);
        }
    }

    private void onSaveThemeRequested() {
        // On Android Q and later the system create-document picker is used, and its result returns
        // on request code 3; older versions use the in-app file chooser dialog, which writes to a
        // path.
        if (AndroidVersion.isAtLeastQ()) {
            launchCreateDocument();
        } else {
            showInternalSaveDialog();
        }
    }

    private void onPrefKeyChanged(String key) {
        // The subclass hook runs first, then the change is reported.
        onSpecialKeyChanged(key);
        String theme = getString(ResourceIds.keyThemePrefix);
        // Every key made of a prefix plus "_" is reported under the bare prefix, so for a prefix p
        // both p_a and p_b record p; other keys are recorded as they are.
        if (key.startsWith(theme + "_")) {
            PrefChangeNotifier.recordChange(theme);
            return;
        }
        String font = getString(ResourceIds.keyColorPrefix);
        if (key.startsWith(font + "_")) {
            PrefChangeNotifier.recordChange(font);
        } else {
            PrefChangeNotifier.recordChange(key);
        }
    }

    private void saveSelectedTheme(FileSource theme, String path, Uri uri) {
        // When applyAndSave fails, nothing is written to preferences and the error is shown as a
        // queued dialog with id 1.
        if (!ColorThemeManager.applyAndSave(theme)) {
            String message = getString(ResourceIds.msgSaveThemeFailed) + "\n'" + path + "'";
            DialogUtils.showQueuedDialog(this, requestCodes, 1, ResourceIds.titleError, message, ResourceIds.labelOk);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // commit in finally writes whatever was put even if a later step throws, and it writes
        // synchronously before updateFolderSummary runs.
        try {
            editor.putBoolean(getString(ResourceIds.keyThemeFromFile), true);
            editor.putString(getString(ResourceIds.keyThemeFilePath), path);
            if (uri != null) {
                editor.putString(getString(ResourceIds.keyThemeFileUri), uri.toString());
            }
            clearOverriddenKeys(editor);
        } finally {
            editor.commit();
        }
        updateFolderSummary();
    }

    private void showInternalSaveDialog() {
        String lastSavedFolder = AppPrefs.getLastSavedFolder();
        String fileName = "color_theme.clt";
        String rootPath = null;
        // An empty stored value keeps the default name and a null root. For
        // "/sdcard/themes/dark.clt" the root becomes "/sdcard/themes", and the name becomes
        // "dark.clt" only when isLinkOpen is true.
        if (lastSavedFolder.length() > 0) {
            File file = new File(lastSavedFolder);
            rootPath = file.getParent();
            if (AppPrefs.isLinkOpen()) {
                fileName = file.getName();
            }
        }
        String[] extensions = {".clt"};
        FileChooserDialog.FileChooserState state =
            new FileChooserDialog.FileChooserState(1, rootPath, fileName, extensions);
        dialogState.put("saveToColorThemeFileDlgContents", state);
        showDialog(3);
    }

    private void launchCreateDocument() {
        String fileName;
        String lastSavedFolder = AppPrefs.getLastSavedFolder();
        if (lastSavedFolder.length() > 0) {
            File file = new File(lastSavedFolder);
            fileName = file.getName();
            // A name without a dot gets the extension, so "dark" becomes "dark.clt" while
            // "dark.txt" stays as it is.
            if (!fileName.contains(".")) {
                fileName = fileName + ".clt";
            }
        } else {
            fileName = "color_theme.clt";
        }
        String lastSavedUri = AppPrefs.getLastSavedUri();
        // Without a stored URI, no initial location is suggested to the picker.
        Uri initialUri = lastSavedUri.length() > 0 ? Uri.parse(lastSavedUri) : null;
        String mimeType = getAnyMimeType();
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mimeType);
        intent.putExtra("android.intent.extra.TITLE", fileName);
        if (initialUri != null) {
            intent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
        }
        // The chosen URI comes back in onActivityResult case 3 and is handed to importFontFromUri.
        startActivityForResult(intent, 3);
    }

    private void refreshColorPreferences(PreferenceGroup group) {
        int count = group.getPreferenceCount();
        // Walks nested groups depth-first, so color preferences at any depth are refreshed; leaves
        // of other types are skipped.
        for (int i = 0; i < count; i++) {
            Preference child = group.getPreference(i);
            if (child instanceof PreferenceGroup) {
                refreshColorPreferences((PreferenceGroup) child);
            } else if (child instanceof ColorPreference) {
                ColorPreference colorPref = (ColorPreference) child;
                colorPref.setColor(ColorThemeManager.getColor(colorPref.getKey()));
            }
        }
    }

    private String getAnyMimeType() {
        return "*/*";
    }

    private void showUnreadableFile(String path) {
        String message = getString(ResourceIds.msgLoadThemeFailed) + "\n'" + path + "'";
        DialogUtils.showQueuedDialog(this, requestCodes, 1, ResourceIds.titleError, message, ResourceIds.labelOk);
    }

    private void forwardUriToThemeDialog(Uri uri) {
        // Read into a local; when the dialog has already been closed the field is null and the URI
        // is dropped.
        ColorThemeDialog dialog = themeDialog;
        if (dialog != null) {
            dialog.applyUri(uri);
        }
    }

    private void forwardUriToFontDialog(Uri uri) {
        FontChooserDialog dialog = fontDialog;
        if (dialog != null) {
            dialog.onUriPicked(uri);
        }
    }

    private void importFontFromUri(Uri uri) {
        if (uri == null) {
            return;
        }
        FileSource themeSource = new FileSource(uri);
        // The source's getName2 value stands in for the path, both in preferences and in the error
        // message.
        saveSelectedTheme(themeSource, themeSource.getName2(), uri);
    }

    private void onThemeDialogResult(int resultCode, ColorThemeDialog.ColorThemeSettings selection) {
        themeDialog = null;
        removeDialog(resultCode);
        unregisterPermissionHandler(resultCode);
        if (selection == null) {
            return;
        }
        List prefixedKeys = AppPrefs.getPrefixedKeys();
        // Applying a theme clears every overridden key through clearOverriddenKeys, so when such
        // keys exist the selection is held and the user is asked first; the dialog's callback
        // applies it.
        if (prefixedKeys.size() > 0) {
            pendingTheme = selection;
            DialogUtils.showOkCancelDialog(this, 1, requestCodes, 1, ResourceIds.titleConfirm,
                getString(ResourceIds.msgResetCustomColors));
        } else {
            applyThemeSelection(selection);
        }
    }

    private void applyThemeSelection(ColorThemeDialog.ColorThemeSettings selection) {
        // Three sources: a named theme, a file chosen by URI, or a file chosen by path. A failed
        // import shows an error and returns before any preference is written.
        if (!selection.loadFromFile) {
            ColorThemeManager.setTheme(selection.themeName);
        } else if (selection.fileUri != null) {
            FileSource themeSource = new FileSource(selection.fileUri);
            String path = selection.filePath;
            if (!ColorThemeManager.importTheme(themeSource)) {
                showUnreadableFile(path);
                return;
            }
        } else {
            String path = selection.filePath;
            FileSource themeSource = new FileSource(path);
            if (!ColorThemeManager.importTheme(themeSource)) {
                showUnreadableFile(path);
                return;
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        try {
            if (!selection.loadFromFile) {
                editor.putString(getString(ResourceIds.keyThemeName), selection.themeName);
                editor.putBoolean(getString(ResourceIds.keyThemeFromFile), false);
            } else {
                editor.putBoolean(getString(ResourceIds.keyThemeFromFile), true);
                editor.putString(getString(ResourceIds.keyThemeFilePath), selection.filePath);
                if (selection.fileUri != null) {
                    editor.putString(getString(ResourceIds.keyThemeFileUri), selection.fileUri.toString());
                }
            }
            clearOverriddenKeys(editor);
        } finally {
            editor.commit();
        }
        // Once the commit is done, visible color swatches, the theme summary and change listeners
        // under the color prefix are all brought up to date.
        refreshColorPreferences((PreferenceGroup) findPreferenceByRes(ResourceIds.keyColorGroup));
        updateFolderSummary();
        PrefChangeNotifier.recordChange(getString(ResourceIds.keyColorPrefix));
    }

    private Dialog createRequestDialog(int requestCode) {
        // Builds the OK/Cancel confirmation from the queued parameters for this id.
        DialogUtils.DialogParams params = requestCodes.findById(requestCode);
        return DialogUtils.buildChoiceDialog(this, params, requestCodes, new DialogUtils.ChoiceCallback() {
            @Override
            public void onChoice(int responseCode, boolean accepted) {
                if (accepted) {
                    // pendingTheme is cleared whether the user accepted or cancelled.
                    applyThemeSelection(pendingTheme);
                }
                pendingTheme = null;
            }
        });
    }

    private Dialog createFontDialog(int requestCode) {
        FontChooserDialog.OnFontSelectedListener listener = new FontChooserDialog.OnFontSelectedListener() {
            @Override
            public void onFontSelected(int code, FontSetting selection) {
                onFontChosen(code, selection);
            }
        };
        // State stored by onFontPreferenceClick just before showDialog(2).
        FontChooserDialog.FontDialogState choice =
            (FontChooserDialog.FontDialogState) dialogState.take("fontChooserDlgContents");
        fontDialog = new FontChooserDialog(this, requestCode, listener, choice);
        // Registered so permission results carrying this dialog's id reach it; unregistered in
        // onFontChosen.
        registerPermissionHandler(requestCode, fontDialog);
        return fontDialog;
    }

    private Dialog createSaveThemeDialog(int requestCode) {
        FileChooserDialog.OnPathSelectedListener listener = new FileChooserDialog.OnPathSelectedListener() {
            @Override
            public void onResult(int code, String path) {
                importFontFromPath(code, path);
            }
        };
        FileChooserDialog.FileChooserState state =
            (FileChooserDialog.FileChooserState) dialogState.take("saveToColorThemeFileDlgContents");
        // State comes from showInternalSaveDialog; this dialog is not registered for permission
        // results.
        return new FileChooserDialog(this, requestCode, listener, state);
    }

    private Dialog createThemeChooserDialog(int requestCode) {
        ColorThemeDialog.OnThemeResultListener listener = new ColorThemeDialog.OnThemeResultListener() {
            @Override
            public void onResult(int code, ColorThemeDialog.ColorThemeSettings selection) {
                onThemeDialogResult(code, selection);
            }
        };
        ColorThemeDialog.ColorThemeSettings selection =
            (ColorThemeDialog.ColorThemeSettings) dialogState.take("selectColorThemeDlgContents");
        themeDialog = new ColorThemeDialog(this, requestCode, listener, selection);
        // Kept both for URI forwarding and for permission routing until onThemeDialogResult clears
        // them.
        registerPermissionHandler(requestCode, themeDialog);
        return themeDialog;
    }

    protected void showThemeChooser(Preference preference) {
        String themeName = AppPrefs.getThemeName();
        // isLinkOpen serves as the from-file flag and the last saved folder value as the file
        // path.
        boolean fromFile = AppPrefs.isLinkOpen();
        String filePath = AppPrefs.getLastSavedFolder();
        Uri fileUri;
        // A stored URI is only passed on Android Q and later, where theme files are picked as
        // document URIs.
        if (AndroidVersion.isAtLeastQ()) {
            String uriString = AppPrefs.getLastSavedUri();
            fileUri = uriString.length() > 0 ? Uri.parse(uriString) : null;
        } else {
            fileUri = null;
        }
        ColorThemeDialog.ColorThemeSettings selection =
            new ColorThemeDialog.ColorThemeSettings(themeName, fromFile, filePath, fileUri);
        dialogState.put("selectColorThemeDlgContents", selection);
        showDialog(4);
    }

    protected void registerPermissionHandler(int requestCode, BaseDialog dialog) {
        if (permissionHandlers == null) {
            permissionHandlers = new SparseArray();
        }
        // A second registration under the same code replaces the first.
        permissionHandlers.put(requestCode, dialog);
    }

    protected void clearOverriddenKeys(SharedPreferences.Editor editor) {
        List prefixedKeys = AppPrefs.getPrefixedKeys();
        // Only stages removals on the caller's editor; the caller commits.
        if (prefixedKeys.size() == 0) {
            return;
        }
        Iterator iterator = prefixedKeys.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            editor.remove(key);
        }
    }

    protected void unregisterPermissionHandler(int requestCode) {
        SparseArray sparseArray = permissionHandlers;
        if (sparseArray == null) {
            return;
        }
        sparseArray.remove(requestCode);
    }

    protected void updateBasicFontSummary() {
        updateSummaryForKeys(ResourceIds.keyBasicFont, ResourceIds.keyBasicFontMode, ArrayIds.defBasicFontMode,
            ResourceIds.keyBasicFontCustom, ResourceIds.defBasicFontCustom,
            ResourceIds.keyBasicFontFamily, ResourceIds.defBasicFontFamily,
            ResourceIds.keyBasicFontSize, ResourceIds.defBasicFontSize);
    }

    protected void updateBoldFontSummary() {
        updateSummaryForKeys(ResourceIds.keyBoldFont, ResourceIds.keyBoldFontMode, ArrayIds.defBoldFontMode,
            ResourceIds.keyBoldFontCustom, ResourceIds.defBoldFontCustom,
            ResourceIds.keyBoldFontFamily, ResourceIds.defBoldFontFamily,
            ResourceIds.keyBoldFontSize, ResourceIds.defBoldFontSize);
    }

    protected void updateMediumFontSummary() {
        updateSummaryForKeys(ResourceIds.keyMediumFont, ResourceIds.keyMediumFontMode, ArrayIds.defMediumFontMode,
            ResourceIds.keyMediumFontCustom, ResourceIds.defMediumFontCustom,
            ResourceIds.keyMediumFontFamily, ResourceIds.defMediumFontFamily,
            ResourceIds.keyMediumFontSize, ResourceIds.defMediumFontSize);
    }

    protected void updateLargeFontSummary() {
        updateSummaryForKeys(ResourceIds.keyLargeFont, ResourceIds.keyLargeFontMode, ArrayIds.defLargeFontMode,
            ResourceIds.keyLargeFontCustom, ResourceIds.defLargeFontCustom,
            ResourceIds.keyLargeFontFamily, ResourceIds.defLargeFontFamily,
            ResourceIds.keyLargeFontSize, ResourceIds.defLargeFontSize);
    }

    protected void updateSmallFontSummary() {
        updateSummaryForKeys(ResourceIds.keySmallFont, ResourceIds.keySmallFontMode, ArrayIds.defSmallFontMode,
            ResourceIds.keySmallFontCustom, ResourceIds.defSmallFontCustom,
            ResourceIds.keySmallFontFamily, ResourceIds.defSmallFontFamily,
            ResourceIds.keySmallFontSize, ResourceIds.defSmallFontSize);
    }

    protected void updateSummaryForKeys(int targetRes, int typeRes, int fontsRes,
                                        int groupRes, int slotRes, int sizeRes,
                                        int scaleRes, int pagerRes, int indexRes) {
        Preference target = findPreferenceByRes(targetRes);
        if (target == null) {
            return;
        }
        // The flag is read with typeRes and fontsRes. When it is true, the label is the stored
        // string under groupRes/slotRes; otherwise it is the family label of the string under
        // sizeRes/scaleRes.
        boolean isPager = AppPrefs.getBooleanPref(typeRes, fontsRes);
        String label;
        if (isPager) {
            label = AppPrefs.getStringPref(groupRes, slotRes);
        } else {
            label = FontSetting.familyLabel(AppPrefs.getStringPref(sizeRes, scaleRes));
        }
        String size = AppPrefs.getStringPref(pagerRes, indexRes);
        // Summary is label, comma, size and unit, e.g. label "Serif" and size "14" give "Serif,14"
        // followed by the unit string.
        target.setSummary(label + "," + size + getString(ResourceIds.unitFontSize));
    }

    protected void updateHeadingFontSummary() {
        updateSummaryForKeys(ResourceIds.keyHeadingFont, ResourceIds.keyHeadingFontMode, ArrayIds.defHeadingFontMode,
            ResourceIds.keyHeadingFontCustom, ResourceIds.defHeadingFontCustom,
            ResourceIds.keyHeadingFontFamily, ResourceIds.defHeadingFontFamily,
            ResourceIds.keyHeadingFontSize, ResourceIds.defHeadingFontSize);
    }

    protected void updateCaptionFontSummary() {
        updateSummaryForKeys(ResourceIds.keyCaptionFont, ResourceIds.keyCaptionFontMode, ArrayIds.defCaptionFontMode,
            ResourceIds.keyCaptionFontCustom, ResourceIds.defCaptionFontCustom,
            ResourceIds.keyCaptionFontFamily, ResourceIds.defCaptionFontFamily,
            ResourceIds.keyCaptionFontSize, ResourceIds.defCaptionFontSize);
    }

    protected void updateVersionSummary() {
        Preference target = findPreferenceByRes(ResourceIds.keyDelay);
        if (target == null) {
            return;
        }
        String value = AppPrefs.getDelayMillis() + getString(ResourceIds.unitDelay);
        target.setSummary(value);
    }

    protected void updateFolderSummary() {
        Preference target = findPreferenceByRes(ResourceIds.keyColorTheme);
        if (target == null) {
            return;
        }
        // When isLinkOpen is false the built-in theme name is shown; otherwise the last saved file
        // path is shown.
        boolean isPager = !AppPrefs.isLinkOpen();
        String value;
        if (isPager) {
            value = AppPrefs.getThemeName();
        } else {
            value = AppPrefs.getLastSavedFolder();
        }
        target.setSummary(value);
    }

    protected void onSpecialKeyChanged(String key) {
        String duration = getString(ResourceIds.keyDelay);
        // Only the delay key is handled here; any other key is ignored unless a subclass overrides
        // this method.
        if (key.equals(duration)) {
            updateVersionSummary();
        }
    }

    void launchOpenFontDocument() {
        String lastSavedUri = AppPrefs.getLastSavedUri();
        Uri initialUri = lastSavedUri.length() > 0 ? Uri.parse(lastSavedUri) : null;
        String mimeType = getAnyMimeType();
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mimeType);
        if (initialUri != null) {
            intent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
        }
        // Result arrives in onActivityResult case 2.
        startActivityForResult(intent, 2);
    }

    void launchOpenThemeDocument() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        // Result arrives in onActivityResult case 1; unlike the other pickers, no initial location
        // is suggested.
        startActivityForResult(intent, 1);
    }

    /**
     * Called from onCreate only when no retained object was carried over.
     */
    protected abstract RetainedState createRetainedState();

    protected Preference findPreferenceByRes(int resId) {
        String key = getString(resId);
        return findPreference(key);
    }

    protected RetainedState getRetainedState() {
        return retainedState;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AoLog.logDebug("ENTERED requestCode=" + requestCode + ", resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        switch (requestCode) {
            case 1: {
                // -1 is Activity.RESULT_OK. A cancelled pick or missing data forwards null, so the
                // receiver still sees the outcome; each case matches one startActivityForResult
                // call in this class.
                if (resultCode == -1 && data != null) {
                    uri = data.getData();
                } else {
                    uri = null;
                }
                forwardUriToFontDialog(uri);
                break;
            }
            case 2: {
                if (resultCode == -1 && data != null) {
                    uri = data.getData();
                } else {
                    uri = null;
                }
                forwardUriToThemeDialog(uri);
                break;
            }
            case 3: {
                if (resultCode == -1 && data != null) {
                    uri = data.getData();
                } else {
                    uri = null;
                }
                importFontFromUri(uri);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before anything else in onCreate.
        AppLifecycle.initialize(this);
        int themeRes = getActivityThemeResId();
        // Zero keeps the manifest theme; it is set before super.onCreate so the chosen theme
        // applies to the views the activity creates.
        if (themeRes != 0) {
            setTheme(themeRes);
        }
        super.onCreate(savedInstanceState);
        // These ids stay clear of the fixed dialog ids 1 to 4 handled in onCreateDialog.
        int minId = 10000;
        int maxId = 10999;
        if (savedInstanceState == null) {
            requestCodes = new DialogUtils.DialogQueue(minId, maxId);
        } else {
            requestCodes = DialogUtils.DialogQueue.fromBundle(savedInstanceState);
        }
        Object nonConfig = getLastNonConfigurationInstance();
        // Null means a fresh start rather than a configuration change; only then is change
        // notification paused.
        if (nonConfig == null) {
            retainedState = createRetainedState();
            PrefChangeNotifier.setPaused(true);
        } else {
            retainedState = (RetainedState) nonConfig;
        }
        // prefs must be set here because onPostCreate registers the change listener on it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 1 to 4 are fixed dialogs; id 1 also serves the queued error and confirmation
        // messages.
        switch (id) {
            case 1: {
                return createRequestDialog(id);
            }
            case 2: {
                return createFontDialog(id);
            }
            case 3: {
                return createSaveThemeDialog(id);
            }
            case 4: {
                return createThemeChooserDialog(id);
            }
        }
        // Other ids are looked up in the queue and shown as OK dialogs; an unknown id falls
        // through to the platform.
        DialogUtils.DialogParams params = requestCodes.findById(id);
        if (params != null) {
            return DialogUtils.buildOkDialog(this, params, requestCodes);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // onPause unregisters when finishing, and this method unregisters otherwise (e.g. a
        // configuration change), so the listener is removed on both paths before a new instance
        // registers its own.
        if (!isFinishing()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        }
        permissionHandlers = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (isFinishing()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered after onCreate has set prefs.
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                onStoragePermissionResult(grantResults);
                return;
            }
            default: {
                SparseArray sparseArray = permissionHandlers;
                if (sparseArray != null) {
                    // The upper 16 bits carry the dialog id, the lower 16 bits the dialog's own request code.
                    if ((-65536 & requestCode) != 0) {
                        // E.g. 0x00020007 routes to the handler for dialog 2 with code 7. Codes
                        // with no upper bits set are not routed.
                        int innerCode = (requestCode >> 16) & 0xFFFF;
                        Object handler = sparseArray.get(innerCode);
                        if (handler != null) {
                            int genericCode = requestCode & 0xFFFF;
                            ((BaseDialog) handler).onRequestPermissionsResult(genericCode, permissions, grantResults);
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Present only if a confirmation was pending when the state was saved.
        Bundle stored = savedInstanceState.getBundle(resultBundleKey);
        if (stored != null) {
            pendingTheme = new ColorThemeDialog.ColorThemeSettings();
            pendingTheme.restore(stored);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Queued dialog ids are saved so that onCreate can restore them.
        requestCodes.saveToBundle(outState);
        if (pendingTheme != null) {
            Bundle bundle = new Bundle();
            pendingTheme.save(bundle);
            outState.putBundle(resultBundleKey, bundle);
        }
    }

    protected int getActivityThemeResId() {
        // Picks between the two styles through ThemeUtil; subclasses can return 0 to keep the
        // manifest theme.
        return ThemeUtil.chooseForTheme(StyleIds.themeDefault, StyleIds.themeAlternate);
    }

    /**
     * Empty base for data kept across configuration changes; subclasses add the fields.
     */
    protected abstract static class RetainedState {}
}
