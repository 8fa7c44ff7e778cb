/*
 * Dialog that shows one post read-only and lets the user copy it. The constructor takes the post
 * as a PostData. onCreate falls back to createPostData when none was given, overwrites the fields
 * from a saved Bundle if one is present, and fills the name, date, ID, BE and body fields. The
 * anonymous listener fields route clicks, body selection changes and cancellation through the
 * static helpers to private instance methods. Copy all puts a formatted post on the clipboard,
 * copy selection passes the selected body text to the activity's showTextDialog, and both buttons
 * and cancel end by reporting the request code to the action listener.
 */
package com.gmail.aosoan.download.sure;

import com.gmail.aosoan.ciisaa.R;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gmail.aosoan.ciisaa.ui.widget.MyEditText;

import app.dialog.BaseDialog;
import app.helpers.ClipboardUtil;

/**
 * 書き込みの内容を表示するダイアログです。
 */
class PostDialog extends BaseDialog {
    /**
     * Class-name prefix, such as PostDialog., that PostData uses to build its Bundle keys.
     */
    private static final String logPrefix =
        PostDialog.class.getSimpleName() + ".";

    /**
     * 動作通知インターフェイスです。
     */
    interface ResActionListener {
        /**
         * Receives the request code given to the constructor; copying and cancelling both produce
         * this same call, so the arguments do not tell the listener which one happened.
         */
        void onAction(int requestCode);
    }

    /**
     * 親アクティビティ
     */
    private final SureActivity activity;

    /**
     * 結果通知用リスナー
     */
    private final ResActionListener actionListener;

    /**
     * 本文表示要素
     */
    private MyEditText bodyText;

    /**
     * 選択部分コピーボタン
     */
    private Button copyButton;

    /**
     * 表示する書き込みデータです。
     */
    private PostData postData;

    /**
     * postData may be null; onCreate then substitutes createPostData, and any saved state
     * overrides it.
     */
    PostDialog(
        SureActivity activity,
        int requestCode,
        ResActionListener actionListener,
        PostData postData)
    {
        super(activity, requestCode);
        this.activity = activity;
        this.actionListener = actionListener;
        this.postData = postData;
    }

    /**
     * 表示する書き込みデータを格納するクラスです。
     */
    static class PostData {
        /**
         * Keys combine both class names, so resNoKey is PostDialog.PostData.resNo; saveState and
         * restoreState must use the same keys for a round trip to work.
         */
        private static final String keyPrefix =
            getLogPrefix() +
                PostData.class.getSimpleName() + ".";
        private static final String resNoKey =
            keyPrefix + "resNo";
        private static final String posterNameKey =
            keyPrefix + "posterName";
        private static final String mailKey =
            keyPrefix + "mail";
        private static final String postDateKey =
            keyPrefix + "postDate";
        private static final String posterIdKey =
            keyPrefix + "posterId";
        private static final String beTextKey =
            keyPrefix + "beText";
        private static final String bodyKey =
            keyPrefix + "body";

        /**
         * 書き込みレス番号です。
         */
        int resNo;

        /**
         * 書き込み名です。
         */
        String posterName;

        /**
         * メールアドレスです。
         */
        String mail;

        /**
         * 書き込み日及び時間の文字列です。
         */
        String postDate;

        /**
         * 書き込み ID です。
         */
        String posterId;

        /**
         * BE情報です。
         */
        String beText;

        /**
         * 書き込み本文です。
         */
        String body;

        /**
         * インスタンスを作成します。
         * @param resNo 書き込みレス番号です。
         * @param posterName 書き込み名です。
         * @param mail メールアドレスです。
         * @param postDate 書き込み日及び時間の文字列です。
         * @param posterId 書き込み ID です。
         * @param beText BE情報です。
         * @param body 書き込み本文です。
         */
        PostData(int resNo,
            String posterName,
            String mail,
            String postDate,
            String posterId,
            String beText,
            String body)
        {
            this.resNo = resNo;
            this.posterName = posterName;
            this.mail = mail;
            this.postDate = postDate;
            this.posterId = posterId;
            this.beText = beText;
            this.body = body;
        }

        /**
         * インスタンスを作成します。
         */
        private PostData() {
        }

        /**
         * 一時保存データを読み込みます。
         * @param data 読み込みデータです。
         */
        void restoreState(Bundle data) {
            // Keys missing from the bundle leave resNo at 0 and the strings null, because those
            // are the defaults Bundle's getters return.
            this.resNo = data.getInt(resNoKey);
            this.posterName = data.getString(posterNameKey);
            this.mail = data.getString(mailKey);
            this.postDate = data.getString(postDateKey);
            this.posterId = data.getString(posterIdKey);
            this.beText = data.getString(beTextKey);
            this.body = data.getString(bodyKey);
        }

        /**
         * このデータを保存します。
         * @param data 保存データです。
         */
        void saveState(Bundle data) {
            data.putInt(resNoKey, this.resNo);
            data.putString(posterNameKey, this.posterName);
            data.putString(mailKey, this.mail);
            data.putString(postDateKey, this.postDate);
            data.putString(posterIdKey, this.posterId);
            data.putString(beTextKey, this.beText);
            data.putString(bodyKey, this.body);
        }
    }

    /**
     * すべてコピーが押されたときの処理です。
     * @param dialog ダイアログです。
     */
    static void onCopyAllClicked(PostDialog dialog) {
        dialog.copyAll();
    }

    /**
     * ダイアログが閉じた時の処理です。
     * @param dialog ダイアログです。
     */
    static void onDone(PostDialog dialog) {
        // onDone only notifies the listener; no dismiss call is made here.
        dialog.notifyAction();
    }

    /**
     * 本文の選択部分が変わった時の処理です。
     * @param dialog ダイアログです。
     */
    static void onSelectionChanged(PostDialog dialog) {
        dialog.updateCopyButton();
    }

    /**
     * 選択部分コピーが押されたときの処理です。
     * @param dialog ダイアログです。
     */
    static void onCopySelectionClicked(PostDialog dialog) {
        dialog.copySelection();
    }

    static String getLogPrefix() {
        return logPrefix;
    }

    /**
     * 書き込み全体をコピーします。
     */
    private void copyAll() {
        final StringBuilder formatted = new StringBuilder();

        // Builds a header line and then the body. Example: resNo 12, name A, empty mail, date D,
        // ID X, no BE and body B give 12 ：A [] ：D ID:X, a newline, then B. Mail always keeps its
        // brackets, while ID and BE are left out entirely when null or empty; a null name, date or
        // body is appended as the text null.
        formatted.append(this.postData.resNo)
            .append(' ').append('：')
            .append(this.postData.posterName)
            .append(" [");
        if ((this.postData.mail != null)
            && (this.postData.mail.length() > 0)) {
            formatted.append(this.postData.mail);
        }
        formatted.append("]")
            .append(" ").append('：')
            .append(this.postData.postDate);
        if ((this.postData.posterId != null)
            && (this.postData.posterId.length() > 0)) {
            formatted.append(" ID:")
                .append(this.postData.posterId);
        }
        if ((this.postData.beText != null)
            && (this.postData.beText.length() > 0)) {
            formatted.append(" ")
                .append(this.postData.beText);
        }
        formatted.append('\n')
            .append(this.postData.body);

        ClipboardUtil.copyText(this.getContext(),
            formatted.toString());
    }

    /**
     * 結果を通知します。
     */
    private void notifyAction() {
        this.actionListener.onAction(this.requestCode);
    }

    /**
     * 本文の選択状態によって、コピーボタンの状態を更新します。
     */
    private void updateCopyButton() {
        // The button is enabled only while the body has a selection; onCreate starts it disabled,
        // and the selection listener calls this method on every change.
        this.copyButton.setEnabled(this.bodyText.hasSelection());
    }

    /**
     * テキスト表示項目を読み取り専用にします。
     * @param editText 項目です。
     */
    private void makeReadOnly(EditText editText) {
        // Removing the key listener and using TYPE_NULL stops editing and keyboard input, while
        // setTextIsSelectable keeps selection and copying available.
        editText.setKeyListener(null);
        editText.setRawInputType(
            InputType.TYPE_NULL);
        editText.setTextIsSelectable(true);
    }

    /**
     * 選択部分をコピーします。
     */
    private void copySelection() {
        int selectStart = this.bodyText.getSelectionStart();
        int selectEnd = this.bodyText.getSelectionEnd();
        // Equal bounds mean nothing is selected, which includes the case where both are -1. A
        // selection dragged backwards, for example start 10 and end 4, is swapped to 4..10 before
        // subSequence.
        if (selectStart == selectEnd) {
            return;
        } else if (selectStart >= selectEnd) {
            int temp = selectEnd;
            selectEnd = selectStart;
            selectStart = temp;
        }
        String title =
            this.getContext().getString(
                R.string.selected_text_title);
        String selection =
            this.bodyText.getText()
                .subSequence(selectStart, selectEnd).toString();
        // The text goes to the parent activity, which shows it in a separate dialog.
        this.activity.showTextDialog(title, selection);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.aac_dialog_post;
    }

    /**
     * 表示する書き込みデータを作成します。
     * @return  表示する書き込みデータです。
     */
    protected PostData createPostData() {
        // Protected so a subclass can supply its own PostData; the base version returns one with
        // resNo 0 and null strings.
        return new PostData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fallback is created before restoring so that restoreState has an object to fill when
        // the constructor received null.
        if (this.postData == null) {
            this.postData = this.createPostData();
        }

        // Saved values replace the constructor's data, so after recreation the dialog shows the
        // post it showed before.
        if (savedInstanceState != null) {
            this.postData.restoreState(savedInstanceState);
        }

        // Cancelling the dialog, for example with the back key, also reports to the action
        // listener through onDone.
        this.setOnCancelListener(this.cancelListener);

        this.setTitle(R.string.post_dialog_title);

        EditText posterName =
            (EditText) this.findViewById(R.id.post_dialog_name);
        posterName.setText(this.postData.posterName);
        makeReadOnly(posterName);
        // Each field is registered for a context menu, which onCreateContextMenu trims.
        this.registerForContextMenu(posterName);

        EditText postDate =
            (EditText) this.findViewById(R.id.post_dialog_date);
        postDate.setText(this.postData.postDate);
        makeReadOnly(postDate);
        this.registerForContextMenu(postDate);

        EditText posterId =
            (EditText) this.findViewById(R.id.post_dialog_id);
        CharSequence formatId = this.postData.posterId;
        // An empty or null ID hides the field with GONE and clears it, so no blank row is shown;
        // the BE field below follows the same rule.
        if ((formatId == null)
            || (formatId.length() == 0))
        {
            posterId.setVisibility(View.GONE);
            posterId.setText("");
        } else {
            posterId.setVisibility(View.VISIBLE);
            posterId.setText(formatId);
        }
        makeReadOnly(posterId);
        this.registerForContextMenu(posterId);

        EditText beText =
            (EditText) this.findViewById(R.id.post_dialog_be);
        CharSequence formatBeText = this.postData.beText;
        if ((formatBeText == null)
            || (formatBeText.length() == 0))
        {
            beText.setVisibility(View.GONE);
            beText.setText("");
        } else {
            beText.setVisibility(View.VISIBLE);
            beText.setText(formatBeText);
        }
        makeReadOnly(beText);
        this.registerForContextMenu(beText);

        this.bodyText =
            (MyEditText) this.findViewById(R.id.post_dialog_body);
        makeReadOnly(this.bodyText);
        this.bodyText.setText(this.postData.body);
        this.bodyText.setOnSelectionChangedListener(
            this.selectionListener);
        this.registerForContextMenu(this.bodyText);

        Button copyAllButton =
            (Button) this.findViewById(R.id.post_dialog_copy_all_button);
        copyAllButton.setOnClickListener(this.clickListener);

        this.copyButton =
            (Button) this.findViewById(R.id.post_dialog_copy_selection_button);
        // The button stays disabled until a selection change enables it through updateCopyButton.
        this.copyButton.setEnabled(false);
        this.copyButton.setOnClickListener(this.clickListener);
    }

    @Override
    public void onCreateContextMenu(
        ContextMenu menu, View editText, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, editText, menuInfo);
        menu.setHeaderTitle(R.string.context_menu_header_title);
        menu.removeItem(android.R.id.switchInputMethod);
        menu.removeItem(android.R.id.addToDictionary);
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Post fields are added to the bundle from the superclass, and onCreate reads them back
        // through restoreState.
        Bundle saveData = super.onSaveInstanceState();
        this.postData.saveState(saveData);
        return saveData;
    }

    /**
     * Listener fields are initialized before the constructor body runs, so they are ready when
     * onCreate attaches them.
     */
    private final DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            onDone(PostDialog.this);
        }

    };

    private final MyEditText.SelectionChangedListener selectionListener =
        new MyEditText.SelectionChangedListener() {

        @Override
        public void onChanged() {
            onSelectionChanged(PostDialog.this);
        }

    };

    private final View.OnClickListener clickListener =
        new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the two copy buttons lead to onDone; any other view id returns without
            // notifying.
            int id = v.getId();
            if (id == R.id.post_dialog_copy_all_button) {
                onCopyAllClicked(PostDialog.this);
            } else if (id == R.id.post_dialog_copy_selection_button) {
                onCopySelectionClicked(PostDialog.this);
            } else {
                return;
            }
            onDone(PostDialog.this);
        }

    };
}
