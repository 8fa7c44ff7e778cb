/*
 * Text-input dialog that applies an input type, an optional maximum length and an optional
 * validator, all taken from objects passed in at construction.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;

import app.dialog.TextInputDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class FilteredEditTextDialog extends TextInputDialog {

    private final MyEditTextPreference.TextConstraints inputConfig;
    private final MyEditTextPreference.TextValidator inputValidator;

    FilteredEditTextDialog(Context context, OnInputResultListener listener,
                           InputState initialState, String inputKey,
                           MyEditTextPreference.TextConstraints constraints,
                           MyEditTextPreference.TextValidator validator) {
        super(context, 0, listener, initialState, inputKey, null);
        inputConfig = constraints;
        inputValidator = validator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputField.setInputType(inputConfig.inputType);
        // Runs after the base onCreate so the base setup happens first; a maxLength of zero or
        // less means no length limit.
        if (inputConfig.maxLength <= 0) {
            return;
        }
        // Existing filters are copied into a growable list (Arrays.asList is fixed-size) and the
        // length filter is appended, so the filters already on the field keep working.
        List filterList = new ArrayList(Arrays.asList(inputField.getFilters()));
        InputFilter keepLengthFilter = new InputFilter.LengthFilter(inputConfig.maxLength);
        filterList.add(keepLengthFilter);
        InputFilter[] filters = (InputFilter[]) filterList.toArray(new InputFilter[0]);
        inputField.setFilters(filters);
    }

    @Override
    protected boolean isInputValid(String input) {
        // The base check runs first and the validator can only narrow it; without a validator,
        // whatever the base accepts passes.
        if (!super.isInputValid(input)) {
            return false;
        }
        MyEditTextPreference.TextValidator validator = inputValidator;
        if (validator != null) {
            return validator.isValid(input);
        }
        return true;
    }
}
