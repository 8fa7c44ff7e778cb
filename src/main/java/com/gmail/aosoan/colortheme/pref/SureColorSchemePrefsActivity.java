/*
 * Settings screen for the color scheme. It loads its preferences from XML and wires the storage
 * and theme entries to the inherited click listeners. A state object is reused from the last
 * non-configuration instance when one exists, or else taken from getRetainedState, and it is
 * handed back on each configuration change.
 */
package com.gmail.aosoan.colortheme.pref;

import android.os.Bundle;

import com.gmail.aosoan.util.AoLog;

import app.base.ResourceIds;
import app.base.XmlIds;

public class SureColorSchemePrefsActivity extends BasePrefsActivity {
  private ColorSchemeState retainedState;

  @Override
  protected RetainedState createRetainedState() {
    return new ColorSchemeState();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    AoLog.logDebug("ENTERED");
    super.onCreate(savedInstanceState);

    // On a fresh start, the state comes from getRetainedState, and the cast requires a
    // ColorSchemeState.
    Object r = this.getLastNonConfigurationInstance();
    if (r == null) {
      r = this.getRetainedState();
    }
    this.retainedState = (ColorSchemeState) r;

    this.setTitle(ResourceIds.titleColorScheme);
    addPreferencesFromResource(XmlIds.colorSchemePrefs);
    {
      findPreferenceByRes(ResourceIds.keyStorage).setOnPreferenceClickListener(storageClickListener);
    }
    {
      findPreferenceByRes(ResourceIds.keyTheme).setOnPreferenceClickListener(themeClickListener);

      // Fills the folder summary once, after the theme listener is attached.
      this.updateFolderSummary();
    }
  }

  @Override
  protected void onDestroy() {
    // Read before super so that the log shows the finishing flag as it was on entry.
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
   * ステートレスな配色プリファレンスのステートを表すクラス。
   */
  private static class ColorSchemeState extends RetainedState {
  }
}
