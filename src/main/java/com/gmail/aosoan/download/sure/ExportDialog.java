/*
 * A checklist dialog whose export button is enabled only while at least one item is checked.
 * Pressing the button hands the checked items and the request code to the result listener. Each
 * check change goes through setChecked, which re-evaluates the button. onCreate evaluates it once
 * after binding the button, so the button's first state matches params.checks.
 */
package com.gmail.aosoan.download.sure;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.dialog.CheckListDialog;
import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.ViewIds;

import java.util.List;

/**
 * チェックした項目をコールバックに渡すダイアログ <br>
 */
class ExportDialog extends CheckListDialog {
    private Button exportButton;

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Only the export button's id starts an export, so other clicks routed here do
            // nothing.
            if (v.getId() == ViewIds.export_button) {
                onExportClicked(ExportDialog.this);
            }
        }
    };

    static void onExportClicked(ExportDialog dialog) {
        dialog.exportItems();
    }

    private void exportItems() {
        List<String> items = getCheckedItems();
        // The request code goes with the items so the caller can tell which dialog produced this
        // result.
        resultListener.onResult(requestCode, items);
    }

    // 一つでもチェックされていればボタンを有効にする
    private void updateButtonState() {
        boolean[] checkedObj = params.checks;
        boolean checked = false;
        for (boolean checkFlag : checkedObj) {
            if (checkFlag) {
                checked = true;
                break;
            }
        }
        exportButton.setEnabled(checked);
    }

    @Override
    protected int getLayoutResId() {
        return AnimIds.export_dialog;
    }

    @Override
    protected void setChecked(int position, boolean value) {
        super.setChecked(position, value);
        // Runs after the superclass records the change, so updateButtonState reads the new value
        // from params.checks.
        updateButtonState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exportButton = (Button) findViewById(ViewIds.export_button);
        exportButton.setOnClickListener(buttonClickListener);
        // Must come after the findViewById assignment, because updateButtonState dereferences
        // exportButton.
        updateButtonState();
    }

    ExportDialog(Context context, int requestCode, CheckCallback listener, List dataList) {
        super(context, requestCode, listener, null, context.getString(ResourceIds.export_title), dataList);
    }
}
