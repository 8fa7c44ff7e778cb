/*
 * Presents a favorites tree of folders holding subject and member entries, flattened into a list,
 * and lets the user browse, organize and upload it. Tapping a folder toggles its expansion;
 * tapping a subject or member returns it to the caller through a result intent and finishes.
 * Context and options menus drive delete, move, rename, reorder, mark and multi-select, each
 * through a dialog whose state is put into lifecycleHelper under a string key before showDialog
 * and taken back out in the matching create method. A favorites loader and an optional thread
 * loader run background jobs whose callbacks drive the progress button, the error dialog and the
 * bottom buttons. The ListModel is retained across configuration changes, so loaders and the flat
 * list outlive a single activity instance.
 */
package com.gmail.aosoan.ciisaa.favorites;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.cache.DataCache;
import app.dialog.DialogUtils;
import app.dialog.HtmlDialog;
import app.dialog.ListDialog;
import app.dialog.ReorderDialog;
import app.dialog.SimpleListDialog;
import app.dialog.TextInputDialog;
import app.helpers.IntPoint;
import app.helpers.ThemeUtil;
import app.helpers.ToolbarStyler;
import app.job.Job;
import app.base.AnimIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.StyleIds;
import app.base.ThemeIds;
import app.base.ViewIds;
import app.source.BoardSite;
import app.util.ArrayListFactory;
import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.download.sure.PostActions;
import com.gmail.aosoan.download.sure.FileTask;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.ThreadFetcher;
import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.download.sure.ThreadList;
import com.gmail.aosoan.download.sure.ThreadLoader;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.subjects.SubjectList;
import com.gmail.aosoan.subjects.SubjectUrls;
import com.gmail.aosoan.subjects.ThreadActions;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseListActivity;
import com.gmail.aosoan.ciisaa.ui.widget.MyListView;
import com.gmail.aosoan.ciisaa.ui.widget.ProgressButton;
import com.gmail.aosoan.util.AoLog;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavoritesActivity extends MyBaseListActivity {
	/**
	 * Namespace for bundle keys; PositionState builds its own key from it so saved values cannot
	 * collide with other activities' keys.
	 */
	private static final String keyPrefix = FavoritesActivity.class.getSimpleName() + ".";
	private PositionState positionState;

	/**
	 * Remembers the list position of a folder awaiting delete confirmation, with -1 meaning none.
	 * It is saved in onSaveInstanceState and restored in onCreate, so a confirmation dialog shown
	 * again after recreation still knows which row to delete.
	 */
	private static class PositionState {
		private static final String prefix = FavoritesActivity.getKeyPrefix()
				+ PositionState.class.getSimpleName() + ".";
		private static final String positionKey = prefix + "position";
		int position = -1;

		/**
		 * Bundle.getInt returns 0 when the key is absent, so a bundle saved without this key
		 * yields position 0 rather than -1.
		 */
		static PositionState restore(Bundle bundle) {
			PositionState result = new PositionState();
			result.position = bundle.getInt(positionKey);
			return result;
		}

		void save(Bundle bundle) {
			bundle.putInt(positionKey, position);
		}
	}

	/**
	 * Returned from onRetainCustomNonConfigurationInstance, so the loaders, the tree root and the
	 * flat item list survive a configuration change. threadLoader is null when notifications were
	 * disabled at the time the model was built.
	 */
	private static class ListModel {
		RootFolder root;
		FavoritesLoader favoritesLoader;
		ThreadLoader threadLoader;
		/**
		 * The same list instance is handed to FavoritesAdapter, so refreshList clears and refills
		 * it in place; replacing the reference would leave the adapter showing a stale list.
		 */
		List items = new ArrayList();
	}

	/**
	 * Passes resource id 0 to the superclass because getView inflates the row layout itself.
	 */
	private static class FavoritesAdapter extends ArrayAdapter {
		private final LayoutInflater inflater;

		FavoritesAdapter(Context context, List list) {
			super(context, 0, list);
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			FavoritesRowView rowView;
			// A recycled row is reused as is; bindViews runs only on a fresh inflation, so it
			// happens once per row view while bind runs on every call.
			if (view != null) {
				rowView = (FavoritesRowView) view;
			} else {
				rowView = (FavoritesRowView) inflater.inflate(AnimIds.favorites_row, parent, false);
				rowView.bindViews();
			}
			rowView.bind((FavoriteNode) getItem(position));
			return rowView;
		}
	}

	private ListModel model;

	private MenuInflater menuInflater;
	private ProgressButton progressButton;
	private MyListView listView2;
	private Button leftButton;
	private Button rightButton;
	private FavoritesAdapter adapter;
	private ListDialog errorDialog;

	/**
	 * Static accessor used by the nested PositionState initializer to build its key prefix.
	 */
	static String getKeyPrefix() {
		return keyPrefix;
	}

	@Override
	protected int getLayoutId() {
		return AnimIds.favorites_activity;
	}

	@Override
	protected int getActivityThemeResId() {
		return ThemeUtil.chooseForTheme(StyleIds.theme_favorites, StyleIds.theme_favorites_alt);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(ThemeIds.close_enter, ThemeIds.close_exit);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		FavoriteNode node = (FavoriteNode) adapter.getItem(position);
		Intent intent;
		switch (node.kind) {
		case KIND_FOLDER:
			FolderNode folder = (FolderNode) node;
			folder.setExpanded(!folder.isExpanded());
			refreshList(true);
			break;
		case KIND_SUBJECT:
			SubjectItem subject = (SubjectItem) node;
			intent = new Intent();
			intent.putExtra("board", (Parcelable) subject.subject);
			setResult(RESULT_BOARD_SELECTED, intent);
			finish();
			break;
		case KIND_MEMBER:
			MemberNode member = (MemberNode) node;
			intent = new Intent();
			intent.putExtra("sure", (Parcelable) member.member);
			setResult(RESULT_SURE_SELECTED, intent);
			finish();
			break;
		}
	}

	/**
	 * Shared by three views and dispatched by view id. The progress view cancels every job in both
	 * loaders, the upload button uploads the selected folders, and the other button returns marked
	 * members of the whole tree.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == ViewIds.progress) {
				model.favoritesLoader.cancelAll();
				if (model.threadLoader != null) {
					model.threadLoader.cancelAll();
				}
			} else if (id == ViewIds.upload_button) {
				uploadAll();
			} else if (id == ViewIds.select_marked_button) {
				selectMarkedIn(model.root);
			}
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int id = item.getItemId();
		if (id == ViewIds.menu_upload_folder) {
			uploadFolderAt(info.position);
			return true;
		} else if (id == ViewIds.menu_delete) {
			confirmDelete(info.position);
			return true;
		} else if (id == ViewIds.menu_edit) {
			showEditDialog(info.position);
			return true;
		} else if (id == ViewIds.menu_rename) {
			showRenameDialog(info.position);
			return true;
		} else if (id == ViewIds.menu_move) {
			selectMoveDst(info.position);
			return true;
		} else if (id == ViewIds.menu_select_marked) {
			selectMarked(info.position);
			return true;
		} else if (id == ViewIds.menu_select_all) {
			selectAll(info.position);
			return true;
		} else if (id == ViewIds.menu_reorder) {
			showReorderDialog(info.position);
			return true;
		} else if (id == ViewIds.menu_check
				|| id == ViewIds.menu_uncheck) {
			// Check and uncheck share one branch; the chosen item id decides the new marked state.
			setMarked(info.position, item.getItemId() == ViewIds.menu_check);
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AoLog.logDebug("ENTERED");
		super.onCreate(savedInstanceState);

		positionState = savedInstanceState == null ? new PositionState()
				: PositionState.restore(savedInstanceState);
		Object retained = getLastCustomNonConfigurationInstance();
		if (retained == null) {
			model = new ListModel();
			model.root = DataCache.getFavorites();
			// Applies only to a freshly taken root; a retained model keeps its existing cache.
			model.root.resetCache();
			model.favoritesLoader = new FavoritesLoader();
			// The thread loader is optional, and every later use checks it for null.
			if (AppPrefs.isNotifyEnabled()) {
				model.threadLoader = new ThreadLoader();
			}
		} else {
			model = (ListModel) retained;
		}

		menuInflater = getMenuInflater();
		int bgColor = AppPrefs.getOpaqueColor();
		contentView.setBackgroundColor(bgColor);
		TextView header = (TextView) findViewById(ViewIds.title);
		header.setText(ResourceIds.favorites_title);

		progressButton = (ProgressButton) findViewById(ViewIds.progress);
		progressButton.setOnClickListener(clickListener);

		// Passes false because the adapter does not exist yet at this point, so there is nothing
		// to notify.
		refreshList(false);
		adapter = new FavoritesAdapter(this, model.items);
		// Automatic notification is off; each mutation path calls notifyDataSetChanged itself,
		// usually through refreshList(true).
		adapter.setNotifyOnChange(false);
		setListAdapter(adapter);
		listView2 = (MyListView) getListView();
		listView2.setSelector(AppPrefs.createEmptyDrawable());
		listView2.setOnScrollStateIdleListener(scrollIdleListener);
		registerForContextMenu(listView2);
		listView2.setDividerColor(AppPrefs.getDividerColor(),
				AppPrefs.getMinimumSelection());
		listView2.setCacheColorHint(bgColor);

		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setTextColor(AppPrefs.getEmptyTextColor());

		// The scroll span stored on the root is applied only when no model was retained; after a
		// configuration change it is not re-applied here.
		if (retained == null) {
			listView2.setSelectionFromTop(model.root.getSpanX(),
					model.root.getSpanY());
		}

		leftButton = (Button) findViewById(ViewIds.upload_button);
		leftButton.setOnClickListener(clickListener);
		rightButton = (Button) findViewById(ViewIds.select_marked_button);
		rightButton.setOnClickListener(clickListener);

		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setTitle(null);
		ToolbarStyler.setupOverflowIcon(toolbar);
		setSupportActionBar(toolbar);

		updateButtons();

		// Syncs the progress UI with the loaders' current state right after registering, since a
		// retained loader may already be running from the previous instance.
		model.favoritesLoader.addListener(favoritesListener);
		onConnectionChanged(model.favoritesLoader.isPaused());
		if (model.threadLoader != null) {
			model.threadLoader.addListener(syncListener);
			updateProgress(model.threadLoader.isPaused());
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menuInflater.inflate(LayoutIds.favorites_context, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		FavoriteNode node = (FavoriteNode) model.items.get(info.position);
		if (node.kind == KIND_FOLDER) {
			menu.removeItem(ViewIds.menu_move);
			menu.removeItem(ViewIds.menu_edit);
			FolderNode folder = (FolderNode) node;
			if (!folder.containsStaticMember()) {
				menu.removeItem(ViewIds.menu_select_marked);
			}
			if (folder.countMembers() == 0) {
				menu.removeItem(ViewIds.menu_select_all);
			}
			menu.removeItem(folder.isChecked() ? ViewIds.menu_check
					: ViewIds.menu_uncheck);
			if (isBusy()) {
				menu.removeItem(ViewIds.menu_delete);
			}
		} else {
			menu.removeItem(ViewIds.menu_upload_folder);
			menu.removeItem(ViewIds.menu_select_marked);
			menu.removeItem(ViewIds.menu_select_all);
			menu.removeItem(ViewIds.menu_rename);
			menu.removeItem(ViewIds.menu_check);
			menu.removeItem(ViewIds.menu_uncheck);
			if (model.root.countSubFolders() == 0) {
				menu.removeItem(ViewIds.menu_move);
			}
			if (isBusy()) {
				menu.removeItem(ViewIds.menu_delete);
			}
		}
		// Reorder needs at least two siblings in the row's parent folder; for a top-level row that
		// parent is the root.
		if (node.getParent().size() <= 1) {
			menu.removeItem(ViewIds.menu_reorder);
		}
	}

	/**
	 * Thread loader callbacks: pause changes drive the progress button, and finished jobs go to
	 * onUploadResult.
	 */
	private final ThreadLoader.LoadCallback syncListener = new ThreadLoader.LoadCallback() {
		@Override
		public void onPauseChanged(boolean paused) {
			updateProgress(paused);
		}

		@Override
		public void onJobDone(Job job) {
			onUploadResult(job);
		}
	};

	/**
	 * Concatenates the uploadable items of each selected child folder in folder order and skips
	 * the loader call when nothing is left. For example, two selected folders with three members
	 * each, one of which has flag bit 0x20, give five items.
	 */
	private void uploadAll() {
		List folders = model.root.getSelectedChildFolders();
		if (folders.isEmpty()) {
			return;
		}
		List list = new ArrayList();
		Iterator iterator = folders.iterator();
		while (iterator.hasNext()) {
			FolderNode folder = (FolderNode) iterator.next();
			List part = collectUploadable(folder);
			if (part.isEmpty()) {
				continue;
			}
			list.addAll(part);
		}
		if (list.isEmpty()) {
			return;
		}
		model.favoritesLoader.loadFavorites(list);
	}

	/**
	 * Ignores rows that are not folders, so the context menu cannot start an upload from an entry
	 * row.
	 */
	private void uploadFolderAt(int position) {
		FavoriteNode node = (FavoriteNode) model.items.get(position);
		if (!(node instanceof FolderNode)) {
			return;
		}
		uploadFolder((FolderNode) node);
	}

	private void uploadFolder(FolderNode folder) {
		List list = collectUploadable(folder);
		if (list.isEmpty()) {
			return;
		}
		model.favoritesLoader.loadFavorites(list);
	}

	/**
	 * When scrolling stops, stores the top position and offset on the root; onCreate reads them
	 * back through getSpanX and getSpanY.
	 */
	private final MyListView.ScrollStateIdleListener scrollIdleListener = new MyListView.ScrollStateIdleListener() {
		@Override
		public void onIdle() {
			saveScrollPosition();
		}
	};

	/**
	 * Favorites loader callbacks, routed through the From helpers to this instance.
	 */
	private final FavoritesLoader.FavoritesCallback favoritesListener = new FavoritesLoader.FavoritesCallback() {
		@Override
		public void onPauseChanged(boolean paused) {
			onConnectionChangedFrom(FavoritesActivity.this, paused);
		}

		@Override
		public void onJobDone(Job job) {
			onSyncResultFrom(FavoritesActivity.this, job);
		}
	};

	/**
	 * All three saves share one try block, so if an earlier save throws, the later ones are
	 * skipped for this call; the failure is logged and shown as a long toast.
	 */
	private void saveDatabases() {
		try {
			DataCache.saveFavorites();
			DataCache.saveBoardProfiles();
			DataCache.saveSureProfiles();
		} catch (IOException e) {
			AoLog.logError(e.toString());
			Toast.makeText(this, getString(ResourceIds.io_error) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void saveSureProfiles() {
		try {
			DataCache.saveSureProfiles();
		} catch (IOException e) {
			AoLog.logError(e.toString());
			Toast.makeText(this, getString(ResourceIds.io_error) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Entries are removed at once without confirmation, and an empty folder is removed directly. A
	 * non-empty folder asks first, with its position kept in positionState so the answer can be
	 * applied even after recreation.
	 */
	private void confirmDelete(final int position) {
		FavoriteNode node = (FavoriteNode) adapter.getItem(position);
		if (node.kind != KIND_FOLDER) {
			ArrayList list = new ArrayList();
			list.add(node);
			removeEntries(list);
			return;
		}

		FolderNode folder = (FolderNode) node;
		if (folder.size() == 0) {
			removeFolder(position);
			return;
		}

		positionState.position = position;
		String msg = getString(ResourceIds.confirm_delete_folder) + "\n"
				+ getString(ResourceIds.folder_label) + " " + node.toString();
		DialogUtils.showOkCancelDialog(this, DIALOG_CONFIRM_DELETE, dialogState,
				1, ResourceIds.confirm_delete_title, msg);
	}

	/**
	 * checked true means the user confirmed. The pending position is reset to -1 whichever choice
	 * was made.
	 */
	private Dialog createConfirmDialog(int id) {
		return DialogUtils.buildChoiceDialog(this, dialogState.findById(id), dialogState,
				new DialogUtils.ChoiceCallback() {

			@Override
			public void onChoice(int which, boolean checked) {
				if (checked) {
					removeFolder(positionState.position);
				}
				positionState.position = -1;
			}
		});
	}

	/**
	 * Builds the dialog from the params stored by showErrorMessage. errorDialog stays set while
	 * the dialog is open so later errors are appended to it, and it is cleared when the dialog
	 * reports a result.
	 */
	private Dialog createErrorDialog(final int id) {
		ListDialog.ItemCallback callback = new ListDialog.ItemCallback() {
			@Override
			public void onResult(int which) {
				FavoritesActivity.this.removeDialog(which);
				errorDialog = null;
			}
		};
		ListDialog.ListParams params = (ListDialog.ListParams) lifecycleHelper.take("errorMessageListDlgContents");
		errorDialog = new ListDialog(this, id, callback, params);
		return errorDialog;
	}

	/**
	 * Detaches the subject from its folder first. It then returns early when the cached path is a
	 * primary name in the board profiles; otherwise it consults the other names and calls
	 * ThreadActions.refreshThread.
	 */
	private void removeBoard(SubjectItem subject) {
		subject.getParent().remove(subject);
		SubjectInfo info = subject.subject;
		String subjectPath = info.resolveCachedPath();
		SubjectList profiles = DataCache.getBoardProfilesData();
		if (profiles.indexOfPrimaryName(subjectPath) >= 0) {
			return;
		}
		int index = profiles.indexOfOtherName(subjectPath);
		if (index >= 0) {
			profiles.getFromOther(index);
		}
		ThreadActions.refreshThread(info);
	}

	/**
	 * Children are visited from the last index down because removeBoard and removeSure detach each
	 * child from this same folder, which would shift lower indexes; for size 3 the order is 2, 1,
	 * 0. Nested folders are passed over in the loop, and the folder itself is then detached from
	 * its parent before saving and rebuilding.
	 */
	private void removeFolder(int position) {
		FavoriteNode node = (FavoriteNode) adapter.getItem(position);
		if (node.kind != KIND_FOLDER) {
			return;
		}
		FolderNode folder = (FolderNode) node;
		for (int i = folder.size() - 1; i >= 0; i--) {
			FavoriteNode sub = folder.getChild(i);
			switch (sub.kind) {
			case KIND_SUBJECT:
				removeBoard((SubjectItem) sub);
				break;

			case KIND_MEMBER:
				removeSure((MemberNode) sub);
				break;

			default:
				break;
			}
		}
		FolderNode parent = folder.getParent();
		parent.remove(folder);
		saveDatabases();

		refreshList(true);
		updateButtons();
	}

	/**
	 * Entries other than subjects and members are ignored. One save and one rebuild follow the
	 * whole batch rather than each entry.
	 */
	private void removeEntries(List list) {
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			FavoriteNode node = (FavoriteNode) iterator.next();
			switch (node.kind) {
			case KIND_SUBJECT:
				removeBoard((SubjectItem) node);
				break;

			case KIND_MEMBER:
				removeSure((MemberNode) node);
				break;

			default:
				break;
			}
		}
		saveDatabases();

		refreshList(true);
		updateButtons();
	}

	/**
	 * Detaches the node, then returns early when its id is still an active profile. Otherwise any
	 * archived profile with that id is removed, and the file is handed to deleteSureFile.
	 */
	private void removeSure(MemberNode itemNode) {
		itemNode.getParent().remove(itemNode);
		RemoteFile file = itemNode.member;
		String id = itemNode.member.getId();
		ThreadList profiles = DataCache.getSureProfiles();
		if (profiles.indexOfActive(id) >= 0) {
			return;
		}
		int index = profiles.indexOfArchived(id);
		if (index >= 0) {
			profiles.removeArchivedAt(index);
		}
		deleteSureFile(file);
	}

	private void deleteSureFile(RemoteFile file) {
		try {
			PostActions.handlePost(file);
		} catch (IOException e) {
			AoLog.logError(e.toString());
			Toast.makeText(this, getString(ResourceIds.io_error) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The cast assumes a folder row; check and uncheck are only offered for folders. Only a redraw
	 * is needed because list membership does not change.
	 */
	private void setMarked(int position, boolean marked) {
		((FolderNode) (FavoriteNode) model.items.get(position)).setChecked(marked);
		adapter.notifyDataSetChanged();
		updateButtons();
	}

	/**
	 * Offers every folder name except the entry's current folder as a destination. The state goes
	 * under the key that createEditDialog takes.
	 */
	private void showEditDialog(int position) {
		FavoriteNode node = (FavoriteNode) model.items.get(position);
		if (node.kind == KIND_FOLDER) {
			return;
		}

		ArrayList list = model.root.getFolderNames();
		list.remove(node.getParent().getName());
		FolderPickerDialog.FolderPickerState editState
				= new FolderPickerDialog.FolderPickerState(position, list);
		lifecycleHelper.put("favoritesEditDlgContents", editState);
		showDialog(DIALOG_EDIT);
	}

	private FolderPickerDialog.OnFolderPickedListener editListener = new FolderPickerDialog.OnFolderPickedListener() {

		@Override
		public void onSelected(int id, List list, String destinationName) {
			onEditResultFrom(FavoritesActivity.this, id, list,
					destinationName);
		}
	};

	/**
	 * Takes the state stored by showEditDialog, so that method must run before
	 * showDialog(DIALOG_EDIT).
	 */
	private Dialog createEditDialog(int id) {
		FolderPickerDialog.FolderPickerState editState
				= (FolderPickerDialog.FolderPickerState) lifecycleHelper.take("favoritesEditDlgContents");
		return new FolderPickerDialog(this, id, editListener, editState,
				model.items);
	}

	private TextInputDialog.OnInputResultListener folderNameListener = new TextInputDialog.OnInputResultListener() {
		@Override
		public void onResult(int id, String name, String folder) {
			onFolderNameResultFrom(FavoritesActivity.this, id, name, folder);
		}
	};

	/**
	 * Serves both rename and new folder, with the title chosen by dialog id; any other id would
	 * leave titleId at 0.
	 */
	private Dialog createFolderNameDialog(int id) {
		TextInputDialog.InputState dialogState
				= (TextInputDialog.InputState) lifecycleHelper.take("folderNameDlgContents");
		int titleId = 0;
		switch (id) {
		case DIALOG_RENAME:
			titleId = ResourceIds.rename_folder;
			break;

		case DIALOG_NEW_FOLDER:
			titleId = ResourceIds.new_folder;
			break;
		}
		return new NewFolderDialog(this, id, folderNameListener, dialogState,
				titleId, model.root);
	}

	/**
	 * removeDialog on result means the help dialog is rebuilt each time it is shown.
	 */
	private Dialog createHelpDialog(int id) {
		HtmlDialog.ResultListener listener = new HtmlDialog.ResultListener() {
			@Override
			public void onResult(int which) {
				FavoritesActivity.this.removeDialog(which);
			}
		};
		return new HtmlDialog(this, id, listener, "help/favorites_index.html",
				true);
	}

	private ReorderDialog.ReorderCallback reorderListener = new ReorderDialog.ReorderCallback() {

		@Override
		public void onConfirm(int id, List list, int position) {
			onReorderResultFrom(FavoritesActivity.this, id, list, position);
		}
	};

	/**
	 * Takes the state stored by showReorderDialog and gives the dialog the flat item list.
	 */
	private Dialog createReorderDialog(int id) {
		ReorderDialog.ReorderState reorderState
				= (ReorderDialog.ReorderState) lifecycleHelper.take("reorderFavoritesDlgContents");
		return new ItemPickerDialog(this, id, reorderListener, reorderState,
				model.items);
	}

	private SimpleListDialog.ItemCallback moveListener = new SimpleListDialog.ItemCallback() {

		@Override
		public void onSelected(int id, int which, SimpleListDialog.SimpleListState state) {
			onMoveResultFrom(FavoritesActivity.this, id, which, state);
		}
	};

	/**
	 * Takes the state stored by selectMoveDst, which carries both the folder names and the source
	 * row.
	 */
	private Dialog createMoveDialog(int id) {
		SimpleListDialog.SimpleListState listState
				= (SimpleListDialog.SimpleListState) lifecycleHelper.take("selectMoveDstFolderDlgContents");
		String title = getString(ResourceIds.select_move_destination);
		return new SimpleListDialog(this, id, moveListener, listState, title);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_NEW_FOLDER:
		case DIALOG_RENAME:
			return createFolderNameDialog(id);

		case DIALOG_EDIT:
			return createEditDialog(id);

		case DIALOG_CONFIRM_DELETE:
			return createConfirmDialog(id);

		case DIALOG_ERROR:
			return createErrorDialog(id);

		case DIALOG_HELP:
			return createHelpDialog(id);

		case DIALOG_REORDER:
			return createReorderDialog(id);

		case DIALOG_SELECT_MOVE_DST:
			return createMoveDialog(id);

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuInflater.inflate(LayoutIds.favorites_options, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		boolean isFinishing = isFinishing();
		model.favoritesLoader.removeListener(favoritesListener);
		if (model.threadLoader != null) {
			model.threadLoader.removeListener(syncListener);
		}
		super.onDestroy();
		AoLog.logDebug("EXITING finishing=" + isFinishing);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == ViewIds.menu_upload_all) {
			uploadFolder(model.root);
		} else if (id == ViewIds.menu_new_folder) {
			showNewFolderDialog();
			return true;
		} else if (id == ViewIds.menu_help) {
			showDialog(DIALOG_HELP);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		boolean isFinishing = isFinishing();
		AoLog.logDebug("ENTERED finishing=" + isFinishing);
		if (progressButton.isInProgress()) {
			progressButton.stopProgress();
			progressButton.setVisibility(View.GONE);
		}
		if (isFinishing) {
			if (model.favoritesLoader.cancelAll()) {
				Toast.makeText(this, ResourceIds.canceled, Toast.LENGTH_LONG).show();
			}
			model.favoritesLoader.stop();
			if (model.threadLoader != null) {
				if (model.threadLoader.cancelAll()) {
					Toast.makeText(this, ResourceIds.canceled, Toast.LENGTH_LONG).show();
				}
				model.threadLoader.stop();
			}
		}
		saveDatabases();
		super.onPause();
		AoLog.logDebug("EXITING");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean isBusy = isBusy();
		menu.findItem(ViewIds.menu_upload_all)
				.setEnabled(collectUploadable(model.root).size() > 0
						&& !isBusy);
		return true;
	}

	/**
	 * Throughout this activity, a loader reporting isPaused() true is treated as having work in
	 * progress. The thread loader counts only when it exists.
	 */
	private boolean isBusy() {
		return model.favoritesLoader.isPaused()
				|| model.threadLoader != null && model.threadLoader.isPaused();
	}

	@Override
	protected void onResume() {
		AoLog.logDebug("ENTERED");
		super.onResume();
		if (isBusy() && !progressButton.isInProgress()) {
			progressButton.setVisibility(View.VISIBLE);
			progressButton.startProgress();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return model;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		positionState.save(outState);
		AoLog.logDebug("EXITING");
	}

	/**
	 * Returns ThreadItems rather than nodes, taken from folder.collectMembers and skipping any
	 * item whose flags have bit 0x20 set. An empty result makes every caller skip the loader call.
	 */
	private List collectUploadable(FolderNode folder) {
		List memberList = new ArrayList();
		folder.collectMembers(memberList);
		List result = new ArrayList();
		Iterator iterator = memberList.iterator();
		while (iterator.hasNext()) {
			MemberNode node = (MemberNode) iterator.next();
			ThreadItem item = node.member;
			if ((item.getFlags() & 0x20) != 0) {
				continue;
			}
			result.add(item);
		}
		return result;
	}

	/**
	 * Gathers the id of every member from collectMembers, with no flag filter.
	 */
	private ArrayList collectNames(FolderNode folder) {
		List memberList = new ArrayList();
		folder.collectMembers(memberList);
		ArrayList result = new ArrayList();
		Iterator iterator = memberList.iterator();
		while (iterator.hasNext()) {
			MemberNode node = (MemberNode) iterator.next();
			ThreadItem item = node.member;
			result.add(item.getId());
		}
		return result;
	}

	/**
	 * Keeps only the ids of members whose flags have bit 8 set.
	 */
	private ArrayList collectMarkedNames(FolderNode folder) {
		List memberList = new ArrayList();
		folder.collectMembers(memberList);
		ArrayList result = new ArrayList();
		Iterator iterator = memberList.iterator();
		while (iterator.hasNext()) {
			MemberNode node = (MemberNode) iterator.next();
			ThreadItem item = node.member;
			if ((item.getFlags() & 8) != 0) {
				result.add(item.getId());
			}
		}
		return result;
	}

	/**
	 * Any IOException from the URL update is logged and shown as a toast rather than propagated.
	 */
	private void saveFromUrl(SubjectInfo info, URL redirectUrl) {
		try {
			SubjectUrls.updateUrl(info, redirectUrl);
		} catch (IOException e) {
			AoLog.logError(e.toString());
			Toast.makeText(this, getString(ResourceIds.io_error) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Scrolls only when the folder's row is not already on screen, centering it in that case.
	 */
	private void ensureVisible(FolderNode folder) {
		int position = model.items.indexOf(folder);
		if (!listView2.isPositionVisible(position)) {
			listView2.centerPosition(position);
		}
	}

	private void moveItemTo(FavoriteNode item, String folderName) {
		List list = new ArrayList();
		list.add(item);
		moveItemsTo(list, folderName);
	}

	/**
	 * An unknown folder name moves nothing. Only subject and member nodes move; folders in the
	 * list are ignored, and nodes already in the target stay in place so nothing is added twice.
	 */
	private void moveItemsTo(List list, String folderName) {
		FolderNode folder = model.root.findFolder(folderName);
		if (folder == null) {
			return;
		}
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			FavoriteNode favoriteNode = (FavoriteNode) iterator.next();
			switch (favoriteNode.kind) {
			case KIND_MEMBER:
			case KIND_SUBJECT:
				FolderNode parent = favoriteNode.getParent();
				if (parent != folder) {
					parent.remove(favoriteNode);
					folder.add(favoriteNode);
				}
				break;
			}

		}
		refreshList(true);
	}

	/**
	 * The current folder is removed from the choices, and the source row goes into the state for
	 * onMoveResult. For example, folders A, B and C with the item in B give choices A and C, and
	 * which = 1 moves it to C.
	 */
	private void selectMoveDst(int position) {
		FavoriteNode item = (FavoriteNode) adapter.getItem(position);
		String currentFolderName = item.getParent().getName();
		ArrayList list = model.root.getFolderNames();
		list.remove(currentFolderName);
		SimpleListDialog.SimpleListState dialogState2
				= new SimpleListDialog.SimpleListState(list, position);
		lifecycleHelper.put("selectMoveDstFolderDlgContents", dialogState2);
		showDialog(DIALOG_SELECT_MOVE_DST);
	}

	private void showReorderDialog(int position) {
		ReorderDialog.ReorderState reorderState
				= new ReorderDialog.ReorderState(position);
		lifecycleHelper.put("reorderFavoritesDlgContents", reorderState);
		showDialog(DIALOG_REORDER);
	}

	/**
	 * The dialog starts with the current name, which comes back as folderName so
	 * onFolderNameResult can find the folder.
	 */
	private void showRenameDialog(int position) {
		FolderNode folder = (FolderNode) (FavoriteNode)
				model.items.get(position);
		TextInputDialog.InputState folderNameState
				= new TextInputDialog.InputState(folder.getName());
		lifecycleHelper.put("folderNameDlgContents", folderNameState);
		showDialog(DIALOG_RENAME);
	}

	private void showNewFolderDialog() {
		TextInputDialog.InputState dialogState = new TextInputDialog.InputState("");
		lifecycleHelper.put("folderNameDlgContents", dialogState);
		showDialog(DIALOG_NEW_FOLDER);
	}

	/**
	 * While an error dialog is open, new messages are appended to it; otherwise a new one is built
	 * from fresh params.
	 */
	private void showErrorMessage(int id, int captionId,
			String message) {
		if (errorDialog != null) {
			errorDialog.addMessage(message);
		} else {
			String caption = getString(captionId);
			ListDialog.ListParams params
					= new ListDialog.ListParams(id, caption, message);
			lifecycleHelper.put("errorMessageListDlgContents",
					params);
			showDialog(DIALOG_ERROR);
		}
	}

	/**
	 * Both buttons are disabled while busy. Otherwise the upload button needs a selected child
	 * folder and the select button needs a static member anywhere under the root.
	 */
	private void updateButtons() {
		if (isBusy()) {
			leftButton.setEnabled(false);
			rightButton.setEnabled(false);
			return;
		}

		boolean folderExists = model.root.hasSelectedChildFolder();
		leftButton.setEnabled(folderExists);
		folderExists = model.root.containsStaticMember();
		rightButton.setEnabled(folderExists);
	}

	/**
	 * A null list means the dialog was canceled. A null destination means the chosen entries are
	 * deleted; otherwise they are moved there.
	 */
	private void onEditResult(int id, List list,
			String destinationName) {
		removeDialog(id);
		if (list == null) {
			return;
		}
		if (destinationName == null) {
			removeEntries(list);
		} else {
			moveItemsTo(list, destinationName);
		}
	}

	/**
	 * Forwards the dialog callback to the given activity instance.
	 */
	private void onEditResultFrom(
			FavoritesActivity activity, int id, List list,
			String destinationName) {
		activity.onEditResult(id, list, destinationName);
	}

	/**
	 * A null new name means canceled. A new folder is created and scrolled into view; a rename
	 * only sets a pending name on the folder found by its old name, then rebuilds the list.
	 */
	private void onFolderNameResult(int id, String folderName,
			String newName) {
		removeDialog(id);
		if (newName == null) {
			return;
		}
		if (id == DIALOG_NEW_FOLDER) {
			createFolder(newName);
		} else {
			FolderNode folder = model.root.findFolder(folderName);
			folder.setPendingName(newName);
			refreshList(true);
		}
	}

	private void onFolderNameResultFrom(
			FavoritesActivity activity, int id, String param1,
			String param2) {
		activity.onFolderNameResult(id, param1, param2);
	}

	/**
	 * Stores the top visible position in x and its pixel offset in y on the root.
	 */
	private void saveScrollPosition() {
		IntPoint scrollState = listView2.getTopPosOff();
		model.root.setSpan(scrollState.x, scrollState.y);
	}

	/**
	 * Takes the first node's parent as the folder for the whole list and replaces that folder's
	 * children in the new order. The list must therefore be non-empty and hold siblings from one
	 * folder.
	 */
	private void onReorderResult(int id, List list, int position) {
		removeDialog(id);
		if (list == null) {
			return;
		}
		FavoriteNode node = (FavoriteNode) list.get(0);
		FolderNode folder = node.getParent();
		folder.clear();
		folder.addAll(list);
		refreshList(true);
	}

	private void onReorderResultFrom(
			FavoritesActivity activity, int id, List list, int position) {
		activity.onReorderResult(id, list, position);
	}

	/**
	 * A negative which means no folder was chosen. The source row comes from selectedPosition
	 * stored by selectMoveDst.
	 */
	private void onMoveResult(int id, int which, SimpleListDialog.SimpleListState state) {
		removeDialog(id);
		if (which < 0) {
			return;
		}
		FavoriteNode node = (FavoriteNode) adapter.getItem(state.selectedPosition);
		String folderName = (String) state.items.get(which);
		moveItemTo(node, folderName);
	}

	private void onMoveResultFrom(
			FavoritesActivity activity, int id, int position,
			SimpleListDialog.SimpleListState state) {
		activity.onMoveResult(id, position, state);
	}

	/**
	 * Canceled jobs and jobs without a result are ignored. A new URL is saved and announced. State
	 * 1 is reported as a load error and ends processing. Otherwise a positive matchCount redraws
	 * the list, returned items are queued on the thread loader when it exists, and a finished
	 * check adds the cached path to the loader's empty list at most once.
	 */
	private void onSyncResult(Job job) {
		if (job.isCanceled()) {
			return;
		}
		PickerSession owner = (PickerSession) job.getOwner();
		FavoriteChecker.CheckResult result = owner.getListener();
		if (result == null) {
			AoLog.logDebug("result == null");
			return;
		}
		SubjectInfo info = owner.subject;
		if (result.hasUrl()) {
			URL url = result.getUrl();
			saveFromUrl(info, url);
			String msg = getString(ResourceIds.url_updated)
					+ "\n"
					+ getString(ResourceIds.board_label)
					+ info.getName();
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		if (result.state == 1) {
			String caption = getString(ResourceIds.board_load_error);
			caption += "\n" + getString(ResourceIds.board_label)
					+ info.getName();
			caption += "\n" + getString(ResourceIds.url_label)
					+ info.getUrlString();
			String content = caption;
			if (result.errorMessage != null) {
				content += "\n---";
				content += "\n" + result.errorMessage;
			}
			showErrorMessage(1,
					ResourceIds.favorites_error_title, content);
			return;
		}
		if (result.matchCount > 0) {
			model.root.resetCache();
			adapter.notifyDataSetChanged();
		}
		if (model.threadLoader != null && result.items != null) {
			List list = ArrayListFactory.newArrayList();
			Iterator iterator = result.items.iterator();
			while (iterator.hasNext()) {
				ThreadItem item = (ThreadItem) iterator.next();
				FileTask parameter = new FileTask(item, 0);
				list.add(ThreadLoader.newLoader(parameter));
			}
			model.threadLoader.addJobs(list);
		}
		if (result.finished) {
			List emptyList = FavoritesLoader.getEmptyList();
			String path = info.resolveCachedPath();
			if (!emptyList.contains(path)) {
				emptyList.add(path);
			}
		}
	}

	private void onSyncResultFrom(
			FavoritesActivity activity, Job job) {
		activity.onSyncResult(job);
	}

	/**
	 * Canceled jobs and missing results are ignored. A redirect is saved only for status 0 or 2,
	 * status 1 shows an error and returns, and status 0 marks the item pending. For example,
	 * status 2 with a redirect saves the URL without marking the item.
	 */
	private void onUploadResult(Job job) {
		if (job.isCanceled()) {
			return;
		}
		FileTask fileTask = (FileTask) job.getOwner();
		ThreadFetcher.FetchResult result = fileTask.getResult();
		if (result == null) {
			AoLog.logDebug("result == null");
			return;
		}
		ThreadItem item = fileTask.getSource();
		int state = result.status;
		if (result.hasRedirect()) {
			if (state == 0 || state == 2) {
				String key = BoardSite.getThreadKeyOf(item);
				SubjectInfo subject = new SubjectInfo(item.getUrl(), key);
				URL redirectUrl = result.getRedirectUrl();
				saveFromUrl(subject, redirectUrl);
				String caption = getString(ResourceIds.url_updated)
						+ "\n" + getString(ResourceIds.board_label)
						+ key;
				Toast.makeText(this, caption, Toast.LENGTH_LONG).show();
			}
		}
		if (state == 1) {
			String caption = getString(ResourceIds.thread_load_error);
			if (result.message != null) {
				caption += "\n---";
				caption += "\n" + result.message;
			}
			showErrorMessage(1,
					ResourceIds.thread_error_title, caption);
			return;
		}
		if (state == 0) {
			item.markPending();
		}
	}

	/**
	 * When the favorites loader resumes work, the spinner is shown. When it stops, sure profiles
	 * are saved, and the spinner stays if the thread loader is still busy; that early return also
	 * skips updateButtons, which updateProgress later calls once both loaders are idle.
	 */
	private void onConnectionChanged(boolean paused) {
		if (paused) {
			progressButton.setVisibility(View.VISIBLE);
			progressButton.startProgress();
		} else {
			saveSureProfiles();
			if (model.threadLoader != null && model.threadLoader.isPaused()) {
				return;
			}
			progressButton.stopProgress();
			progressButton.setVisibility(View.GONE);
		}
		updateButtons();
	}

	private void onConnectionChangedFrom(
			FavoritesActivity activity, boolean paused) {
		activity.onConnectionChanged(paused);
	}

	/**
	 * The spinner is hidden, and the buttons refreshed, only when the favorites loader is idle
	 * too; this keeps one loader from hiding progress the other still shows.
	 */
	private void updateProgress(boolean paused) {
		if (paused) {
			progressButton.setVisibility(View.VISIBLE);
			progressButton.startProgress();
		} else {
			if (!model.favoritesLoader.isPaused()) {
				progressButton.stopProgress();
				progressButton.setVisibility(View.GONE);
				updateButtons();
			}
		}
	}

	/**
	 * Flattens one level of the tree: every top-level node, plus the direct children of each
	 * expanded top-level folder, whatever their kind. For example, a root of [F1 expanded with a
	 * and b, s, F2 collapsed with c] gives [F1, a, b, s, F2].
	 */
	private void refreshList(boolean notify) {
		ListModel dataModel = model;
		FolderNode folder = dataModel.root;
		List list = dataModel.items;
		list.clear();
		int size = folder.size();
		for (int i = 0; i < size; i++) {
			FavoriteNode node = folder.getChild(i);
			switch (node.kind) {
			case KIND_FOLDER:
				list.add(node);
				FolderNode subFolder = (FolderNode) node;
				if (subFolder.isExpanded()) {
					int childSize = subFolder.size();
					for (int j = 0; j < childSize; j++) {
						FavoriteNode subNode = subFolder.getChild(j);
						list.add(subNode);
					}
				}
				break;

			case KIND_SUBJECT:
			case KIND_MEMBER:
				list.add(node);
				break;
			}
		}
		// The adapter is still null during the first call from onCreate, hence the check.
		if (adapter != null && notify) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * An empty selection returns nothing and keeps the activity open; otherwise the ids go back
	 * under "sureIdList" and the activity finishes.
	 */
	private void returnSelection(ArrayList list) {
		if (list.size() == 0) {
			return;
		}
		Intent intent = new Intent();
		intent.putStringArrayListExtra("sureIdList", list);
		setResult(RESULT_MULTIPLE_SELECTED, intent);
		finish();
	}

	/**
	 * Returns every member id under the folder, whatever its flags.
	 */
	private void selectAll(int position) {
		FavoriteNode node = (FavoriteNode) model.items.get(position);
		if (!(node instanceof FolderNode)) {
			return;
		}
		returnSelection(collectNames((FolderNode) node));
	}

	private void selectMarkedIn(FolderNode folder) {
		returnSelection(collectMarkedNames(folder));
	}

	private void selectMarked(int position) {
		FavoriteNode node = (FavoriteNode) model.items.get(position);
		if (!(node instanceof FolderNode)) {
			return;
		}
		selectMarkedIn((FolderNode) node);
	}

	/**
	 * Rebuilds the list before ensureVisible so the new folder already has a position in
	 * model.items.
	 */
	private FolderNode createFolder(String name) {
		FolderNode folder = model.root.addFolder(name);
		refreshList(true);
		ensureVisible(folder);
		return folder;
	}

	/**
	 * Dialog ids handled in onCreateDialog; they also pick the title in createFolderNameDialog.
	 */
	private static final int DIALOG_NEW_FOLDER = 1;
	private static final int DIALOG_RENAME = 2;
	private static final int DIALOG_REORDER = 3;
	private static final int DIALOG_SELECT_MOVE_DST = 4;
	private static final int DIALOG_EDIT = 5;
	private static final int DIALOG_HELP = 6;
	private static final int DIALOG_ERROR = 7;
	private static final int DIALOG_CONFIRM_DELETE = 8;

	// values of FavoriteNode.kind
	private static final int KIND_FOLDER = 0;
	private static final int KIND_SUBJECT = 1;
	private static final int KIND_MEMBER = 2;

	/**
	 * Result codes telling the caller whether a board, a single sure or a list of sure ids was
	 * returned.
	 */
	private static final int RESULT_BOARD_SELECTED = 1;
	private static final int RESULT_SURE_SELECTED = 2;
	private static final int RESULT_MULTIPLE_SELECTED = 3;
}
