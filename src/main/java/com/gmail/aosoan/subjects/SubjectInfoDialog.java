/*
 * Shows a subject's title and URL in read-only, selectable text fields, inside a dialog that
 * survives recreation by saving its details into the instance-state Bundle. The copy button puts
 * both strings on the clipboard. The open button passes the selected part of the title to the
 * activity's NG-word dialog. Both buttons and cancelling end by calling ResultCallback.onResult
 * with the request code, so the owner alone decides how the dialog is dismissed.
 */
package com.gmail.aosoan.subjects;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.ViewIds;
import app.dialog.BaseDialog;
import app.helpers.ClipboardUtil;

import com.gmail.aosoan.ciisaa.ui.widget.MyEditText;

class SubjectInfoDialog extends BaseDialog {
    private static final String namePrefix 
    		= SubjectInfoDialog.class.getSimpleName() + ".";
    private final SubjectsActivity activity;
    private MyEditText textField;
    private Button copyButton;
    private final ResultCallback callback;
    private SubjectDetails details;
    private final DialogInterface.OnCancelListener cancelListener 
    		= new DialogInterface.OnCancelListener() {
        // Cancelling reports through the callback just like a button click.
        @Override
        public void onCancel(DialogInterface dialog) {
            closeDialog();
        }
    };
    private final MyEditText.SelectionChangedListener selectionListener 
    		= new MyEditText
    		.SelectionChangedListener() {
        @Override
        public void onChanged() {
            // Each selection change in the title field re-evaluates whether the button stored as
            // copyButton is enabled.
            updateCopyButton();
        }
    };
    private final View.OnClickListener clickListener 
    		= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Only the two known buttons lead to closeDialog; clicks from any other view return
            // without closing.
            if (id == ViewIds.D4) {
                copyToClipboard();
            } else if (id == ViewIds.E4) {
                openWithSelection();
            } else {
                return;
            }
            closeDialog();
        }
    };
    
    interface ResultCallback {
        void onResult(int requestCode);
    }
    
    static class SubjectDetails {
        /**
         * Example: the log prefix "SubjectInfoDialog." gives keys such as
         * "SubjectInfoDialog.SubjectDetails.sureTitle".
         */
        private final static String prefix 
        		= getLogPrefix() 
        		+ SubjectDetails.class.getSimpleName() 
        		+ ".";
        private final static String 
        		titleKey = prefix + "sureTitle";
        private final static String 
        		urlKey = prefix + "sureUrl";
        
        String title;
        String url;
        
        SubjectDetails(String title, String url) {
            this.title = title;
            this.url = url;
        }
        
        /**
         * Used by createDetails when the dialog is recreated without details; the fields stay null
         * until restoreState fills them.
         */
        private SubjectDetails() {
        }
        
        /**
         * A key missing from the Bundle leaves the matching field null.
         */
        void restoreState(Bundle inState) {
            title = inState.getString(titleKey);
            url = inState.getString(urlKey);
        }
        
        void saveState(Bundle outState) {
            outState.putString(titleKey, title);
            outState.putString(urlKey, url);
        }
    }
    
    SubjectInfoDialog(SubjectsActivity activity,
    		int requestCode, 
    		ResultCallback callback, 
    		SubjectDetails details) {
    	super(activity, requestCode);
        this.activity = activity;
        this.callback = callback;
        this.details = details;
    }
    
    private void copyToClipboard() {
        StringBuilder sb = new StringBuilder();
        // The clipboard text is the title, a newline and then the URL.
        sb.append(details.title);
        sb.append("\n");
        sb.append(details.url);
        String text = sb.toString();
        ClipboardUtil.copyText(getContext(), text);
    }
    
    private void closeDialog() {
        // The dialog never dismisses itself; the owner reacts to the request code.
        callback.onResult(requestCode);
    }
    
    private void updateCopyButton() {
        copyButton.setEnabled(textField.hasSelection());
    }
    
    private void makeReadOnly(EditText text) {
        // The key listener and input type are removed so the text cannot be edited, but selection
        // stays on so the user can still select and copy.
        text.setKeyListener(null);
        text.setRawInputType(InputType.TYPE_NULL);
        text.setTextIsSelectable(true);
    }
    
    private void openWithSelection() {
    	MyEditText field = textField;
        int beg = field.getSelectionStart();
        int end = field.getSelectionEnd();
        // An empty selection opens nothing, but the click listener still closes the dialog
        // afterwards.
        if (beg == end) {
            return;
        }
        // A selection made backwards is swapped, so start 8 and end 3 yield the characters from 3
        // to 8.
        if (beg >= end) {
			int temp = beg;
			beg = end;
			end = temp;
		}
        Editable s = field.getText();
        CharSequence sel = s.subSequence(beg, end);
        String title = getContext().getString(ResourceIds.a8);
        String keywords = sel.toString();
        activity.showNgWordDialog(title, keywords);
    }

    static String getLogPrefix() {
        return namePrefix;
    }
     
    @Override
    protected int getLayoutResId() {
        return AnimIds.U;
    }
    
    /**
     * Subclasses can override this to supply their own details object.
     */
    protected SubjectDetails createDetails() {
        return new SubjectDetails();
    }
    
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The details are created and restored before any field is filled, so a recreated dialog
        // shows the saved title and URL.
        if (details == null) {
            details = createDetails();
        }
        if (savedState != null) {
            details.restoreState(savedState);
        }
        setOnCancelListener(cancelListener);
        setTitle(ResourceIds.f0);
        MyEditText title = (MyEditText)findViewById(
        		ViewIds.F4);
        title.setText(details.title);
        makeReadOnly(title);
        title.setOnSelectionChangedListener(
        		selectionListener);
        registerForContextMenu(title);
        // textField is the title field; openWithSelection and updateCopyButton read its selection.
        textField = title;
        EditText url = (EditText)findViewById(
        		ViewIds.G4);
        url.setText(details.url);
        makeReadOnly(url);
        registerForContextMenu(url);
        Button copyButtonView = (Button)findViewById(
        		ViewIds.D4);
        copyButtonView.setOnClickListener(
        		clickListener);
        Button openButtonView = (Button)findViewById(
        		ViewIds.E4);
        // The open button starts disabled and is enabled only while the title field has a
        // selection.
        openButtonView.setEnabled(false);
        openButtonView.setOnClickListener(clickListener);
        // The button stored as copyButton is this open button, so updateCopyButton toggles it.
        copyButton = openButtonView;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, 
    		View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Both the title and the URL field use this menu, since both are registered for context
        // menus.
        menu.setHeaderTitle(ResourceIds.d8);
        menu.removeItem(android.R.id.switchInputMethod);
        menu.removeItem(android.R.id.addToDictionary);
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // The details are added to the same Bundle that onCreate receives back as savedState.
        details.saveState(state);
        return state;
    }
}
