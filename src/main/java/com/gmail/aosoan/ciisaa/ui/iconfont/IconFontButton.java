/*
 * Applies a custom typeface to a button. The constructor reads a font resource id from the styled
 * attributes and, when one is set, passes it to loadTypeface, which fetches the typeface through
 * TypefaceCache.
 */
package com.gmail.aosoan.ciisaa.ui.iconfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.base.ArrayIds2;

import app.helpers.TypefaceCache;

public class IconFontButton extends AppCompatButton {

    public IconFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
		readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ArrayIds2.attributes);
        try {
            // A default of 0 marks the attribute as absent, so the button keeps its inherited
            // typeface.
            int fontResourceId = typedArray.getResourceId(ArrayIds2.fontResourceAttr, 0);
			if(fontResourceId != 0){
            	loadTypeface(context, fontResourceId);
			}
        } finally {
            typedArray.recycle();
        }
    }
	
	/** Set up the font icon view with the given font resource */
    public boolean loadTypeface(Context context, int fontResourceId) {
        Typeface typeface = TypefaceCache.loadTypeface(context, fontResourceId);
        // A null result leaves the current typeface untouched and reports false.
        if (typeface == null)
            return false;
        setTypeface(typeface);
        return true;
    }

}
