/*
 * Dialog that edits a ViewState with two radio choices and two checkboxes, then reports back
 * through SelectionCallback with its request code. onCreate fills the controls from the given
 * settings. OK builds a new ViewState from the controls, while the Cancel button, back or any
 * other cancel passes null. The dependent checkbox is enabled only while the second choice is
 * checked, and it is hidden when allowSecondOption is false.
 */
package com.gmail.aosoan.subjects;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ViewIds;
import app.dialog.BaseDialog;

class SubjectOptionsDialog extends BaseDialog {

	private final ViewState settings;
	private final boolean allowSecondOption;
	private final SelectionCallback resultListener;

	private RadioButton firstChoice;
	private RadioButton secondChoice;
	private CheckBox topCheckBox;
	private CheckBox dependentCheckBox;

	/**
	 * Covers cancels not made with the button, so the callback receives null for those too.
	 */
	private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			handleCancel(SubjectOptionsDialog.this);
		}
	};

	/**
	 * Attached only to the second choice, because the dependent checkbox follows that button's
	 * state alone.
	 */
	private final CompoundButton.OnCheckedChangeListener choiceChangedListener =
			new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			handleChoiceChanged(SubjectOptionsDialog.this);
		}
	};

	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == ViewIds.ok_button) {
				handleConfirm(SubjectOptionsDialog.this);
			} else if (id == ViewIds.cancel_button) {
				handleCancel(SubjectOptionsDialog.this);
			}
		}
	};

	SubjectOptionsDialog(
			Context context,
			int requestCode,
			SelectionCallback resultListener,
			ViewState settings,
			boolean allowSecondOption) {
		super(context, requestCode);
		this.resultListener = resultListener;
		this.settings = settings;
		this.allowSecondOption = allowSecondOption;
	}

	/**
	 * Overrides
	 */

	@Override
	protected int getLayoutResId() {
		return LayoutIds.subject_options_dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setOnCancelListener(cancelListener);
		setTitle(ResourceIds.subject_options_title);

		firstChoice = (RadioButton) findViewById(ViewIds.first_choice);
		secondChoice = (RadioButton) findViewById(ViewIds.second_choice);

		// Only position 1 checks the first choice; 0 or any other value checks the second.
		int position = settings.getPosition();
		final RadioButton selected =
				(position != 0 && position == 1) ?
						firstChoice : secondChoice;
		selected.setChecked(true);
		// The listener is attached after the initial check, so setup does not fire it;
		// refreshSecondCheckBox at the end applies the initial enabled state instead.
		secondChoice.setOnCheckedChangeListener(choiceChangedListener);

		topCheckBox = (CheckBox) findViewById(ViewIds.top_check);
		topCheckBox.setChecked(settings.isStarred());

		dependentCheckBox = (CheckBox) findViewById(ViewIds.dependent_check);
		dependentCheckBox.setChecked(settings.isHidden());
		// A hidden box keeps its initial value, which dispatchConfirm still returns.
		if (!allowSecondOption) {
			dependentCheckBox.setVisibility(View.GONE);
		}

		Button confirmButton = (Button) findViewById(ViewIds.ok_button);
		confirmButton.setOnClickListener(buttonClickListener);

		Button cancelButton = (Button) findViewById(ViewIds.cancel_button);
		cancelButton.setOnClickListener(buttonClickListener);

		refreshSecondCheckBox();
	}

	/**
	 * Helpers
	 */

	private void dispatchCancel() {
		resultListener.onSelected(requestCode, null);
	}

	/**
	 * The first choice maps to 1 and anything else to 0, so a starting position of 2 comes back as
	 * 0 after OK. The dependent flag is read even when its box is hidden.
	 */
	private void dispatchConfirm() {
		int position;

		if (firstChoice.isChecked()) {
			position = 1;
		} else {
			secondChoice.isChecked();
			position = 0;
		}

		boolean isTop = topCheckBox.isChecked();
		boolean isDependent = dependentCheckBox.isChecked();

		ViewState resultSettings =
				new ViewState(position, isTop, isDependent);
		resultListener.onSelected(requestCode, resultSettings);
	}

	private void refreshSecondCheckBox() {
		boolean enabled = secondChoice.isChecked();
		dependentCheckBox.setEnabled(enabled);
	}

	/**
	 * Static entry points the anonymous listeners use to reach the dialog's private handlers.
	 */
	static void handleCancel(SubjectOptionsDialog dialog) {
		dialog.dispatchCancel();
	}

	static void handleConfirm(SubjectOptionsDialog dialog) {
		dialog.dispatchConfirm();
	}

	static void handleChoiceChanged(SubjectOptionsDialog dialog) {
		dialog.refreshSecondCheckBox();
	}

	/**
	 * Inner classes
	 */

	interface SelectionCallback {
		void onSelected(int requestCode, ViewState result);
	}
}
