/*
 * Shows a two-level list for the site category currently selected in a shared StateList: each
 * BoardList2 category row, followed by its SubjectInfo board rows when that category is flagged as
 * expanded. Tapping a board returns it to the caller. Context-menu dialogs add, edit, move,
 * reorder and delete entries, a background loader fetches lists for sites that have a
 * BoardFetcher, and forward and backward search highlight matches inside names. All mutable data
 * lives in ListState, which survives configuration changes. Every edit changes BoardList or
 * BoardList2 and then calls rebuildRows to flatten them again into the adapter's rows. Dialog
 * contents are stored in lifecycleHelper under a string key before showDialog, and the matching
 * create method takes them back.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.gmail.aosoan.ciisaa.favorites.RootFolder;
import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.subjects.SubjectList;
import com.gmail.aosoan.subjects.SubjectUrls;
import com.gmail.aosoan.subjects.ThreadRecord;
import com.gmail.aosoan.download.sure.ThreadList;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseListActivityEx;
import com.gmail.aosoan.ciisaa.ui.widget.FlickableTextView;
import com.gmail.aosoan.ciisaa.ui.widget.MyListView;
import com.gmail.aosoan.ciisaa.ui.widget.ProgressButton;
import com.gmail.aosoan.ciisaa.ui.widget.SmallDropdownButton;
import com.gmail.aosoan.ciisaa.ui.widget.ToggleListener;
import com.gmail.aosoan.util.AoLog;

import app.cache.DataCache;
import app.dialog.DialogUtils;
import app.dialog.ListDialog2;
import app.dialog.ReorderDialog;
import app.dialog.SimpleListDialog;
import app.dialog.TextInputDialog;
import app.helpers.IntPoint;
import app.helpers.ThemeUtil;
import app.helpers.ToolbarStyler;
import app.job.Job;
import app.base.LayoutIds;
import app.base.MenuIds;
import app.base.StringIds;
import app.base.StyleIds;
import app.base.ThemeIds;
import app.base.ViewIds;
import search.SearchMatcher;
import app.state.ItemState;
import app.state.StateList;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds on a base list activity that supplies listView, dialogState, lifecycleHelper, the search
 * hooks and the Range type used below.
 */
public class BoardListsActivity
        extends
            MyBaseListActivityEx
        {
    /**
     * Forms the prefix for the nested class's bundle key, so the key carries this class name.
     */
    private static final String logPrefix = BoardListsActivity.class.getSimpleName() + ".";

    /**
     * Holds the row position of the category waiting for delete confirmation, so the confirm
     * callback still has it after the activity is recreated. A value of -1 means no delete is
     * pending.
     */
    private static class PositionState
            {
        private static final String logPrefix
                = BoardListsActivity.logPrefix + PositionState.class.getSimpleName() + ".";
        private static final String positionKey = logPrefix + "position";

        int position = -1;

        /**
         * Bundle.getInt returns 0 when the key is absent, so a bundle saved without this key
         * restores position 0, not -1.
         */
        static PositionState fromBundle(Bundle bundle) {
            PositionState positionState = new PositionState();
            positionState.position = bundle.getInt(positionKey);
            return positionState;
        }
        void saveTo(Bundle bundle) {
            bundle.putInt(positionKey, position);
        }
    }

    /**
     * Binds ListNode rows to BoardListsRowView. The backing list is the same object as
     * listState.rows, so rebuildRows changes the adapter's data in place. Because onCreate turns
     * off notify-on-change, each change must be followed by an explicit notifyDataSetChanged.
     */
    private static class BoardRowAdapter
            extends
                ArrayAdapter {
        private final LayoutInflater inflater;

        BoardRowAdapter(Context context, List rows) {
            // The resource id is 0 because getView is overridden and never uses ArrayAdapter's
            // default text-view layout.
            super(context, 0, rows);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BoardListsRowView rowView = convertView != null ?
                    (BoardListsRowView) convertView :
                    (BoardListsRowView) inflater.inflate(LayoutIds.black_list_row, parent, false);

            // findViews runs only on a freshly inflated row; a recycled convertView already holds
            // its child lookups, so it only needs bind.
            if (convertView == null) {
                rowView.findViews();
            }

            rowView.bind((ListNode) getItem(position));
            return rowView;
        }
    }

    /**
     * Returned from onRetainCustomNonConfigurationInstance, so the loader, the fetched lists and
     * the flattened rows carry over into a recreated activity. The categories field's revision
     * holds the selected site index, and selectedIndex records the last index that selectCategory
     * applied.
     */
    protected static class ListState
            extends
                MyBaseListActivityEx.ListState
                {
        BoardLoaderFactory loader;
        StateList categories;
        BoardList boards;
        /**
         * Starts at -1 so the first selectCategory call never matches the early-return check;
         * onCreate resets it to -1 on a retained state for the same reason.
         */
        int selectedIndex = -1;
        /**
         * Flattened rows: type 1 nodes wrap a BoardList2, and type 2 nodes wrap a SubjectInfo
         * whose getNext() returns its category node.
         */
        List rows = new ArrayList();
        /**
         * Each rebuild takes its nodes from this pool after the previous rows are recycled into
         * it.
         */
        NodePool rowBuilder = new NodePool();
    }

    private ListState listState;
    private SmallDropdownButton categoryButton;
    private ProgressButton progressButton;
    private FlickableTextView emptyText;
    private Button addCategoryButton;
    private Button searchButton;
    private Button chooseCategoryButton;
    private Button refreshButton;
    private BoardRowAdapter adapter;
    private PositionState positionState;
    private MenuInflater menuInflater;
    private View loadingView;

    /**
     * The loader's paused flag is treated as "a load is running" here, and in updateButtons,
     * selectCategory and onResume.
     */
    private final BoardLoaderFactory.Listener loaderListener =
            new BoardLoaderFactory.Listener() {
        @Override
        public void onJobDone(Job task) {
            onFetchDone(task);
        }
        @Override
        public void onPauseChanged(boolean paused) {
            setLoading(paused);
        }
    };

    /**
     * Once scrolling stops, stores the top position on the current category, so selectCategory can
     * restore it later.
     */
    private final MyListView.ScrollStateIdleListener scrollIdleListener2 =
            new MyListView.ScrollStateIdleListener() {
        @Override
        public void onIdle() {
            onListScrollIdle();
        }
    };

    /**
     * The list and the empty-text view both use this listener, so the close-by-flick gesture works
     * even when the list has no rows.
     */
    private final ToggleListener flickListener = new ToggleListener() {
        @Override
        public void onToggle(boolean on) {
            if (!on) {
                finish();
            }
        }
    };

    /**
     * The category label and the choose button both open dialog 3, the category picker. The
     * progress button cancels every queued load, and refresh fetches the current category again.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == ViewIds.black_list_category_name || id == ViewIds.black_list_choose_category) {
                showDialog(3);
            } else if (id == ViewIds.black_list_progress_button) {
                listState.loader.cancelAll();
            } else if (id == ViewIds.black_list_add_category) {
                showNewCategoryDialog();
            } else if (id == ViewIds.black_list_search) {
                onSearchRequested();
            } else if (id == ViewIds.black_list_refresh) {
                requestLoad(getCurrentCategory());
            }
        }
    };

    @Override
    protected int getLayoutId() { return LayoutIds.black_list_activity; }

    @Override
    protected int getActivityThemeResId() {
        return ThemeUtil.chooseForTheme(
                StyleIds.board_lists_theme,
                StyleIds.board_lists_theme_alt
        );
    }

    /**
     * Each exit path, including flick-to-close and picking a board, gets the same transition,
     * because it is applied after super.finish().
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(ThemeIds.board_lists_enter, ThemeIds.board_lists_exit);
    }

    /**
     * A type 1 row toggles its category's flag, which shows or hides its boards on the rebuild. A
     * type 2 row returns its SubjectInfo under the "board" extra with RESULT_OK. Rows of any other
     * type are ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        ListNode node = (ListNode) adapter.getItem(position);

        switch (node.type) {

        case 1:
            BoardList2 boardList = (BoardList2) node.getValue();
            boardList.setFlagged(!boardList.isFlagged());
            rebuildRows(true);
            break;

        case 2:
            SubjectInfo board = (SubjectInfo) node.getValue();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("board", board);
            setResult(RESULT_OK, resultIntent);
            finish();
            break;
        }
    }

    /**
     * A category whose owner yields no BoardFetcher is edited by hand. Only there is add-category
     * enabled, and refresh is enabled only for fetchable categories with no load running. With no
     * site categories at all, every control is disabled and refreshEnabled stays false.
     */
    private void updateButtons() {
        boolean refreshEnabled = false;

        if (listState.categories.size() == 0) {
            categoryButton.setEnabled(false);
            chooseCategoryButton.setEnabled(false);
            progressButton.setVisibility(View.GONE);
            addCategoryButton.setEnabled(false);
            searchButton.setEnabled(false);
        } else {
            categoryButton.setEnabled(true);
            chooseCategoryButton.setEnabled(true);
            boolean isLoading = listState.loader.isPaused();
            if (isLoading) {
                progressButton.setVisibility(View.VISIBLE);
            } else {
                progressButton.setVisibility(View.GONE);
            }
            ItemState cat = getCurrentCategory();
            // Example: for a fetchable site, create returns an object, so categoryIsFolder is
            // false, add-category is disabled and refresh follows isLoading.
            boolean categoryIsFolder = BoardFetcher.create(cat.owner) == null;
            addCategoryButton.setEnabled(categoryIsFolder);
            searchButton.setEnabled(listState.boards.size() > 0);
            refreshEnabled = !categoryIsFolder && !isLoading;
        }
        refreshButton.setEnabled(refreshEnabled);
    }

    /**
     * Shows help text only for categories edited by hand, and an empty string otherwise. It
     * compares with the current text first, so identical text is not set again.
     */
    private void updateEmptyText() {
        String curText = emptyText.getText().toString();
        ItemState cat = getCurrentCategory();
        String newText = "";
        if (BoardFetcher.create(cat.owner) == null) {
            newText = getString(StringIds.black_list_help_1);
        }
        if (!curText.equals(newText)) {
            emptyText.setText(newText);
        }
    }

    /**
     * Returns every current node to the pool, then refills the same list. Each category node is
     * followed by its boards only when the category is flagged. The search highlight from
     * listState.filter is copied onto the one node it points at. onCreate passes false because the
     * adapter is created just after this call.
     */
    private void rebuildRows(boolean notify) {
        List newRows = listState.rows;
        NodePool pool = listState.rowBuilder;

        pool.recycleAll(newRows);

        {
            ItemState cat = getCurrentCategory();
            boolean isHittmanCategory = cat != null && cat.owner.id == 1;
            // The BBSPINK category is left out for such sites when the account preference is set
            boolean isLoggedin = isHittmanCategory && AppPrefs.hasStoredAccount();
        
            // Filter fields as read here: startIndex is the category index, pageSize is the board
            // position inside it or negative for a match in the category name, and endIndex and
            // itemCount are the highlighted span.
            Range matchingRange = listState.filter;
            BoardList boardList = listState.boards;
            int numCategories = boardList.size();
            for (int i = 0; i < numCategories; ++i) {
                BoardList2 boardList2 = (BoardList2) boardList.get(i);

                if (!isLoggedin || !boardList2.getName().equals("BBSPINK")) {
                    ListNode categoryNode = pool.obtain(1, boardList2, null);
                    newRows.add(categoryNode);

                    // Example: a filter with startIndex 2 and a negative pageSize highlights the
                    // name of the third category, from endIndex to itemCount.
                    if (matchingRange != null && matchingRange.startIndex == i
                            && matchingRange.pageSize < 0) {
                        categoryNode.selectionStart = matchingRange.endIndex;
                        categoryNode.selectionEnd = matchingRange.itemCount;
                    }

                    // A flagged category is drawn as checked, and only then are its boards added
                    // below it.
                    if (boardList2.isFlagged()) {
                        categoryNode.setChecked(true);

                        int numBoards = boardList2.size();
                        for (int j = 0; j < numBoards; ++j) {
                            SubjectInfo board = boardList2.getSubject(j);
                            // The category node passed here is what getNext() later returns.
                            // Context actions, search and moves use it to reach a board's
                            // category.
                            ListNode boardNode = pool.obtain(2, board, categoryNode);
                            newRows.add(boardNode);

                            // A board match needs both the category index and the board position
                            // to agree; for example, startIndex 1 and pageSize 0 mark the first
                            // board of the second category.
                            if (matchingRange != null && matchingRange.startIndex == i
                                    && matchingRange.pageSize == j) {
                                boardNode.selectionStart = matchingRange.endIndex;
                                boardNode.selectionEnd = matchingRange.itemCount;
                            }
                        }
                    }
                }
            }
        }

        if (adapter != null && notify) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A negative revision index gives an empty label instead of reading the list.
     */
    private void updateCategoryLabel() {
        StateList categories = listState.categories;
        int index = categories.revision.getIndex();
        String name = index < 0 ? "" : ((ItemState) categories.get(index)).toString();
        categoryButton.setText(name);
        categoryButton.setTextColor(AppPrefs.getBackgroundColor());
    }

    /**
     * Rebinds only a row whose view is on screen; getChildAtPosition returns null for others, and
     * the adapter binds those when they scroll into view.
     */
    private void refreshRow(int position) {
        BoardListsRowView view = (BoardListsRowView) listView.getChildAtPosition(position);
        if (view == null) {
            return;
        }
        view.bind((ListNode) listState.rows.get(position));
    }

    /**
     * Runs for the remove-board menu item and acts only on board rows. If the board's cached path
     * appears in the board-profile subjects or the sure thread list, it shows a toast and keeps
     * the board. Otherwise the board is removed from its category.
     */
    private void addFavoriteSubject(int position) {
        ListNode contextNode = (ListNode) listState.rows.get(position);
        if (contextNode.type != 2) {
            return;
        }
        SubjectInfo board = (SubjectInfo) contextNode.getValue();
        String name = board.resolveCachedPath();
        SubjectList pinSubjs = DataCache.getBoardProfilesData();
        ThreadList sureSubjs = DataCache.getSureProfiles();
        if (pinSubjs.contains(name) || sureSubjs.containsThread(name)) {
            String msg = getString(StringIds.black_list_help_3);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else {
            // For a board row, getNext() is its parent category node.
            ListNode categoryNode = contextNode.getNext();
            BoardList2 boardList = (BoardList2) categoryNode.getValue();
            boardList.remove(board);
            rebuildRows(true);
        }
    }

    /**
     * A canceled job or a null result is dropped. Status 1 queues an error dialog, with the detail
     * appended after a separator when present. Any other status first saves non-empty items.
     * Status 2 then shows help_5 without reloading. Otherwise the search highlight is cleared, and
     * only when the fetched category is still the current one is it reloaded and help_4 shown; if
     * the user switched categories in the meantime, the break skips both.
     */
    private void onFetchDone(Job job) {
        if (job.isCanceled()) {
            return;
        }
        BoardLoadTask task = (BoardLoadTask) job.getOwner();
        BoardFetcher.FetchResult result = task.getResult();
        if (result == null) {
            AoLog.logDebug("result == null");
            return;
        }
        switch (result.status) {

        case 1:
            String errMsg = getString(StringIds.black_list_dialog_status_message);
            if (result.message != null) {
                errMsg += "\n---";
                errMsg += "\n" + result.message;
            }
            DialogUtils.showQueuedDialog(this, dialogState,
                    1, StringIds.black_list_fetch_error_title,
                    errMsg, StringIds.dlg_title_error);
            break;

        default:
            if (result.items != null && !result.items.isEmpty()) {
                saveSubjectList(result.items);
            }
            boolean loginWarning = result.status == 2;
            int resId;
            if (loginWarning) {
                resId = StringIds.black_list_help_5;
            } else {
                // The filter holds indices into the old BoardList, so it is cleared before
                // reloadCategory replaces that list.
                onBeforeFilterChange();
                ItemState cat = task.getRequest();
                // Compares identity with the ItemState stored in the task when requestLoad queued
                // it.
                if (getCurrentCategory() != cat) {
                    break;
                }
                reloadCategory();
                resId = StringIds.black_list_help_4;
            }
            Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables refresh while a load runs and re-enables it afterwards, without checking whether
     * the current category is fetchable.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            refreshButton.setEnabled(false);
            progressButton.setVisibility(View.VISIBLE);
            progressButton.startProgress();
        } else {
            progressButton.stopProgress();
            progressButton.setVisibility(View.GONE);
            refreshButton.setEnabled(true);
        }
    }

    /**
     * The category travels inside the BoardLoadTask; onFetchDone reads it back with getRequest,
     * once loaderListener reports the job done.
     */
    private void requestLoad(ItemState category) {
        Job task = BoardLoaderFactory.createTask2(new BoardLoadTask(category));
        listState.loader.addJob(task);
    }

    /**
     * Compares by identity and returns -1 when the board has no row, which is also the case when
     * its category is collapsed.
     */
    private int findBoardRow(SubjectInfo board) {
        List rows = listState.rows;
        int numRows = rows.size();
        for (int i = 0; i < numRows; ++i) {
            ListNode row = (ListNode) rows.get(i);
            if (row.type != 2) {
                continue;
            }
            if (row.getValue() == board) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares by identity and returns -1 when the category is not in the rows.
     */
    private int findCategoryRow(BoardList2 category) {
        List rows = listState.rows;
        int numRows = rows.size();
        for (int i = 0; i < numRows; ++i) {
            ListNode row = (ListNode) rows.get(i);
            if (row.type != 1) {
                continue;
            }
            if (row.getValue() == category) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when the revision index is negative.
     */
    private ItemState getCurrentCategory() {
        int index = listState.categories.revision.getIndex();
        return index < 0 ? null : (ItemState) listState.categories.get(index);
    }

    /**
     * A failure to apply the fetched list is logged and shown as a toast with the exception
     * message; no exception is thrown further.
     */
    private void saveSubjectList(List boards) {
        if (boards == null) {
            return;
        }
        try {
            SubjectUrls.applyUpdates(boards, false);
        } catch (IOException e) {
            AoLog.logError(e.toString());
            String msg = getString(StringIds.black_list_help_2)
                    + "\n" + e.getMessage();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the board's URL in the board-profile store and the sure-profile store, saving each,
     * then rebuilds and saves the favorites tree. An IOException at any step skips all the
     * remaining steps.
     */
    private void saveSubjectAndUrl(SubjectInfo board, URL url) {
        try {
            RootFolder favoritesRoot = DataCache.getFavorites();
            DataCache.getBoardProfilesData().updateSubject(board, url);
            DataCache.saveBoardProfiles();
            DataCache.getSureProfiles().updateThreadUrl(board, url);
            DataCache.saveSureProfiles();
            favoritesRoot.rebuild();
            DataCache.saveFavorites();
        } catch (IOException e) {
            AoLog.logError(e.toString());
            String msg = getString(StringIds.black_list_help_2)
                    + "\n" + e.getMessage();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deleting from the context menu uses this to remove an empty category at once, without the
     * confirm dialog.
     */
    private boolean isEmptyCategoryRow(int position) {
        ListNode node = (ListNode) listState.rows.get(position);
        if (node.type != 1) {
            return false;
        }
        return ((BoardList2) node.getValue()).size() == 0;
    }

    /**
     * Returns at once when index equals the last applied index. Otherwise it flushes the previous
     * site's board lists, clears the search highlight and records the new index in both places. It
     * then loads that site's cached lists, restores the scroll saved for it and refreshes the
     * label, empty text and buttons. A fetch starts only when the site is fetchable, has no
     * boards, has no cached board lists and no load is already running.
     */
    private void selectCategory(int index) {
        ListState listState = this.listState;
        int oldIndex = listState.selectedIndex;
        if (index == oldIndex) {
            return;
        }
        StateList categories = listState.categories;
        // The old index is range-checked because the categories list may have shrunk since it was
        // recorded.
        if (oldIndex >= 0 && oldIndex < categories.size()) {
            ItemState oldCat = (ItemState) categories.get(listState.selectedIndex);
            try {
                DataCache.getCacheForSite(oldCat.owner).flushBoardLists();
            } catch (IOException e) {
                String msg = getString(StringIds.black_list_help_2)
                        + "\n" + e.getMessage();
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
            onBeforeFilterChange();
        }
        listState.selectedIndex = index;
        categories.revision.setValue(index);
        updateCategoryLabel();
        ItemState cat = (ItemState) categories.get(index);
        DataCache cache = DataCache.getCacheForSite(cat.owner);
        BoardList boardList = cache.getBoardLists();
        setBoardList(boardList);
        // The x and y saved by onListScrollIdle are the top row position and its pixel offset.
        listView.setSelectionFromTop(cat.getX(), cat.getY());
        updateEmptyText();
        updateButtons();
        if (BoardFetcher.create(cat.owner) != null
                && boardList.size() == 0
                && !cache.hasBoardLists()
                && !listState.loader.isPaused()) {
            requestLoad(cat);
        }
    }

    /**
     * Removes the dialog so the next showing builds it again from fresh contents. A null result
     * means the dialog was canceled, and unchanged name and URL mean nothing to do. The category
     * is found by the name stored in the dialog state. Id 8 replaces the board at its old index;
     * id 7 leaves targetIndex at -1, so the new board is appended.
     */
    private void applyBoardEdit(int requestId, BoardEditDialog.BoardResult result,
            BoardEditDialog.BoardData state) {
        removeDialog(requestId);
        if (result == null) {
            return;
        }
            
        boolean subjChanged = !result.name.equals(state.boardName);
        // URLs are compared as strings, because the dialog state keeps the original URL as text.
        boolean urlChanged = !result.url.toString().equals(state.boardUrl);
        if (!subjChanged && !urlChanged) {
            return;
        }

        BoardList boardList = listState.boards;
        int categoryIndex = boardList.indexOfName(state.categoryName);
        BoardList2 categoryList = (BoardList2) boardList.get(categoryIndex);

        int targetIndex = -1;
        SubjectInfo origInfo = null;
        if (requestId == 8) {
            targetIndex = categoryList.indexOfName(state.boardName);
            origInfo = categoryList.removeAt(targetIndex);
        }
        
        // A new object is made even for an edit, so the later findBoardRow must look for newInfo,
        // not the removed original.
        SubjectInfo newInfo = new SubjectInfo(result.url, result.name);

        if (targetIndex >= 0) {
            categoryList.insertSubject(targetIndex, newInfo);

            // Example: renaming a board whose cached path matches a stored record changes that
            // record's title to the new name.
            if (subjChanged) {
                String origCachedPath = origInfo.resolveCachedPath();
                SubjectList cachedSubjects = DataCache.getBoardProfilesData();
                ThreadRecord threadInfo = cachedSubjects.findByName(origCachedPath);
                if (threadInfo != null){
                    threadInfo.setTitle(result.name);
                }
            }

            if (urlChanged) {
                saveSubjectAndUrl(origInfo, result.url);
            }
        } else {
            categoryList.addSubject(newInfo);
        }

        // Setting the flag makes sure the board's row exists after the rebuild; in a collapsed
        // category, findBoardRow would return -1.
        categoryList.setFlagged(true);
        rebuildRows(true);
        int boardPosition = findBoardRow(newInfo);
        if (!listView.isPositionVisible(boardPosition)) {
            listView.centerPosition(boardPosition);
        }
    }

    /**
     * Tag 4 appends a new category and scrolls to the last row, which is where its node is
     * expected to be. Buttons are refreshed when it is the first category, since search only
     * becomes enabled then. Other tags rename the category found by its old name; the row count
     * does not change, so only a notify is needed.
     */
    private void applyCategoryName(int tag, String oldCategoryName, String text) {
        removeDialog(tag);
        if (text == null) {
            return;
        }
        BoardList boardList = listState.boards;
        if (tag == 4) {
            BoardList2 category = new BoardList2(text);
            boardList.add(category);
            rebuildRows(true);
            int newPosition = listState.rows.size() - 1;
            if (!listView.isPositionVisible(newPosition)) {
                listView.centerPosition(newPosition);
            }
            if (boardList.size() == 1) {
                updateButtons();
            }
        } else {
            int targetPosition = boardList.indexOfName(oldCategoryName);
            BoardList2 category = (BoardList2) boardList.get(targetPosition);
            category.setName(text);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes the BoardData stored by showAddBoardDialog or showEditBoardDialog. Id 7 gets the add
     * title and id 8 the edit title.
     */
    private Dialog createBoardDialog(int id) {
        BoardEditDialog.ResultCallback callback =
                new BoardEditDialog.ResultCallback() {
            @Override
            public void onResult(int tag, BoardEditDialog.BoardResult result,
                    BoardEditDialog.BoardData state) {
                applyBoardEdit(tag, result, state);
            }
        };
        BoardEditDialog.BoardData state =
                (BoardEditDialog.BoardData) lifecycleHelper.take("boardDlgContents");
        ItemState cat = getCurrentCategory();
        int defaultTitle = 0;
        if (id == 7) {
            defaultTitle = StringIds.black_list_add_board_title;
        } else if (id == 8) {
            defaultTitle = StringIds.black_list_edit_board_title;
        }
        return new BoardEditDialog(this, id, callback, state, defaultTitle,
                cat.owner, listState.boards);
    }

    /**
     * Takes the input state stored by showNewCategoryDialog or showRenameCategoryDialog. Id 4 gets
     * the new-category title and id 5 the rename title.
     */
    private Dialog createCategoryDialog(int id) {
        TextInputDialog.OnInputResultListener callback =
                new TextInputDialog.OnInputResultListener() {
            @Override
            public void onResult(int tag, String oldCategoryName, String text) {
                applyCategoryName(tag, oldCategoryName, text);
            }
        };
        TextInputDialog.InputState state = (TextInputDialog.InputState)
                lifecycleHelper.take("categoryNameDlgContents");
        int defaultTitle = 0;
        if (id == 4) {
            defaultTitle = StringIds.black_list_new_category_title;
        } else if (id == 5) {
            defaultTitle = StringIds.black_list_rename_category_title;
        }
        return new UniqueNameDialog(this, id, callback, state, defaultTitle, listState.boards);
    }

    /**
     * Confirms a category delete. The row comes from positionState rather than the dialog, and it
     * is reset to -1 whether or not the user confirmed.
     */
    private Dialog createPositionDialog(int id) {
        return DialogUtils.buildChoiceDialog(this, dialogState.findById(id),
                dialogState, new DialogUtils.ChoiceCallback() {
            @Override
            public void onChoice(int result, boolean shouldRemove) {
                if (shouldRemove) {
                    removeRow(positionState.position);
                }
                positionState.position = -1;
            }
        });
    }

    /**
     * The selected index the callback receives refers to the category-name list built by
     * showMoveDialog.
     */
    private Dialog createMoveDialog(int id) {
        SimpleListDialog.ItemCallback callback
                = new SimpleListDialog.ItemCallback() {
            @Override
            public void onSelected(int tag, int position,
                    SimpleListDialog.SimpleListState state) {
                applyMove(tag, position, state);
            }
        };
        SimpleListDialog.SimpleListState state = (SimpleListDialog.SimpleListState)
                lifecycleHelper.take("moveToOtherCategoryDlgContents");
        String title = getString(StringIds.black_list_move_board_title);
        return new SimpleListDialog(this, id, callback, state, title);
    }

    /**
     * The picker shows the site categories; the chosen index goes to onCategoryChosen.
     */
    private Dialog createSelectCategoryDialog(int id) {
        ListDialog2.SelectionCallback callback
                = new ListDialog2.SelectionCallback() {
            @Override
            public void onSelectionChanged(int tag, int position) {
                BoardListsActivity.this.onCategoryChosen(tag, position);
            }
        };
        return new BoardPickerLoader(this, id, callback, listState.categories);
    }

    /**
     * Works on the flattened rows; the state stored by showReorderBoards carries the row the menu
     * was opened on.
     */
    private Dialog createReorderBoardsDialog(int id) {
        ReorderDialog.ReorderCallback callback
                = new ReorderDialog.ReorderCallback() {
            @Override
            public void onConfirm(int tag, List items, int defaultPosition) {
                applyBoardsReorder(tag, items, defaultPosition);
            }
        };
        ReorderDialog.ReorderState state = (ReorderDialog.ReorderState)
                lifecycleHelper.take("reorderBoardsDlgContents");
        String title = getString(StringIds.black_list_reorder_title);
        return new SubjectListLoader(this, id, title,
                callback, state, listState.rows);
    }

    /**
     * Gets both the rows and the BoardList, so the dialog can list categories starting from the
     * row the menu was opened on.
     */
    private Dialog createReorderCategoriesDialog(int id) {
        ReorderDialog.ReorderCallback callback
                = new ReorderDialog.ReorderCallback() {
            @Override
            public void onConfirm(int tag, List items, int defaultPosition) {
                applyCategoriesReorder(tag, items, defaultPosition);
            }
        };
        ReorderDialog.ReorderState state = (ReorderDialog.ReorderState)
                lifecycleHelper.take("reorderCategoriesDlgContents");
        String title = getString(StringIds.black_list_reorder_title);
        ListState listState = this.listState;
        return new BoardListLoader(this, id, title,
                callback, state, listState.rows, listState.boards);
    }

    /**
     * The loading view is hidden while the search bar is shown, and onSearchCancelled shows it
     * again.
     */
    @Override
    protected void showSearch() {
        loadingView.setVisibility(View.GONE);
        super.showSearch();
    }

    /**
     * Clears the filter and removes its highlight from the node that held it. For a match in a
     * category name, that is the category row. For a board match, the row is the category row plus
     * the board position plus one, and only if the category is expanded. Example: category at row
     * 4, board position 2, gives row 7.
     */
    @Override
    protected void onBeforeFilterChange() {
        ListState listState = this.listState;
        Range oldFilter = listState.filter;
        if (oldFilter == null) {
            return;
        }
        listState.filter = null;
        int boardIndex = oldFilter.startIndex;
        BoardList boardList = listState.boards;
        BoardList2 category = (BoardList2) boardList.get(boardIndex);
        int absRow = findCategoryRow(category);
        if (absRow < 0) {
            return;
        }
        ListNode node = (ListNode) listState.rows.get(absRow);
        int pos = oldFilter.pageSize;
        if (pos < 0) {
            node.resetSelection();
        } else {
            if (!node.isChecked()) {
                return;
            }
            absRow += pos + 1;
            ((ListNode) listState.rows.get(absRow)).resetSelection();
        }
        // Rebinds only if the row is on screen; the node's selection is already reset, so an
        // off-screen row draws correctly later.
        refreshRow(absRow);
    }

    /**
     * Expands the category when the match is inside a board, so the row exists after the rebuild.
     * It then scrolls to the row only if it is not already visible.
     */
    @Override
    protected void onFilterApplied(Range range) {
        BoardList boardList = listState.boards;
        int boardIndex = range.startIndex;
        int boardPosition = range.pageSize;
        BoardList2 category = (BoardList2) boardList.get(boardIndex);

        if (boardPosition >= 0 && !category.isFlagged()) {
            category.setFlagged(true);
        }

        rebuildRows(true);

        int newPosition = findCategoryRow(category);
        if (newPosition < 0) {
            return;
        }
        if (boardPosition >= 0) {
            newPosition += boardPosition + 1;
        }
        if (!listView.isPositionVisible(newPosition)) {
            listView.centerPosition(newPosition);
        }
    }

    @Override
    protected String getSearchHint() {
        return "help/boardLists_index.html";
    }

    @Override
    protected void onSearchCancelled() {
        super.onSearchCancelled();
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected MyBaseListActivityEx.ListState createState() {
        return new ListState();
    }

    /**
     * Finds the next forward match. If the current highlight is still on screen, the search
     * resumes one character after where that match starts. Otherwise it begins at the top visible
     * row from character 0. It returns null when there are no categories.
     */
    @Override
    protected MyBaseListActivityEx.Range getDefaultFilter() {
        BoardList boardList = listState.boards;
        int itemCount = boardList.size();
        if (itemCount <= 0) {
            return null;
        }
        int boardIndex;
        int boardPosition;
        int relStartPos;

        Range range = listState.filter;
        if (range != null && isSearchPositionValid(range)) {
            boardIndex = range.startIndex;
            boardPosition = range.pageSize;
            relStartPos = range.endIndex + 1;
        } else {
            // The top row decides the starting point: a category row starts at its name, and a
            // board row starts at that board, located through its parent.
            int startPos = listView.getTopPosition();
            ListNode contextNode = (ListNode) listState.rows.get(startPos);
            if (contextNode.type == 1) {
                boardIndex = boardList.indexOf((BoardList2) contextNode.getValue());
                boardPosition = -1;
            } else {
                BoardList2 boardList2 = (BoardList2) contextNode.getNext().getValue();
                boardIndex = boardList.indexOf(boardList2);
                boardPosition = boardList2.indexOf((SubjectInfo) contextNode.getValue());
            }
            relStartPos = 0;
        }
        SearchMatcher m = listState.setting.getMatcher();
        SearchMatcher.MatchResult matchResult;

        // Forward search: rest of the current category, the following categories,
        // the preceding ones, and finally the part of the current entry before the start
        BoardList2 category = (BoardList2) boardList.get(boardIndex);
        int candIndex;
        int candStartPos;
        // When starting on a category name, the rest of the name is tried, then each of its boards
        // from the first. When starting on a board, only that board's name is resumed from
        // relStartPos.
        if (boardPosition < 0) {
            matchResult = m.findFirstFrom(category.getName().toCharArray(), relStartPos);
            if (matchResult != null) {
                return new Range(boardIndex, matchResult, -1);
            }
            candIndex = 0;
            candStartPos = 0;
        } else {
            candStartPos = relStartPos;
            candIndex = boardPosition;
        }
        int boardCount = category.size();
        while (candIndex < boardCount) {
            char[] bname = category.getSubject(candIndex).getName().toCharArray();
            matchResult = m.findFirstFrom(bname, candStartPos);
            if (matchResult != null) {
                return new Range(boardIndex, matchResult, candIndex);
            }
            candIndex++;
            // After the first board, each later board is searched from its start.
            candStartPos = 0;
        }

        // Wraps to the later categories: each name, then each of its boards, with no highlight
        // offset.
        for (int i4 = boardIndex + 1; i4 < itemCount; i4++) {
            BoardList2 o = (BoardList2) boardList.get(i4);
            matchResult = m.findFirstFrom(o.getName().toCharArray(), 0);
            if (matchResult != null) {
                return new Range(i4, matchResult, -1);
            }
            int count = o.size();
            for (int i3 = 0; i3 < count; i3++) {
                char[] bname = o.getSubject(i3).getName().toCharArray();
                matchResult = m.findFirstFrom(bname, 0);
                if (matchResult != null) {
                    return new Range(i4, matchResult, i3);
                }
            }
        }

        // Then the categories before the starting one, in the same order, which completes the
        // wrap-around.
        for (int i4 = 0; i4 < boardIndex; i4++) {
            BoardList2 o = (BoardList2) boardList.get(i4);
            matchResult = m.findFirstFrom(o.getName().toCharArray(), 0);
            if (matchResult != null) {
                return new Range(i4, matchResult, -1);
            }
            int count = o.size();
            for (int i3 = 0; i3 < count; i3++) {
                char[] bname = o.getSubject(i3).getName().toCharArray();
                matchResult = m.findFirstFrom(bname, 0);
                if (matchResult != null) {
                    return new Range(i4, matchResult, i3);
                }
            }
        }

        // Lastly come the parts of the starting category not yet searched. When the start was the
        // category name, only its part before relStartPos is searched. When the start was a board,
        // the whole name, the earlier boards and the start of that board's name are searched.
        category = (BoardList2) boardList.get(boardIndex);
        char[] fname = category.getName().toCharArray();
        if (boardPosition < 0) {
            matchResult = m.searchForward(fname, 0, relStartPos - 1);
        } else {
            matchResult = m.findFirstFrom(fname, 0);
        }
        if (matchResult != null) {
            return new Range(boardIndex, matchResult, -1);
        }
        if (boardPosition >= 0) {
            for (int i4 = 0; i4 < boardPosition; i4++) {
                char[] boardNameChars = category.getSubject(i4).getName().toCharArray();
                matchResult = m.findFirstFrom(boardNameChars, 0);
                if (matchResult != null) {
                    return new Range(boardIndex, matchResult, i4);
                }
            }
            char[] boardNameChars = category.getSubject(boardPosition).getName().toCharArray();
            // Example: a previous match starting at 5 gives relStartPos 6, so this bounded search
            // covers the start of the same name up to 5.
            matchResult = m.searchForward(boardNameChars, 0, relStartPos - 1);
            if (matchResult != null) {
                return new Range(boardIndex, matchResult, boardPosition);
            }
        }
        return null;
    }

    /**
     * Finds the previous match, searching backward. If the current highlight is still on screen,
     * the search ends one character before where that match starts. Otherwise the row above the
     * top visible row is searched in full. When the top row is the first row, the search wraps to
     * the last category's last board, or to its name if it has no boards.
     */
    @Override
    protected MyBaseListActivityEx.Range getSearchFilter() {
        BoardList boardList = listState.boards;
        int itemCount = boardList.size();
        if (itemCount <= 0) {
            return null;
        }
        int boardIndex;
        int boardPosition;
        int relEndPos;

        Range listFilter = listState.filter;
        if (listFilter != null && isSearchPositionValid(listFilter)) {
            boardIndex = listFilter.startIndex;
            boardPosition = listFilter.pageSize;
            relEndPos = listFilter.endIndex - 1;
        } else {
            // Example: with row 0 at the top, this is -1, so the wrap-around branch below is
            // taken.
            int filterMaxListPos = listView.getTopPosition() - 1;
            if (filterMaxListPos < 0) {
                boardIndex = boardList.size() - 1;
                BoardList2 boardList2 = (BoardList2) boardList.get(boardIndex);
                boardPosition = boardList2.size() - 1;
                String name = boardPosition < 0 ?
                        boardList2.getName() :
                        boardList2.getSubject(boardPosition).getName();
                relEndPos = name.length();
            } else {
                ListNode boardNode = (ListNode) listState.rows.get(filterMaxListPos);
                if (boardNode.type == 1) {
                    BoardList2 board = (BoardList2) boardNode.getValue();
                    boardIndex = boardList.indexOf(board);
                    relEndPos = board.getName().length();
                    boardPosition = -1;
                } else {
                    BoardList2 board = (BoardList2) boardNode.getNext().getValue();
                    boardIndex = boardList.indexOf(board);
                    SubjectInfo sub1 = (SubjectInfo) boardNode.getValue();
                    boardPosition = board.indexOf(sub1);
                    relEndPos = sub1.getName().length();
                }
            }
        }
        SearchMatcher mbm = listState.setting.getMatcher();
        SearchMatcher.MatchResult matchResult;

        // Backward search: start of the current category, the preceding categories,
        // the following ones from the end, and finally the rest of the current category
        BoardList2 category = (BoardList2) boardList.get(boardIndex);
        // Only the starting board is limited to relEndPos; earlier boards in the same category are
        // searched in full, then the category name.
        if (boardPosition >= 0) {
            int backSearchMaxPos = relEndPos;
            for (int curInd = boardPosition; curInd >= 0; curInd--) {
                char[] namen = category.getSubject(curInd).getName().toCharArray();
                if (curInd != boardPosition) {
                    backSearchMaxPos = namen.length;
                }
                matchResult = mbm.findLastBefore(namen, backSearchMaxPos);
                if (matchResult != null) {
                    return new Range(boardIndex, matchResult, curInd);
                }
            }
            char[] namen = category.getName().toCharArray();
            matchResult = mbm.findLastBefore(namen, namen.length);
            if (matchResult != null) {
                return new Range(boardIndex, matchResult, -1);
            }
        } else {
            matchResult = mbm.findLastBefore(category.getName().toCharArray(), relEndPos);
            if (matchResult != null) {
                return new Range(boardIndex, matchResult, -1);
            }
        }

        // Earlier categories are searched boards last-to-first, and then the category name, since
        // the name row sits above its boards.
        for (int k = boardIndex - 1; k >= 0; --k) {
            category = (BoardList2) boardList.get(k);
            for (int curInd = category.size() - 1; curInd >= 0; curInd--) {
                char[] board2name = category.getSubject(curInd).getName().toCharArray();
                matchResult = mbm.findLastBefore(board2name, board2name.length);
                if (matchResult != null) {
                    return new Range(k, matchResult, curInd);
                }
            }
            char[] namen = category.getName().toCharArray();
            matchResult = mbm.findLastBefore(namen, namen.length);
            if (matchResult != null) {
                return new Range(k, matchResult, -1);
            }
        }

        // Wraps to the categories after the starting one, beginning from the last category.
        for (int k = itemCount - 1; k > boardIndex; --k) {
            category = (BoardList2) boardList.get(k);
            for (int curInd = category.size() - 1; curInd >= 0; curInd--) {
                char[] board2name = category.getSubject(curInd).getName().toCharArray();
                matchResult = mbm.findLastBefore(board2name, board2name.length);
                if (matchResult != null) {
                    return new Range(k, matchResult, curInd);
                }
            }
            if (k != boardIndex) {
                char[] namen = category.getName().toCharArray();
                matchResult = mbm.findLastBefore(namen, namen.length);
                if (matchResult != null) {
                    return new Range(k, matchResult, -1);
                }
            }
        }

        // Lastly, the boards below the starting position in the current category, then the rest of
        // the starting name after relEndPos. When the start was the category name, pageSize is
        // negative, so the board loop covers every board.
        category = (BoardList2) boardList.get(boardIndex);
        for (int curInd = category.size() - 1; curInd > boardPosition; --curInd) {
            char[] board2name = category.getSubject(curInd).getName().toCharArray();
            matchResult = mbm.findLastBefore(board2name, board2name.length);
            if (matchResult != null) {
                return new Range(boardIndex, matchResult, curInd);
            }
        }
        if (boardPosition >= 0) {
            char[] board3name = category.getSubject(boardPosition).getName().toCharArray();
            matchResult = mbm.searchBackward(board3name, relEndPos + 1, board3name.length);
            if (matchResult != null) {
                return new Range(boardIndex, matchResult, boardPosition);
            }
        } else {
            char[] namen = category.getName().toCharArray();
            matchResult = mbm.searchBackward(namen, relEndPos + 1, namen.length);
            if (matchResult != null) {
                return new Range(boardIndex, matchResult, -1);
            }
        }
        return null;
    }

    @Override
    protected String getPrefKey() {
        return "boardLists.props";
    }

    /**
     * Each action uses the long-pressed row from the menu info. Deleting a category skips
     * confirmation when it has no boards. Ids this method does not handle go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        AdapterView.AdapterContextMenuInfo info = menuInfo instanceof AdapterView.AdapterContextMenuInfo ?
                (AdapterView.AdapterContextMenuInfo) menuInfo : null;
        int id = item.getItemId();
        if (id == ViewIds.black_list_add_board) {
            showAddBoardDialog(info.position);
        } else if (id == ViewIds.black_list_rename_category) {
            showRenameCategoryDialog(info.position);
        } else if (id == ViewIds.black_list_reorder_categories) {
            showReorderCategories(info.position);
        } else if (id == ViewIds.black_list_delete_category) {
            if (isEmptyCategoryRow(info.position)) {
                removeRow(info.position);
            } else {
                showDeleteBoardConfirm(info.position);
            }
        } else if (id == ViewIds.black_list_edit_board) {
            showEditBoardDialog(info.position);
        } else if (id == ViewIds.black_list_reorder_boards) {
            showReorderBoards(info.position);
        } else if (id == ViewIds.black_list_move_board) {
            showMoveDialog(info.position);
        } else if (id == ViewIds.black_list_remove_board) {
            addFavoriteSubject(info.position);
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Uses the retained ListState when one survives a configuration change, keeping its loader and
     * lists. Otherwise it builds a new state with a fresh loader, the shared site categories and
     * an empty BoardList. Views are bound before selectCategory, which updates the label, buttons
     * and scroll.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AoLog.logDebug("ENTERED");
        super.onCreate(savedInstanceState);

        positionState = savedInstanceState == null ?
                new PositionState() :
                PositionState.fromBundle(savedInstanceState);

        Object lastInstance = getLastCustomNonConfigurationInstance();
        if (lastInstance == null) {
            listState = (ListState) getState();
            listState.loader = new BoardLoaderFactory();
            listState.categories = DataCache.getBbsProfilesData();
            listState.boards = new BoardList();
        } else {
            listState = (ListState) lastInstance;
            // Forces the selectCategory call at the end of onCreate to apply the index again to
            // the new views.
            listState.selectedIndex = -1;
        }

        menuInflater = getMenuInflater();

        int opaque = AppPrefs.getOpaqueColor();
        contentView.setBackgroundColor(opaque);

        categoryButton = (SmallDropdownButton) findViewById(ViewIds.black_list_category_name);
        categoryButton.setOnClickListener(clickListener);

        progressButton = (ProgressButton) findViewById(ViewIds.black_list_progress_button);
        progressButton.setOnClickListener(clickListener);

        // Rows are built before the adapter that wraps them, with no notify because the adapter is
        // still null.
        rebuildRows(false);
        adapter = new BoardRowAdapter(this, listState.rows);
        // With auto-notify off, every change to rows must be followed by notifyDataSetChanged,
        // which rebuildRows does when asked.
        adapter.setNotifyOnChange(false);
        setListAdapter(adapter);

        listView.setSelector(AppPrefs.createEmptyDrawable());
        listView.setOnScrollStateIdleListener(scrollIdleListener2);
        listView.setOnFlickListener(flickListener);
        registerForContextMenu(listView);
        listView.setDividerColor(AppPrefs.getDividerColor(), AppPrefs.getDividerSize());
        listView.setCacheColorHint(opaque);

        emptyText = (FlickableTextView) findViewById(android.R.id.empty);
        emptyText.setOnFlickListener(flickListener);

        addCategoryButton = (Button) findViewById(ViewIds.black_list_add_category);
        addCategoryButton.setOnClickListener(clickListener);
        

        searchButton = (Button) findViewById(ViewIds.black_list_search);
        searchButton.setVisibility(AppPrefs.isSoundEnabled() ? View.VISIBLE : View.GONE);
        searchButton.setOnClickListener(clickListener);

        chooseCategoryButton = (Button) findViewById(ViewIds.black_list_choose_category);
        chooseCategoryButton.setVisibility(AppPrefs.isAnimationEnabled() ?
                View.VISIBLE : View.GONE);
        chooseCategoryButton.setOnClickListener(clickListener);

        refreshButton = (Button) findViewById(ViewIds.black_list_refresh);
        refreshButton.setOnClickListener(clickListener);

        Toolbar myToolbar = (Toolbar) findViewById(ViewIds.black_list_toolbar);
        setTitle(null);
        ToolbarStyler.setupOverflowIcon(myToolbar);
        setSupportActionBar(myToolbar);

        loadingView = findViewById(ViewIds.ad_loading);
        // A retained loader outlives this activity instance, so the listener added here is removed
        // in onDestroy, and the progress state shows any load still running.
        listState.loader.addListener(loaderListener);
        setLoading(listState.loader.isPaused());
        selectCategory(listState.categories.revision.getIndex());
    }

    /**
     * The menu is offered only for list rows in a category edited by hand. While search is shown,
     * every editing item is disabled. The group that does not fit the row's type is removed, and
     * so is the reorder item when fewer than two entries exist. Example: a category with a single
     * board loses reorder-boards.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (view.getId() != android.R.id.list) {
            return;
        }
        boolean categoryIsFolder = BoardFetcher.create(getCurrentCategory().owner) == null;
        if (!categoryIsFolder) {
            return;
        }

        menuInflater.inflate(MenuIds.black_list_list_menu, menu);
        if (isSearchShown()) {
            menu.findItem(ViewIds.black_list_add_board).setEnabled(false);
            menu.findItem(ViewIds.black_list_remove_board).setEnabled(false);
            menu.findItem(ViewIds.black_list_delete_category).setEnabled(false);
            menu.findItem(ViewIds.black_list_edit_board).setEnabled(false);
            menu.findItem(ViewIds.black_list_rename_category).setEnabled(false);
            menu.findItem(ViewIds.black_list_move_board).setEnabled(false);
            menu.findItem(ViewIds.black_list_reorder_boards).setEnabled(false);
            menu.findItem(ViewIds.black_list_reorder_categories).setEnabled(false);
        }
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        ListNode node = (ListNode) listState.rows.get(position);
        int removeId = 0;
        if (node.type == 1) {
            menu.removeGroup(ViewIds.black_list_board_group);
            if (listState.boards.size() > 1) {
                return;
            }
            removeId = ViewIds.black_list_reorder_categories;
        } else {
            menu.removeGroup(ViewIds.black_list_category_group);
            BoardList2 category = (BoardList2) node.getNext().getValue();
            if (category.size() > 1) {
                return;
            }
            removeId = ViewIds.black_list_reorder_boards;
        }
        menu.removeItem(removeId);
    }

    /**
     * Ids 3 to 11 map to the dialog builders above; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

        case 3:
            dialog = createSelectCategoryDialog(id);
            break;

        case 4:
        case 5:
            dialog = createCategoryDialog(id);
            break;

        case 6:
            dialog = createReorderCategoriesDialog(id);
            break;

        case 7:
        case 8:
            dialog = createBoardDialog(id);
            break;

        case 9:
            dialog = createReorderBoardsDialog(id);
            break;

        case 10:
            dialog = createMoveDialog(id);
            break;

        case 11:
            dialog = createPositionDialog(id);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuInflater.inflate(MenuIds.black_list_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        boolean finishing = isFinishing();
        listState.loader.removeListener(loaderListener);
        super.onDestroy();
        AoLog.logDebug("EXITING finishing=" + finishing);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.searchres) {
            onSearchRequested();
        } else if (id == ViewIds.black_list_menu_add_category) {
            showDialog(1);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stops the progress animation on every pause. Only when finishing does it cancel jobs, with a
     * toast if any were canceled, and stop the loader; a retained loader keeps running across a
     * rotation. The current site's board lists and the site categories are saved each time.
     */
    @Override
    protected void onPause() {
        boolean finishing = isFinishing();
        AoLog.logDebug("ENTERED finishing=" + finishing);
        if (progressButton.isInProgress()) {
            progressButton.stopProgress();
            progressButton.setVisibility(View.GONE);
        }
        if (finishing) {
            if (listState.loader.cancelAll()) {
                Toast.makeText(this, StringIds.status_canceled,
                        Toast.LENGTH_LONG).show();
            }
            listState.loader.stop();
        }
        ItemState category = getCurrentCategory();
        DataCache cache = DataCache.getCacheForSite(category.owner);
        try {
            cache.flushBoardLists();
            DataCache.saveBbsProfiles();
        } catch (IOException e) {
            String msg = getString(StringIds.black_list_help_2)
                    + "\n" + e.getMessage();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        super.onPause();
        AoLog.logDebug("EXITING");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(ViewIds.searchres).setEnabled(listState.boards.size() > 0);
        return true;
    }

    /**
     * Restarts the progress animation that onPause stopped, if the load is still running.
     */
    @Override
    protected void onResume() {
        AoLog.logDebug("ENTERED");
        super.onResume();
        if (listState.loader.isPaused() && !progressButton.isInProgress()) {
            progressButton.setVisibility(View.VISIBLE);
            progressButton.startProgress();
        }
    }

    /**
     * Hands the whole ListState to the next instance, which onCreate reads back.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() { return listState; }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves a pending delete position, so a confirm dialog shown again after recreation
        // removes the right row.
        positionState.saveTo(outState);
        AoLog.logDebug("EXITING");
    }

    @Override
    protected void onListScrollIdle() {
        super.onListScrollIdle();
        ItemState category = getCurrentCategory();
        IntPoint topPosition = listView.getTopPosOff();
        // Stores the top row and its pixel offset, which selectCategory later passes to
        // setSelectionFromTop.
        category.setPosition(topPosition.x, topPosition.y);
    }

    /**
     * The highlight only counts as a resume point while its row is on screen. A board match in a
     * collapsed category has no row, so it is rejected. Example: category row 3, board position 1,
     * means row 5 must be visible.
     */
    private boolean isSearchPositionValid(Range matchRange) {
        BoardList boardList = listState.boards;
        int boardIndex = matchRange.startIndex;
        int boardPosition = matchRange.pageSize;
        BoardList2 category = (BoardList2) boardList.get(boardIndex);
        int absRow = findCategoryRow(category);
        if (boardPosition >= 0) {
            if (!category.isFlagged()) {
                return false;
            }
            absRow += boardPosition + 1;
        }
        return listView.isPositionVisible(absRow);
    }

    /**
     * The chosen index refers to the list of other category names. The board row comes from the
     * stored selected position. The board is removed from its own category and appended to the
     * chosen one, whose flag is left unchanged.
     */
    private void applyMove(int tag, int position, SimpleListDialog.SimpleListState state) {
        removeDialog(tag);

        if (position < 0) {
            return;
        }

        String otherCategoryName = (String) state.items.get(position);

        BoardList boardList = listState.boards;
        int otherCategoryIndex = boardList.indexOfName(otherCategoryName);
        BoardList2 otherCategory = (BoardList2) boardList.get(otherCategoryIndex);

        ListNode boardNode = (ListNode) listState.rows.get(state.selectedPosition);
        SubjectInfo subject = (SubjectInfo) boardNode.getValue();
        ListNode categoryNode = boardNode.getNext();
        ((BoardList2) categoryNode.getValue()).remove(subject);
        otherCategory.addSubject(subject);

        rebuildRows(true);
    }

    /**
     * Closes the picker and ignores a cancel (negative index) or the site already selected.
     */
    private void onCategoryChosen(int tag, int category) {
        removeDialog(tag);

        if (category < 0) {
            return;
        }

        if (category == listState.categories.revision.getIndex()) {
            return;
        }

        selectCategory(category);
    }

    /**
     * The item at defaultPosition is located among the old rows to find which category was
     * reordered. That category's boards are then replaced with the reordered list, and the view
     * scrolls back to the same board.
     */
    private void applyBoardsReorder(int tag, List items, int defaultPosition) {
        removeDialog(tag);

        if (items == null) {
            return;
        }

        SubjectInfo o = (SubjectInfo) items.get(defaultPosition);
        int boardPosition = findBoardRow(o);
        ListNode categoryNode = ((ListNode) listState.rows.get(boardPosition)).getNext();
        BoardList2 category = (BoardList2) categoryNode.getValue();
        category.clearSubjects();
        category.addSubjects(items);
        rebuildRows(true);
        int newPosition = findBoardRow(o);
        if (!listView.isPositionVisible(newPosition)) {
            listView.centerPosition(newPosition);
        }
    }

    /**
     * Replaces the whole category order with the dialog's list, then scrolls to the category at
     * defaultPosition.
     */
    private void applyCategoriesReorder(int tag, List items, int defaultPosition) {
        removeDialog(tag);

        if (items == null) {
            return;
        }

        BoardList boardList = listState.boards;
        boardList.clear();
        boardList.addAll(items);

        rebuildRows(true);

        BoardList2 o = (BoardList2) items.get(defaultPosition);
        int newPosition = findCategoryRow(o);
        if (!listView.isPositionVisible(newPosition)) {
            listView.centerPosition(newPosition);
        }
    }

    /**
     * Stores the category name for createBoardDialog; the dialog adds to the category found by
     * this name.
     */
    private void showAddBoardDialog(int position) {
        BoardList2 categoryList = (BoardList2) ((ListNode) listState.rows.get(position)).getValue();
        String categoryName = categoryList.getName();
        BoardEditDialog.BoardData state = new BoardEditDialog.BoardData(categoryName);
        lifecycleHelper.put("boardDlgContents", state);
        showDialog(7);
    }

    /**
     * Acts only on category rows. The position is kept in positionState, so the confirm callback
     * removes the same row even after the activity is recreated.
     */
    private void showDeleteBoardConfirm(int position) {
        ListNode node = (ListNode) listState.rows.get(position);
        if (node.type != 1) {
            return;
        }
        positionState.position = position;
        BoardList2 category = (BoardList2) node.getValue();
        String categoryName = category.getName();
        String question = getString(StringIds.dlg_title_warning_2)
                + "\n" + getString(StringIds.black_list_help_7)
                + " " + categoryName;
        DialogUtils.showOkCancelDialog(this,
                11,
                dialogState, 1,
                StringIds.dlg_title_confirm,
                question);
    }

    /**
     * Stores the category name and the board's name, URL and cached path. applyBoardEdit uses them
     * to find the board again and to detect changes.
     */
    private void showEditBoardDialog(int position) {
        ListNode boardNode = (ListNode) listState.rows.get(position);
        SubjectInfo board = (SubjectInfo) boardNode.getValue();
        BoardList2 category = (BoardList2) boardNode.getNext().getValue();
        BoardEditDialog.BoardData state = new BoardEditDialog.BoardData(
                category.getName(),
                board.getName(),
                board.getUrlString(),
                board.resolveCachedPath()
        );
        lifecycleHelper.put("boardDlgContents", state);
        showDialog(8);
    }

    private void showNewCategoryDialog() {
        TextInputDialog.InputState state = new TextInputDialog.InputState("");
        lifecycleHelper.put("categoryNameDlgContents", state);
        showDialog(4);
    }

    private void showRenameCategoryDialog(int position) {
        BoardList2 categoryList = (BoardList2) ((ListNode) listState.rows.get(position)).getValue();
        String categoryName = categoryList.getName();
        TextInputDialog.InputState state = new TextInputDialog.InputState(categoryName);
        lifecycleHelper.put("categoryNameDlgContents", state);
        showDialog(5);
    }

    /**
     * Offers every category name except the board's own; remove(Object) drops the first equal
     * name. The board row's position is kept in the state for applyMove.
     */
    private void showMoveDialog(int position) {
        BoardList2 categoryList = (BoardList2) ((ListNode) listState.rows.get(position)).getNext().getValue();
        String categoryName = categoryList.getName();

        ArrayList otherCategoryNames = listState.boards.getBoardNames();
        otherCategoryNames.remove(categoryName);

        SimpleListDialog.SimpleListState state = new SimpleListDialog.SimpleListState(
                otherCategoryNames, position
        );
        lifecycleHelper.put("moveToOtherCategoryDlgContents", state);
        showDialog(10);
    }

    private void showReorderCategories(int position) {
        ReorderDialog.ReorderState state = new ReorderDialog.ReorderState(position);
        lifecycleHelper.put("reorderCategoriesDlgContents", state);
        showDialog(6);
    }

    private void showReorderBoards(int position) {
        ReorderDialog.ReorderState state = new ReorderDialog.ReorderState(position);
        lifecycleHelper.put("reorderBoardsDlgContents", state);
        showDialog(9);
    }

    /**
     * A null list from the cache becomes an empty BoardList, so later size() calls need no null
     * checks.
     */
    private void setBoardList(BoardList boardList) {
        if (boardList == null) {
            boardList = new BoardList();
        }
        listState.boards = boardList;
        rebuildRows(true);
    }

    /**
     * Reads the current site's lists from its cache again after a fetch has saved new ones.
     */
    private void reloadCategory() {
        ItemState category = getCurrentCategory();
        DataCache cache = DataCache.getCacheForSite(category.owner);
        setBoardList(cache.getBoardLists());
        updateButtons();
    }

    /**
     * Only category rows are removed, taking their boards with them. Buttons are refreshed when
     * the last category goes, since search and related controls then turn off.
     */
    private void removeRow(int position) {
        ListNode node = (ListNode) listState.rows.get(position);
        if (node.type != 1) {
            return;
        }
        BoardList2 category = (BoardList2) node.getValue();
        int categoryPosition = listState.boards.indexOf(category);
        listState.boards.remove(categoryPosition);
        rebuildRows(true);
        if (listState.boards.size() == 0) {
            updateButtons();
        }
    }

}
