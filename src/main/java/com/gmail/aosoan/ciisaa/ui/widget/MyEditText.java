/*
 * Extends an edit text so that each selection or cursor change is reported to one optional
 * listener after the base class has handled it.
 */
package com.gmail.aosoan.ciisaa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** EditText with a selection changed listener. */
public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context, AttributeSet attributes){
        super(context, attributes);
    }
    private SelectionChangedListener selectionListener;

    @Override
    protected void onSelectionChanged(int selectionStart, int selectionEnd){
        super.onSelectionChanged(selectionStart, selectionEnd);
        // TextView can report selection changes while its own constructor runs, before any
        // listener exists, so the null check matters then too.
        if(selectionListener != null){
            selectionListener.onChanged();
        }
    }

    public void setOnSelectionChangedListener(SelectionChangedListener selectionListener){
        this.selectionListener = selectionListener;
    }

    /** Callback interface which gets called when the
        selection changes. */
    public static interface SelectionChangedListener {
        public void onChanged();
    }

}
