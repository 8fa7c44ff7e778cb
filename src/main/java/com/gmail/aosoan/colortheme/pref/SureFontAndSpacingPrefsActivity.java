/*
 * Settings screen for fonts and spacing. It loads its XML preferences, attaches the inherited
 * fontClickListener to the basic, caption and heading font entries, and fills each of their
 * summaries, followed by the version summary. Its state object follows the same retain-and-restore
 * pattern as the other preference activities, reusing the last non-configuration instance when
 * present.
 */
package com.gmail.aosoan.colortheme.pref;

import android.os.Bundle;

import com.gmail.aosoan.util.AoLog;

import app.base.ResourceIds;
import app.base.XmlIds;

public class SureFontAndSpacingPrefsActivity extends BasePrefsActivity {
  private FontSpacingState retainedState;

  @Override
  protected RetainedState createRetainedState() {
    return new FontSpacingState();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    AoLog.logDebug("ENTERED");
    super.onCreate(savedInstanceState);

    // The state falls back to getRetainedState on a fresh start; the cast requires a
    // FontSpacingState.
    Object r = this.getLastNonConfigurationInstance();
    if (r == null) {
      r = this.getRetainedState();
    }
    this.retainedState = (FontSpacingState) r;

    setTitle(ResourceIds.titleFontAndSpacing);
    addPreferencesFromResource(XmlIds.fontAndSpacingPrefs);
    // Each font entry's listener is set first and its summary filled right after.
    findPreferenceByRes(ResourceIds.keyBasicFont).setOnPreferenceClickListener(this.fontClickListener);
    this.updateBasicFontSummary();
    findPreferenceByRes(ResourceIds.keyCaptionFont).setOnPreferenceClickListener(this.fontClickListener);
    this.updateCaptionFontSummary();
    findPreferenceByRes(ResourceIds.keyHeadingFont).setOnPreferenceClickListener(this.fontClickListener);
    this.updateHeadingFontSummary();
    this.updateVersionSummary();
  }

  @Override
  protected void onDestroy() {
    // The finishing flag is captured before super so that the log reflects it on entry.
    final boolean finishing = this.isFinishing();
    super.onDestroy();
    AoLog.logDebug("EXITING finishing=" + finishing);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return this.retainedState;
  }

  /// BEGIN Internal Classes

  /**
   * ステートレスなフォントと余白プリファレンスのステートを表すクラス。
   */
  private static class FontSpacingState extends RetainedState {
  }
}
