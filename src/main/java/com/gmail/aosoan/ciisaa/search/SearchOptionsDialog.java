/*
 * A dialog with three check boxes (case, width, regex) edits the search options held in a
 * SearchState. onCreate fills the boxes from the model's current options. OK builds a new
 * SearchOptions from the boxes, writes it to the model, then reports canceled=false to the
 * DismissListener. The cancel button and a dialog cancel report canceled=true and leave the model
 * alone. The help button opens an HtmlDialog; its state is nested in this dialog's saved state, so
 * a recreated dialog reopens help, and onStop closes it.
 */
package com.gmail.aosoan.ciisaa.search;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.ViewIds;

import app.dialog.BaseDialog;
import app.dialog.HtmlDialog;

import search.SearchOptions;
import search.SearchState;

/**
 * 検索オプションダイアログ。
 */
class SearchOptionsDialog extends BaseDialog {
    /**
     * Keys are prefixed with the simple class name, so the help key becomes
     * "SearchOptionsDialog.helpDlgBundle" inside the shared saved-state Bundle.
     */
    private static final String keyPrefix = SearchOptionsDialog.class.getSimpleName() + ".";
    private static final String helpBundleKey = keyPrefix + "helpDlgBundle";

    private final SearchState searchModel;
    private final DismissListener listener;
    private CheckBox caseSensitiveBox;
    private CheckBox widthSensitiveBox;
    private CheckBox regexBox;

    /**
     * Non-null only while help is showing; the help result listener and onStop set it back to
     * null. onSaveInstanceState treats non-null as "help is open".
     */
    private HtmlDialog helpDialog;

    /**
     * Registered in onCreate, so a back-key or outside-touch cancel takes the same path as the
     * cancel button and the listener sees canceled=true.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            onCancelled();
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // One listener serves all three buttons, so the view id picks the action; any other id
            // is ignored.
            final int id = v.getId();
            if (id == ViewIds.okButton) {
                onConfirmed();
            } else if (id == ViewIds.cancelButton) {
                onCancelled();
            } else if (id == ViewIds.helpButton) {
                // A null bundle opens help fresh, with no restored scroll or page state.
                showHelp(null);
            }
        }
    };

    /**
     * The requestCode is handed back so the owner can remove the managed dialog; canceled is false
     * only after the options were written to the model.
     */
    interface DismissListener {
        void onDismiss(int requestCode, boolean canceled);
    }

    SearchOptionsDialog(final Context context, int requestCode, final SearchState searchModel, final DismissListener listener) {
        super(context, requestCode);
        this.searchModel = searchModel;
        this.listener = listener;
    }
    
    /**
     * キャンセルされた場合。
     */
    private void onCancelled()
    {
    	// Nothing here dismisses the dialog itself; closing is left to the listener, which in
    	// SearchView calls removeDialog. With a null listener a cancel-button press does nothing
    	// visible.
    	if (listener != null) {
    		listener.onDismiss(this.requestCode, true);
    	}
    }
    
    /**
     * ダイアログの変更事項を確定する。
     */
    private void onConfirmed()
    {
        // 検索モデルのデータを更新する。
        SearchOptions options = new SearchOptions(
        		caseSensitiveBox.isChecked(),
        		widthSensitiveBox.isChecked(),
        		regexBox.isChecked()
        		);
        // The model is updated before the listener runs, so a listener that saves the session
        // stores the new options.
        searchModel.setOptions(options);
        
    	if (listener != null) {
    		listener.onDismiss(this.requestCode, false);
    	}
    }

    
    // ヘルプダイアログを表示する。
    private void showHelp(Bundle helpDlgBundle)
    {
        // Dismissing and clearing the field together stops onSaveInstanceState from saving a help
        // dialog that is already closed.
        HtmlDialog.ResultListener resultListener = new HtmlDialog.ResultListener() {
            @Override
            public void onResult(int requestCode)
            {
                helpDialog.dismiss();
                helpDialog = null;
            }
        };

        helpDialog = new HtmlDialog(getContext(), 0, resultListener, "help/searchAndNG_index.html", false);

        // Restored state is applied before show so the help opens where it was left.
        if (helpDlgBundle != null) {
            helpDialog.onRestoreInstanceState(helpDlgBundle);
        }

        helpDialog.show();
    }
    
    
    
    @Override
    protected int getLayoutResId()
    {
        return AnimIds.searchOptionsDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setOnCancelListener(cancelListener);

        setTitle(ResourceIds.searchOptionsTitle);


        // Options are read once here; the boxes show the model as it was when this dialog was
        // created, which is why the owner removes the dialog after each dismiss.
        SearchOptions options = searchModel.getOptions();

        // ケース一致のオプション。
        caseSensitiveBox = (CheckBox)this.findViewById(ViewIds.caseSensitiveCheck);
        caseSensitiveBox.setChecked(options.isCaseSensitive());

        // 全角半角別のオプション。
        widthSensitiveBox = (CheckBox)this.findViewById(ViewIds.widthSensitiveCheck);
        widthSensitiveBox.setChecked(options.isWidthSensitive());

        // 正規表現を使用するオプション。
        regexBox = (CheckBox)this.findViewById(ViewIds.regexCheck);
        regexBox.setChecked(options.isRegex());


        Button okButton = (Button)this.findViewById(ViewIds.okButton);
        okButton.setOnClickListener(clickListener);

        Button cancelButton = (Button)this.findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(clickListener);

        Button helpButton = (Button)this.findViewById(ViewIds.helpButton);
        helpButton.setOnClickListener(clickListener);
    }
    
    
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // getBundle yields null when help was not open at save time, and then help stays closed.
        Bundle helpDlgBundle = savedInstanceState.getBundle(helpBundleKey);
        if (helpDlgBundle != null) showHelp(helpDlgBundle);
    }

    
    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedState = super.onSaveInstanceState();

        // Help state is stored only while the help dialog exists, which makes the key's presence
        // the signal for onRestoreInstanceState.
        if (helpDialog != null) {
            Bundle helpDlgBundle = helpDialog.onSaveInstanceState();
            savedState.putBundle(helpBundleKey, helpDlgBundle);
        }

        return savedState;
    }


    @Override
    protected void onStop() {
        super.onStop();

        // ダイアログが停止されるときにヘルプダイアログを閉じる。
        if (helpDialog != null) {
            // Closes help when this dialog stops, so it is not left showing on its own; the field
            // is cleared to keep later saves from referencing it.
            helpDialog.dismiss();
            helpDialog = null;
        }
    }
}
