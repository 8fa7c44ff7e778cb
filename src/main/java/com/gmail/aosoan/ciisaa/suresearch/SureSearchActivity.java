/*
 * Search screen: the user types or picks a query from a history combo box, a SearchTaskManager
 * runs it, and the resulting SearchResult rows fill the list. The profile and results live in
 * SearchState, which is saved to the instance Bundle, while the task manager is kept across
 * configuration changes through the retained non-configuration instance. When the screen finishes,
 * running searches are canceled and the query history is written to a file. Results returned from
 * SureActivity are forwarded to this activity's caller once window focus comes back.
 */
package com.gmail.aosoan.ciisaa.suresearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.colortheme.pref.PendingPrefChanges;
import com.gmail.aosoan.colortheme.pref.PrefChangeNotifier;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.SureActivity;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseListActivity;
import com.gmail.aosoan.ciisaa.ui.widget.ComboBox;
import com.gmail.aosoan.ciisaa.ui.widget.FlickableTextView;
import com.gmail.aosoan.ciisaa.ui.widget.MyListView;
import com.gmail.aosoan.ciisaa.ui.widget.ProgressButton;
import com.gmail.aosoan.ciisaa.ui.widget.ToggleListener;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.util.AoLog;

import app.dialog.DialogUtils;
import app.helpers.ThemeUtil;
import app.job.Job;
import com.gmail.aosoan.ciisaa.R;
import app.util.StringHistory;

import java.util.ArrayList;
import java.util.List;

public class SureSearchActivity extends MyBaseListActivity {
    private static final String logPrefix = SureSearchActivity.class.getSimpleName() + ".";

    /**
     * Bundle-saved part of the screen state: the query history profile and the current result
     * list.
     */
    private static class SearchState {
        private static final String KEY_PREFIX = logPrefix + SearchState.class.getSimpleName() + ".";
        private static final String PROFILE_KEY = KEY_PREFIX + "profile";
        private static final String RESULTS_KEY = KEY_PREFIX + "sresultList";

        SearchProfile profile;
        /**
         * List of SearchResult items; the adapter is built directly on this list, so clearing or
         * filling it changes what the list shows.
         */
        ArrayList results;

        static SearchState restore(Bundle source) {
            SearchState state = new SearchState();
            state.profile = source.getParcelable(PROFILE_KEY);
            state.results = source.getParcelableArrayList(RESULTS_KEY);
            return state;
        }

        void save(Bundle target) {
            target.putParcelable(PROFILE_KEY, profile);
            target.putParcelableArrayList(RESULTS_KEY, results);
        }
    }

    /**
     * Retained across configuration changes, so a search running during a rotation keeps its
     * manager and listeners.
     */
    private static class SearchHolder {
        SearchTaskManager searcher;
    }

    private static class SearchResultAdapter extends ArrayAdapter {
        private final LayoutInflater inflater;

        SearchResultAdapter(Context context, List results) {
            super(context, 0, results);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows only refresh changed prefs; new rows get the full setup in bindViews.
            SearchResultView itemView;
            if (convertView != null) {
                itemView = (SearchResultView)convertView;
                itemView.refreshIfChanged();
            } else {
                itemView = (SearchResultView)inflater.inflate(
                    R.layout.search_result_item, parent, false);
                itemView.bindViews();
            }
            SearchResult item = (SearchResult)getItem(position);
            itemView.bindResult(item);
            return itemView;
        }
    }

    /**
     * Cancel stops every queued and running job; the search button starts a new one.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.sureCancel)
                searchHolder.searcher.cancelAll();
            else if (id == R.id.sureExecSearch)
                startSearch();
        }
    };

    /**
     * Action queued in onActivityResult and run on the next window focus change.
     */
    private Runnable pendingAction;

    private SearchHolder searchHolder;

    private final TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
            updateSearchEnabled();
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    private final TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Consumes the IME search action while searching is disabled, so nothing happens;
                // otherwise it clicks the button and lets the event fall through.
                if (!searchButton.isEnabled())
                    return true;
                searchButton.performClick();
            }
            return false;
        }
    };

    private final ToggleListener flickListener = new ToggleListener() {
        public void onToggle(boolean byRightSide) {
            // A flick on the right side closes the screen; any other flick opens SureActivity.
            if (byRightSide) {
                finish();
            } else {
                startSureActivity();
            }
        }
    };

    private final SearchTaskManager.SearchTaskListener taskListener = new SearchTaskManager.SearchTaskListener() {
        public void onJobDone(Job job) { showSearchResult(job); }
        // The manager's paused state is shown as busy and blocks new searches.
        public void onPauseChanged(boolean paused) { setBusy(paused); }
    };

    private final PrefChangeNotifier.OnPrefsChangedListener prefListener = new PrefChangeNotifier.OnPrefsChangedListener() {
        public void onChanged(PendingPrefChanges changes) { applyPrefChanges(changes); }
    };

    private SearchState state;

    private MenuInflater menuInflater;

    private ProgressButton progressButton;
    private MyListView listView;
    private ComboBox comboBox;
    private Button searchButton;

    private SearchResultAdapter adapter;

    private boolean needsRecreate;

    private void startSearch() {
        // Records the query in the history and refreshes the combo list before the empty and busy
        // checks, so even a refused search updates the history when the text is not empty.
        saveQuery();
        refreshList();

        String query = comboBox.getEditText().getText().toString();
        if (query.length() == 0)
            return;
        // Only one search at a time: nothing is queued while the manager reports paused.
        if (searchHolder.searcher.isPaused())
            return;

        Job job = SearchTaskManager.createJob(new SearchRequest(query));
        searchHolder.searcher.addJob(job);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sure_result;
    }

    @Override
    protected int getActivityThemeResId() {
        return ThemeUtil.chooseForTheme(R.style.JsashaThemeLightDeep, R.style.JsashaThemeDark);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.transition_enter, R.anim.transition_exit);
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        SearchResult item = (SearchResult)adapter.getItem(position);
        openSureUrl(item.url.toString(), item.title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AoLog.logDebug("ENTERED");
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, which both startSureActivity and openSureUrl use.
        if (requestCode != 1)
            return;

        // Result code 1 passes back a chosen board and 2 passes back a file, each under the same
        // extra key and result code it arrived with; other codes are ignored.
        switch (resultCode) {
        case 1: {
            SubjectInfo selectedGroup = data.getParcelableExtra("board");
            pendingAction = new Runnable() {
                public void run() {
                    Intent result = new Intent();
                    result.putExtra("board", selectedGroup);
                    setResult(1, result);
                    finish();
                }
            };
            break;
        }
        case 2: {
            RemoteFile file = data.getParcelableExtra("sure");
            pendingAction = new Runnable() {
                public void run() {
                    Intent result = new Intent();
                    result.putExtra("sure", file);
                    setResult(2, result);
                    finish();
                }
            };
            break;
        }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.memu_search_revert) {
            // Reverting clears the whole pattern history, and the combo list is refreshed to
            // match.
            state.profile.load();
            refreshList();
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AoLog.logDebug("ENTERED");
        super.onCreate(savedInstanceState);

        // A fresh start loads the profile from its file with empty results; a restart restores
        // both from the Bundle.
        if (savedInstanceState == null) {
            state = new SearchState();
            state.profile = SearchProfileStore.loadProfile("sureSearch2ch.props");
            state.results = new ArrayList();
        } else {
            state = SearchState.restore(savedInstanceState);
        }

        // Reuses the retained holder when there is one, so a search started before a configuration
        // change still reports here.
        Object result = getLastCustomNonConfigurationInstance();
        if (result == null) {
            searchHolder = new SearchHolder();
            searchHolder.searcher = new SearchTaskManager();
        } else {
            searchHolder = (SearchHolder)result;
        }

        menuInflater = getMenuInflater();

        int bgColor = AppPrefs.getOpaqueColor();
        contentView.setBackgroundColor(bgColor);

        TextView udTitleView = (TextView)findViewById(R.id.searchTitle);
        udTitleView.setText(R.string.app_name);

        progressButton = (ProgressButton)findViewById(R.id.sureCancel);
        progressButton.setOnClickListener(clickListener);

        adapter = new SearchResultAdapter(this, state.results);
        // Automatic notifications are off, so each change to state.results must be followed by an
        // explicit notifyDataSetChanged.
        adapter.setNotifyOnChange(false);
        setListAdapter(adapter);

        listView = (MyListView)getListView();
        listView.setSelector(AppPrefs.createEmptyDrawable());
        listView.setDividerColor(AppPrefs.getColorV3(), AppPrefs.getMinimumSelection());
        listView.setCacheColorHint(bgColor);
        listView.setOnFlickListener(flickListener);

        FlickableTextView textViewEmpty = (FlickableTextView)findViewById(android.R.id.empty);
        textViewEmpty.setOnFlickListener(flickListener);

        comboBox = (ComboBox)findViewById(R.id.sureCombo);
        comboBox.getEditText().addTextChangedListener(textWatcher);
        comboBox.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        comboBox.getEditText().setOnEditorActionListener(editorListener);
        // The context menu is registered on the drop button only, and onCreateContextMenu checks
        // for that view.
        registerForContextMenu(comboBox.getDropButton());

        searchButton = (Button)findViewById(R.id.sureExecSearch);
        searchButton.setOnClickListener(clickListener);

        StringHistory patterns = state.profile.getPatterns();
        String initialQuery;
        // The front of the history, which is the last query saved, becomes the initial text; an
        // empty history gives an empty box.
        if (patterns.size() > 0) {
            initialQuery = patterns.get(0);
        } else {
            initialQuery = "";
        }
        comboBox.getEditText().setText(initialQuery);
        comboBox.getEditText().requestFocus();

        refreshList();

        searchHolder.searcher.addListener(taskListener);
        // Syncs the indicator and button with a search that may still be running from before a
        // recreation.
        setBusy(searchHolder.searcher.isPaused());

        PrefChangeNotifier.addListener(prefListener);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (comboBox.getDropButton() == view) {
            menuInflater.inflate(R.menu.search, menu);
        }
    }

    @Override
    protected void onDestroy() {
        boolean finishing = isFinishing();
        // The task listener is always removed here, since a new instance adds its own in onCreate.
        searchHolder.searcher.removeListener(taskListener);
        // When finishing, onPause has already removed the prefs listener.
        if (!finishing)
            PrefChangeNotifier.removeListener(prefListener);
        super.onDestroy();
        AoLog.logDebug("EXITING" + " finishing=" + finishing);
    }

    @Override
    protected void onPause() {
        boolean finishing = isFinishing();
        AoLog.logDebug("ENTERED" + " finishing=" + finishing);
        // Hides the spinner while in the background; onResume shows it again if a search is still
        // running.
        if (progressButton.isInProgress()) {
            progressButton.stopProgress();
            progressButton.setVisibility(View.GONE);
        }
        if (finishing) {
            // Cancels only on a real finish; cancelAll returns true when it canceled something,
            // which triggers the toast.
            if (searchHolder.searcher.cancelAll()) {
                Toast.makeText(this, R.string.msg_search2ch_canceled,
                    Toast.LENGTH_LONG).show();
            }
            searchHolder.searcher.stop();

            saveQuery();
            // Written only if the history changed since it was loaded or last saved.
            SearchProfileStore.saveProfile("sureSearch2ch.props", state.profile);

            PrefChangeNotifier.removeListener(prefListener);
        }
        super.onPause();
        AoLog.logDebug("EXITING");
    }

    @Override
    protected void onResume() {
        AoLog.logDebug("ENTERED");
        super.onResume();
        if (searchHolder.searcher.isPaused()) {
            if (!progressButton.isInProgress()) {
                progressButton.setVisibility(View.VISIBLE);
                progressButton.startProgress();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the holder to the next instance, which picks it up in onCreate.
        return searchHolder;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        state.save(outState);
        AoLog.logDebug("EXITING");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs the queued action once on the UI thread; clearing it stops it running again on a
        // later focus change.
        if (pendingAction != null) {
            contentView.post(pendingAction);
            pendingAction = null;
        }

        if (needsRecreate) {
            // The flag is cleared before recreate, so the new instance does not recreate again.
            needsRecreate = false;
            recreate();
        }
    }

    private void applyPrefChanges(PendingPrefChanges changes) {
        boolean refresh = false;
        // Font and padding changes bump the row counters, and one notify makes visible rows rebind
        // and reapply them.
        if (changes.containsKey(getString(R.string.pref_resultFontScale))) {
            SearchResultView.bumpFontVersion();
            refresh = true;
        }
        if (changes.containsKey(getString(R.string.pref_resultRowPadding))) {
            SearchResultView.bumpPaddingVersion();
            refresh = true;
        }
        if (refresh)
            adapter.notifyDataSetChanged();
        if (changes.containsKey(getString(R.string.pref_fontScheme)))
            needsRecreate = true;
    }

    private void showSearchResult(Job job) {
        // Canceled jobs are dropped, so results never show after a cancel.
        if (job.isCanceled())
            return;

        SearchRequest request = (SearchRequest)job.getOwner();
        RssLoader.LoadResult result = request.getResult();
        if (result == null) {
            AoLog.logDebug("result == null");
        } else if (result.status == 1) {
            String message = getString(R.string.msg_http_error);
            if (result.error != null)
                message += "\n---" + "\n" + result.error;
            DialogUtils.showQueuedDialog(this,
                dialogState, 1, R.string.title_error_report, message, R.string.ic_details_error);
        } else {
            // Any other status replaces the old results completely and scrolls to the top when
            // there are hits.
            state.results.clear();
            state.results.addAll(result.items);
            adapter.notifyDataSetChanged();
            if (state.results.size() > 0)
                listView.setSelection(0);
        }
    }

    private void setBusy(boolean isBusy) {
        if (isBusy) {
            progressButton.setVisibility(View.VISIBLE);
            progressButton.startProgress();
        } else {
            progressButton.stopProgress();
            progressButton.setVisibility(View.GONE);
        }
        updateSearchEnabled();
    }

    private void updateSearchEnabled() {
        // Enabled only with non-empty text and no search in progress; the text watcher and setBusy
        // both call this.
        boolean enabled = false;
        if (comboBox.getEditText().getText().length() != 0) {
            if (!searchHolder.searcher.isPaused())
                enabled = true;
        }
        searchButton.setEnabled(enabled);
    }

    private void refreshList() {
        // The combo box gets a fresh list from the history on each call, so it reflects the latest
        // moveToFront or clear.
        ArrayList list = state.profile.getPatterns().toList();
        comboBox.setItemList(list);
    }

    private void saveQuery() {
        String query = comboBox.getEditText().getText().toString();
        // Moves the query to the front of the history, which also marks the profile for saving.
        if (query.length() > 0)
            state.profile.getPatterns().moveToFront(query);
    }

    private void startSureActivity() {
        Intent intent = new Intent(this, SureActivity.class);
        // Request code 1 routes the outcome back through onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void openSureUrl(String url, String title) {
        Intent intent = new Intent(this, SureActivity.class);
        intent.putExtra("sureUrl", url);
        intent.putExtra("sureTitle", title);
        // When the save-on-exit pref is set, SureActivity is also told it may return on its own.
        if (AppPrefs.isSaveOnExit())
            intent.putExtra("enableAutoReturn", true);
        startActivityForResult(intent, 1);
    }
}
