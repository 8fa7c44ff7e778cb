/*
 * Text preference that reads android:inputType and android:maxLength from its attributes and edits
 * its value in a FilteredEditTextDialog instead of the stock dialog. Each showDialog picks a
 * validator and applies the allow-empty option stored earlier. The validator is the one given to
 * setValidator, or otherwise a default chosen from the input type. The dialog's listener dismisses
 * it, clears the field and passes the result to updateText. persistString trims stored text when
 * trimming is on, and an open dialog's Bundle is saved in SavedState and reopened on restore.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;

import app.dialog.TextInputDialog;

public class MyEditTextPreference extends EditTextPreference {

	interface TextValidator {
		boolean isValid(String s);
	}

	static class TextConstraints {

		final int inputType;
		/**
		 * Zero when the attribute is absent.
		 */
		final int maxLength;

		TextConstraints(int inputType, int maxLength) {
			this.inputType = inputType;
			this.maxLength = maxLength;
		}
	}

	private static final TextValidator nonNegativeValidator = new TextValidator() {

		@Override
		public boolean isValid(String s) {
			// Starting at -1 makes anything Integer.parseInt rejects fail, such as empty text,
			// letters or values beyond int range. By this rule 0 and 12 pass while -3 fails.
			int n = -1;
			try {
				n = Integer.parseInt(s);
			} catch (NumberFormatException err) {
			}
			return (0 <= n);
		}
	};

	private final TextConstraints constraints;
	private FilteredEditTextDialog dialog;
	private boolean dialogOption;
	private TextValidator validator;
	private boolean trimInput;

	public MyEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		int inputType = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android",
				"inputType",
				InputType.TYPE_CLASS_TEXT);
		int maxLength = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android",
				"maxLength", 0);
		constraints = new TextConstraints(inputType, maxLength);
	}

	private TextValidator createDefaultValidator(TextConstraints constraints) {
		// Compares the whole inputType, so a number type carrying flags, such as TYPE_CLASS_NUMBER
		// with TYPE_NUMBER_FLAG_SIGNED, gets no default validator.
		if (constraints.inputType == InputType.TYPE_CLASS_NUMBER) {
			return MyEditTextPreference.nonNegativeValidator;
		}
		return null;
	}

	private TextValidator resolveValidator(TextConstraints constraints) {
		TextValidator ret;
		// A validator set through setValidator always takes precedence over the default.
		if (null != validator) {
			ret = validator;
		} else {
			ret = createDefaultValidator(constraints);
		}
		return ret;
	}

	/**
	 * Read only when showDialog builds a dialog, so a change does not reach a dialog already open;
	 * the same holds for setValidator.
	 */
	void setDialogOption(boolean allowEmpty) {
		dialogOption = allowEmpty;
	}

	void setValidator(TextValidator validator) {
		this.validator = validator;
	}

	void setTrimInput(boolean trimInput) {
		this.trimInput = trimInput;
	}

	@Override
	public void onActivityDestroy() {

		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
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
		if (null == dialog) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.dialogState = dialog.onSaveInstanceState();
		return myState;
	}

	@Override
	protected boolean persistString(String value) {

		// Trimming happens at persist time, so it applies to each value passed here, not only to
		// dialog results.
		if (trimInput) {
			value = value.trim();
		}
		return super.persistString(value);
	}

	@Override
	protected void showDialog(Bundle state) {
		Context context = getContext();
		String text = getText();
		// A preference with no stored text opens with an empty input rather than null.
		if (null == text) text = "";
		TextInputDialog.InputState state2 = new TextInputDialog.InputState(text);
		String title = getDialogTitle().toString();
		TextInputDialog.OnInputResultListener listener =
				new TextInputDialog.OnInputResultListener() {
			@Override
			public void onResult(int result, String input, String savedTextString) {
				// The dialog is dismissed and the field cleared before the text is applied, so a
				// later onSaveInstanceState sees no open dialog.
				getDialog(MyEditTextPreference.this).dismiss();
				setDialog(MyEditTextPreference.this, null);
				callUpdateText(MyEditTextPreference.this, input, savedTextString);
			}
		};
		TextValidator validator = resolveValidator(constraints);
		dialog = new FilteredEditTextDialog(context, listener, state2, title, constraints, validator);
		dialog.setAllowEmpty(dialogOption);
		if (null != state) {
			dialog.onRestoreInstanceState(state);
		}
		dialog.show();
	}

	private void updateText(String input, String savedTextString) {
		// A null saved text, or one equal to the input passed in, leaves the stored value
		// untouched.
		if (null == savedTextString) return;
		if (input.equals(savedTextString)) return;
		// As in EditTextPreference, a change listener may refuse the value.
		if (!callChangeListener(savedTextString)) return;
		setText(savedTextString);
	}


	static FilteredEditTextDialog getDialog(MyEditTextPreference dp) {

		return dp.dialog;
	}

	static void callUpdateText(
			MyEditTextPreference dp, String input, String newText) {

		dp.updateText(input, newText);
	}

	static void setDialog(MyEditTextPreference dp, FilteredEditTextDialog d) {

		dp.dialog = d;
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
