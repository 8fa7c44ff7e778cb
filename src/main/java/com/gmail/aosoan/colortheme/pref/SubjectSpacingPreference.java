/*
 * Edit-text preference whose default value, set in its constructor, is
 * AppSettings.getDefaultSize() turned into a decimal string.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.util.AttributeSet;

/**
 * スレッドタイトル間隔のプリファレンス定義クラス。
 */
public class SubjectSpacingPreference extends MyEditTextPreference {
  public SubjectSpacingPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.setDefaultValue(Integer.toString(AppSettings.getDefaultSize()));
  }
}
