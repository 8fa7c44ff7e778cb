/*
 * Dialog with a name field and a URL field for adding or editing a board. onCreate fills the
 * fields from a BoardData, which is taken from saved state when there is any. Text changes keep
 * the OK button enabled only while both fields are non-blank. OK runs confirmEdit, which checks
 * the input in order and, at the first failure, shows a toast and returns without calling the
 * callback; otherwise it passes a BoardResult and the initial data to the ResultCallback. Cancel,
 * by button or by cancelling the dialog, reports null for both.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.ViewIds;
import app.dialog.BaseDialog;
import app.source.BoardSite;

import com.gmail.aosoan.subjects.SubjectInfo;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Dialog for adding or editing the name and URL of a board.
 */
class BoardEditDialog extends BaseDialog {
    private final static String logPrefix = BoardEditDialog.class.getSimpleName() + ".";

    /** Receives the entered board with its initial data,
     * or {@code null} for both when cancelled.
     */
    interface ResultCallback {
        public void onResult(int requestCode, BoardResult result, BoardData bm);
    }

    /** Initial values of the dialog, kept in the instance state.
     *
     * @see ResultCallback#onResult(int, BoardResult, BoardData)
     */
    static class BoardData {
        /**
         * Each key is this prefix plus a field name, for example
         * "BoardEditDialog.BoardData.boardId", which sets these entries apart from unprefixed keys
         * in the same Bundle.
         */
        private final static String keyPrefix = getLogPrefix() + BoardData.class.getSimpleName() + '.';
        private final static String categoryKey = keyPrefix + "categoryName";
        private final static String boardNameKey = keyPrefix + "initBoardName";
        private final static String boardUrlKey = keyPrefix + "initBoardUrl";
        private final static String boardIdKey = keyPrefix + "boardId";


        /**
         * カテゴリ名
         */
        String categoryName;

        /**
         * 板名
         */
        String boardName;

        /**
         * 板のURL
         */
        String boardUrl;

        /**
         * 板ID
         */
        String boardId;

        /**
         * Leaves all four fields null; createInitialBoard is the only caller shown.
         */
        private BoardData() {
        }

        BoardData(String categoryName) {
            // New-board case: the category is known and name, URL and id start as empty strings.
            this(categoryName, "", "", "");
        }

        BoardData(String categoryName, String boardName, String boardUrl, String boardId) {
            this.categoryName = categoryName;
            this.boardName = boardName;
            this.boardUrl = boardUrl;
            this.boardId = boardId;

        }

        /**
         * Overwrites every field, and getString yields null for a missing key, so a Bundle without
         * these entries clears all four.
         */
        void restore(Bundle bundle) {
            categoryName = bundle.getString(categoryKey);
            boardName = bundle.getString(boardNameKey);
            boardUrl = bundle.getString(boardUrlKey);
            boardId = bundle.getString(boardIdKey);
        }

        void save(Bundle bundle) {
            bundle.putString(categoryKey, this.categoryName);
            bundle.putString(boardNameKey, this.boardName);
            bundle.putString(boardUrlKey, this.boardUrl);
            bundle.putString(boardIdKey, this.boardId);
        }
    }

    /** Collect result for success.
     *
     */
    static class BoardResult {
        final String name;
        final URL url;

        BoardResult(String label, URL url) {
            this.name = label;
            this.url = url;
        }
    }



    private EditText nameInput;
    private EditText urlInput;
    private Button okButton;

    private final ResultCallback callback;
    private final int titleRes;
    /**
     * May be null, in which case confirmEdit skips the site URL check.
     */
    private final BoardSite validator;
    /**
     * Searched by confirmEdit for duplicate names within a category and duplicate URLs across all
     * categories.
     */
    private final BoardList boards;
    /**
     * Not final because onCreate replaces a null value with createInitialBoard().
     */
    private BoardData initial;





    BoardEditDialog(Context context,
                    int theme,
                    ResultCallback callback,
                    BoardData initial,
                    int titleRes,
                    BoardSite validator,
                    BoardList boards) {
        super(context, theme);
        this.callback = callback;
        this.initial = initial;
        this.titleRes = titleRes;
        this.validator = validator;
        this.boards = boards;
    }

    @Override
    protected int getLayoutResId() {
        return AnimIds.boardEditDialog;
    }

    @Override
    protected void setupWindow() {
        super.setupWindow();
    }

    /**
     * 初期データが渡されなかった場合の初期データ
     */
    protected BoardData createInitialBoard() {
        return new BoardData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.initial == null) {
            this.initial = createInitialBoard();
        }
        // Restored after the fallback, so saved state overrides what the constructor was given.
        if (savedInstanceState != null) {
            this.initial.restore(savedInstanceState);
        }
        this.setOnCancelListener(this.cancelListener);
        // A titleRes of zero or less keeps the dialog's default title.
        if (this.titleRes > 0) {
            this.setTitle(this.titleRes);
        }

        this.nameInput = (EditText) this.findViewById(ViewIds.boardNameEdit);
        this.nameInput.setText(this.initial.boardName);
        // Puts the cursor at the end of the prefilled text.
        this.nameInput.setSelection(this.nameInput.getText().length());
        // The listener is added after setText, so filling the field does not trigger it.
        this.nameInput.addTextChangedListener(this.textWatcher);

        this.urlInput = (EditText) this.findViewById(ViewIds.boardUrlEdit);
        this.urlInput.setText(this.initial.boardUrl);
        this.urlInput.setSelection(this.urlInput.getText().length());
        this.urlInput.addTextChangedListener(this.textWatcher);

        this.okButton = (Button) this.findViewById(ViewIds.okButton);
        this.okButton.setOnClickListener(this.clickListener);
        // Sets the first enabled state by hand, because the watcher only reacts to later edits.
        this.updateOkButton();

        Button cancelButton = (Button) this.findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(this.clickListener);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Saves the initial data only; the text typed into the fields is not written here.
        this.initial.save(bundle);
        return bundle;
    }


    private void confirmEdit() {
        String name = this.nameInput.getText().toString().trim();
        String boardUrl = this.urlInput.getText().toString().trim();



        // Adds a trailing slash when missing, so the URL parse, the duplicate check against
        // initial.boardUrl and the result all use the slash-terminated form.
        if (!boardUrl.endsWith("/")) {
            boardUrl += "/";
        }

        // The name check runs only when the name changed, and only inside the board's own
        // category; if indexOfName returns -1 for that category, no check is made.
        if (!name.equals(this.initial.boardName)) {
            int nameIndex = this.boards.indexOfName(this.initial.categoryName);
            if (nameIndex >= 0) {
                BoardList2 cat = this.boards.get(nameIndex);
                if (cat.indexOfName(name) >= 0) {
                    Context context = getContext();
                    String message = context.getString(ResourceIds.boardNameExists) + "\n'" + name + '\'';
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        URL url;
        try {
            // A string with no protocol or an unknown protocol throws here and is reported as an
            // invalid URL.
            url = new URL(boardUrl);
        } catch (MalformedURLException e) {
            Context context = getContext();
            String message = context.getString(ResourceIds.invalidUrl) +'\n' + '\'' + boardUrl + '\'';
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (this.validator != null && !this.validator.matchesUrl(url)) {
            Context context = getContext();
            String message = context.getString(ResourceIds.unsupportedUrl) +'\n' + '\'' + boardUrl + '\'';
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Skipped when the URL is unchanged, so editing only the name does not find the board's
        // own URL as a duplicate. Otherwise every category is searched and the first board found
        // with that URL is named in the message.
        if (!boardUrl.equals(this.initial.boardUrl)) {
            SubjectInfo sameUrl = this.boards.findSubjectByUrl(boardUrl);
            if (sameUrl != null) {
                Context context = getContext();
                String message = context.getString(ResourceIds.boardUrlExists) + "\n'" + sameUrl.getName() + '\'';
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                return;
            }
        }

        BoardResult result = new BoardResult(name, url);
        // The initial data is passed along so the receiver can tell which category and which board
        // the result applies to.
        this.callback.onResult(this.requestCode, result, this.initial);
    }



    private void updateOkButton() {
        String label = this.nameInput.getText().toString().trim();
        String boardUrl = this.urlInput.getText().toString().trim();
        // Both values are trimmed, so a field holding only spaces counts as empty.
        boolean enabled = label.length() != 0 && boardUrl.length() != 0;
        this.okButton.setEnabled(enabled);
    }

    private void reportCancel() {
        // A null result together with null data is the cancel signal for ResultCallback.
        this.callback.onResult(this.requestCode, null, null);
    }

    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dlg) {
            reportCancel();
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            updateOkButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Both buttons share this listener and are told apart by view id; clicks from any
            // other view are ignored.
            if (id == ViewIds.okButton) {
                confirmEdit();
            }
            else if (id == ViewIds.cancelButton) {
                reportCancel();
            }
        }
    };

    /**
     * Prefix for the instance state keys.
     *
     * @return a log prefix
     */
    static String getLogPrefix() {
        // Also used as the first part of the BoardData state keys.
        return BoardEditDialog.logPrefix;
    }

}
