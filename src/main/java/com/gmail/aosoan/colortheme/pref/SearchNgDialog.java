/*
 * Runs a dialog that either adds a new pattern entry or edits the entry at a given position, then
 * hands a SearchResult to a callback. onCreate resolves the target list and fills the pattern
 * field, number field, three flag boxes and an optional group spinner, taking values from defaults
 * or from the existing entry. Pressing OK validates the pattern, parses the number, packs the
 * boxes into flags, rejects duplicates in the target list and reports the result; cancelling
 * reports null. SearchState carries the inputs across recreation, and an open help page is saved
 * and reopened with it.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.BaseDialog;
import app.dialog.HtmlDialog;
import regex.Regex;
import regex.RegexException;
import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.ViewIds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SearchNgDialog
        extends BaseDialog {

    /**
     * Holds the inputs that define one dialog session and writes them to a Bundle under keys
     * prefixed with both class names, so they can share the dialog's saved-state bundle.
     */
    public static class SearchState {
        private static final String KEY_PREFIX = TAG_PREFIX + SearchState.class.getSimpleName() + ".";
        private static final String KEY_TITLE_BODY = KEY_PREFIX + "titleBody";
        private static final String KEY_INIT_PATTERN = KEY_PREFIX + "initPattern";
        private static final String KEY_ITEM_POS = KEY_PREFIX + "itemPos";
        private static final String KEY_NG_GROUP = KEY_PREFIX + "ngGroupName";
        String titleBody;
        String initPattern;
        int itemPos; // 追加時は-1
        String ngGroupName;

        /**
         * Editing form: the initial pattern is empty, and itemPos names the entry to load from the
         * target list.
         */
        public SearchState(String titleBody, int itemPos) {
            this(titleBody, "", itemPos);
        }

        /**
         * Adding form: itemPos is -1, and initPattern prefills the pattern field.
         */
        public SearchState(String titleBody, String initPattern) {
            this(titleBody, initPattern, -1);
        }

        private SearchState(String titleBody, String initPattern, int itemPos) {
            this.titleBody = titleBody;
            this.initPattern = initPattern;
            this.itemPos = itemPos;
        }
        private SearchState() {
        }

        /**
         * Overwrites every field, including values given to a constructor; Bundle.getInt yields 0
         * when the key is absent.
         */
        void restoreState(Bundle bundle) {
            titleBody = bundle.getString(KEY_TITLE_BODY);
            initPattern = bundle.getString(KEY_INIT_PATTERN);
            itemPos = bundle.getInt(KEY_ITEM_POS);
            ngGroupName = bundle.getString(KEY_NG_GROUP);
        }

        void saveState(Bundle bundle) {
            bundle.putString(KEY_TITLE_BODY, titleBody);
            bundle.putString(KEY_INIT_PATTERN, initPattern);
            bundle.putInt(KEY_ITEM_POS, itemPos);
            bundle.putString(KEY_NG_GROUP, ngGroupName);
        }
    }

    /**
     * Carries the outcome of OK: the position taken from SearchState (-1 for a new entry), the
     * built entry and the list it is meant for.
     */
    public static class SearchResult {
        public final int itemPos;
        public final PatternSpec entry;
        public final EntryList2 list;

        SearchResult(int itemPos, PatternSpec entry, EntryList2 list) {
            this.itemPos = itemPos;
            this.entry = entry;
            this.list = list;
        }
    }

    public static interface SearchResultCallback {
        /**
         * The result is null when the user cancels.
         */
        public abstract void onResult(int requestCode, SearchResult result);
    }

    private static final String TAG_PREFIX = SearchNgDialog.class.getSimpleName() + ".";
    private static final String HELP_BUNDLE_KEY = TAG_PREFIX + "helpDlgBundle";
    private final SearchResultCallback callback;
    private SearchState state;
    private final int defaultValue;
    private final int defaultFlags;
    private final boolean showHelpButton;
    private final EntryList2 defaultList;
    /**
     * Profiles whose names fill the spinner and whose ids key listMap. It is null in the short
     * constructor, which hides the group row so defaultList is used.
     */
    private final EntryList groupList;
    /**
     * Maps a profile id to its EntryList2.
     */
    private final HashMap listMap;
    private EditText searchInput;
    private Spinner groupSpinner;
    private EditText numberInput;
    private CheckBox inverseFlagBox;
    private CheckBox flagBit4Box;
    private CheckBox enabledBox;
    private Button okButton;
    /**
     * Non-null only while the help page is open; it is saved and dismissed along with this dialog.
     */
    private HtmlDialog helpDialog;

    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            notifyCancelled();
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Rechecks the OK button on every edit of the pattern or number field.
            refreshOkState();
        }

    };

    private final AdapterView.OnItemSelectedListener groupSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Keeps the chosen group name in the state, so currentList and the saved bundle follow
            // the spinner.
            state.ngGroupName = (String)groupSpinner.getSelectedItem();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // ignored
        }
    };

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == ViewIds.btn_ok) {
                commitEntry();
            } else if (id == ViewIds.btn_cancel) {
                notifyCancelled();
            } else if (id == ViewIds.btn_help) {
                showHelpDialog(null);
            }
        }
    };

    /**
     * Builds a dialog without group selection.
     */
    public SearchNgDialog(Context context, int theme, SearchResultCallback callback, SearchState state, int defaultValue, int defaultFlags, boolean showHelpButton, EntryList2 defaultList) {
        this(context, theme, callback, state, defaultValue, defaultFlags, showHelpButton, defaultList, null, null);
    }

    public SearchNgDialog(Context context, int theme, SearchResultCallback callback, SearchState state, int defaultValue, int defaultFlags, boolean showHelpButton, EntryList2 defaultList, EntryList groupList, HashMap listMap) {
        super(context, theme);
        this.callback = callback;
        this.state = state;
        this.defaultValue = defaultValue;
        this.defaultFlags = defaultFlags;
        this.showHelpButton = showHelpButton;
        this.defaultList = defaultList;
        this.groupList = groupList;
        this.listMap = listMap;
    }

    /**
     * Returns an error message, or null when the pattern passes or the entry is disabled; a
     * disabled entry is never validated, so it may hold text the regex parser rejects. Example:
     * with inverse checked and bit-4 unchecked, the option flags here are 2, while commitEntry
     * stores 3 for the same boxes when enabled is checked.
     */
    private String validateSearch(String text) {
        if (!enabledBox.isChecked()) {
            return null;
        }
        // option bits for the pattern check, set for each unchecked box
        int flags = 0;
        if (!inverseFlagBox.isChecked()) {
            flags |= 1;
        }
        if (!flagBit4Box.isChecked()) {
            flags |= 2;
        }
        try {
            Regex.validate(text, flags, true);
        } catch (RegexException e) {
            return getContext().getString(ResourceIds.regex_error) + "\n" + e.getMessage();
        }

        return null;
    }

    /**
     * Lists profile names in groupList order, so spinner positions line up with this list.
     */
    private List buildGroupNames() {
        List names = new ArrayList();
        Iterator iterator = groupList.iterator();
        while (iterator.hasNext()) {
            ProfileEntry entry = (ProfileEntry)iterator.next();
            names.add(entry.name);
        }
        return names;
    }

    /**
     * Treats the value as milliseconds since the epoch, the unit commitEntry uses for new ids, and
     * formats it with a fixed US locale.
     */
    private String formatDate(long time) {
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
        String text = format.format(date);
        return text;
    }

    /**
     * Stops with a toast at the first failing check, leaving the dialog open: pattern validation,
     * number parsing, then a duplicate in the target list. On success it reports the result but
     * does not dismiss the dialog itself.
     */
    private void commitEntry() {
        String searchText = searchInput.getText().toString();
        String validateError = validateSearch(searchText);
        if (validateError != null) {
            Toast.makeText(getContext(), validateError, Toast.LENGTH_LONG).show();
            return;
        }

        EntryList2 currList = currentList();

        long entryId;
        // A new entry gets the current time in milliseconds as its id. An edited entry keeps its
        // id, so the date shown in the last-modified row does not change.
        if (state.itemPos < 0) {
            entryId = System.currentTimeMillis();
        } else {
            PatternSpec curEntry = (PatternSpec)currList.get(state.itemPos);
            entryId = curEntry.id;
        }

        // The OK button is enabled only when this field is non-empty, so a non-numeric or
        // out-of-range value is reported here and the dialog stays open.
        int groupId;
        try {
            groupId = Integer.parseInt(numberInput.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        // Packs the boxes into the stored bits: enabled 1, inverse 2, bit-4 4. onCreate unpacks
        // the same bits, so both places must change together.
        int flags = 0;
        if (inverseFlagBox.isChecked()) {
            flags |= 2;
        }
        if (flagBit4Box.isChecked()) {
            flags |= 4;
        }
        if (enabledBox.isChecked()) {
            flags |= 1;
        }

        PatternSpec entry = new PatternSpec(entryId, groupId, searchText, flags);

        // 重複パターンの検出
        if (state.itemPos < 0) {
            if (currList.isDuplicate(entry)) {
                Context context = getContext();
                Toast.makeText(context, context.getString(ResourceIds.duplicate_pattern) + "\n'" + searchText + "'", Toast.LENGTH_LONG).show();
                // 入力ダイアログは閉じない
                return;
            }
        } else {
            // Skips the entry's own position, so saving an edit with unchanged text is not
            // reported as a duplicate.
            if (currList.isDuplicateExcept(entry, state.itemPos)) {
                Context context = getContext();
                Toast.makeText(context, context.getString(ResourceIds.duplicate_pattern) + "\n'" + searchText + "'", Toast.LENGTH_LONG).show();
                // 入力ダイアログは閉じない
                return;
            }
        }

        SearchResult result = new SearchResult(state.itemPos, entry, currList);

        if (groupList != null) {
            // Remembers the chosen group for the next dialog opened without a bundle; the key is
            // null when the name matches no profile.
            AppSettings.setLastDestinationGroupId(lookupGroupKey(state.ngGroupName));
        }

        callback.onResult(requestCode, result);
    }

    /**
     * Resolves the spinner's group name to its list, falling back to defaultList when there are no
     * groups, the name is unknown, the profile has no id or listMap holds no list for that id.
     */
    private EntryList2 currentList() {
        if (groupList == null) {
            return defaultList;
        }

        ProfileEntry curGroup = groupList.findByName(state.ngGroupName);
        if (curGroup == null) {
            return defaultList;
        }
        String listId = curGroup.id;
        if (listId == null) {
            return defaultList;
        }
        EntryList2 targetList = (EntryList2)listMap.get(listId);
        if (targetList == null) {
            return defaultList;
        }
        return targetList;
    }

    private String lookupGroupKey(String name) {
        ProfileEntry entry = groupList.findByName(name);
        if (entry == null) {
            return null;
        }
        return entry.id;
    }

    /**
     * Maps the stored last-group id back to a name; an id that matches no profile yields the
     * store's default name.
     */
    private String groupNameOrDefault(String id) {
        ProfileEntry entry = groupList.findById(id);
        if (entry == null) {
            return NgFilterStore.getDefaultName();
        } else {
            return entry.name;
        }
    }

    /**
     * Both the cancel button and a dialog cancel come here and report a null result.
     */
    private void notifyCancelled() {
        callback.onResult(requestCode, null);
    }

    /**
     * Opens the help page, restoring its state from the bundle when one is given. Its listener
     * dismisses it and clears helpDialog, which onSaveInstanceState and onStop check.
     */
    private void showHelpDialog(Bundle bundle) {
        HtmlDialog.ResultListener callback = new HtmlDialog.ResultListener() {
            @Override
            public void onResult(int i) {
                helpDialog.dismiss();
                helpDialog = null;
            }
        };
        HtmlDialog dialog = new HtmlDialog(getContext(), 0, callback, "help/searchAndNG_index.html", false);
        if (bundle != null) {
            dialog.onRestoreInstanceState(bundle);
        }
        helpDialog = dialog;
        dialog.show();
    }

    /**
     * OK is enabled only when both the pattern and number fields are non-empty; their contents are
     * checked later in commitEntry.
     */
    private void refreshOkState() {
        boolean ok = false;

        Editable patternText = searchInput.getText();
        if (patternText.length() != 0) {
            Editable groupIdText = numberInput.getText();
            if (groupIdText.length() != 0) {
                ok = true;
            }
        }

        okButton.setEnabled(ok);
    }

    @Override
    protected int getLayoutResId() {
        return AnimIds.search_ng_dialog;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A subclass can supply its own starting state through createState.
        if (state == null) {
            state = createState();
        }
        // A saved bundle overrides the state passed in. Without a bundle, and with groups present,
        // the last used group is preselected.
        if (bundle != null) {
            state.restoreState(bundle);
        } else {
            if (groupList != null) {
                String lastGroupId = AppSettings.getLastDestinationGroupId();
                state.ngGroupName = groupNameOrDefault(lastGroupId);
            }
        }

        setOnCancelListener(cancelListener);
        Context context = getContext();

        String title;
        PatternSpec spec;
        boolean editing;
        // A new entry starts with id 0, defaultValue as its number and defaultFlags. Editing loads
        // the entry at itemPos from the current group's list, so the group name must be settled
        // first.
        if (state.itemPos < 0) {
            title = context.getString(ResourceIds.title_add);
            spec = new PatternSpec(0, defaultValue, state.initPattern, defaultFlags);
            editing = false;
        } else {
            title = context.getString(ResourceIds.title_edit);
            EntryList2 currList = currentList();
            spec = (PatternSpec) currList.get(state.itemPos);
            editing = true;
        }
        setTitle(title + state.titleBody);

        searchInput = (EditText) findViewById(ViewIds.edit_pattern);
        searchInput.setText(spec.pattern);
        searchInput.setSelection(searchInput.getText().length());
        // Watchers are attached after the initial setText, so refreshOkState, which reads
        // numberInput and okButton, does not run before those fields are assigned.
        searchInput.addTextChangedListener(textWatcher);

        if (groupList == null) {
            View row = findViewById(ViewIds.row_group);
            row.setVisibility(View.GONE);
        } else {
            groupSpinner = (Spinner)findViewById(ViewIds.spinner_group);
            List names = buildGroupNames();
            ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(AnimIds.spinner_dropdown_item);
            groupSpinner.setAdapter(adapter);

            // A group name that is not in the list selects the first entry.
            int groupPos = names.indexOf(state.ngGroupName);
            if (groupPos < 0) {
                groupPos = 0;
            }
            groupSpinner.setSelection(groupPos);
            groupSpinner.setOnItemSelectedListener(groupSelectListener);
        }

        if (editing) {
            TextView dateField = (TextView) findViewById(ViewIds.text_lastmod);
            // The entry id doubles as its timestamp.
            String date = formatDate(spec.id);
            dateField.setText(date);
        } else {
            View lastmodRow = findViewById(ViewIds.row_lastmod);
            lastmodRow.setVisibility(View.GONE);
        }

        numberInput = (EditText) findViewById(ViewIds.edit_number);
        String strNum = Integer.toString(spec.groupId);
        numberInput.setText(strNum);
        numberInput.setSelection(numberInput.getText().length());
        numberInput.addTextChangedListener(textWatcher);

        int flags = spec.flags;

        inverseFlagBox = (CheckBox)findViewById(ViewIds.check_inverse);
        inverseFlagBox.setChecked((flags & 2) != 0);

        flagBit4Box = (CheckBox)findViewById(ViewIds.check_bit4);
        flagBit4Box.setChecked((flags & 4) != 0);

        enabledBox = (CheckBox)findViewById(ViewIds.check_enabled);
        enabledBox.setChecked((flags & 1) != 0);

        // Only the help column is hidden; the help button's listener is still set below.
        if (!showHelpButton) {
            View helpColumn = findViewById(ViewIds.column_help);
            helpColumn.setVisibility(View.GONE);
        }

        okButton = (Button)findViewById(ViewIds.btn_ok);
        okButton.setOnClickListener(buttonClickListener);
        // Sets the initial OK state, because the watchers fire only on later edits.
        refreshOkState();

        Button cancelButton = (Button)findViewById(ViewIds.btn_cancel);
        cancelButton.setOnClickListener(buttonClickListener);

        Button helpButton = (Button)findViewById(ViewIds.btn_help);
        helpButton.setOnClickListener(buttonClickListener);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        // Reopens the help page if it was open when the state was saved.
        Bundle helpState = bundle.getBundle(HELP_BUNDLE_KEY);
        if (helpState != null) {
            showHelpDialog(helpState);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();

        // State goes into the same bundle as the base state, under its own prefixed keys.
        state.saveState(bundle);

        if (helpDialog != null) {
            Bundle ls = helpDialog.onSaveInstanceState();
            bundle.putBundle(HELP_BUNDLE_KEY, ls);
        }

        return bundle;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the help page together with this dialog; its state survives only through
        // onSaveInstanceState.
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }

    /**
     * Hook for subclasses. The default state has itemPos 0, which onCreate treats as editing the
     * first entry.
     */
    protected SearchState createState() {
        return new SearchState();
    }

}
