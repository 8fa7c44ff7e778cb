/*
 * A dialog that edits one integer, prefilled in decimal, and reports the outcome to a
 * ValueCallback together with the request code. OK is enabled only while the text field is
 * non-empty, and pressing it reports the parsed decimal value. The cancel button and cancelling
 * the dialog both report -1.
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

import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.ViewIds;
import app.dialog.BaseDialog;

/**
 * 数値を入力するダイアログです。<br>
 */
class ColorValueDialog extends BaseDialog
{
	/**
	 * newValue is -1 when the dialog was cancelled.
	 */
	interface ValueCallback {
		void onValueSet(int requestCode, int newValue);
	}
	
	private EditText valueInput;
	private Button okButton;
	
	private final int initialValue;
	private final ValueCallback callback;
	
	/**
	 * Back-key or outside-touch cancellation takes the same -1 path as the cancel button.
	 */
	private final DialogInterface.OnCancelListener cancelListener =
		new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			ColorValueDialog.this.notifyCancel();
		}
	};
	
	/**
	 * The OK state is checked again after every edit.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			updateOkButton();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {}
	};
	
	private final View.OnClickListener clickListener =
			new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == ViewIds.okButton)
				ColorValueDialog.this.notifySubmit();
			else if(id == ViewIds.cancelButton)
				ColorValueDialog.this.notifyCancel();
		}
	};
	
	ColorValueDialog(Context context, int requestCode,
			ValueCallback callback, int initialValue)
	{
		super(context, requestCode);
		
		this.callback = callback;
		this.initialValue = initialValue;
	}
	
	/**
	 * Nothing is reported when no callback was given.
	 */
	private void notifyCancel() {
		if(callback != null)
			callback.onValueSet(requestCode, -1);
	}
	
	private void notifySubmit() {
		// Input is parsed as decimal. The OK button is enabled only for non-empty text; text
		// that isn't a number is ignored.
		int value;
		try {
			value = Integer.parseInt(valueInput.getText().toString());
		} catch(NumberFormatException e) {
			return;
		}
		
		if(callback != null)
			callback.onValueSet(requestCode, value);
	}
	
	private void updateOkButton() {
		boolean enabled = (valueInput.getText().length() != 0);
		
		okButton.setEnabled(enabled);
	}

	@Override
	protected int getLayoutResId() {
		return AnimIds.colorValueDialog;
	}
	
	@Override
	protected void setupWindow() {
		super.setupWindow();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setOnCancelListener(cancelListener);
		setTitle(ResourceIds.colorValueDialogTitle);
		
		//フィールド参照を取得する
		valueInput = (EditText) findViewById(ViewIds.valueInput);
		
		// The starting value is shown in decimal, with the cursor placed at its end.
		String value = Integer.toString(initialValue);
		
		valueInput.setText(value);
		valueInput.setSelection(valueInput.getText().length());
		// The watcher is added after setText so that the first text change doesn't call
		// updateOkButton while okButton is still null.
		valueInput.addTextChangedListener(textWatcher);

		okButton = (Button) findViewById(ViewIds.okButton);
		okButton.setOnClickListener(clickListener);
		// Sets the first enabled state here, because the watcher hasn't fired yet.
		updateOkButton();
		
		Button cancelButton = (Button) findViewById(ViewIds.cancelButton);
		cancelButton.setOnClickListener(clickListener);
	}
}
