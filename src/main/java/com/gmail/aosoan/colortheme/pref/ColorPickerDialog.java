/*
 * Lets the user pick an ARGB color with four 0–255 channel fields, each flanked by buttons that
 * move it by 1 or to a neighbouring multiple of 16. Every edit goes through one text watcher,
 * which clamps the value, refills empty fields with "0", and repaints the preview swatch and the
 * hex label. OK parses the four fields into a packed color and hands it to the listener; Cancel,
 * or cancelling the dialog, hands it null. In opaque-only mode the alpha row is hidden and fixed
 * at 255, and the hex label drops its alpha digits.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.R;

import app.dialog.BaseDialog;

class ColorPickerDialog extends BaseDialog
{
	/**
	 * Carries the packed ARGB int chosen on OK; on cancel the listener receives null instead of an
	 * instance, so a null check tells the two apart.
	 */
	static class SelectedColor
	{
		final int color;

		SelectedColor(int color)
		{
			this.color = color;
		}
	}

	interface OnColorSelectedListener
	{
		void onColorSelected(SelectedColor color);
	}

	private final CharSequence title;
	private final boolean opaqueOnly;
	private final int initialColor;
	private final OnColorSelectedListener resultListener;
	private TextView hexText;
	private Button okButton;
	private View colorView;
	private EditText redEdit;
	private EditText greenEdit;
	private EditText blueEdit;
	private EditText alphaEdit;

	/**
	 * Routes a dialog cancel through the same null result as the Cancel button.
	 */
	private final OnCancelListener cancelListener = new OnCancelListener()
	{
		public void onCancel(DialogInterface dialogInterface)
		{
			dispatchCancel();
		}
	};

	ColorPickerDialog(Context context, CharSequence title, boolean opaqueOnly, int initialColor, OnColorSelectedListener resultListener)
	{
		super(context, 0);

		this.title = title;
		this.opaqueOnly = opaqueOnly;
		// Forced opaque here so the swatch, the fields and the hex text all start from alpha 255
		// when the alpha row is going to be hidden.
		if (opaqueOnly) {
			this.initialColor = makeOpaque(initialColor);
		} else {
			this.initialColor = initialColor;
		}
		this.resultListener = resultListener;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.color_picker;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setOnCancelListener(cancelListener);

		setTitle(title);

		colorView = findViewById(R.id.colorView);
		colorView.setBackgroundColor(initialColor);
		// The arithmetic shift keeps the sign bit, so the 0xff mask is what keeps each channel in
		// 0..255; e.g. 0x80FF0000 gives alpha 128 and red 255.
		int alphaInt = (initialColor >> 24) & 0xff;
		int redInt = (initialColor >> 16) & 0xff;
		int greenInt = (initialColor >> 8) & 0xff;
		int blueInt = (initialColor >> 0) & 0xff;

		hexText = (TextView) findViewById(R.id.hexText);
		updateHexText(redInt, greenInt, blueInt, alphaInt);

		Button decReButton = (Button) findViewById(R.id.decRedButton);
		decReButton.setOnClickListener(clickListener);
		Button decReStepButton = (Button) findViewById(R.id.decRedStepButton);
		decReStepButton.setOnClickListener(clickListener);
		redEdit = (EditText) findViewById(R.id.redEdit);
		// Text is set before the watcher is attached, so setup does not run the watcher, which
		// reads okButton and all four fields that are not looked up yet.
		redEdit.setText(Integer.toString(redInt));
		redEdit.addTextChangedListener(textWatcher);
		Button incReStepButton = (Button) findViewById(R.id.incRedStepButton);
		incReStepButton.setOnClickListener(clickListener);
		Button incReButton = (Button) findViewById(R.id.incRedButton);
		incReButton.setOnClickListener(clickListener);

		Button decGrButton = (Button) findViewById(R.id.decGreenButton);
		decGrButton.setOnClickListener(clickListener);
		Button decGrStepButton = (Button) findViewById(R.id.decGreenStepButton);
		decGrStepButton.setOnClickListener(clickListener);
		greenEdit = (EditText) findViewById(R.id.greenEdit);
		greenEdit.setText(Integer.toString(greenInt));
		greenEdit.addTextChangedListener(textWatcher);
		Button incGrStepButton = (Button) findViewById(R.id.incGreenStepButton);
		incGrStepButton.setOnClickListener(clickListener);
		Button incGrButton = (Button) findViewById(R.id.incGreenButton);
		incGrButton.setOnClickListener(clickListener);

		Button decBlButton = (Button) findViewById(R.id.decBlueButton);
		decBlButton.setOnClickListener(clickListener);
		Button decBlStepButton = (Button) findViewById(R.id.decBlueStepButton);
		decBlStepButton.setOnClickListener(clickListener);
		blueEdit = (EditText) findViewById(R.id.blueEdit);
		blueEdit.setText(Integer.toString(blueInt));
		blueEdit.addTextChangedListener(textWatcher);
		Button incBlStepButton = (Button) findViewById(R.id.incBlueStepButton);
		incBlStepButton.setOnClickListener(clickListener);
		Button incBlButton = (Button) findViewById(R.id.incBlueButton);
		incBlButton.setOnClickListener(clickListener);

		Button decAlButton = (Button) findViewById(R.id.decAlphaButton);
		Button decAlStepButton = (Button) findViewById(R.id.decAlphaStepButton);
		alphaEdit = (EditText) findViewById(R.id.alphaEdit);
		Button incAlStepButton = (Button) findViewById(R.id.incAlphaStepButton);
		Button incAlButton = (Button) findViewById(R.id.incAlphaButton);
		if (opaqueOnly) {
			TextView alphaText = (TextView) findViewById(R.id.alphaText);
			alphaText.setVisibility(View.GONE);

			decAlButton.setVisibility(View.GONE);
			decAlStepButton.setVisibility(View.GONE);
			alphaEdit.setVisibility(View.GONE);
			// The hidden alpha field holds "255" with no watcher and no button listeners, so the
			// watcher and dispatchResult read full opacity from it.
			alphaEdit.setText("255");
			incAlStepButton.setVisibility(View.GONE);
			incAlButton.setVisibility(View.GONE);
		} else {
			decAlButton.setOnClickListener(clickListener);
			decAlStepButton.setOnClickListener(clickListener);
			alphaEdit.setText(Integer.toString(alphaInt));
			alphaEdit.addTextChangedListener(textWatcher);
			incAlStepButton.setOnClickListener(clickListener);
			incAlButton.setOnClickListener(clickListener);
		}

		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(clickListener);

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(clickListener);

		redEdit.requestFocus();

	}

	/**
	 * Shared by every channel field; it cannot tell which field changed, so it re-reads all four
	 * each time.
	 */
	private final TextWatcher textWatcher = new TextWatcher()
	{
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
		{
		}

		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
		{
		}

		public void afterTextChanged(Editable text)
		{
			String str = text.toString();
			// An empty field disables OK because dispatchResult parses every field; any non-empty
			// edit enables it again.
			if (str.length() == 0) {
				okButton.setEnabled(false);
			} else {
				okButton.setEnabled(true);

				// Replacing the text re-enters this watcher with "255", and that nested call does
				// the preview update, so this branch does nothing more; typing 300 ends as 255.
				if ((Integer.parseInt(str)) > 255) {
					text.replace(0, text.length(), "255");
				} else {
					// 他のEditTextといっしょに空になっている可能性はある
					String valueStr = redEdit.getText().toString();
					// Putting "0" into an empty field re-enters the watcher for that field, and
					// the nested call finishes the update, hence the return.
					if (valueStr.length() == 0) {
						redEdit.setText("0");
						return;
					}
					int red = Integer.parseInt(valueStr);

					valueStr = greenEdit.getText().toString();
					if (valueStr.length() == 0) {
						greenEdit.setText("0");
						return;
					}
					int green = Integer.parseInt(valueStr);

					valueStr = blueEdit.getText().toString();
					if (valueStr.length() == 0) {
						blueEdit.setText("0");
						return;
					}
					int blue = Integer.parseInt(valueStr);

					valueStr = alphaEdit.getText().toString();
					if (valueStr.length() == 0) {
						alphaEdit.setText("0");
						return;
					}
					int alpha = Integer.parseInt(valueStr);

					updateColorPreview(alpha, red, green, blue);

					updateHexText(red, green, blue, alpha);
				}
			}
		}
	};

	/**
	 * Sets the swatch to the packed color; expects the channels to be within 0..255 already.
	 */
	private void updateColorPreview(int alpha, int red, int green, int blue)
	{
		int color = packColor(alpha, red, green, blue);
		colorView.setBackgroundColor(color);
	}

	/**
	 * Builds "#RRGGBB" in lowercase hex, plus "AA" after blue when alpha is editable, padding
	 * single digits with a leading zero; red 255, green 10, blue 128, alpha 255 gives "#ff0a80ff",
	 * or "#ff0a80" when opaque-only. Note the argument order puts alpha last, unlike the other
	 * helpers.
	 */
	private void updateHexText(int red, int green, int blue, int alpha)
	{
		StringBuilder builder = new StringBuilder(10); // "#01234567"
		builder.append('#');
		String str = Integer.toString(red, 16);
		if (str.length() < 2) {
			builder.append('0'); // padding
		}
		builder.append(str);
		str = Integer.toString(green, 16);
		if (str.length() < 2) {
			builder.append('0'); // padding
		}
		builder.append(str);
		str = Integer.toString(blue, 16);
		if (str.length() < 2) {
			builder.append('0'); // padding
		}
		builder.append(str);
		if (!opaqueOnly) {
			str = Integer.toString(alpha, 16);
			if (str.length() < 2) {
				builder.append('0'); // padding
			}
			builder.append(str);
		}
		String colorStr = builder.toString();
		hexText.setText(colorStr);
	}

	/**
	 * Alpha goes in the top byte, so alpha 255 makes the result negative, as Android color ints
	 * are; a channel above 255 would spill into the next byte, so callers keep them in range.
	 */
	private int packColor(int alpha, int red, int green, int blue)
	{
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	/**
	 * The unsigned shift reads alpha directly as 0..255; any alpha other than 255 is replaced by
	 * 0xff while RGB is kept, e.g. 0x80123456 becomes 0xff123456.
	 */
	private int makeOpaque(int color)
	{
		int alpha = color >>> 24;
		if (alpha == 255) {
			return color;
		}
		return (color & 0xffffff) | 0xff000000;
	}

	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			onButtonClick(view);
		}
	};

	/**
	 * Per channel, the outer pair of buttons jumps to the next multiple of 16 below or above and
	 * the inner Step pair moves by 1. Every change lands through setClampedValue, whose setText
	 * fires the watcher that repaints the preview.
	 */
	private void onButtonClick(View view)
	{
		int id = view.getId();
		if (id == R.id.decRedButton) {
			decrementStep(redEdit);
		} else if (id == R.id.decRedStepButton) {
			stepValue(redEdit, -1);
		} else if (id == R.id.incRedStepButton) {
			stepValue(redEdit, 1);
		} else if (id == R.id.incRedButton) {
			incrementStep(redEdit);
		} else if (id == R.id.decGreenButton) {
			decrementStep(greenEdit);
		} else if (id == R.id.decGreenStepButton) {
			stepValue(greenEdit, -1);
		} else if (id == R.id.incGreenStepButton) {
			stepValue(greenEdit, 1);
		} else if (id == R.id.incGreenButton) {
			incrementStep(greenEdit);
		} else if (id == R.id.decBlueButton) {
			decrementStep(blueEdit);
		} else if (id == R.id.decBlueStepButton) {
			stepValue(blueEdit, -1);
		} else if (id == R.id.incBlueStepButton) {
			stepValue(blueEdit, 1);
		} else if (id == R.id.incBlueButton) {
			incrementStep(blueEdit);
		} else if (id == R.id.decAlphaButton) {
			decrementStep(alphaEdit);
		} else if (id == R.id.decAlphaStepButton) {
			stepValue(alphaEdit, -1);
		} else if (id == R.id.incAlphaStepButton) {
			stepValue(alphaEdit, 1);
		} else if (id == R.id.incAlphaButton) {
			incrementStep(alphaEdit);
		} else if (id == R.id.okButton) {
			dispatchResult();
		} else if (id == R.id.cancelButton) {
			dispatchCancel();
		}

		// move focus to the field of the adjusted channel unless the button keeps it
		if (id == R.id.decRedButton || id == R.id.decRedStepButton || id == R.id.incRedStepButton || id == R.id.incRedButton) {
			if (!redEdit.hasFocus() && !view.hasFocus()) {
				redEdit.requestFocus();
			}
		} else if (id == R.id.decGreenButton || id == R.id.decGreenStepButton || id == R.id.incGreenStepButton || id == R.id.incGreenButton) {
			if (!greenEdit.hasFocus() && !view.hasFocus()) {
				greenEdit.requestFocus();
			}
		} else if (id == R.id.decBlueButton || id == R.id.decBlueStepButton || id == R.id.incBlueStepButton || id == R.id.incBlueButton) {
			if (!blueEdit.hasFocus() && !view.hasFocus()) {
				blueEdit.requestFocus();
			}
		} else if (id == R.id.decAlphaButton || id == R.id.decAlphaStepButton || id == R.id.incAlphaStepButton || id == R.id.incAlphaButton) {
			if (!alphaEdit.hasFocus() && !view.hasFocus()) {
				alphaEdit.requestFocus();
			}
		}
	}

	/**
	 * Reports cancellation as a null selection; with no listener nothing happens.
	 */
	private void dispatchCancel()
	{
		if (resultListener != null) {
			resultListener.onColorSelected(null);
		}
	}

	/**
	 * The watcher keeps each field within 0..255 before this runs; in opaque-only mode alpha comes
	 * from the hidden field fixed at 255.
	 */
	private void dispatchResult()
	{
		int red = Integer.parseInt(redEdit.getText().toString());
		int green = Integer.parseInt(greenEdit.getText().toString());
		int blue = Integer.parseInt(blueEdit.getText().toString());
		int alpha = Integer.parseInt(alphaEdit.getText().toString());

		int color = packColor(alpha, red, green, blue);
		SelectedColor selected = new SelectedColor(color);
		if (resultListener != null) {
			resultListener.onColorSelected(selected);
		}
	}

	/**
	 * Clamps to 0..255 before writing; the setText fires the watcher, and the cursor is moved to
	 * the end so further typing appends.
	 */
	private void setClampedValue(EditText editText, int value)
	{
		if (value < 0) {
			value = 0;
		} else if (value > 255) {
			value = 255;
		}
		editText.setText(Integer.toString(value));
		editText.setSelection(editText.getText().length());
	}

	/**
	 * An empty field counts as 0, so stepping down from empty gives -1, which clamps to 0.
	 */
	private void stepValue(EditText editText, int step)
	{
		String valueStr = editText.getText().toString();
		int value;
		if (valueStr.length() > 0) {
			value = Integer.parseInt(valueStr);
		} else {
			value = 0;
		}
		value += step;
		setClampedValue(editText, value);
	}

	/**
	 * Moves to the next multiple of 16 strictly above the value: 37 gives 2+1, so 48; 48 gives 64;
	 * 250 gives 256, clamped to 255.
	 */
	private void incrementStep(EditText editText)
	{
		String valueStr = editText.getText().toString();
		int value;
		if (valueStr.length() > 0) {
			value = Integer.parseInt(valueStr);
		} else {
			value = 0;
		}
		value = value / 16;
		value += 1;
		value *= 16;
		setClampedValue(editText, value);
	}

	/**
	 * Moves to the next multiple of 16 strictly below the value; adding 16 and subtracting 1
	 * before dividing makes an exact multiple drop a full 16. 37 gives 52/16 = 3, minus 1, so 32;
	 * 48 gives 63/16 = 3, so 32; 0 gives 15/16 = 0, so -16, clamped to 0.
	 */
	private void decrementStep(EditText editText)
	{
		String valueStr = editText.getText().toString();
		int value;
		if (valueStr.length() > 0) {
			value = Integer.parseInt(valueStr);
		} else {
			value = 0;
		}
		value += 16;
		value = (value - 1) / 16;
		value -= 1;
		value *= 16;
		setClampedValue(editText, value);
	}
}
