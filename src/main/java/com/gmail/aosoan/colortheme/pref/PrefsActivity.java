/*
 * Builds the main settings screen from an XML resource, wires click and change listeners onto its
 * entries, and keeps each preference summary in step with the values read from AppSettings. Clicks
 * on the clear-data, cookie and key-store entries open confirm dialogs under ids 5, 6 and 7.
 * onCreateDialog builds the matching choice dialog, and that dialog's callback does the actual
 * clearing or deletion. On Android M and later the two storage checkboxes veto their own change
 * until WRITE_EXTERNAL_STORAGE is granted; onRequestPermissionsResult then ticks them, using
 * request codes 2 and 3. Summaries are filled once in onCreate and refreshed again from
 * onSpecialKeyChanged for the keys it lists.
 */
package com.gmail.aosoan.colortheme.pref;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.gmail.aosoan.forum.post.MonaKeyStore;
import com.gmail.aosoan.forum.post.PostStore;
import com.gmail.aosoan.util.AoLog;

import data.DataManager;
import app.dialog.DialogUtils;
import app.helpers.ThemeUtil;
import app.helpers.UrlOpener;
import app.helpers.PermissionUtil;
import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.XmlIds;

import java.io.File;

public class PrefsActivity extends BasePrefsActivity {
  /**
   * Holds the object handed back by onRetainNonConfigurationInstance, so the same state survives a
   * configuration change.
   */
  private PrefsState retainedState2;

  /**
   * Shared by all five NG entries; handleNgPreferenceClick tells them apart by key. Returning true
   * marks the click as handled.
   */
  private final Preference.OnPreferenceClickListener ngItemClickListener =
      new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          handleNgPreferenceClick(preference);
          return true;
        }
      };
  /**
   * Only opens the confirmation under dialog id 5; the clearing itself happens in
   * createDialogFive's callback.
   */
  private final Preference.OnPreferenceClickListener dialogFiveClickListener =
      new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          showDialogFive();
          return true;
        }
      };
  /**
   * Attached to the cookie-delete entry; showDialogSix decides whether a dialog appears at all.
   */
  private final Preference.OnPreferenceClickListener dialogSixClickListener =
      new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          showDialogSix();
          return true;
        }
      };
  /**
   * Attached to the key-store delete entry; showDialogSeven picks between no action, a message, or
   * a confirmation.
   */
  private final Preference.OnPreferenceClickListener dialogSevenClickListener =
      new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          showDialogSeven();
          return true;
        }
      };
  /**
   * Attached to the info entry in onCreate.
   */
  private final Preference.OnPreferenceClickListener infoClickListener =
      new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          showInfoMessage(preference);
          return true;
        }
      };

  /**
   * Attached to the retry-count preference in onCreate. The typed text is parsed as an int, and
   * the change is kept only if validateApiLevel accepts it; returning false leaves the stored
   * value unchanged.
   */
  private final Preference.OnPreferenceChangeListener thumbnailSizeChangeListener =
      new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          int apiLevel = Integer.parseInt(newValue.toString());
          return validateApiLevel(apiLevel);
        }
      };

  /**
   * The summary is the stored value followed directly by the unit string, with no separator. For
   * example, 5 with unit U shows as "5U".
   */
  private void updateMaxThreadsSummary() {
    final String suffix = this.getString(ResourceIds.unitCount);
    final int length = AppSettings.getMaxThreads();

    final String summary = length + suffix;

    Preference pref = findPreferenceByRes(ResourceIds.keyMaxThreads);
    pref.setSummary(summary);
  }

  /**
   * Same value-plus-unit layout as the max-threads summary, with its own unit string.
   */
  private void updatePaddingSmallSummary() {
    final String suffix = this.getString(ResourceIds.unitPaddingSmall);
    final int length = AppSettings.getPaddingSmall();

    final String summary = length + suffix;

    Preference pref = findPreferenceByRes(ResourceIds.keyPaddingSmall);
    pref.setSummary(summary);
  }

  private void updateIconPaddingSummary() {
    final String suffix = this.getString(ResourceIds.unitIconPadding);
    final int length = AppSettings.getIconPadding();

    final String summary = length + suffix;

    Preference pref = findPreferenceByRes(ResourceIds.keyIconPadding);
    pref.setSummary(summary);
  }

  /**
   * Shows the stored title text itself as the summary.
   */
  private void updateAppTitleSummary() {
    final String summary = AppSettings.getAppTitle();
    Preference pref = findPreferenceByRes(ResourceIds.keyAppTitle);
    pref.setSummary(summary);
  }

  /**
   * A plain number with no unit; for example, 3 shows as "3".
   */
  private void updateSummaryInt() {
    final String summary = Integer.toString(AppSettings.getMarginPadding());
    Preference pref = findPreferenceByRes(ResourceIds.keyMarginPadding);
    pref.setSummary(summary);
  }

  /**
   * Builds the label, a colon and space, then the value and unit. For example, label L, value 7
   * and unit U give "L: 7U".
   */
  private void updateSummaryLabeled() {
    final String label = this.getString(ResourceIds.labelTextSizeLarge);
    final int value = AppSettings.getTextSizeLarge();
    final String suffix = this.getString(ResourceIds.unitTextSizeLarge);

    final String summary = label + ": " + value + suffix;

    Preference pref = findPreferenceByRes(ResourceIds.keyTextSizeLarge);
    pref.setSummary(summary);
  }

  private void updateDefaultFolderNameSummary() {
    final String summary = AppSettings.getDefaultFolderName();
    Preference pref = findPreferenceByRes(ResourceIds.keyDefaultFolderName);
    pref.setSummary(summary);
  }

  private void updatePreviewSizeSummary() {
    final String suffix = this.getString(ResourceIds.unitSize);
    final int length = AppSettings.getPreviewSize();
    final String summary = length + suffix;
    Preference pref = findPreferenceByRes(ResourceIds.keyPreviewSize);
    pref.setSummary(summary);
  }

  /**
   * Uses the same unitSize suffix as the preview-size summary.
   */
  private void updateRetryCountSummary() {
    final String suffix = this.getString(ResourceIds.unitSize);
    final int length = AppSettings.getRetryCount();
    final String summary = length + suffix;
    Preference pref = findPreferenceByRes(ResourceIds.keyRetryCount);
    pref.setSummary(summary);
  }

  /**
   * Uses unitCount, the same suffix as the max-threads summary.
   */
  private void updatePreviewDensitySummary() {
    final String suffix = this.getString(ResourceIds.unitCount);
    final int length = AppSettings.getPreviewDensity();
    final String summary = length + suffix;
    Preference pref = findPreferenceByRes(ResourceIds.keyPreviewDensity);
    pref.setSummary(summary);
  }

  /**
   * A plain number with no unit, like the margin-padding summary.
   */
  private void updateSummaryIntSecond() {
    final String summary = Integer.toString(AppSettings.getCornerRadius());

    Preference pref = findPreferenceByRes(ResourceIds.keyCornerRadius);
    pref.setSummary(summary);
  }

  /**
   * The id 5 must match the case in onCreateDialog, and createDialogFive reads the same
   * requestCodes object back through findById(id).
   */
  private void showDialogFive() {
    String question = this.getString(ResourceIds.msgConfirmClearData);
    DialogUtils.showOkCancelDialog(this, 5, this.requestCodes, 1, ResourceIds.titleConfirm, question);
  }

  /**
   * There are three outcomes: a missing key store does nothing, an unavailable one only shows a
   * message, and otherwise the delete confirmation opens under id 7.
   */
  private void showDialogSeven() {
    if (MonaKeyStore.isMissing()) {
      // 何もしない
    } else if (MonaKeyStore.isUnavailable()) {
      String message = this.getString(ResourceIds.msgKeyStoreUnavailable);
      DialogUtils.showInfoMessage(this, message);
    } else {
      String question = this.getString(ResourceIds.msgConfirmDeleteKeyStore);
      DialogUtils.showOkCancelDialog(this, 7, this.requestCodes, 1, ResourceIds.titleConfirm, question);
    }
  }

  /**
   * Does nothing when the cookie file is absent; otherwise it asks for confirmation under dialog
   * id 6.
   */
  private void showDialogSix() {
    final String path = PostStore.getCookiesPath();
    final File file = new File(path);
    if (!file.exists()) {
      // 何もしない
    } else {
      String question = this.getString(ResourceIds.msgConfirmDeleteCookies);
      DialogUtils.showOkCancelDialog(this, 6, this.requestCodes, 1, ResourceIds.titleConfirm, question);
    }
  }

  /**
   * The group key opens its own list activity and returns early. The other keys map to a type:
   * keyNgHtml gives 0, keyNgDisplay 1, keyNgUser 2 and keyNgSubject 3. Any other key leaves the
   * type at -1 and still opens NgItemListActivity.
   */
  private void handleNgPreferenceClick(Preference preference) {
    final String key = preference.getKey();

    if (key.equals(this.getString(ResourceIds.keyNgGroup))) {
      this.startActivity(new Intent(this, NgGroupListActivity.class));
      return;
    }

    int qtype = -1;
    if (key.equals(this.getString(ResourceIds.keyNgHtml))) {
      qtype = 0;
    } else if (key.equals(this.getString(ResourceIds.keyNgDisplay))) {
      qtype = 1;
    } else if (key.equals(this.getString(ResourceIds.keyNgUser))) {
      qtype = 2;
    } else if (key.equals(this.getString(ResourceIds.keyNgSubject))) {
      qtype = 3;
    }

    final Intent intent = new Intent(this, NgItemListActivity.class);
    intent.putExtra("type", qtype);
    this.startActivity(intent);
  }

  /**
   * Returns at once unless the user confirmed. After MonaKeyStore.delete, the store is checked
   * again; only if it is now missing is the delete entry disabled and a toast shown, so a store
   * still present keeps the entry usable.
   */
  private void onClearCacheToggled(boolean checked) {
    if (!checked) {
      return;
    }

    MonaKeyStore.delete();
    if (MonaKeyStore.isMissing()) {
      findPreferenceByRes(ResourceIds.keyDeleteKeyStore).setEnabled(false);

      final String text = this.getString(ResourceIds.msgKeyStoreDeleted);
      Toast.makeText(PrefsActivity.this, text, Toast.LENGTH_LONG).show();
    }
  }

  private void onDeleteFileToggled(boolean checked) {
    if (!checked) {
      return;
    }

    final String path = PostStore.getCookiesPath();
    final File file = new File(path);
    file.delete(); // 結果取得せず
    // Existence is tested rather than the delete result, so a file that was already gone also
    // counts as deleted and disables the entry.
    if (!file.exists()) {
      findPreferenceByRes(ResourceIds.keyDeleteCookies).setEnabled(false);

      final String text = this.getString(ResourceIds.msgCookiesDeleted);
      Toast.makeText(PrefsActivity.this, text, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Built when onCreateDialog receives id 5. DataManager is cleared only on a confirmed choice,
   * and which is ignored.
   */
  private Dialog createDialogFive(int id) {
    return DialogUtils.buildChoiceDialog(this, this.requestCodes.findById(id), this.requestCodes,
        new DialogUtils.ChoiceCallback() {
          @Override
          public void onChoice(int which, boolean confirmed) {
            if (confirmed) {
              DataManager.getInstance().clear();
            }
          }
        });
  }

  /**
   * Passes the confirmation flag straight on; onClearCacheToggled returns at once when it is
   * false.
   */
  private Dialog createDialogSeven(int id) {
    return DialogUtils.buildChoiceDialog(this, this.requestCodes.findById(id), this.requestCodes,
        new DialogUtils.ChoiceCallback() {
          @Override
          public void onChoice(int which, boolean confirmed) {
            onClearCacheToggled(confirmed);
          }
        });
  }

  /**
   * Passes the confirmation flag on; onDeleteFileToggled does nothing when it is false.
   */
  private Dialog createDialogSix(int id) {
    return DialogUtils.buildChoiceDialog(this, this.requestCodes.findById(id), this.requestCodes,
        new DialogUtils.ChoiceCallback() {
          @Override
          public void onChoice(int which, boolean confirmed) {
            onDeleteFileToggled(confirmed);
          }
        });
  }

  /**
   * On a grant, the checkbox whose change checkWritePermissionChange vetoed is now checked
   * directly. An empty grantResults array, which Android delivers when the request is interrupted,
   * or a denial shows the denied message instead.
   */
  private void handlePermissionResult(int requestCode, int[] grantResults) {
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      // 許可されたら対応するチェックボックスをオンにする
      int prefId = 0;
      if (requestCode == 2) {
        prefId = ResourceIds.keyStorageWrite;
      } else if (requestCode == 3) {
        prefId = ResourceIds.keyStorageBackup;
      }
      // prefId stays 0 only for codes other than 2 and 3, which onRequestPermissionsResult never
      // sends here.
      if (prefId != 0) {
        ((CheckBoxPreference) findPreferenceByRes(prefId)).setChecked(true);
      }
      return;
    }
    DialogUtils.showInfoMessage(this, this.getString(ResourceIds.msgPermissionDenied));
  }

  /**
   * Unchecking is always allowed, and so is checking once the permission is held. Otherwise it
   * requests the permission with code 2 for the write key or code 3 for the backup key. It returns
   * false so the box stays unchecked until handlePermissionResult ticks it; any other key is
   * refused outright.
   */
  private boolean checkWritePermissionChange(Preference preference, Object newValue) {
    if (!(Boolean) newValue) {
      return true;
    }
    if (PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
      return true;
    }

    final String key = preference.getKey();
    int requestCode;
    if (key.equals(this.getString(ResourceIds.keyStorageWrite))) {
      requestCode = 2;
    } else if (key.equals(this.getString(ResourceIds.keyStorageBackup))) {
      requestCode = 3;
    } else {
      return false;
    }
    // 許可が得られるまで変更は保留する
    ActivityCompat.requestPermissions(
        this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    return false;
  }

  /**
   * The threshold is ThemeUtil.dpToPixelsRounded(this, 8). If that returns 24, then 24 passes and
   * 23 is rejected with a long toast.
   */
  private boolean validateApiLevel(int apiLevel) {
    if (apiLevel >= ThemeUtil.dpToPixelsRounded(this, 8)) {
      return true;
    }
    final String text = this.getString(ResourceIds.msgValueTooSmall);
    Toast.makeText(PrefsActivity.this, text, Toast.LENGTH_LONG).show();
    return false;
  }

  /**
   * Opens the infoLink string resource through UrlOpener.
   */
  private void showInfoMessage(Preference preference) {
    UrlOpener.openUrl(this, this.getString(ResourceIds.infoLink));
  }

  /**
   * Reads this app's own versionName from PackageManager. A NameNotFoundException is logged and
   * rethrown unchecked, which aborts onCreate.
   */
  private void updateVersionSummary2() {
    final String packageName = this.getPackageName();
    PackageInfo packageInfo;
    try {
      packageInfo = this.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      AoLog.logError(e.toString());
      throw new RuntimeException(e);
    }
    findPreferenceByRes(ResourceIds.keyVersion).setSummary(packageInfo.versionName);
  }

  /**
   * Text settings such as the account, display and tag names show their stored value verbatim as
   * the summary.
   */
  private void updateAccountNameSummary() {
    final String summary = AppSettings.getAccountName();
    Preference pref = findPreferenceByRes(ResourceIds.keyAccountName);
    pref.setSummary(summary);
  }

  private void updateDisplayNameSummary() {
    final String summary = AppSettings.getDisplayName();
    Preference pref = findPreferenceByRes(ResourceIds.keyDisplayName);
    pref.setSummary(summary);
  }

  private void updateTagNameSummary() {
    final String summary = AppSettings.getTagName();
    Preference pref = findPreferenceByRes(ResourceIds.keyTagName);
    pref.setSummary(summary);
  }

  /// BEGIN Virtual Methods

  @Override
  protected void onSpecialKeyChanged(String key) {
    // The base handling runs first. Then only the summary for the matching key is refreshed; keys
    // not listed here get no extra work.
    super.onSpecialKeyChanged(key);

    if (key.equals(getString(ResourceIds.keyAccountName))) {
      updateAccountNameSummary();
    } else if (key.equals(getString(ResourceIds.keyDisplayName))) {
      updateDisplayNameSummary();
    } else if (key.equals(getString(ResourceIds.keyTagName))) {
      updateTagNameSummary();
    } else if (key.equals(getString(ResourceIds.keyMaxThreads))) {
      updateMaxThreadsSummary();
    } else if (key.equals(getString(ResourceIds.keyPaddingSmall))) {
      updatePaddingSmallSummary();
    } else if (key.equals(getString(ResourceIds.keyIconPadding))) {
      updateIconPaddingSummary();
    } else if (key.equals(getString(ResourceIds.keyAppTitle))) {
      updateAppTitleSummary();
    } else if (key.equals(getString(ResourceIds.keyMarginPadding))) {
      updateSummaryInt();
    } else if (key.equals(getString(ResourceIds.keyTextSizeLarge))) {
      updateSummaryLabeled();
    } else if (key.equals(getString(ResourceIds.keyDefaultFolderName))) {
      updateDefaultFolderNameSummary();
    } else if (key.equals(getString(ResourceIds.keyPreviewSize))) {
      updatePreviewSizeSummary();
    } else if (key.equals(getString(ResourceIds.keyRetryCount))) {
      updateRetryCountSummary();
    } else if (key.equals(getString(ResourceIds.keyPreviewDensity))) {
      updatePreviewDensitySummary();
    } else if (key.equals(getString(ResourceIds.keyCornerRadius))) {
      updateSummaryIntSecond();
    }
  }

  @Override
  protected RetainedState createRetainedState() {
    // The object created here is what onCreate casts to PrefsState on a fresh start.
    return new PrefsState();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Ids 5 to 7 are the confirm dialogs opened by showDialogFive, showDialogSix and
    // showDialogSeven; any other id falls through to the base class.
    switch (id) {
      case 5:
        return createDialogFive(id);
      case 6:
        return createDialogSix(id);
      case 7:
        return createDialogSeven(id);
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    AoLog.logDebug("ENTERED");
    super.onCreate(savedInstanceState);

    // After a configuration change, the object returned by onRetainNonConfigurationInstance comes
    // back here. On a fresh start, getRetainedState is used instead, and the cast requires a
    // PrefsState either way.
    Object r = this.getLastNonConfigurationInstance();
    if (r == null) {
      r = this.getRetainedState();
    }
    this.retainedState2 = (PrefsState) r;

    this.setTitle(ResourceIds.titlePrefs);
    // The preferences must be loaded before any findPreferenceByRes call below.
    addPreferencesFromResource(XmlIds.prefs);

    updateVersionSummary2();
    {
      updateAccountNameSummary();
    }
    ((MyEditTextPreference) findPreferenceByRes(ResourceIds.keyPassword)).setDialogOption(true);
    {
      // The display name gets both the dialog option and input trimming; the tag name below gets
      // only trimming.
      MyEditTextPreference target =
          (MyEditTextPreference) findPreferenceByRes(ResourceIds.keyDisplayName);
      target.setDialogOption(true);
      target.setTrimInput(true);

      updateDisplayNameSummary();
    }
    {
      MyEditTextPreference target =
          (MyEditTextPreference) findPreferenceByRes(ResourceIds.keyTagName);
      target.setTrimInput(true);

      updateTagNameSummary();
    }
    {
      findPreferenceByRes(ResourceIds.keyClearData).setOnPreferenceClickListener(dialogFiveClickListener);
    }
    {
      updateMaxThreadsSummary();
    }
    {
      // Enabled only if the cookie file exists when the screen is created; onDeleteFileToggled
      // disables it after a successful delete.
      Preference pref = findPreferenceByRes(ResourceIds.keyDeleteCookies);
      String path = PostStore.getCookiesPath();
      pref.setEnabled(new File(path).exists());
      pref.setOnPreferenceClickListener(dialogSixClickListener);
    }
    {
      // Enabled only while the key store exists; onClearCacheToggled disables it once the store is
      // missing.
      Preference pref = findPreferenceByRes(ResourceIds.keyDeleteKeyStore);
      pref.setEnabled(!MonaKeyStore.isMissing());
      pref.setOnPreferenceClickListener(dialogSevenClickListener);
    }

    // Every font entry shares the inherited fontClickListener and gets its summary filled right
    // after the listener is set.
    findPreferenceByRes(ResourceIds.keyBasicFont).setOnPreferenceClickListener(this.fontClickListener);
    this.updateBasicFontSummary();
    findPreferenceByRes(ResourceIds.keyBoldFont).setOnPreferenceClickListener(this.fontClickListener);
    this.updateBoldFontSummary();
    findPreferenceByRes(ResourceIds.keyMediumFont).setOnPreferenceClickListener(this.fontClickListener);
    this.updateMediumFontSummary();
    findPreferenceByRes(ResourceIds.keySmallFont).setOnPreferenceClickListener(this.fontClickListener);
    this.updateSmallFontSummary();
    findPreferenceByRes(ResourceIds.keyLargeFont).setOnPreferenceClickListener(this.fontClickListener);
    this.updateLargeFontSummary();
    findPreferenceByRes(ResourceIds.keyCaptionFont).setOnPreferenceClickListener(this.fontClickListener);
    this.updateCaptionFontSummary();
    findPreferenceByRes(ResourceIds.keyHeadingFont).setOnPreferenceClickListener(this.fontClickListener);
    this.updateHeadingFontSummary();

    this.updatePaddingSmallSummary();

    this.updateIconPaddingSummary();

    this.updateAppTitleSummary();

    {
      MyEditTextPreference target =
          (MyEditTextPreference) findPreferenceByRes(ResourceIds.keyOptionText);
      target.setDialogOption(true);
    }
    {
      MyEditTextPreference target =
          (MyEditTextPreference) findPreferenceByRes(ResourceIds.keyMarginPadding);
      // The range 1 to 4 is enforced by the validator and also written into the dialog title. For
      // example, title T becomes "T(1", the separator, then "4)", so changing a bound means
      // editing both places.
      target.setValidator(new IntRangeValidator(1, 4));

      this.updateSummaryInt();

      target.setDialogTitle(
          target.getDialogTitle() + "(1" + getString(ResourceIds.rangeSeparator) + "4)");
    }

    {
      // All five share one listener, which branches on the key.
      findPreferenceByRes(ResourceIds.keyNgSubject).setOnPreferenceClickListener(ngItemClickListener);
      findPreferenceByRes(ResourceIds.keyNgUser).setOnPreferenceClickListener(ngItemClickListener);
      findPreferenceByRes(ResourceIds.keyNgDisplay).setOnPreferenceClickListener(ngItemClickListener);
      findPreferenceByRes(ResourceIds.keyNgGroup).setOnPreferenceClickListener(ngItemClickListener);
      findPreferenceByRes(ResourceIds.keyNgHtml).setOnPreferenceClickListener(ngItemClickListener);
    }

    {
      MyEditTextPreference target =
          (MyEditTextPreference) findPreferenceByRes(ResourceIds.keyTextSizeLarge);
      // The range 0 to 10 is enforced by the validator and repeated in the dialog title, so both
      // must change together.
      target.setValidator(new IntRangeValidator(0, 10));

      this.updateSummaryLabeled();

      target.setDialogTitle(
          target.getDialogTitle() + "(0" + getString(ResourceIds.rangeSeparator) + "10)");
    }

    {
      Preference p = findPreferenceByRes(ResourceIds.keyInfo);
      p.setOnPreferenceClickListener(infoClickListener);
    }

    this.updateDefaultFolderNameSummary();

    // The inherited updateVersionSummary runs in addition to updateVersionSummary2 above.
    this.updateVersionSummary();

    {
      findPreferenceByRes(ResourceIds.keyStorage).setOnPreferenceClickListener(storageClickListener);
    }

    {
      findPreferenceByRes(ResourceIds.keyTheme).setOnPreferenceClickListener(themeClickListener);

      this.updateFolderSummary();
    }

    {
      updatePreviewSizeSummary();
    }
    {
      MyEditTextPreference pref =
          (MyEditTextPreference) findPreferenceByRes(ResourceIds.keyRetryCount);
      // The retry count uses the listener that rejects values below the validateApiLevel
      // threshold.
      pref.setOnPreferenceChangeListener(thumbnailSizeChangeListener);

      updateRetryCountSummary();
    }
    {
      updatePreviewDensitySummary();
    }
    {
      updateSummaryIntSecond();
    }

    // Runtime permission checks apply only from Android M, so on older versions the storage
    // checkboxes change freely.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      final Preference.OnPreferenceChangeListener listener =
          new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
              return checkWritePermissionChange(preference, newValue);
            }
          };

      findPreferenceByRes(ResourceIds.keyStorageBackup).setOnPreferenceChangeListener(listener);
      findPreferenceByRes(ResourceIds.keyStorageWrite).setOnPreferenceChangeListener(listener);
    }
  }

  @Override
  protected void onDestroy() {
    // isFinishing is read before super so that the logged value reflects the state on entry.
    final boolean finishing = this.isFinishing();
    super.onDestroy();
    AoLog.logDebug("EXITING finishing=" + finishing);
  }

  @Override
  protected void onPause() {
    final boolean finishing = this.isFinishing();
    super.onPause();
    AoLog.logDebug("EXITING finishing=" + finishing);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Only codes 2 and 3 come from checkWritePermissionChange; every other code goes to the base
    // class.
    if (requestCode == 2 || requestCode == 3) {
      this.handlePermissionResult(requestCode, grantResults);
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResume() {
    AoLog.logDebug("ENTERED");
    super.onResume();
  }

  @Override
  public void finish() {
    super.finish();
    // Called after super.finish so the closing transition uses the finish animations.
    this.overridePendingTransition(AnimIds.finishEnter, AnimIds.finishExit);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Returning the same object lets onCreate pick it up through getLastNonConfigurationInstance
    // after a configuration change.
    return this.retainedState2;
  }

  /// BEGIN Internal Classes

  /**
   * ステートレスな設定画面のステートを表すクラス。
   */
  private static class PrefsState extends RetainedState {
  }
}
