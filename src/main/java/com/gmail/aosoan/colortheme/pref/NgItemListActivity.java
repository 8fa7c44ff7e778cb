/*
 * Shows one stored list of filter patterns, picked by the intent's type and group id, and lets the
 * user add, edit, delete, reorder, move and flag entries through managed dialogs. Each dialog
 * request code maps to a create method and a result callback. The create method takes its starting
 * state from lifecycleHelper. The callback removes the dialog, edits state.group and notifies the
 * adapter. ListState survives configuration changes and ChangeFlags rides in the saved bundle.
 * onPause writes the list through NgFilterStore and, when finishing, records which preference keys
 * changed.
 */
package com.gmail.aosoan.colortheme.pref;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.gmail.aosoan.ciisaa.R;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseListActivity;
import com.gmail.aosoan.ciisaa.ui.widget.MyListView;
import com.gmail.aosoan.util.AoLog;

import app.util.ModTrackingList;
import app.dialog.ReorderDialog;
import app.dialog.SimpleListDialog;
import app.helpers.ThemeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NgItemListActivity extends MyBaseListActivity {
    /**
     * Holds the loaded list, the set of groups and the title suffix. It is handed back through
     * onRetainCustomNonConfigurationInstance, so unsaved edits are not reloaded from storage after
     * a configuration change.
     */
    private ListState state;
    /**
     * Records which saved lists changed while this screen was open. It is restored from the
     * instance bundle, so a save made before recreation is still reported when the screen
     * finishes.
     */
    private ChangeFlags changeFlags;
    /**
     * Holds the list being flagged by the options dialog. It is set when that dialog is built and
     * cleared after its result, so it is null between uses and is reloaded if the activity was
     * recreated in between.
     */
    private EntryList2 editingGroup;
    private NgItemAdapter adapter;
    private MenuInflater menuInflater;
    private MyListView listView;

    @Override
    protected int getLayoutId() {
        return R.layout.ng_item_list;
    }

    @Override
    protected int getActivityThemeResId() { return ThemeUtil.chooseForTheme(R.style.ListThemeLight, R.style.ListThemeDark); }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // position is the tapped row's index in state.group, because the adapter is backed by that
        // same list.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        int s_id = menuItem.getItemId();
        if (s_id == R.id.editNgItem) {
            showEditItemDialog(menuInfo.position);
            return true;
        }
        if (s_id == R.id.moveNgItem) {
            showMoveItemDialog(menuInfo.position);
            return true;
        }
        if (s_id == R.id.deleteNgItem) {
            deleteItem(menuInfo.position);
            return true;
        }
        if (s_id == R.id.reorderNgItems) {
            showReorderDialog(menuInfo.position);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    private void onFlagSelected(int i, int j)
    {
        // Removing the managed dialog makes the next showDialog call rebuild it through
        // onCreateDialog, so it reads fresh state; every result callback does this first.
        removeDialog(i);
        // A negative value means no flag was chosen, and nothing is changed or saved.
        if(j < 0)
            return;
        if(editingGroup == null)
            editingGroup = getEditableGroup();
        editingGroup.setFlag(j, false);

        ModTrackingList newList = editingGroup;
        // Only a separate list is saved here; when the flagged list is state.group itself, onPause
        // saves it along with the other edits.
        if(newList != state.group && newList.isModified())
        {
            try
            {
                NgFilterStore.saveRules(editingGroup);
                // A list flagged here is reported only under the response item list key, whatever
                // its groupId.
                changeFlags.resNgItemListChanged = true;
            }
            catch(IOException ex)
            {
                AoLog.logError(ex.toString());
                Toast.makeText(this, getString(R.string.saveNgItemsFailed) + "\n" + ex.getMessage(), 1).show();
            }
        }
        editingGroup = null;
    }
    private void onItemDialogResult(int i, SearchNgDialog.SearchResult searchResult)
    {
        removeDialog(i);
        if(searchResult == null)
            return;
        // Request code 1 is the add dialog; any other code is treated as an edit of
        // searchResult.itemPos.
        if(i == 1)
        {
            state.group.add(searchResult.entry);
            adapter.notifyDataSetChanged();
            // A new item is appended at the end, so the view scrolls there to show it.
            listView.scrollToBottom();
        } else
        {
            int j = searchResult.itemPos;
            PatternSpec patternSpec1 = (PatternSpec)state.group.get(j);
            PatternSpec patternSpec2 = searchResult.entry;
            // An unchanged edit leaves the list untouched and the adapter is not redrawn.
            if(patternSpec2.sameAs(patternSpec1))
            {
                return;
            } else
            {
                state.group.set(j, patternSpec2);
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }
    private void onItemMoved(int i, FontChoiceDialog.FontChoice fontChoice)
    {
        removeDialog(i);
        if(fontChoice == null)
            return;
        // Copies the item into the destination list, looked up by name in the map built in
        // createMoveDialog, and saves that list at once. It then removes the item here; that
        // removal is saved on pause.
        PatternSpec patternSpec = (PatternSpec)state.group.get(fontChoice.position);
        ((EntryList2)fontChoice.map.get(fontChoice.name)).add(patternSpec);
        saveGroup((EntryList2)fontChoice.map.get(fontChoice.name));
        deleteItem(fontChoice.position);
    }

    @SuppressWarnings("unchecked")
    private void onItemsReordered(int i, List list, int j)
    {
        removeDialog(i);
        if(list == null)
        {
            return;
        } else
        {
            // Replaces the contents in place instead of swapping in a new list, because the
            // adapter holds a reference to state.group.
            state.group.clear();
            state.group.addAll(list);
            adapter.notifyDataSetChanged();
            return;
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        menuInflater.inflate(R.menu.ng_item_context, contextmenu);
        // Move is offered only for groupId 4 and only when state.groups has more than one group;
        // reorder needs at least two rows.
        if(state.group.groupId != 4 || state.groups.size() <= 1)
            contextmenu.removeItem(R.id.moveNgItem);
        if(adapter.getCount() < 2)
            contextmenu.removeItem(R.id.reorderNgItems);
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Request codes: 1 (add) and 2 (edit) share the item dialog, 3 reorders, 4 sets flags from
        // the options button, 5 moves; any other id goes to the base class.
        if(id != 1 && id != 2) {
            if (id == 3) {
                return createReorderDialog(id);
            } else {
                if (id == 4) {
                    return createSortDialog(id);
                } else {
                    if(id == 5)
                        return createMoveDialog(id);
                    return super.onCreateDialog(id);
                }
            }
        }
        return createEditItemDialog(id);
    }

    @Override
    protected void onDestroy()
    {
        // isFinishing is read before super only for the debug log.
        boolean flag = isFinishing();
        super.onDestroy();
        AoLog.logDebug("EXITING finishing=" + flag);
    }

    @Override
    protected void onPause()
    {
        boolean flag = isFinishing();
        AoLog.logDebug("ENTERED finishing=" + flag);
        // Saves on every pause so edits are not lost if the process is killed in the background;
        // saveGroup skips the write when nothing changed.
        saveGroup(state.group);
        // Change notices are recorded only when the screen is really closing, not on rotation or
        // backgrounding.
        if(flag)
        {
            if(changeFlags.ngSubjectWordsChanged)
                PrefChangeNotifier.recordChange(getString(R.string.prefKeyNgSubjectWords));
            if(changeFlags.resNgItemListChanged)
                PrefChangeNotifier.recordChange(getString(R.string.prefKeyResNgItems));
        }
        super.onPause();
        AoLog.logDebug("EXITING");
    }

    @Override
    protected void onResume()
    {
        AoLog.logDebug("ENTERED");
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() { return state; }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // changeFlags is not part of ListState, so it is kept in the bundle instead.
        changeFlags.saveTo(bundle);
        AoLog.logDebug("EXITING");
    }
    @Override
    protected void onCreate(Bundle bundle)
    {
        AoLog.logDebug("ENTERED");
        super.onCreate(bundle);
        // Without a bundle, both flags start false.
        changeFlags = bundle != null ? ChangeFlags.fromBundle(bundle) : new ChangeFlags();
        int type;
        String groupId;
        // Non-null only after a configuration change; in that case the retained state is reused
        // and the intent is not read again.
        Object stateObj = getLastCustomNonConfigurationInstance();
        if(stateObj == null)
        {
            state = new ListState();
            Intent intent = getIntent();
            state.titleSuffix = intent.getStringExtra("titleSuffix");
            // type selects the loader in loadGroup, 0 to 4; any other value gives a null list.
            type = intent.getIntExtra("type", -1);
            groupId = intent.getStringExtra("ngGroupId");
            state.group = loadGroup(type, groupId);
            // Types 2 and 3 set restoreState. Rows then hide their flags text, and the edit dialog
            // gets different options.
            if(type == 2 || type == 3)
                state.restoreState = true;
            state.groups = NgFilterStore.getExResCache();
        } else
        {
            state = (ListState)stateObj;
        }
        setTitle(getGroupTitle(state.group.groupId));
        menuInflater = getMenuInflater();
        NgItemAdapter ngitemadapter;
        adapter = (ngitemadapter = new NgItemAdapter(this, state.group, state.restoreState));
        // Edits go straight to state.group rather than through the adapter, so every change calls
        // notifyDataSetChanged itself.
        ngitemadapter.setNotifyOnChange(false);
        setListAdapter(adapter);
        listView = (MyListView)getListView();
        registerForContextMenu(listView);
        // Jumps to the last row only on first creation; after a configuration change the selection
        // is left as it is.
        if(stateObj == null) {
            int count = adapter.getCount();
            if(count > 0)
                listView.setSelection(count - 1);
        }
        ((Button)findViewById(R.id.addNgItemButton)).setOnClickListener(buttonClickListener);
        ((Button)findViewById(R.id.ngItemOptionsButton)).setOnClickListener(buttonClickListener);
    }

    /**
     * Only type 4 uses the group id string, to choose which response word list to load.
     */
    private EntryList2 loadGroup(int i, String s)
    {
        switch(i) {
            case 0:
                return NgFilterStore.loadSubjectWords();
            case 1:
                return NgFilterStore.loadPosterNames();
            case 2:
                return NgFilterStore.loadPosterIds();
            case 3:
                return NgFilterStore.loadBes();
            case 4:
                return NgFilterStore.loadResWordsFor(s);
        }
        return null;
    }
    /**
     * Picks the title by the list's groupId, then appends titleSuffix from the intent when it is
     * present.
     */
    private String getGroupTitle(int i)
    {
        String s;
        switch (i) {
            default:
                s = null;
                break;
            case 0:
                s = getString(R.string.ngSubjectWordsTitle);
                break;
            case 1:
                s = getString(R.string.ngPosterNamesTitle);
                break;
            case 2:
                s = getString(R.string.ngPosterIdsTitle);
                break;
            case 3:
                s = getString(R.string.ngBesTitle);
                break;
            case 4:
                s = getString(R.string.ngResWordsTitle);
                break;
        }
        if(state.titleSuffix != null)
            s = s + state.titleSuffix;
        return s;
    }
    /**
     * Gives the item dialog's field label by groupId; it is null for unknown ids, which both
     * callers turn into an empty string.
     */
    private String getGroupTypeLabel(int i)
    {
        int res_id;
        switch(i) {
            default:
                return null;
            case 0:
                res_id = R.string.ngSubjectWordLabel;
                break;
            case 1:
                res_id = R.string.ngPosterNameLabel;
                break;
            case 2:
                res_id = R.string.ngPosterIdLabel;
                break;
            case 3:
                res_id = R.string.ngBeLabel;
                break;
            case 4:
                res_id = R.string.ngResWordLabel;
                break;
        }
        return getString(res_id);
    }
    private void showAddItemDialog()
    {
        CharSequence s = getGroupTypeLabel(state.group.groupId);
        String label;
        if(s == null)
            label = "";
        else
            label = s.toString();
        // The add dialog starts with an empty pattern; the edit variant passes the row position
        // instead.
        SearchNgDialog.SearchState ss = new SearchNgDialog.SearchState(label, "");
        // The contents are stored under a key and taken back by createEditItemDialog when
        // showDialog builds the dialog.
        lifecycleHelper.put("ngItemDlgContents", ss);
        showDialog(1);
    }
    private void showEditItemDialog(int position)
    {
        CharSequence s = getGroupTypeLabel(state.group.groupId);
        String label;
        if(s == null)
            label = "";
        else
            label = s.toString();
        SearchNgDialog.SearchState ss = new SearchNgDialog.SearchState(label, position);
        lifecycleHelper.put("ngItemDlgContents", ss);
        showDialog(2);
    }
    private void showReorderDialog(int i)
    {
        ReorderDialog.ReorderState rs = new ReorderDialog.ReorderState(i);
        lifecycleHelper.put("reorderNgItemListDlgContents", rs);
        showDialog(3);
    }
    private void showMoveItemDialog(int i)
    {
        // Collects every group name, then drops the current group's own name so it cannot be
        // picked as the destination.
        ArrayList arraylist = new ArrayList();
        Iterator iterator = state.groups.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ProfileEntry profileEntry = (ProfileEntry)iterator.next();
            arraylist.add(profileEntry.name);
        } while(true);
        // findById is given groupName, so groupName holds the current group's id.
        arraylist.remove(state.groups.findById(state.group.groupName).name);
        SimpleListDialog.SimpleListState listState = new SimpleListDialog.SimpleListState(arraylist, i);
        lifecycleHelper.put("selectDestinationNgGroupDlgContents", listState);
        showDialog(5);
    }
    private void deleteItem(int i)
    {
        state.group.remove(i);
        adapter.notifyDataSetChanged();
    }
    /**
     * Writes only a modified list. groupId 0 marks subject words as changed; ids 1 to 4 mark the
     * response item list; any other id is saved without a flag. On IOException the error is logged
     * and shown in a long toast, and no flag is set.
     */
    private void saveGroup(EntryList2 entryList)
    {
        if(!entryList.isModified())
            return;
        try
        {
            NgFilterStore.saveRules(entryList);
            switch(entryList.groupId)
            {
            default:
                break;

            case 0:
                changeFlags.ngSubjectWordsChanged = true;
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                changeFlags.resNgItemListChanged = true;
                break;
            }
        }
        catch(IOException ioexception)
        {
            AoLog.logError(ioexception.toString());
            Toast.makeText(this, getString(R.string.saveNgItemsFailed) + "\n" + ioexception.getMessage(), 1).show();
        }
    }
    private Dialog createEditItemDialog(int i)
    {
        SearchNgDialog.SearchState searchState;
        SearchNgDialog.SearchResultCallback searchResultCallback = new SearchNgDialog.SearchResultCallback() {
            @Override
            public void onResult(int requestCode, SearchNgDialog.SearchResult result) {
                onItemDialogResult(requestCode, result);
            }
        };
        searchState = (SearchNgDialog.SearchState)lifecycleHelper.take("ngItemDlgContents");
        // The editable list's current flag is passed to the dialog as its starting value.
        int j = getEditableGroup().getFlag();
        int k = 0;
        boolean showProp = true;
        // In restore mode the dialog gets 6 and showProp false, instead of 0 and true.
        if(state.restoreState)
        {
            k = 6;
            showProp = false;
        }

        SearchNgDialog searchNgDialog = new SearchNgDialog(this, i, searchResultCallback, searchState, j, k, showProp, state.group);
        return searchNgDialog;
    }
    private Dialog createMoveDialog(int i)
    {
        FontChoiceDialog.FontSelectListener listener = new FontChoiceDialog.FontSelectListener() {
            @Override
            public void onSelected(int requestCode, FontChoiceDialog.FontChoice choice) {
                onItemMoved(requestCode, choice);
            }
        };
        SimpleListDialog.SimpleListState listState = (SimpleListDialog.SimpleListState)lifecycleHelper.take("selectDestinationNgGroupDlgContents");
        String s = getString(R.string.selectDestinationNgGroupTitle);
        // Maps each other group's display name to its freshly loaded word list; onItemMoved looks
        // up the chosen name here.
        HashMap hashmap = new HashMap();
        String s1 = state.group.groupName;
        Iterator iterator = state.groups.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ProfileEntry profileEntry = (ProfileEntry)iterator.next();
            // Skips the current group, matching it by id with a null-aware comparison.
            if(s1 == null ? profileEntry.id == null : s1.equals(profileEntry.id))
                continue;
            EntryList2 entryList = NgFilterStore.loadResWordsFor(profileEntry.id);
            hashmap.put(profileEntry.name, entryList);
        } while(true);
        FontChoiceDialog fontChoiceDialog = new FontChoiceDialog(this, i, listener, listState, s, state.group, hashmap);
        return fontChoiceDialog;
    }
    /**
     * For a groupId 4 list tied to a named group, flag options apply to the list from
     * NgFilterStore.loadResWords instead of the shown list; every other list is edited as it is.
     */
    private EntryList2 getEditableGroup()
    {
        EntryList2 entryList = state.group;
        if(entryList.groupId != 4)
            return entryList;
        if(entryList.groupName == null)
            return entryList;
        return NgFilterStore.loadResWords();
    }
    private Dialog createReorderDialog(int i)
    {
        ReorderDialog.ReorderCallback reordercallback = new ReorderDialog.ReorderCallback() {
            @Override
            public void onConfirm(int requestCode, List newItems, int selectedFontNo)
            {
                onItemsReordered(requestCode, newItems, selectedFontNo);
            }
        };
        ReorderDialog.ReorderState reorderstate = (ReorderDialog.ReorderState)lifecycleHelper.take("reorderNgItemListDlgContents");
        // The reorder dialog works on state.group and returns the new order through
        // onItemsReordered.
        FontItemSelectionDialog fontitemselectiondialog = new FontItemSelectionDialog(this, i, getString(R.string.reorderNgItemsTitle), reordercallback, reorderstate, state.group);
        return fontitemselectiondialog;
    }
    private Dialog createSortDialog(int i)
    {
        ColorValueDialog.ValueCallback valuecallback = new ColorValueDialog.ValueCallback() {
            @Override
            public void onValueSet(int requestCode, int newValue)
            {
                onFlagSelected(requestCode, newValue);
            }
        };
        // Kept so that onFlagSelected applies the result to the same list object whose flag the
        // dialog showed.
        editingGroup = getEditableGroup();
        ColorValueDialog c = new ColorValueDialog(this, i, valuecallback, editingGroup.getFlag());
        return c;
    }


    private static String getKeyPrefix()
    {
        return keyPrefix;
    }
    /**
     * Evaluates to "NgItemListActivity.", the prefix for this screen's bundle keys.
     */
    private static final String keyPrefix = NgItemListActivity.class.getSimpleName() + ".";
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.addNgItemButton)
                showAddItemDialog();
            else if (viewId == R.id.ngItemOptionsButton)
                showDialog(4);
        }
    };

    private static class ListState
    {

        String titleSuffix;
        EntryList2 group;
        EntryList groups;
        boolean restoreState;
    }

    private static class ChangeFlags
    {

        /**
         * For example, keyBase becomes "NgItemListActivity.ChangeFlags.", so the first key is
         * "NgItemListActivity.ChangeFlags.fNgSubjectWordsChanged".
         */
        private static final String keyBase = getKeyPrefix() + ChangeFlags.class.getSimpleName() + ".";
        private static final String subjectWordsChangedKey = keyBase + "fNgSubjectWordsChanged";
        private static final String itemListChangedKey = keyBase + "fResNgItemListChanged";
        boolean ngSubjectWordsChanged;
        boolean resNgItemListChanged;

        static ChangeFlags fromBundle(Bundle bundle)
        {
            ChangeFlags changeflags = new ChangeFlags();
            // Missing keys read as false.
            changeflags.ngSubjectWordsChanged = bundle.getBoolean(subjectWordsChangedKey);
            changeflags.resNgItemListChanged = bundle.getBoolean(itemListChangedKey);
            return changeflags;
        }

        void saveTo(Bundle bundle)
        {
            bundle.putBoolean(subjectWordsChangedKey, ngSubjectWordsChanged);
            bundle.putBoolean(itemListChangedKey, resNgItemListChanged);
        }

    }

    private static class NgItemAdapter extends ArrayAdapter
    {

        private final LayoutInflater inflater;
        private final boolean hideOpts;

        NgItemAdapter(Context context, List list, boolean flag)
        {
            // Resource id 0 is never inflated, because getView builds each row itself.
            super(context, 0, list);
            inflater = (LayoutInflater)context.getSystemService("layout_inflater");
            hideOpts = flag;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            NgItemView ngitemview;
            // Recycled rows already have their child views bound; only a newly inflated row needs
            // bindViews.
            if(convertView != null) {
                ngitemview = (NgItemView) convertView;
            } else {
                ngitemview = (NgItemView) inflater.inflate(R.layout.ng_item, parent, false);
                ngitemview.bindViews();
            }
            // Applied before bind, which reads it to show or hide the flags text.
            ngitemview.setHideOpts(hideOpts);
            ngitemview.bind((PatternSpec)getItem(position));
            return ngitemview;
        }

    }

}
