package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.dialog.BaseDialog;
import app.dialog.HtmlDialog;
import regex.Regex;
import regex.RegexException;
import com.gmail.aosoan.ciisaa.R;

import java.util.ArrayList;

/**
 * Profile edit dialog.
 */
public class EntryEditDialog extends BaseDialog {
    /** Key prefix for saved state. */
    private static final String LOG_PREFIX =
            EntryEditDialog.class.getSimpleName() + ".";

    /** Bundle key for state of help dialog. */
    private static final String HELP_BUNDLE_KEY = LOG_PREFIX + "helpDlgBundle";

    /** EntryList. */
    private final EntryList entries;

    /** Name EditText. */
    private EditText nameEdit;

    /** Args EditText. */
    private EditText argsEdit;

    /** KeyPath EditText. */
    private EditText keyEdit;

    /** OK button. */
    private Button okButton;

    /** Help dialog. */
    private HtmlDialog helpDialog;

    /** Editor state. */
    private EditorState state;

    /** Callback. */
    private final EditCallback callback;

    /** Cancel listener. */
    private final DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            cancelEdit();
        }
    };

    /** TextWatcher that is used to update OK button. */
    private final TextWatcher textWatcher = new TextWatcher() {
        // Only the name field is watched, since the OK button depends only on the name.
        @Override
        public void afterTextChanged(final Editable s) {
            updateOkButton();
        }
        @Override
        public void beforeTextChanged(final CharSequence s,
                final int start, final int count, final int after) {
        }
        @Override
        public void onTextChanged(final CharSequence s, final int start,
                final int before, final int count) {
        }
    };

    /** OnClickListener used for OK/Cancel/Help button. */
    private final View.OnClickListener clickListener =
        new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final int id = v.getId();
            if (id == R.id.ok_button) {
                saveEntry();
            } else if (id == R.id.cancel_button) {
                cancelEdit();
            } else if (id == R.id.help_button) {
                showHelpDialog(null);
            }
        }
    };

    /**
     * Constructor.
     *
     * @param context Context of create window.
     * @param themeId Theme resource id to use.
     * @param cb Edit callback to notify result.
     * @param state Editor state, or null.
     * @param entries EntryList.
     */
    EntryEditDialog(final Context context, final int themeId,
            final EditCallback cb,
            final EditorState state, final EntryList entries) {
        super(context, themeId);
        this.callback = cb;
        this.state = state;
        this.entries = entries;
    }

    /**
     * Callback interface of EntryEditDialog.
     */
    public interface EditCallback {
        /**
         * Called when edit finished.
         *
         * @param requestCode requestCode given to shows editor.
         * @param entry ProfileEntry edited by editor.
         *              Profile id is preserved.
         *              null if edit cancelled.
         * @param itemPos Item position (-1 if new).
         */
        void onEntryEdited(int requestCode,
                ProfileEntry entry, int itemPos);
    }

    /**
     * Joins arguments as comma separated string.
     *
     * @param args Arguments.
     * @return Joined string.
     */
    private String joinArgs(final String[] args) {
        if (args == null) {
            return "";
        }
        final int len = args.length;
        if (len == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Each argument is escaped so that commas inside it survive splitArgs, e.g. {"a,b",
            // "c"} becomes "a\,b,c".
            sb.append(escapeArg(args[i]));
        }
        return sb.toString();
    }

    /**
     * Splits arguments from comma separated string.
     *
     * @param s Comma separated string.
     * @return Arguments.
     */
    private String[] splitArgs(final String s) {
        if (s == null) {
            return null;
        }
        final String trimmed = s.trim();
        if (trimmed.length() == 0) {
            // Blank input yields null rather than an empty array, matching joinArgs, which maps
            // both back to "".
            return null;
        }
        final ArrayList<String> tmp = new ArrayList<String>();
        final char[] arry = trimmed.toCharArray();
        final int len = arry.length;
        int p = 0;
        int start = 0;
        for (;;) {
            if (p >= len) {
                break;
            }
            final char c = arry[p];
            if (c == ',') {
                // Empty pieces between adjacent commas are dropped, so "a,,b" gives two arguments,
                // not three.
                if (start < p) {
                    tmp.add(new String(arry, start, p - start).trim());
                }
                p++;
                start = p;
                continue;
            }
            // A backslash skips the next character, so an escaped comma does not end the argument;
            // a trailing lone backslash just ends the scan.
            if (c == '\\') {
                if (++p >= len) {
                    break;
                }
            }
            p++;
        }
        if (start < p) {
            tmp.add(new String(arry, start, p - start).trim());
        }
        final int cnt = tmp.size();
        final String[] args = new String[cnt];
        for (int i = 0; i < cnt; i++) {
            // Unescaping happens after splitting, because splitting needs the escapes to tell
            // separators from literal commas.
            args[i] = unescapeArg(tmp.get(i));
        }
        return args;
    }

    /**
     * Escapes ',' and '\' character.
     *
     * @param arg Argument.
     * @return Escaped string.
     */
    private String escapeArg(final String arg) {
        final StringBuilder sb = new StringBuilder();
        for (final char ch: arg.toCharArray()) {
            if (ch == ',' || ch == '\\') {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Unescape.
     *
     * @param escaped Escaped string.
     * @return Unescaped argument.
     */
    private String unescapeArg(final String escaped) {
        final StringBuilder sb = new StringBuilder();
        final char[] array = escaped.toCharArray();
        final int len = array.length;
        for (int i = 0; i < len; i++) {
            char ch = array[i];
            if (ch == '\\') {
                // A trailing lone backslash is dropped.
                if (++i >= len) {
                    break;
                }
                ch = array[i];
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /** Cancel edit. */
    private void cancelEdit() {
        // A null entry tells the callback that the edit was cancelled.
        callback.onEntryEdited(requestCode, null, -1);
    }

    /**
     * Check and save edited entry.
     */
    private void saveEntry() {
        String name = nameEdit.getText().toString().trim();

        // Check name.
        if (!NgFilterStore.isPlainName(name)) {
            final Context context = getContext();
            Toast.makeText(context, context.getString(R.string.err_invalid_name),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check name unique.
        final int curPos = state.itemPos;
        final int sameTo;
        if (curPos < 0) {
            sameTo = entries.indexOfName(name);
        } else {
            sameTo = entries.indexOfNameExcluding(name, curPos);
        }
        if (sameTo >= 0) {
            final Context context = getContext();
            name = "'" + name + "'";
            Toast.makeText(context,
                    name + "\n" + context.getString(R.string.err_dup_name),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check key path.
        final String keyPath = keyEdit.getText().toString().trim();
        final String errorStr = validateKeyPath(keyPath);
        if (errorStr != null) {
            final Context context = getContext();
            Toast.makeText(context, context.getString(R.string.load_config_error) +
                    "\n" + errorStr, Toast.LENGTH_LONG).show();
            return;
        }

        // Generate or select id.
        String id;
        if (curPos < 0) {
            // New
            for (;;) {
                id = ProfileEntry.generateId();
                if (entries.indexOfId(id) < 0) {
                    break;
                }
            }
        } else {
            // Copy from edited entry.
            id = ((ProfileEntry) entries.get(curPos)).id;
        }

        // Callback.
        final String argsStr = argsEdit.getText().toString().trim();
        final String[] args = splitArgs(argsStr);
        final ProfileEntry edited = new ProfileEntry(id, name, args, keyPath);
        callback.onEntryEdited(requestCode, edited, curPos);
    }

    /**
     * Checks key path.
     *
     * @param keyPath Key path.
     * @return null if okay.
     */
    private String validateKeyPath(final String keyPath) {
        // An empty key path is allowed and means no key pattern.
        if (keyPath.length() == 0) {
            return null;
        }
        try {
            Regex.validate(keyPath, 0, true);
        } catch (final RegexException re) {
            final Context context = getContext();
            return context.getString(R.string.err_invalid_keypath) + "\n" +
                    re.getMessage();
        }
        return null;
    }

    /**
     * Shows help dialog.
     *
     * @param helpState Help state to restore or null.
     */
    private void showHelpDialog(final Bundle helpState) {
        final HtmlDialog.ResultListener listener =
            new HtmlDialog.ResultListener() {
            @Override
            public void onResult(final int requestCode) {
                // Clearing the field stops onSaveInstanceState from saving a dismissed help
                // dialog.
                helpDialog.dismiss();
                helpDialog = null;
            }
        };
        helpDialog = new HtmlDialog(getContext(), 0, listener,
                "help/ngGroup.html", true);
        if (helpState != null) {
            helpDialog.onRestoreInstanceState(helpState);
        }
        helpDialog.show();
    }

    /**
     * Enables OK button only if name is not empty.
     */
    private void updateOkButton() {
        final boolean enabled = nameEdit.getText().length() != 0;
        okButton.setEnabled(enabled);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ng_group;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configures EditorState.
        if (state == null) {
            // Without a state from the caller, the default state has itemPos -1, which opens a new
            // entry for editing.
            state = createState();
        }
        if (savedInstanceState != null) {
            // A saved position overrides the one passed in, so a recreated dialog edits the same
            // item.
            state.restoreState(savedInstanceState);
        }

        // Init view.
        setOnCancelListener(cancelListener);
        setTitle(R.string.profile_edit_title);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        nameEdit.addTextChangedListener(textWatcher);
        argsEdit = (EditText) findViewById(R.id.args_edit);
        keyEdit = (EditText) findViewById(R.id.keypath_edit);
        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(clickListener);
        // Sets the initial enabled state before any text exists; the text set below then fires the
        // watcher again.
        updateOkButton();
        final Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(clickListener);
        final Button helpButton = (Button) findViewById(R.id.help_button);
        helpButton.setOnClickListener(clickListener);

        // Init fields.
        final int curPos = state.itemPos;
        if (curPos >= 0) {
            // Edit existing entry.
            final ProfileEntry entry = (ProfileEntry) entries.get(curPos);

            // Field text is filled after the listeners are attached, so setting the name also
            // updates the OK button.
            nameEdit.setText(entry.name);
            final String[] args = entry.args;
            if (args != null && args.length > 0) {
                final String argsStr = joinArgs(args);
                argsEdit.setText(argsStr);
            }
            final String keyStr = entry.keyPath;
            if (keyStr != null) {
                keyEdit.setText(keyStr);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final Bundle helpState = savedInstanceState.getBundle(HELP_BUNDLE_KEY);
        if (helpState != null) {
            showHelpDialog(helpState);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        final Bundle bundle = super.onSaveInstanceState();

        // The editor state is saved on every save, and the help dialog only while it is open.
        state.saveState(bundle);

        if (helpDialog != null) {
            final Bundle helpState = helpDialog.onSaveInstanceState();
            bundle.putBundle(HELP_BUNDLE_KEY, helpState);
        }

        return bundle;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The help dialog is dismissed when this dialog stops, so it is never left showing on its
        // own.
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }

    /**
     * Constructs an EditorState.
     *
     * @return Constructed EditorState.
     */
    protected EditorState createState() {
        return new EditorState();
    }

    /**
     * Holds state of editor.
     */
    public static class EditorState {
        private static final String LOG_TAG = EntryEditDialog.LOG_PREFIX +
            EditorState.class.getSimpleName() + ".";

        /** Current edited item position. (-1 if new) */
        int itemPos;

        /**
         * The key carries the class names as a prefix so it does not clash with other values in
         * the same Bundle.
         */
        private static final String ITEM_POS_KEY = LOG_TAG + "itemPos";

        private EditorState() {
            this.itemPos = -1;
        }
        public EditorState(final int itemPos) {
            this.itemPos = itemPos;
        }

        /**
         * Restore internal state from bundle.
         *
         * @param bundle Bundle.
         */
        void restoreState(final Bundle bundle) {
            itemPos = bundle.getInt(ITEM_POS_KEY);
        }

        /**
         * Save internal state to bundle.
         *
         * @param bundle Bundle.
         */
        void saveState(final Bundle bundle) {
            bundle.putInt(ITEM_POS_KEY, itemPos);
        }
    }
}
