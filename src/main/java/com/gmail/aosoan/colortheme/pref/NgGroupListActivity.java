/*
 * Shows the filter groups held in NgFilterStore's cache as a list, with a context menu and dialogs
 * to add, edit, reorder and delete groups, and a tap that opens the tapped group in
 * NgItemListActivity. The group list lives in RetainedData and is handed to the next instance
 * across configuration changes, while the pending delete position and a changed flag go into the
 * instance-state Bundle. Each show method stores its dialog's starting state in lifecycleHelper
 * under a string key before calling showDialog, and the matching create method takes it back out.
 * On each pause the cache is saved, and when the activity is finishing after a change,
 * PrefChangeNotifier records it.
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
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.DialogUtils;
import app.dialog.ReorderDialog;
import app.helpers.ThemeUtil;
import com.gmail.aosoan.ciisaa.R;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseListActivity;
import com.gmail.aosoan.ciisaa.ui.widget.MyListView;
import com.gmail.aosoan.util.AoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NgGroupListActivity
		extends MyBaseListActivity
{
	private static final String logPrefix = NgGroupListActivity.class.getSimpleName() + '.';
	/**
	 * State written to the instance Bundle so it survives the activity being recreated; position
	 * is the group awaiting delete confirmation, or -1 when there is none.
	 */
	private static class SavedState
	{
		/**
		 * Keys are prefixed with the activity and class names so they stay apart from other
		 * entries in the same Bundle.
		 */
		private static final String keyPrefix =
				NgGroupListActivity.logPrefix + SavedState.class.getSimpleName() + '.';
		private static final String keyPosition = keyPrefix + "position";
		private static final String keyChanged = keyPrefix + "fResNgGroupListChanged";
		int position = -1;
		boolean changed;

		/**
		 * Reads back both values that save writes; the parameter is the Bundle passed to onCreate.
		 */
		static SavedState restore(Bundle outState)
		{
			SavedState ss = new SavedState();
			ss.position = outState.getInt(keyPosition);
			ss.changed = outState.getBoolean(keyChanged);
			return ss;
		}

		void save(Bundle outState)
		{
			outState.putInt(keyPosition, this.position);
			outState.putBoolean(keyChanged, this.changed);
		}
	}
	/**
	 * Carries the group list itself across configuration changes, so edits not yet saved are kept.
	 */
	private static class RetainedData
	{
		EntryList groups;
	}
	private static class GroupAdapter
			extends ArrayAdapter
	{
		private final LayoutInflater inflater;

		GroupAdapter(Context context, List groups)
		{
			super(context, 0, groups);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Each row shows the entry's toString text.
		 */
		private void bindView(ViewHolder holder, int index)
		{
			final ProfileEntry group = (ProfileEntry) getItem(index);
			holder.text.setText(group.toString());
			return;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A new row is inflated and its TextView kept in the tag, so recycled rows skip the
			// findViewById lookup.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.t_ng_group_list_item, parent, false);
				TextView text = (TextView) convertView.findViewById(R.id.tNgGroupListItem);
				holder = new ViewHolder(text);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			bindView(holder, position);
			return convertView;
		}

		private static class ViewHolder
		{
			final TextView text;

			ViewHolder(TextView text)
			{
				this.text = text;
			}
		}
	}
	private SavedState savedState;
	private RetainedData retained;
	private GroupAdapter adapter;
	private MyListView listView;
	private MenuInflater menuInflater;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AoLog.logDebug("ENTERED");
		super.onCreate(savedInstanceState);
		savedState =
				(savedInstanceState == null) ? new SavedState() : SavedState.restore(savedInstanceState);
		// Only a first creation, with nothing retained, loads the list from the cache and pauses
		// the notifier; after a rotation the same list object is reused.
		Object lastData = getLastCustomNonConfigurationInstance();
		if (lastData == null)
		{
			retained = new RetainedData();
			retained.groups = NgFilterStore.getExResCache();
			PrefChangeNotifier.setPaused(true);
		}
		else
		{
			retained = (RetainedData) lastData;
		}
		setTitle(R.string.strResNgGroupList);
		menuInflater = getMenuInflater();

		adapter = new GroupAdapter(this, retained.groups);
		// The adapter wraps retained.groups, which the code changes directly, so each change is
		// followed by an explicit notifyDataSetChanged instead.
		adapter.setNotifyOnChange(false);
		setListAdapter(adapter);
		listView = (MyListView) getListView();
		registerForContextMenu(listView);
		// Only on first creation does the list jump to its last row; with 5 groups, last is 4, and
		// an empty list gives -1 and is skipped.
		if (lastData == null)
		{
			int last = adapter.getCount() - 1;
			if (last >= 0)
			{
				listView.setSelection(last);
			}
		}
		Button btnAdd = (Button) findViewById(R.id.btnAddNgGroup);
		btnAdd.setOnClickListener(addClickListener);
		return;
	}
	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		final AdapterView.AdapterContextMenuInfo acmi =
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		ProfileEntry group = (ProfileEntry) adapter.getItem(acmi.position);
		// An entry with a null id gets no context menu at all.
		if (group.id == null)
		{
			return;
		}
		menuInflater.inflate(R.menu.ng_group_default, menu);
		// The first entry is left out of reordering, so with two or fewer entries at most one
		// entry could move and the reorder item is dropped.
		if (adapter.getCount() <= 2)
		{
			menu.removeItem(R.id.reorder);
		}
		return;
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final AdapterView.AdapterContextMenuInfo acmi =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuId = item.getItemId();
		if (menuId == R.id.edit)
		{
			showEditDialog(acmi.position);
			return true;
		}
		if (menuId == R.id.delete)
		{
			// A group whose word list is empty is removed at once; any other group asks for
			// confirmation first.
			if (isGroupEmpty(acmi.position))
			{
				removeGroup(acmi.position);
			}
			else
			{
				showDeleteConfirm(acmi.position);
			}
			return true;
		}
		if (menuId == R.id.reorder)
		{
			showReorderDialog(acmi.position);
			return true;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	protected int getLayoutId()
	{
		return R.layout.t_ng_group_list;
	}
	@Override
	protected int getActivityThemeResId()
	{
		return ThemeUtil.chooseForTheme(R.style.CiiTheme_LightBg, R.style.CiiTheme_DarkBg);
	}
	@Override
	protected void onDestroy()
	{
		final boolean isFinishing = isFinishing();
		super.onDestroy();
		AoLog.logDebug("EXITING finishing=" + isFinishing);
		return;
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		ProfileEntry group = (ProfileEntry) adapter.getItem(position);
		// The title suffix wraps the group name in parentheses, for example "(News)".
		String title = '(' + group.name + ')';
		Intent intent = new Intent(this, NgItemListActivity.class);
		intent.putExtra("type", 4);
		intent.putExtra("ngGroupId", group.id);
		intent.putExtra("titleSuffix", title);
		startActivity(intent);
		return;
	}
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		// dialog ids: 1 add, 2 edit, 3 reorder, 4 confirm delete
		Dialog dialog;
		switch (dialogId)
		{
		case 1:
		case 2:
			dialog = createGroupDialog(dialogId);
			break;
		case 3:
			dialog = createReorderDialog(dialogId);
			break;
		case 4:
			dialog = createDeleteDialog(dialogId);
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}
	@Override
	protected void onPause()
	{
		boolean isFinishing = isFinishing();
		AoLog.logDebug("ENTERED finishing=" + isFinishing);
		try
		{
			// A true result from saving the cache sets the changed flag, which stays set for later
			// pauses and is kept in the Bundle.
			if (NgFilterStore.saveExResCache())
			{
				savedState.changed = true;
			}
		}
		catch (IOException e)
		{
			AoLog.logError(e.toString());
			// A failed save is logged and rethrown unchecked, stopping the activity rather than
			// continuing without the save.
			throw new RuntimeException(e);
		}
		// The change is recorded only when the activity is finishing, so pauses for rotation
		// record nothing.
		if (isFinishing && savedState.changed)
		{
			PrefChangeNotifier.recordChange(getString(R.string.strFilterGroup));
		}
		super.onPause();
		AoLog.logDebug("EXITING");
		return;
	}
	@Override
	protected void onResume()
	{
		AoLog.logDebug("ENTERED");
		super.onResume();
		return;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The returned object is what getLastCustomNonConfigurationInstance yields in onCreate of
		// the next instance.
		return retained;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		savedState.save(outState);
		AoLog.logDebug("EXITING");
		return;
	}

	private final View.OnClickListener addClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if (id == R.id.btnAddNgGroup)
			{
				showAddDialog();
			}
			return;
		}
	};
	private void showAddDialog()
	{
		// The -1 position marks an editor with no existing entry; applyGroupResult appends for
		// dialog 1.
		EntryEditDialog.EditorState esCouplet =
				new EntryEditDialog.EditorState(-1);
		lifecycleHelper.put("ngGroupDlgContents", esCouplet);
		showDialog(1);
		return;
	}
	/**
	 * Removes the group from the list and clears the store's cached data for its id.
	 */
	private void removeGroup(int index)
	{
		ProfileEntry group = (ProfileEntry) retained.groups.remove(index);
		NgFilterStore.clearCacheFor(group.id);
		adapter.notifyDataSetChanged();
		return;
	}
	private void showEditDialog(int index)
	{
		EntryEditDialog.EditorState esCouplet =
				new EntryEditDialog.EditorState(index);
		lifecycleHelper.put("ngGroupDlgContents", esCouplet);
		showDialog(2);
		return;
	}
	private boolean isGroupEmpty(int index)
	{
		ProfileEntry group = (ProfileEntry) retained.groups.get(index);
		return NgFilterStore.loadResWordsFor(group.id).isEmpty();
	}
	private Dialog createDeleteDialog(int dialogId)
	{
		DialogUtils.ChoiceCallback callback = new DialogUtils.ChoiceCallback()
		{
			@Override
			public void onChoice(int which, boolean positive)
			{
				// The index comes from savedState rather than a captured value, so confirming
				// still works after the activity is recreated; it is reset to -1 whether or not
				// the user confirmed.
				if (positive)
				{
					removeGroup(savedState.position);
				}
				savedState.position = -1;
				return;
			}
		};
		return DialogUtils.buildChoiceDialog(this, dialogState.findById(dialogId), dialogState, callback);
	}
	private Dialog createGroupDialog(int dialogId)
	{
		EntryEditDialog.EditCallback callback = new EntryEditDialog.EditCallback()
		{
			@Override
			public void onEntryEdited(int dialogId, ProfileEntry group, int position)
			{
				applyGroupResult(dialogId, group, position);
				return;
			}
		};
		// take removes the stored state, so each showDialog call needs a fresh put.
		EntryEditDialog.EditorState esDlg =
				(EntryEditDialog.EditorState) lifecycleHelper.take("ngGroupDlgContents");
		return new EntryEditDialog(this, dialogId, callback, esDlg, retained.groups);
	}
	private Dialog createReorderDialog(int dialogId)
	{
		ReorderDialog.ReorderCallback callback = new ReorderDialog.ReorderCallback()
		{
			@Override
			public void onConfirm(int dialogId, List result, int index)
			{
				applyReorderResult(dialogId, result, index);
				return;
			}
		};
		ReorderDialog.ReorderState esDlg =
				(ReorderDialog.ReorderState) lifecycleHelper.take("reorderNgGroupListDlgContents");
		// the first group stays at the top and is left out of reordering
		List groups = new ArrayList<>(retained.groups);
		groups.remove(0);
		String title = getString(R.string.strReorder);
		return new FontSelectionDialog(this, dialogId, title, callback, esDlg, groups);
	}
	private void applyGroupResult(int dialogId, ProfileEntry group, int position)
	{
		// Removing the dialog makes the next showDialog build a new one from fresh state instead
		// of reusing this instance.
		removeDialog(dialogId);
		// A null group ends the method without changing the list.
		if (group == null)
		{
			return;
		}
		// Dialog 1 appends and scrolls to the new row; an edit replaces the entry at position only
		// when it differs, avoiding a needless refresh.
		if (dialogId == 1)
		{
			retained.groups.add(group);
			adapter.notifyDataSetChanged();
			listView.scrollToBottom();
		}
		else
		{
			ProfileEntry item = (ProfileEntry) retained.groups.get(position);
			if (!group.isSameAs(item))
			{
				retained.groups.set(position, group);
				adapter.notifyDataSetChanged();
			}
		}
		return;
	}
	private void applyReorderResult(int dialogId, List result, int position)
	{
		removeDialog(dialogId);
		// A null result ends the method with the order unchanged.
		if (result == null)
		{
			return;
		}
		// Keeps entry 0 fixed and replaces the rest with the reordered list: [A,B,C,D] with result
		// [D,B,C] becomes [A,D,B,C].
		ProfileEntry tmp = (ProfileEntry) retained.groups.remove(0);
		retained.groups.clear();
		retained.groups.addAll(result);
		retained.groups.add(0, tmp);
		adapter.notifyDataSetChanged();
		return;
	}
	private void showReorderDialog(int position)
	{
		ReorderDialog.ReorderState esCouplet =
				new ReorderDialog.ReorderState(position - 1);
		lifecycleHelper.put("reorderNgGroupListDlgContents", esCouplet);
		showDialog(3);
		return;
	}
	private void showDeleteConfirm(int position)
	{
		// The position is stored before the dialog appears so createDeleteDialog's callback can
		// find it.
		savedState.position = position;
		ProfileEntry group = (ProfileEntry) retained.groups.get(position);
		// The message shows the group's name below the confirmation text.
		String msg = getString(R.string.mConfirmToDelete) + '\n' +
				getString(R.string.lFilterItem) + ' ' + group.name;
		DialogUtils.showOkCancelDialog(this, 4, dialogState,
				1, R.string.strConfirmDelete, msg);
		return;
	}
}
