/*
 * Check-list dialog that offers the subject and member items sharing a parent with one chosen
 * node. The user checks some of them and either confirms with OK, which reports no folder, or
 * presses New. New opens a nested SimpleListDialog of folder names, and picking a name reports the
 * checked items with that name. Every path reports through OnFolderPickedListener.onSelected, and
 * a cancel reports null items and a null name. The selected index and folder names are kept in
 * FolderPickerState. The nested dialog's state is saved under its own bundle key, and the nested
 * dialog is reopened on restore.
 */
package com.gmail.aosoan.ciisaa.favorites;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ViewIds;
import app.dialog.CheckListAdapter;
import app.dialog.CheckListDialog;
import app.dialog.SimpleListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * お気に入りスレ／コンテンツの分類フォルダ選択ダイアログ
 */
class FolderPickerDialog extends CheckListDialog {
    /**
     * Prefix for the bundle keys of this dialog and of FolderPickerState, so they stay apart from
     * keys set by the base class.
     */
    private static final String tagPrefix = FolderPickerDialog.class.getSimpleName() + ".";

    private static final String folderNameListDlgBundleKey = tagPrefix + "folderNameListDlgBundle";

    interface OnFolderPickedListener {
        /**
         * @param selectedItems 選択項目一覧
         * @param selectedFolderName 選択されたフォルダ名
         */
        void onSelected(int requestCode, List selectedItems, String selectedFolderName);
    }

    private final OnFolderPickedListener listener;

    // ツリー項目ノード一覧
    private final List folders;

    private Button newButton;
    private Button okButton;

    private SimpleListDialog folderDialog;

    /**
     * FolderDrawer is the list of nodes that FolderPickerState.selectedIndex indexes into.
     */
    FolderPickerDialog(Context context, int themeResId,
                       OnFolderPickedListener listener, FolderPickerState state,
                       List FolderDrawer) {
        super(context, themeResId, null, state, context.getString(ResourceIds.folderPickerTitle), null);
        this.listener = listener;
        this.folders = FolderDrawer;
    }

    static String getTagPrefix() {
        return tagPrefix;
    }

    // ------------------------------------------------------------
    // ボタンコールバック関数

    static void onOkClicked(FolderPickerDialog dialog) {
        dialog.confirm();
    }

    static void onFolderChosen(FolderPickerDialog dialog, int which) {
        dialog.finishChoice(which);
    }

    static void onNewClicked(FolderPickerDialog dialog) {
        dialog.openNewFolderDialog();
    }

    // ------------------------------------------------------------
    // カスタマイズ

    static class FolderPickerState extends CheckListParams {

        private static final String keyPrefix2 = getTagPrefix() + FolderPickerState.class.getSimpleName() + ".";
        private static final String selPosKey = keyPrefix2 + "initSelPos";
        private static final String folderListKey = keyPrefix2 + "folderNameList";

        /**
         * Index of the node in the folders list whose siblings are offered as rows.
         */
        int selectedIndex;
        /**
         * Names shown in the nested list, indexed by the nested dialog's which value. A list from
         * RootFolder.getFolderNames fits here: index 0 is the root's name, and
         * RootFolder.findFolder maps that name back to the root.
         */
        ArrayList folderNames;

        FolderPickerState(int selectedIndex, ArrayList folderNames) {
            this.selectedIndex = selectedIndex;
            this.folderNames = folderNames;
        }

        /**
         * Empty instance for createParams; its fields are filled later by restoreState.
         */
        private FolderPickerState() {}

        @Override
        public void restoreState(Bundle bundle) {
            super.restoreState(bundle);

            selectedIndex = bundle.getInt(selPosKey);
            folderNames = bundle.getStringArrayList(folderListKey);
        }

        @Override
        public void saveState(Bundle bundle) {
            super.saveState(bundle);

            bundle.putInt(selPosKey, selectedIndex);
            bundle.putStringArrayList(folderListKey, folderNames);
        }
    }

    private FolderPickerState getPickerState() {
        return (FolderPickerState) params;
    }

    // フォルダ指定なしでチェック項目を通知する
    private void confirm() {
        List checkedItems = getCheckedItems();
        listener.onSelected(requestCode, checkedItems, null);
    }

    // フォルダ一覧から一つが選択された状態
    private void finishChoice(int which) {
        // The nested dialog is closed and released before anything else, so a later save stores no
        // nested state for it.
        folderDialog.dismiss();
        folderDialog = null;

        // A negative which means the list was left without a pick, so nothing is reported and this
        // dialog stays open.
        if (which < 0) {
            // 戻る
            return;
        }

        // 選択されたフォルダ名
        String folderName = (String) getPickerState().folderNames.get(which);

        List checkedItems = getCheckedItems();

        listener.onSelected(requestCode, checkedItems, folderName);
    }

    // ------------------------------------------------------------
    // フォルダ名一覧ダイアログ処理

    private void openNewFolderDialog() {
        showFolderNameDialog(null);
    }

    // フォルダ名一覧ダイアログ
    private void showFolderNameDialog(Bundle state) {
        SimpleListDialog.ItemCallback callback = new SimpleListDialog.ItemCallback() {
            @Override
            public void onSelected(int requestCode, int which, SimpleListDialog.SimpleListState listState) {
                FolderPickerDialog.onFolderChosen(FolderPickerDialog.this, which);
            }
        };

        FolderPickerState params = getPickerState();
        // The nested list is rebuilt from the current folder names each time it opens.
        SimpleListDialog.SimpleListState listState = new SimpleListDialog.SimpleListState(params.folderNames);
        Context context = getContext();
        String title = context.getString(ResourceIds.folderListTitle);
        SimpleListDialog dialog = new SimpleListDialog(context, 0, callback, listState, title);
        // When a saved nested state is given, it is applied before show so the reopened list comes
        // back as it was.
        if (state != null)
            dialog.onRestoreInstanceState(state);
        folderDialog = dialog;
        dialog.show();
    }

    // ------------------------------------------------------------
    // CheckListDialog 定義処理

    /**
     * チェックされた項目があるときだけボタンを有効にする
     */
    private void updateButtons() {
        // New and OK are enabled only when at least one row is checked. For example, checks
        // {false, true, false} enables both, and all false disables both.
        boolean hasChecked = false;

        boolean[] checks = params.checks;
        int n = checks.length;
        for (int i = 0; i < n; i ++)
            if (checks[i]) {
                hasChecked = true;
                break;
            }

        newButton.setEnabled(hasChecked);
        okButton.setEnabled(hasChecked);
    }

    @Override
    protected int getLayoutResId() {
        return LayoutIds.folderPickerDialog;
    }

    @Override
    protected CheckListAdapter createAdapter() {
        FolderPickerState state = getPickerState();
        // The chosen node must have a parent, because its parent's children are what get listed.
        FavoriteNode node = (FavoriteNode) folders.get(state.selectedIndex);
        List children = new ArrayList();
        FolderNode parent = node.getParent();
        int n = parent.size();
        for (int i = 0; i < n; i ++) {
            node = parent.getChild(i);
            // Folders among the siblings are left out. For example, siblings [folder, subject,
            // member] give two rows, whose positions match the indexes in state.checks.
            if (node.kind == FavoriteNode.KIND_SUBJECT ||
                    node.kind == FavoriteNode.KIND_MEMBER)
                children.add(node);
        }
        return new FolderListAdapter(getContext(), children, state.checks);
    }

    @Override
    protected CheckListParams createParams() {
        return new FolderPickerState();
    }

    // ------------------------------------------------------------

    @Override
    protected void onDialogCancelled(DialogInterface dialog) {
        listener.onSelected(requestCode, null, null);
    }

    @Override
    protected void setChecked(int pos, boolean isChecked) {
        // The buttons are refreshed after each check change, which needs onCreate to have set both
        // button fields.
        super.setChecked(pos, isChecked);
        updateButtons();
    }

    // ------------------------------------------------------------
    // ライフサイクル・メソッド

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        newButton = (Button) findViewById(ViewIds.pickerNewButton);
        newButton.setOnClickListener(clickListener);

        okButton = (Button) findViewById(ViewIds.pickerOkButton);
        okButton.setOnClickListener(clickListener);

        updateButtons();
    }

    // ------------------------------------------------------------
    // インスタンス永続化

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        /**
         * フォルダ名ダイアログを復旧
         */
        Bundle folder_dlg_state = state.getBundle(folderNameListDlgBundleKey);
        // A nested bundle exists only if the folder list was open at save time, and only then is
        // the list reopened.
        if (folder_dlg_state != null)
            showFolderNameDialog(folder_dlg_state);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();

        /**
         * フォルダ名一覧ダイアログの状態を保存
         */
        if (folderDialog != null) {
            Bundle folderDialogState = folderDialog.onSaveInstanceState();
            bundle.putBundle(folderNameListDlgBundleKey, folderDialogState);
        }

        return bundle;
    }

    @Override
    protected void onStop() {
        super.onStop();

        /**
         * フォルダ名ダイアログを閉じて参照を null にする
         */
        if (folderDialog != null) {
            // Closing the nested dialog here keeps it from outliving this one and clears the
            // reference that onSaveInstanceState tests.
            folderDialog.dismiss();
            folderDialog = null;
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == ViewIds.pickerOkButton) FolderPickerDialog.onOkClicked(FolderPickerDialog.this);
            else if (id == ViewIds.pickerNewButton) FolderPickerDialog.onNewClicked(FolderPickerDialog.this);
        }
    };

    /**
     * Shows each node's own icon, so subjects and members keep their kind-specific and
     * flag-specific images.
     */
    private static class FolderListAdapter extends CheckListAdapter {
        FolderListAdapter(Context context, List items, boolean[] checks) {
            super(context, items, checks);
        }

        @Override
        protected void bindIcon(ImageView view, int position) {
            FavoriteNode node = (FavoriteNode) getItem(position);
            view.setImageResource(node.getIcon());
        }
    }
}
