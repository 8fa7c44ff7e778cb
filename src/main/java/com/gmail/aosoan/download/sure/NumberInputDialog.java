/*
 * A text input dialog that uses the input_title and input_label resources. It switches its input
 * field to numeric input once the base onCreate has run.
 */
package com.gmail.aosoan.download.sure;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;

import app.dialog.TextInputDialog;
import app.base.ResourceIds;

class NumberInputDialog extends TextInputDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    NumberInputDialog(Activity context,
            int requestCode,
            OnInputResultListener listener,
            InputState inputState) {
        super(context, requestCode, listener, inputState,
                ResourceIds.input_title, ResourceIds.input_label);
    }

}
