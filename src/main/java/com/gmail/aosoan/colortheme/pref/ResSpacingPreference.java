/*
 * Edit-text preference whose default value, set in the constructor, is
 * AppSettings.getDefaultDensity() turned into a decimal string.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.util.AttributeSet;

/**
 * レス間隔のプリファレンス定義クラス。
 */
public class ResSpacingPreference extends MyEditTextPreference {
  public ResSpacingPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.setDefaultValue(Integer.toString(AppSettings.getDefaultDensity()));
  }
}
