/*
 * Puts a single-line text field and a fixed-size button in a horizontal row. The button opens a
 * SimpleListDialog over the current item list, and choosing an entry copies its text into the
 * field. The item list, the edit text's view id and the open dialog's state travel through a
 * SavedState parcel, so a dialog that was showing is reopened after a restore. showItemDialog must
 * run before applySelection, because applySelection dismisses the dialog that showItemDialog
 * stored.
 */
package com.gmail.aosoan.ciisaa.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

import app.dialog.SimpleListDialog;

import app.helpers.ThemeUtil;
import app.helpers.ViewHelper;

/** EditText with a dropdown list button, allowing
	you to select a pre-defined value, or enter
	a user-defined value. */
public class ComboBox extends LinearLayout {

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    private EditText editText;
    private Button dropButton;

    /**
     * Untyped list whose entries must be Strings: applySelection casts them, and SavedState writes
     * the list as a string list.
     */
    private ArrayList items = new ArrayList();
    private SimpleListDialog dialog;

    private void setUp(Context context){
        editText = new AppCompatEditText(context);
        editText.setId(ViewHelper.generateViewId());

        dropButton = new AppCompatButton(context);
        dropButton.setId(ViewHelper.generateViewId());

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // 48 dp as pixels, e.g. 96 px at density 2.
        int minimumHeight = ThemeUtil.dpToPixelsRounded(context, 48);

        editText.setMinHeight(minimumHeight);

        editText.setHorizontallyScrolling(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setMaxLines(1);

        // Zero width with weight 1 lets the text field take all the width the button leaves.
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.0F;
        // The negative right margin pulls the button 4 dp over the field's right edge.
        layoutParams.setMargins(0, 0, ThemeUtil.dpToPixelsRounded(context, -4), 0);
        addView(editText, layoutParams);

        dropButton.setText("\u25BC");

        int dropButtonWidth = ThemeUtil.dpToPixelsRounded(context, 48);
        int dropButtonHeight = ThemeUtil.dpToPixelsRounded(context, 48);

        layoutParams = new LayoutParams(dropButtonWidth, dropButtonHeight);
        addView(dropButton, layoutParams);

        dropButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view){
                // A null bundle opens a fresh dialog rather than restoring an earlier one.
                showDialogFromSelection(ComboBox.this, null);
            }
        });
    }

    static void showDialogFromSelection(ComboBox comboBox, Bundle bundle){
        comboBox.showItemDialog(bundle);
    }

    public Button getDropButton(){
        return dropButton;
    }

    public EditText getEditText(){
        return editText;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable){
        // Only a state of exactly this SavedState class is unpacked; anything else, including
        // null, goes straight to the base class.
        if(parcelable != null &&
           parcelable.getClass().equals(SavedState.class)){
            SavedState savedState = (SavedState)parcelable;
            // Children restore their own state after this method, so the edit text is looked up
            // under the id it had when saved, not the freshly generated one.
            editText.setId(SavedState.getSelectedIndex(savedState));
            super.onRestoreInstanceState(savedState.getSuperState());
            // The restored list replaces the current one and feeds later dialogs.
            items = SavedState.getItems(savedState);
            if(SavedState.getDialogState(savedState) != null){
                showItemDialog(SavedState.getDialogState(savedState));
            }
            return;
        }
        super.onRestoreInstanceState(parcelable);
    }

    @Override
    public Parcelable onSaveInstanceState(){
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);
        SavedState.setSelectedIndex(savedState, editText.getId());
        SavedState.setItems(savedState, items);
        // Dialog state is saved only while a dialog is open, so a restore reopens a dialog only in
        // that case.
        if(dialog != null){
            SavedState.setDialogState(savedState, dialog.onSaveInstanceState());
        }
        return savedState;
    }

    static void selectItem(ComboBox comboBox, int index){
        comboBox.applySelection(index);
    }

    private void applySelection(int index){
        // The dialog is dismissed and forgotten even when no item was chosen.
        dialog.dismiss();
        dialog = null;
        // A negative index means nothing was picked, so the text stays as it is.
        if(index < 0)
            return;
        String value = (String)items.get(index);
        editText.setText(value);
        // Puts the cursor after the last character, e.g. at index 5 for "apple".
        editText.setSelection(value.length());
    }

    private void showItemDialog(Bundle bundle){
        SimpleListDialog.ItemCallback tutte = new SimpleListDialog.ItemCallback(){
            @Override
            public void onSelected(int requestId, int itemIndex, SimpleListDialog.SimpleListState listState){
                selectItem(ComboBox.this, itemIndex);
            }
        };
        SimpleListDialog.SimpleListState listState = new SimpleListDialog.SimpleListState(items);
        SimpleListDialog listDialog = new SimpleListDialog(getContext(), 0, tutte, listState, null);
        // A saved bundle is applied before show(), so the dialog reopens in its earlier state.
        if(bundle != null){
            listDialog.onRestoreInstanceState(bundle);
        }
        dialog = listDialog;
        listDialog.show();
	}

    public void setOnItemSelectedListener(OnItemSelectedListener listener){

    }

    public void setItemList(ArrayList<String> itemList){
        // Null empties the current list in place; otherwise the caller's list itself is stored,
        // not a copy.
        if(itemList == null)
            items.clear();
        else
            items = itemList;
    }

    public static interface OnItemSelectedListener {

    }

    /**
     * Holds the edit text id, the items and an optional dialog bundle. The static accessors let
     * ComboBox read and write its private fields.
     */
    private static class SavedState extends View.BaseSavedState {

        private int selectedIndex;
        private ArrayList items = new ArrayList();
        private Bundle dialogState;

        static int getSelectedIndex(SavedState savedState){
            return savedState.selectedIndex;
        }

        static ArrayList getItems(SavedState savedState){
            return savedState.items;
        }

        static Bundle getDialogState(SavedState savedState){
            return savedState.dialogState;
        }

        static void setSelectedIndex(SavedState savedState, int selectedIndex){
            savedState.selectedIndex = selectedIndex;
        }

        static void setItems(SavedState savedState, ArrayList items){
            savedState.items = items;
        }

        static void setDialogState(SavedState savedState, Bundle dialogState){
            savedState.dialogState = dialogState;
        }

        public SavedState(Parcel parcel){
            super(parcel);
            // Reads follow the order in which writeToParcel writes: int, string list, bundle.
            // Changing one order without the other misreads the parcel.
            selectedIndex = parcel.readInt();
            parcel.readStringList(items);
            dialogState = parcel.readBundle();
        }

        public SavedState(Parcelable superState){
             super(superState);
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags){
            super.writeToParcel(parcel, flags);
            parcel.writeInt(selectedIndex);
            parcel.writeStringList(items);
            parcel.writeBundle(dialogState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>(){
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

}
