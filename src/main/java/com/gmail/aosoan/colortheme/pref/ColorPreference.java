/*
 * Stores an ARGB color preference as an eight-digit lowercase hex string, paints it on a swatch in
 * the widget layout, and edits it with a ColorPickerDialog instead of the stock dialog. showDialog
 * seeds the picker with the current color. The picker's listener dismisses it, clears the field
 * and hands the choice to updateColor, which asks the change listener before persisting and
 * repainting. While the picker is open, its Bundle travels in SavedState so a restore reopens it.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import app.base.AnimIds;
import app.base.ViewIds;

public class ColorPreference extends DialogPreference {

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The theme color for this key is passed as an Integer, so onSetInitialValue takes its
		// Integer branch when nothing is persisted.
		setDefaultValue(ColorThemeManager.getColor(getKey()));
		setWidgetLayoutResource(AnimIds.color_preference_widget);
	}

	private int color;
	private View colorView;
	private ColorPickerDialog dialog;

	/**
	 * Passed to the picker on each showDialog; subclasses can override it to return true.
	 */
	protected boolean isOpaqueOnly() {
		return false;
	}

	private void updateColor(ColorPickerDialog.SelectedColor selected) {
		// A null selection, or the color already held, ends here without calling the change
		// listener or writing anything.
		if (null == selected) return;

		int color = selected.color;
		if (color == this.color) return;

		if (callChangeListener(Integer.valueOf(color))) {
			final String colorString = colorToHex(color);
			persistString(colorString);
			this.color = color;
			colorView.setBackgroundColor(color);
		}
	}

	static String colorToHex(int color) {
		int red = (color >> 16) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = (color >> 0) & 0xFF;

		StringBuilder buf = new StringBuilder(10);
		// The unsigned shift keeps alpha in 0..255 despite the sign bit, while the other channels
		// are masked. Each channel is padded to two digits, so 0x80FF0000 gives 80, ff, 00, 00 and
		// the result 80ff0000.
		int alpha = color >>> 24;
		String hex = Integer.toString(alpha, 16);
		if (hex.length() < 2) {
			buf.append('0');
		}
		buf.append(hex);
		hex = Integer.toString(red, 16);
		if (hex.length() < 2) {
			buf.append('0');
		}
		buf.append(hex);
		hex = Integer.toString(green, 16);
		if (hex.length() < 2) {
			buf.append('0');
		}
		buf.append(hex);
		hex = Integer.toString(blue, 16);
		if (hex.length() < 2) {
			buf.append('0');
		}
		buf.append(hex);

		return buf.toString();
	}
	public void setColor(int color) {
		this.color = color;
		if (null != colorView) {
			colorView.setBackgroundColor(color);
		}
	}

	@Override
	public void onActivityDestroy() {

		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// The bound layout must contain ViewIds.color_view; the swatch is repainted from the held
		// color on every bind.
		colorView = view.findViewById(ViewIds.color_view);
		colorView.setBackgroundColor(color);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {

		return a.getString(index);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The exact class check accepts only the state written while a picker was open, and
		// reopens it with its saved contents.
		if (state != null && state.getClass().equals(SavedState.class)) {
			SavedState myState = (SavedState) state;
			super.onRestoreInstanceState(myState.getSuperState());
			showDialog(myState.dialogState);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// With no picker open the plain superclass state is returned, so a restore does not reopen
		// one.
		if (null == dialog) {
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		myState.dialogState = dialog.onSaveInstanceState();
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if (!restore) {
			if (defaultValue instanceof Integer) {
				color = ((Integer) defaultValue).intValue();
			} else {
				// Parsing as long lets hex above 7fffffff, such as 80ff0000, fit; the cast then
				// folds it back into the same 32 bits as a negative int.
				color = (int) Long.parseLong(defaultValue.toString(), 16);
			}
		} else {
			String restoreValue = getPersistedString(null);
			if (restoreValue != null) {
				color = (int) Long.parseLong(restoreValue, 16);
			} else {
				color = ColorThemeManager.getColor(getKey());
			}
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		Context context = getContext();
		CharSequence title = getDialogTitle();
		ColorPickerDialog.OnColorSelectedListener listener =
				new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(ColorPickerDialog.SelectedColor selected) {
				// The dialog is dismissed and the field cleared before updateColor runs, so a
				// later onSaveInstanceState sees no open picker.
				getDialog(ColorPreference.this).dismiss();
				setDialog(ColorPreference.this, null);
				callUpdateColor(ColorPreference.this, selected);
			}
		};
		dialog = new ColorPickerDialog(
				context, title, isOpaqueOnly(), color, listener);
		if (null != state) {
			dialog.onRestoreInstanceState(state);
		}
		dialog.show();
	}

	static ColorPickerDialog getDialog(ColorPreference dp) {

		return dp.dialog;
	}

	static void setDialog(ColorPreference dp, ColorPickerDialog d) {

		dp.dialog = d;
	}

	static void callUpdateColor(
			ColorPreference dp, ColorPickerDialog.SelectedColor selected) {

		dp.updateColor(selected);
	}

	static class SavedState extends Preference.BaseSavedState {

		Bundle dialogState;

		public SavedState(Parcel source) {
			super(source);
			dialogState = source.readBundle();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The Bundle follows the superclass data, the same order the Parcel constructor reads
			// it back.
			super.writeToParcel(dest, flags);
			dest.writeBundle(dialogState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
