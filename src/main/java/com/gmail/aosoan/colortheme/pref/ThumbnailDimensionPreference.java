/*
 * Edit-text preference whose default value, set in its constructor, is
 * AppSettings.getThumbnailDimension() turned into a decimal string.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.util.AttributeSet;

/**
 * サムネイルサイズのプリファレンス定義クラス。
 */
public class ThumbnailDimensionPreference extends MyEditTextPreference {
  public ThumbnailDimensionPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.setDefaultValue(Integer.toString(AppSettings.getThumbnailDimension()));
  }
}
