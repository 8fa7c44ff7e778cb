/*
 * Shows the subject list of one board picked from a board list model, loads and reloads those
 * subjects through queued background jobs, and sends the user on to the thread, favourites, board
 * list, search, post and session screens. Long-lived data sits in SubjectsState, which survives a
 * configuration change as the last non-configuration instance, while PositionState keeps the last
 * shown board index and a migration folder count in the saved Bundle. Choosing a board runs
 * selectSubjectIndex, showBoard, readBoardSubjects and setSubjects, which flag, filter and sort
 * the rows before the adapter is told. Reloads go from startBoardSync through SubjectLoader into
 * handleReadResult, and child screens report back through onActivityResult by request code.
 */
package com.gmail.aosoan.subjects;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.gmail.aosoan.ciisaa.App;
import com.gmail.aosoan.ciisaa.boardlists.BoardListsActivity;
import com.gmail.aosoan.ciisaa.externalstorage.ScopedStorageMigrationActivity;
import com.gmail.aosoan.ciisaa.favorites.FavoritesActivity;
import com.gmail.aosoan.ciisaa.favorites.FavoritesLoader;
import com.gmail.aosoan.ciisaa.favorites.RootFolder;
import com.gmail.aosoan.ciisaa.main.MainActivity;
import com.gmail.aosoan.forum.post.PostEditorActivity;
import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.colortheme.pref.EntryList2;
import com.gmail.aosoan.colortheme.pref.NgFilterStore;
import com.gmail.aosoan.colortheme.pref.PendingPrefChanges;
import com.gmail.aosoan.colortheme.pref.PrefChangeNotifier;
import com.gmail.aosoan.colortheme.pref.PrefsActivity;
import com.gmail.aosoan.colortheme.pref.SearchNgDialog;
import com.gmail.aosoan.ciisaa.session.SessionExportActivity;
import com.gmail.aosoan.ciisaa.session.SessionImportActivity;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.SureActivity;
import com.gmail.aosoan.download.sure.PostActions;
import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.download.sure.ThreadList;
import com.gmail.aosoan.ciisaa.suresearch.SureSearchActivity;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseListActivityEx;
import com.gmail.aosoan.ciisaa.ui.widget.FlickableTextView;
import com.gmail.aosoan.ciisaa.ui.widget.ProgressButton;
import com.gmail.aosoan.ciisaa.ui.widget.SmallDropdownButton;
import com.gmail.aosoan.ciisaa.ui.widget.ToggleListener;
import com.gmail.aosoan.util.AoLog;

import app.galdenor.OwnPost;
import app.galdenor.PostMatcher;
import app.cache.DataCache;
import app.cache.ParseResult;
import app.util.ArrayListFactory;
import app.util.SortedList;
import app.dialog.DialogUtils;
import app.dialog.ListDialog;
import app.dialog.ListDialog2;
import app.dialog.ProgressDialogHelper;
import app.dialog.ReorderDialog;
import app.dialog.SimpleListDialog;
import app.helpers.ClipboardUtil;
import app.helpers.FilterValidator;
import app.helpers.IntPoint;
import app.helpers.LineBuffer;
import app.helpers.PermissionUtil;
import app.helpers.ThemeUtil;
import app.helpers.ToolbarStyler;
import app.helpers.UrlOpener;
import app.job.Job;
import app.job.Job2;
import login.JobRequest;
import login.LoginTask;
import login.SessionReset;
import app.session.SessionStore;
import regex.Regex;
import app.base.AnimIds;
import app.base.AppLifecycle;
import app.base.DrawableIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.StyleIds;
import app.base.ViewIds;
import search.SearchMatcher;
import app.source.SiteRegistry;
import storage.MigrationDialog;
import storage.StoragePaths;
import storage2.AndroidVersion;
import importer.ImportPropsLoader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SubjectsActivity extends MyBaseListActivityEx {

	/**
	 * Prefix for the PositionState bundle keys, so every key saved there starts with this class's
	 * simple name and a dot.
	 */
	private static final String TAG = SubjectsActivity.class.getSimpleName() + ".";

	// 画面上のbutton
	private LinearLayout			headerLayout;
	/**
	 * Shows the current board's name, coloured by colorForFlags from the board's index bits. A tap
	 * opens the board picker (dialog 4) and a long press opens the board context menu.
	 */
	private SmallDropdownButton		dropdownButton;
	private Button					searchButton;
	/**
	 * Bound to ViewIds.board_select_bottom, so it behaves like dropdownButton: a tap opens dialog
	 * 4 and a long press opens the same board context menu. Its visibility follows
	 * AppPrefs.isAnimationEnabled.
	 */
	private Button					sortButton;
	/**
	 * Bound to ViewIds.page_down. updateAddButton enables it only while the list can still scroll
	 * down.
	 */
	private Button					addButton;
	/**
	 * Bound to ViewIds.reload. A tap reloads the current board; a long press reloads every board
	 * through markAllRead. It is disabled while the loader reports itself paused.
	 */
	private Button					moveButton;
	/**
	 * Visible and animating while the subject loader is paused; tapping it cancels all queued
	 * loads.
	 */
	private ProgressButton			progressButton;
	/**
	 * Bound to ViewIds.close_board. updateFavoriteButton enables it only for a board that is
	 * neither loading nor locked.
	 */
	private Button					favoriteButton;

	// 画面上のview
	private FlickableTextView		emptyView2;
	private SubjectListView			listView5;

	/**
	 * The bottom bar, hidden while the search UI is shown and shown again when the search is
	 * cancelled.
	 */
	private View			loadingView;

	/**
	 * Data that outlives a configuration change: either built fresh in onCreate or taken back from
	 * the last non-configuration instance.
	 */
	private SubjectsState	state2;
	private SubjectAdapter	listAdapter;
	/**
	 * Saved through onSaveInstanceState, so it survives a process restart that SubjectsState does
	 * not.
	 */
	private PositionState	positionState;
	private MenuInflater	menuInflater;

	private ProgressDialogHelper	waitDialog;
	private ListDialog				errorDialog;
	private ProgressDialog			progressDialog;

	/**
	 * A child-screen result that must start another activity is stored here and posted once by
	 * onWindowFocusChanged, after this window has focus again.
	 */
	private Runnable				pendingAction;

	/**
	 * Set when session import returns result code 1. onResume then shows a wait dialog and
	 * finishes, and onPause starts MainActivity.
	 */
	private boolean					restartPending;
	/**
	 * Set after a successful storage migration. onPause then starts MainActivity and carries the
	 * migrated folder count through App.
	 */
	private boolean					returnToMainPending;
	/**
	 * Set when the theme preference changes while this window has no focus; onWindowFocusChanged
	 * then recreates the activity.
	 */
	private boolean					recreatePending;

	/**
	 * Runs whenever the thread profile list changes, so the name-to-thread map and the
	 * active-thread marks on the rows follow it.
	 */
	private final ThreadList.ChangeListener				changeListener	= new ThreadList.ChangeListener() {
		@Override
		public void onChanged() {
			refreshAfterSync();
		}
	};

	/**
	 * The loader reports each finished job and each change of its paused state. A paused state is
	 * treated as busy: the progress button shows and the reload and close buttons are disabled.
	 */
	private final SubjectLoader.SubjectLoadListener		loadListener	= new SubjectLoader.SubjectLoadListener() {
		@Override
		public void onJobDone(Job job) {
			handleReadResult(job);
		}

		@Override
		public void onPauseChanged(boolean paused) {
			updateSyncState(paused);
		}
	};

	/**
	 * Only a change at the cursor position can alter the dropdown label, so other positions are
	 * ignored.
	 */
	private final SubjectList.PositionListener			positionListener	= new SubjectList.PositionListener() {
		@Override
		public void onPositionChanged(int position) {
			if (position == state2.boardModel.getCursor()) {
				updateFolderLabel();
			}
		}
	};

	/**
	 * Attached to both the list and the empty-text view. One flick direction opens the board lists
	 * and the other opens the thread screen with no file given.
	 */
	private final ToggleListener		toggleListener	= new ToggleListener() {
		@Override
		public void onToggle(boolean isOn) {
			if (isOn) {
				openBoardLists();
			} else {
				openSure(null);
			}
		}
	};

	/**
	 * Preference changes arrive as one batch of keys, which applyPrefChanges checks key by key.
	 */
	private final PrefChangeNotifier.OnPrefsChangedListener	prefListener	= new PrefChangeNotifier.OnPrefsChangedListener() {
		@Override
		public void onChanged(PendingPrefChanges changes) {
			applyPrefChanges(changes);
		}
	};

	private final View.OnClickListener		clickListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			// Both board buttons open dialog 4, the board picker, whose choice goes through
			// handleDialogResult.
			if (id == ViewIds.board_select || id == ViewIds.board_select_bottom) {
				showDialog(4);
			} else if (id == ViewIds.progress) {
				state2.subjectModel.cancelAll();
			} else if (id == ViewIds.close_board) {
				closeCurrentBoard();
			} else if (id == ViewIds.favorites) {
				openFavorites();
			} else if (id == ViewIds.search) {
				onSearchRequested();
			} else if (id == ViewIds.page_down) {
				listView5.pageDown();
			} else if (id == ViewIds.reload) {
				// Mode 2 rereads the board and scrolls it to the top. startBoardSync drops the
				// request if this board is already loading.
				openBoardAt(currentBoard(), 2);
			}
		}
	};

	private final View.OnLongClickListener	longClickListener	= new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (v.getId() == ViewIds.reload) {
				//通常の押下イベントが残ってしまうのを防ぐ
				v.setPressed(false);
				// Passing true makes markAllRead show a toast that all boards are being reloaded.
				markAllRead(true);
				return true;
			}
			return false;
		}
	};

	/**
	 * Receives the end of a login job and is reattached to a surviving syncTask in onCreate after
	 * a configuration change.
	 */
	private final LoginTask.Listener						syncListener	= new LoginTask.Listener() {
		@Override
		public void onJobDone(Job job) {
			handleSyncResult(job);
		}
	};

	@Override
	protected int getLayoutId() {
		return AnimIds.activity_subjects;
	}

	@Override
	protected int getActivityThemeResId() {
		return ThemeUtil.chooseForTheme(StyleIds.theme_dark,
				StyleIds.theme_light);
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		openSubjectAt(position);
	}

	@Override
	protected MyBaseListActivityEx.ListState createState() {
		return new SubjectsState();
	}

	@Override
	protected String getSearchHint() {
		return "help/subjects_index.html";
	}

	@Override
	protected String getPrefKey() {
		return "subjects.props";
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		AoLog.debug("ENTERED requestCode=" + requestCode + ", resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		final ThreadRecord thread = currentBoard();
		final String boardName = (thread != null ? thread.getId() : "");
		//他画面で現在の板が更新された場合は再読込する
		boolean refresh = false;
		// FavoritesLoader's shared list is cleared before favourites (1), threads (3) and thread
		// search (5) are opened. If the child screen left the current board's id in it, that board
		// changed there and must be reread. The list is cleared again here so the next child
		// starts empty.
		if (requestCode == 1 ||
				requestCode == 3 ||
				requestCode == 5) {
			final List<?> empty = FavoritesLoader.getEmptyList();
			refresh = (thread != null &&
					empty.contains(boardName));
			empty.clear();
		}
		switch (requestCode) {
		// Favourites result 2 opens one thread file, 3 opens a list of thread ids, and 1 switches
		// to a board. The first two start another activity and are therefore deferred into
		// pendingAction.
		case 1:
			listAdapter.notifyDataSetChanged();
			switch (resultCode) {
			case 2: {
				final RemoteFile sure = data.getParcelableExtra("sure");
				if (sure == null) {
					break;
				}
				pendingAction = new Runnable() {
					@Override
					public void run() {
						openSureActivity(sure, false);
					}
				};
			}
				break;
			case 3: {
				final ArrayList<String> ids = data.getStringArrayListExtra("sureIdList");
				if (ids == null) {
					break;
				}
				pendingAction = new Runnable() {
					@Override
					public void run() {
						openSureList(ids);
					}
				};
			}
				break;
			case 1: {
				final SubjectInfo board = data.getParcelableExtra("board");
				if (board == null) {
					break;
				}
				selectBoard(board);
				// selectBoard has just shown the chosen board, so a reread is needed only when the
				// changed board is still the one shown. Example: the current board is "a", the
				// child changed "a", and the user picked "b"; refresh becomes false.
				if (refresh && !board.getId().equals(boardName)) {
					refresh = false;
				}
			}
				break;
			}
			break;
		// The board list screen returns a board only with RESULT_OK; any other result leaves
		// everything as it was, including refresh.
		case 2: {
			if (resultCode != RESULT_OK) {
				return;
			}
			final SubjectInfo board = data.getParcelableExtra("board");
			selectBoard(board);
		}
			break;
		case 3:
			// Rows are redrawn only when there are some, so read marks changed on the thread
			// screen show up.
			if (listAdapter.getCount() > 0) {
				listAdapter.notifyDataSetChanged();
			}
			switch (resultCode) {
			case 2: {
				final RemoteFile sure = data.getParcelableExtra("sure");
				// Posted so it runs after this callback returns. addSureFromResult selects or adds
				// the thread's board and queues a mode 3 load, which rereads the board itself, so
				// the separate refresh is dropped.
				contentView.post(new Runnable() {
					@Override
					public void run() {
						addSureFromResult(sure);
					}
				});
				refresh = false;
			}
				break;
			case 1: {
				final SubjectInfo board = data.getParcelableExtra("board");
				if (board == null) {
					break;
				}
				selectBoard(board);
				if (refresh && !board.getId().equals(boardName)) {
					refresh = false;
				}
			}
				break;
			}
			break;
		case 4:
			if (resultCode == RESULT_OK) {
				final OwnPost ownPost = data.getParcelableExtra("ownPost");
				if (ownPost != null) {
					// The own post is stored on the board record so applySubjectRecords can match
					// it to a subject after the mode 2 reload queued below.
					thread.addOwnPost(ownPost);
				}
				pendingAction = new Runnable() {
					@Override
					public void run() {
						openBoardAt(thread, 2);
					}
				};
			}
			break;
		case 5:
			switch (resultCode) {
			case 2: {
				final RemoteFile sure = data.getParcelableExtra("sure");
				contentView.post(new Runnable() {
					@Override
					public void run() {
						addSureFromResult(sure);
					}
				});
				refresh = false;
			}
				break;
			case 1: {
				final SubjectInfo board = data.getParcelableExtra("board");
				if (board == null) {
					break;
				}
				selectBoard(board);
				if (refresh && !board.getId().equals(boardName)) {
					refresh = false;
				}
			}
				break;
			}
			break;
		case 6:
			// Result code 1 from session import asks for a restart, which onResume carries out.
			if (resultCode == 1) {
				restartPending = true;
			}
			break;
		case 7:
			if (resultCode == RESULT_OK) {
				// The migrated folder count is kept in positionState until onPause hands it to
				// App.setCount for the next MainActivity launch.
				positionState.migrationFolders = data.getIntExtra("folders", 0);
				contentView.post(new Runnable() {
					@Override
					public void run() {
						//スコープドストレージ移行後再起動する
						returnToMainPending = true;
						finish();
						overridePendingTransition(0, 0);
					}
				});
				break;
			}
			// Any other migration result shows the error message the migration screen put in the
			// intent.
			DialogUtils.showErrorMessage(this, data.getStringExtra("error_message"));
			break;
		default:
			break;
		}
		// Posted so that all board changes made above are done before the current board is reread.
		if (refresh) {
			contentView.post(new Runnable() {
				@Override
				public void run() {
					//スクロールを最上位にする
					reloadSubjects();
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		Subject subject = null;
		// Only list-row menus carry AdapterContextMenuInfo. The board menu items below do not use
		// subject, so it stays null for them.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			subject = (Subject)listAdapter.getItem(info.position);
		}
		final int id = item.getItemId();
		if (id == ViewIds.menu_add_favorite) {
			addToFolder();
			return true;
		} else if (id == ViewIds.menu_remove_favorite) {
			removeFavorite();
			return true;
		} else if (id == ViewIds.menu_copy_title ||
				id == ViewIds.menu_copy_url ||
				id == ViewIds.menu_copy_title_url) {
			copyBoardText(id);
			return true;
		} else if (id == ViewIds.menu_sort) {
			showDialog(9);
			return true;
		} else if (id == ViewIds.menu_open_browser) {
			final SubjectInfo board = currentBoard();
			if (board != null) {
				UrlOpener.openUrl(this, board.getUrlString());
			}
			return true;
		} else if (id == ViewIds.menu_lock_board) {
			toggleBoardFlag();
			return true;
		} else if (id == ViewIds.menu_reorder) {
			showDialog(6);
			return true;
		} else if (id == ViewIds.menu_mark_read) {
			// Bit 1 of hidden marks a subject the user has read. When AppPrefs.isLoggingEnabled is
			// on the row also leaves the shown list, as setSubjects does with removeHidden.
			// setSubjectReadFlag then stores the change on disk.
			subject.hidden |= 1;
			if (AppPrefs.isLoggingEnabled()) {
				listAdapter.remove(subject);
			}
			listAdapter.notifyDataSetChanged();
			setSubjectReadFlag(subject);
			return true;
		} else if (id == ViewIds.menu_mark_unread) {
			// Only the read bit is cleared; bit 2, set by an NG-word match in updateSubjectFlags,
			// is kept.
			subject.hidden &= ~1;
			listAdapter.notifyDataSetChanged();
			setSubjectReadFlag(subject);
			return true;
		} else if (id == ViewIds.menu_remove_thread) {
			removeSubject(subject);
			return true;
		} else if (id == ViewIds.menu_copy_subject) {
			showCopyDialog(subject);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AoLog.debug("ENTERED");

		final App app = App.getInstance();
		// openMainActivity sets this flag before a restart, so the screen that starts after the
		// restart shows the import result once and clears the flag.
		if (app.isLoaded()) {
			app.setLoaded(false);
			showMigrationResult();
		}

		super.onCreate(savedInstanceState);

		// PositionState comes from the Bundle on a process restart. The richer SubjectsState comes
		// only from a retained instance when the activity is rebuilt in the same process.
		positionState = (savedInstanceState == null ?
				new PositionState() :
				PositionState.fromBundle(savedInstanceState));
		final Object lastNonConfigInstance = getLastCustomNonConfigurationInstance();
		// With no retained instance, the session is reset, a new loader is created, the board list
		// comes from DataCache, and the subject filter is marked for rebuild. allSubjects starts
		// empty.
		if (lastNonConfigInstance == null) {
			if (AppPrefs.isFirstLaunch()) {
				AppPrefs.markFirstLaunchDone();
			}
			SessionReset.reset();
			state2 = (SubjectsState)getState();
			state2.subjectModel = new SubjectLoader();
			state2.boardModel = DataCache.getBoardProfilesData();
			rebuildSubjectIndex();
			resetSortState();
			state2.allSubjects = new SubjectSortedList();
		} else {
			state2 = (SubjectsState)lastNonConfigInstance;
		}

		menuInflater = getMenuInflater();

		final int content = AppPrefs.getOpaqueColor();
		contentView.setBackgroundColor(content);

		headerLayout = findLayout();
		headerLayout.setVisibility(View.GONE);
		dropdownButton = (SmallDropdownButton)findViewById(ViewIds.board_select);
		dropdownButton.setIcon(DrawableIds.ic_dropdown);
		dropdownButton.setOnClickListener(clickListener);
		registerForContextMenu(dropdownButton);

		progressButton = (ProgressButton)findViewById(ViewIds.progress);
		progressButton.setOnClickListener(clickListener);

		// The adapter shows allSubjects itself, so every change to that list is what the rows
		// show. Automatic notification is off, so rows change only when notifyDataSetChanged is
		// called.
		listAdapter = new SubjectAdapter(this, state2.allSubjects, state2.sortState);
		listAdapter.setNotifyOnChange(false);
		setListAdapter(listAdapter);

		listView5 = (SubjectListView)getListView();
		listView5.setOnFlickListener(toggleListener);
		registerForContextMenu(listView5);
		listView5.setDividerColor(AppPrefs.getDividerColor(), AppPrefs.getMinimumSelection());
		listView5.setCacheColorHint(content);

		emptyView2 = (FlickableTextView)findViewById(android.R.id.empty);
		emptyView2.setOnFlickListener(toggleListener);

		favoriteButton = (Button)findViewById(ViewIds.close_board);
		favoriteButton.setOnClickListener(clickListener);
		Button button;
		button = (Button)findViewById(ViewIds.favorites);
		button.setOnClickListener(clickListener);

		searchButton = (Button)findViewById(ViewIds.search);
		searchButton.setOnClickListener(clickListener);
		searchButton.setVisibility(AppPrefs.isSoundEnabled() ? View.VISIBLE : View.GONE);

		sortButton = (Button)findViewById(ViewIds.board_select_bottom);
		sortButton.setOnClickListener(clickListener);
		registerForContextMenu(sortButton);
		sortButton.setVisibility(AppPrefs.isAnimationEnabled() ? View.VISIBLE : View.GONE);

		addButton = (Button)findViewById(ViewIds.page_down);
		addButton.setOnClickListener(clickListener);
		addButton.setVisibility(AppPrefs.isPageDownButtonShown() ? View.VISIBLE : View.GONE);

		moveButton = (Button)findViewById(ViewIds.reload);
		moveButton.setOnClickListener(clickListener);
		moveButton.setOnLongClickListener(longClickListener);

		final Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
		setTitle(null);
		ToolbarStyler.setupOverflowIcon(toolbar);
		setSupportActionBar(toolbar);

		loadingView = findViewById(ViewIds.bottom_bar);

		final SubjectList model = state2.boardModel;
		// These listeners are removed by unregisterListeners, from onPause when finishing or from
		// onDestroy otherwise.
		model.addListener(positionListener);

		DataCache.getSureProfiles().addChangeListener(changeListener);

		PrefChangeNotifier.addListener(prefListener);

		state2.subjectModel.addListener(loadListener);
		// Brings the progress button and the reload and close buttons in line with a loader that
		// may already be running.
		updateSyncState(state2.subjectModel.isPaused());

		final Job2 syncTask = state2.syncTask;
		if (syncTask != null) {
			// A login still running from before a configuration change reports to this new
			// instance.
			syncTask.addListener(syncListener);
		}
		if (model.getSize() > 0) {
			int currentPosition;
			// Fresh launch: show the board at the cursor. Rebuilt from a retained instance: the
			// list already holds its rows, so only the label is refreshed. Restored after a
			// process restart: prevCurrBoardPos is cleared first, because selectSubjectIndex skips
			// a position equal to it. Example: saved position 3 and cursor 3 would otherwise show
			// nothing.
			if (savedInstanceState == null && lastNonConfigInstance == null) {
				currentPosition = model.getCursor();
				selectSubjectIndex(currentPosition);
			} else if (savedInstanceState == null || lastNonConfigInstance != null) {
				updateFolderLabel();
			} else {
				//プロセス再生成時は前回位置を無効にして再表示する
				currentPosition = model.getCursor();
				positionState.prevCurrBoardPos = -1;
				selectSubjectIndex(currentPosition);
			}
		} else {
			// With no boards, the screen is set up for an empty list.
			onBoardChanged(null);
			updateButtons();
		}
		updateEmptyText();

		// The folder count left in App by openMainActivityAfterPrefs is read once and zeroed so it
		// is shown only once.
		int folders = app.getCount();
		if (folders != 0) {
			app.setCount(0);
		}
		if (lastNonConfigInstance == null) {
			// Only on a fresh start. A pending storage migration takes priority over the migration
			// result dialog; both are posted so they run after onCreate returns.
			if (StoragePaths.isMigrationNeeded()) {
				contentView.post(new Runnable() {
					@Override
					public void run() {
						openStorageMigration();
					}
				});
			} else if (folders != 0) {
				positionState.migrationFolders = folders;
				contentView.post(new Runnable() {
					@Override
					public void run() {
						showDialog(11);
					}
				});
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final int id = v.getId();
		// Only one of add/remove favourite stays, depending on whether the board is a favourite.
		// The lock item is checked from bit 1 of the board options, and reordering is removed when
		// there are fewer than two boards.
		if (id == ViewIds.board_select) {
			menuInflater.inflate(LayoutIds.board_menu, menu);
			final ThreadRecord board = currentBoard();
			if (board != null) {
				menu.removeItem(DataCache.getFavorites().containsSubject(board) ? ViewIds.menu_add_favorite : ViewIds.menu_remove_favorite);
				menu.findItem(ViewIds.menu_lock_board).setChecked((board.getOptions() & 1) != 0);
			}
			if (state2.boardModel.getSize() <= 1) {
				menu.removeItem(ViewIds.menu_reorder);
			}
		} else if (id == ViewIds.board_select_bottom) {
			menuInflater.inflate(LayoutIds.board_menu, menu);
			final ThreadRecord board = currentBoard();
			if (board != null) {
				menu.removeItem(DataCache.getFavorites().containsSubject(board) ? ViewIds.menu_add_favorite : ViewIds.menu_remove_favorite);
				menu.findItem(ViewIds.menu_lock_board).setChecked((board.getOptions() & 1) != 0);
			}
			if (state2.boardModel.getSize() <= 1) {
				menu.removeItem(ViewIds.menu_reorder);
			}
		} else if (id == android.R.id.list) {
			menuInflater.inflate(LayoutIds.subject_menu, menu);
			final Subject subject = (Subject)listAdapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
			// hidden 0 offers only "mark read"; hidden 1 or 3 offers only "mark unread"; hidden 2
			// (NG match only) offers neither.
			if (subject.hidden != 0) {
				menu.removeItem(ViewIds.menu_mark_read);
				if ((subject.hidden & 1) == 0) {    //見ていない
					menu.removeItem(ViewIds.menu_mark_unread);
				}
			} else {
				menu.removeItem(ViewIds.menu_mark_unread);
			}
			// Flag bit 1 marks a subject with an active thread entry (see markSelectedSubjects),
			// and only such a row can be removed.
			if ((subject.flags & 1) == 0) {
				menu.removeItem(ViewIds.menu_remove_thread);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialogs 5, 7, 8 and 10 take their content from lifecycleHelper, so the caller must put
		// it under the matching key before showDialog.
		switch (id) {
		case 3:
			dialog = createExportDialog(id);
			break;
		case 4:
			dialog = createBoardPickerDialog(id);
			break;
		case 5:
			dialog = createFolderDialog(id);
			break;
		case 6:
			dialog = createListPickerDialog(id);
			break;
		case 7:
			dialog = createCopyDialog(id);
			break;
		case 8:
			dialog = createNgWordDialog(id);
			break;
		case 9:
			dialog = createSortDialog(id);
			break;
		case 10:
			dialog = createErrorDialog(id);
			break;
		case 11:
			dialog = createMigrationDialog(id);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuInflater.inflate(LayoutIds.subjects_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// When finishing, onPause has already stopped the loader and removed the shared listeners.
		// Otherwise SubjectsState and its loader survive, so this instance's listeners are
		// detached here and the next onCreate attaches its own.
		final boolean finishing = isFinishing();
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		final Job2 syncTask = state2.syncTask;
		if (syncTask != null) {
			syncTask.removeListener(syncListener);
		}
		state2.subjectModel.removeListener(loadListener);
		//リスナーは設定変更のため画面回転時にも解除する
		if (!finishing) {
			unregisterListeners();
		}
		super.onDestroy();
		AoLog.debug("EXITING finishing=" + finishing);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == ViewIds.opt_add_favorite) {
			addToFolder();
			return true;
		} else if (id == ViewIds.opt_post) {
			openPostEditor();
			return true;
		} else if (id == ViewIds.opt_export_session) {
			checkWritePermission();
			return true;
		} else if (id == ViewIds.opt_help) {
			showDialog(1);
			return true;
		} else if (id == ViewIds.opt_import_session) {
			checkReadPermission();
			return true;
		} else if (id == ViewIds.opt_login) {
			// The login item is checked when a session exists (see onPrepareOptionsMenu), so
			// choosing it then clears the session instead of logging in.
			if (item.isChecked()) {
				clearNgWordsAndRefresh();
			} else {
				startSyncIfNeeded();
			}
			return true;
		} else if (id == ViewIds.opt_prefs) {
			openPrefs();
			return true;
		} else if (id == ViewIds.opt_search) {
			onSearchRequested();
			return true;
		} else if (id == ViewIds.opt_search_threads) {
			openSureSearch();
			return true;
		} else if (id == ViewIds.opt_reload_all) {
			markAllRead(false);
			return true;
		} else if (id == ViewIds.opt_board_lists) {
			openBoardLists();
			return true;
		} else if (id == ViewIds.opt_threads) {
			openSure(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		final boolean finishing = isFinishing();
		AoLog.debug("ENTERED finishing=" + finishing);

		if (progressButton.isInProgress()) {
			progressButton.stopProgress();
			progressButton.setVisibility(View.GONE);
		}
		dismissSyncDialog();

		// Only a final finish cancels the login and stops the loader; a configuration change keeps
		// both in SubjectsState.
		if (finishing) {
			final Job2 syncTask = state2.syncTask;
			if (syncTask != null) {
				syncTask.cancel();
				state2.syncTask = null;
			}
			unregisterListeners();
			state2.subjectModel.stop();
		}
		// The board profiles are saved on every pause, not only when finishing.
		saveState();
		if (finishing) {
			AppLifecycle.cleanUp();
			// These restarts start MainActivity from the finishing screen after
			// AppLifecycle.cleanUp has run.
			if (restartPending) {
				restartPending = false;
				openMainActivity();
			}
			if (returnToMainPending) {
				returnToMainPending = false;
				openMainActivityAfterPrefs();
			}
		}
		super.onPause();
		AoLog.debug("EXITING");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// While the loader reports itself paused, actions that change boards, sessions or
		// preferences are disabled.
		final boolean async = state2.subjectModel.isPaused();
		final ThreadRecord board = currentBoard();
		final int board_size = listAdapter.getCount();
		menu.findItem(ViewIds.opt_add_favorite).setEnabled(board != null && !DataCache.getFavorites().containsSubject(board));
		menu.findItem(ViewIds.opt_post).setEnabled(board != null && !async);
		menu.findItem(ViewIds.opt_export_session).setEnabled(!async);
		menu.findItem(ViewIds.opt_import_session).setEnabled(!async);
		final MenuItem menuItem = menu.findItem(ViewIds.opt_login);
		menuItem.setChecked(SessionStore.getCurrent() != null);
		menuItem.setEnabled(AppPrefs.isPrivacyModeEnabled());
		menu.findItem(ViewIds.opt_prefs).setEnabled(!async);
		menu.findItem(ViewIds.opt_search).setEnabled(board_size > 0);
		menu.findItem(ViewIds.opt_reload_all).setEnabled(board != null && !async);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 and 2 are the ones used by checkReadPermission and checkWritePermission.
		switch (requestCode) {
		case 1:
			onReadPermissionResult(grantResults);
			break;
		case 2:
			onStoragePermissionResult(grantResults);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onResume() {
		AoLog.debug("ENTERED");
		super.onResume();
		// After recreation the progress indicator and the login dialog are restored from the state
		// kept in SubjectsState.
		if (state2.subjectModel.isPaused() && !progressButton.isInProgress()) {
			progressButton.setVisibility(View.VISIBLE);
			progressButton.startProgress();
		}
		if (progressDialog == null && state2.syncTask != null) {
			progressDialog = createProgressDialog();
			progressDialog.show();
		}
		// The wait dialog covers the finish; onPause sees restartPending and starts MainActivity.
		if (restartPending) {
			waitDialog = new ProgressDialogHelper(this,
					ResourceIds.restarting);
			waitDialog.setCancelable(false);
			waitDialog.show();
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		positionState.saveToBundle(outState);
		AoLog.debug("EXITING");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		AoLog.debug("ENTERED");
		super.onWindowFocusChanged(hasFocus);
		if (PrefChangeNotifier.isPaused()) {
			PrefChangeNotifier.setPaused(false);
		}
		// pendingAction is posted only once and then cleared, so each stored child result starts
		// its activity at most once.
		if (pendingAction != null) {
			contentView.post(pendingAction);
			pendingAction = null;
		}
		if (recreatePending) {
			recreatePending = false;
			recreate();
		}
	}

	@Override
	protected boolean isCompactSearch() {
		return true;
	}

	/**
	 * When no search UI was open and AppPrefs.isPromptEnabled is on, dialog 3 asks before leaving;
	 * applyConfirmed finishes if the user agrees.
	 */
	@Override
	protected boolean hideSearchIfShown() {
		if (super.hideSearchIfShown()) {
			return true;
		}
		if (!AppPrefs.isPromptEnabled()) {
			return false;
		}
		showDialog(3);
		return true;
	}

	@Override
	protected void onListScrollIdle() {
		super.onListScrollIdle();
		// The top row and its offset are stored on the board, so showBoard can scroll back to them
		// with setSelectionFromTop.
		final ThreadRecord board = currentBoard();
		if (board != null) {
			final IntPoint p = listView5.getTopPosOff();
			board.setScroll(p.x, p.y);
		}
		updateAddButton();
	}

	/**
	 * Matching rows are moved to the top with their matched range highlighted, while the others
	 * keep their order below. The walk runs backwards so removing rows does not shift the indexes
	 * still to be visited.
	 */
	@Override
	protected void applySearchFilter(boolean hide) {
		final SubjectSortedList src = state2.allSubjects;
		final int size = src.size();
		if (size == 0) {
			return;
		}
		// Highlights from an earlier search are cleared before new ranges are set.
		flushPendingList();
		final SearchMatcher matcher = state2.setting.getMatcher();
		final List<Subject> dst = new ArrayList<Subject>();
		for (int i = size - 1; i >= 0; --i) {    //後で先頭に抽出するため逆順
			final Subject subject = (Subject)src.get(i);
			final SearchMatcher.MatchResult result = subject.match(matcher);
			if (result != null) {
				subject.setRange(result.start, result.end);
				dst.add(subject);
				src.remove(i);
			}
		}
		final int length = dst.size();
		// With no match nothing was removed, so the list is unchanged and only a toast appears.
		if (length == 0) {
			Toast.makeText(this,
					ResourceIds.search_not_found,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// dst holds the matches in reverse order, and inserting each at index 0 restores their
		// original order. Example: rows A,B,C,D with B and D matching give dst [D,B] and rows
		// [A,C]; inserting D then B yields B,D,A,C.
		for (int i = 0; i < length; ++i) {
			src.add(0, (Subject)dst.get(i));
		}
		// The moved rows are remembered so flushPendingList can clear their highlight before the
		// list is next changed.
		state2.pendingSubjects = dst;

		listAdapter.notifyDataSetChanged();
		listView5.setSelection(0);
	}

	@Override
	protected void onSearchCancelled() {
		super.onSearchCancelled();
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void showSearch() {
		// Without a board there is nothing to search, so the search UI does not open.
		final ThreadRecord board = currentBoard();
		if (board == null) {
			return;
		}
		loadingView.setVisibility(View.GONE);
		super.showSearch();
	}

	/**
	 * The state is put under the key createNgWordDialog takes it from, before dialog 8 is shown.
	 */
	void showNgWordDialog(String word, String url) {
		final SearchNgDialog.SearchState state = new SearchNgDialog.SearchState(word, url);
		lifecycleHelper.put("ngWordDlgContents", state);
		showDialog(8);
	}

	private Dialog createBoardPickerDialog(int id) {
		return new SubjectListAdapter(this,
				id,
				new ListDialog2.SelectionCallback() {
					@Override
					public void onSelectionChanged(int id, int position) {
						handleDialogResult(id, position);
					}
				},
				state2.boardModel);
	}

	private Dialog createFolderDialog(final int id) {
		return new SimpleListDialog(this,
				id,
				new SimpleListDialog.ItemCallback() {
					@Override
					public void onSelected(int id, int position, SimpleListDialog.SimpleListState state) {
						moveToFolder(id, position, state);
					}
				},
				(SimpleListDialog.SimpleListState)lifecycleHelper.take("selectAddDstFolderDlgContents"),
				getString(ResourceIds.select_folder_title));
	}

	private Dialog createListPickerDialog(int id) {
		return new SubjectFilterAdapter(this,
				id,
				getString(ResourceIds.reorder_boards_title),
				new ReorderDialog.ReorderCallback() {
					@Override
					public void onConfirm(int id, List items, int position) {
						applyFolderChoice(id, items, position);
					}
				},
				state2.boardModel);
	}

	private Dialog createCopyDialog(int id) {
		return new SubjectInfoDialog(this,
				id,
				new SubjectInfoDialog.ResultCallback() {
					@Override
					public void onResult(int id) {
						SubjectsActivity.this.removeDialog(id);
					}
				},
				(SubjectInfoDialog.SubjectDetails)lifecycleHelper.take("subjectCopyDlgContents"));
	}

	private Dialog createExportDialog(int id) {
		return new ApplyDialog(this,
				id,
				new ApplyDialog.ApplyCallback() {
					@Override
					public void onApply(int id, boolean finish, boolean dontAskAgain) {
						applyConfirmed(id, finish, dontAskAgain);
					}
				});
	}

	/**
	 * The dialog is removed rather than dismissed, so the next showDialog(3) builds it again. When
	 * the user asks not to be asked again, the confirmation is turned off in AppPrefs.
	 */
	private void applyConfirmed(int id, boolean finish, boolean dontAskAgain) {
		removeDialog(id);
		if (dontAskAgain) {
			AppPrefs.disableExitConfirm();
		}
		if (finish) {
			finish();
		}
	}

	private Dialog createNgWordDialog(int id) {
		final EntryList2 entries = NgFilterStore.loadSubjectWords();
		return new SearchNgDialog(this,
				id,
				new SearchNgDialog.SearchResultCallback() {
					@Override
					public void onResult(int id, SearchNgDialog.SearchResult result) {
						applyNgWord(id, result);
					}
				},
				(SearchNgDialog.SearchState)lifecycleHelper.take("ngWordDlgContents"),
				entries.getFlag(),
				0,
				true,
				entries);
	}

	private Dialog createSortDialog(int id) {
		final ThreadRecord board = currentBoard();
		final ViewState state = board.getViewState();
		// Tells the options dialog whether the board's cache holds a positive board id, the same
		// value sortSubjects uses for descending mode.
		final boolean exist = DataCache.getCacheForSubject(board).getBoardId(board.getUrl()) > 0;
		return new SubjectOptionsDialog(this,
				id,
				new SubjectOptionsDialog.SelectionCallback() {
					@Override
					public void onSelected(int id, ViewState selected) {
						applySortChoice(id, selected);
					}
				},
				state,
				exist);
	}

	private Dialog createErrorDialog(final int id) {
		// Kept in errorDialog while open, so showErrorMessage adds later errors to it instead of
		// opening another.
		return errorDialog = new ListDialog(this,
				id,
				new ListDialog.ItemCallback() {
					@Override
					public void onResult(int id) {
						removeDialog(id);

						errorDialog = null;
					}
				},
				(ListDialog.ListParams)lifecycleHelper.take("errorMessageListDlgContents"));
	}

	private Dialog createMigrationDialog(int id) {
		return new MigrationDialog(this,
				id,
				positionState.migrationFolders,
				new MigrationDialog.ResultListener() {
					@Override
					public void onResult(int id) {
						removeDialog(id);
						positionState.migrationFolders = 0;
					}
				});
	}

	private void handleDialogResult(int id, int position) {
		removeDialog(id);

		// A negative position means the picker was cancelled; picking the board already shown
		// changes nothing.
		if (position < 0) {
			return;
		}
		if (position == state2.boardModel.getCursor()) {
			return;
		}
		selectSubjectIndex(position);
	}

	private void addToFolder() {
		final ThreadRecord board = currentBoard();
		if (board == null) {
			return;
		}
		final RootFolder directory = DataCache.getFavorites();
		if (directory.containsSubject(board)) {
			return;
		}
		final ArrayList names = directory.getFolderNames();
		// With at most one folder there is no choice to make, so the board goes straight into the
		// favourites.
		if (names.size() <= 1) {
			directory.addSubject(board);
			flushFavorites();
			return;
		}
		final SimpleListDialog.SimpleListState state = new SimpleListDialog.SimpleListState(names);
		lifecycleHelper.put("selectAddDstFolderDlgContents", state);
		showDialog(5);
	}

	private void removeFavorite() {
		final ThreadRecord board = currentBoard();
		if (board == null) {
			return;
		}
		final RootFolder root = DataCache.getFavorites();
		if (!root.removeSubject(board)) {
			return;
		}
		flushFavorites();
	}

	private void toggleBoardFlag() {
		final ThreadRecord board = currentBoard();
		if (board == null) {
			return;
		}
		// Bit 1 of the options is the lock. XOR flips it, and the close button is disabled while
		// it is set.
		board.setOptions(board.getOptions() ^ 1);
		updateFavoriteButton();
	}

	private void copyBoardText(int id) {
		final SubjectInfo board = currentBoard();
		String text = null;
		if (id == ViewIds.menu_copy_title) {
			text = board.getName();
		} else if (id == ViewIds.menu_copy_url) {
			text = board.getUrlString();
		} else if (id == ViewIds.menu_copy_title_url) {
			text = board.getName() + "\n" + board.getUrlString();
		}
		if (text == null) {
			return;
		}
		ClipboardUtil.copyText(this, text);
	}

	private void removeSubject(final Subject subject) {
		// sortState maps a subject's file name to its active ThreadItem, as built by
		// rebuildSubjectIndex.
		final ThreadItem thread = (ThreadItem)state2.sortState.get(subject.name);
		if (thread == null) {
			return;
		}
		final ThreadList list = DataCache.getSureProfiles();
		final int position = list.indexOfThread(thread);
		if (position < 0) {
			return;
		}
		int selected = list.getSelectedIndex();
		// A favourite thread is archived; any other is removed from the active list and its stored
		// file handled by PostActions.
		if (DataCache.getFavorites().containsMember(thread)) {
			list.archiveThread(position);
		} else {
			list.removeActiveAt(position);
			deleteSureFile(thread);
		}
		// The selected index follows the removal. Example: selected 4, removed 2 gives 3. It is
		// then clamped to the last active entry: with 3 active, selected 2 removed at 2 leaves 2
		// active and selection 1.
		if (position < selected) {
			--selected;
		}
		final int activeCount = list.getActiveCount();
		list.setSelectedIndex(activeCount <= selected ? activeCount - 1 : selected);

		saveFlags();
		listAdapter.notifyDataSetChanged();
	}

	private void openSubjectAt(int position) {
		final SubjectInfo board = currentBoard();
		final Subject subject = (Subject)listAdapter.getItem(position);
		// The thread file is identified by the board URL and the subject's file name, with the
		// subject text carried along.
		final RemoteFile sure = new RemoteFile(board.getUrl(), subject.name, subject.text);
		openSure(sure);
	}

	private void applyNgWord(int id, SearchNgDialog.SearchResult result) {
		removeDialog(id);

		if (result == null) {
			return;
		}
		// The new word is appended and saved, the cached filter is dropped, and the current
		// subjects are set again so the NG bits are recomputed.
		final EntryList2 entries = NgFilterStore.loadSubjectWords();
		entries.add(result.entry);
		saveNgWords(entries);
		resetSortState();
		setSubjects(state2.currentSubjects);
	}

	private void addSureFromResult(final RemoteFile sure) {
		// Earlier highlights are cleared and redrawn before a board switch changes the rows.
		if (flushPendingList()) {
			listAdapter.notifyDataSetChanged();
		}
		final String name = sure.getFolder();
		// The thread's board is looked for among the open boards first, then among the closed
		// ones. restoreFromOther appends it, so its new index is the last one.
		int position = state2.boardModel.indexOfPrimaryName(name);
		if (position < 0) {
			final int otherPosition = state2.boardModel.indexOfOtherName(name);
			if (otherPosition >= 0) {
				state2.boardModel.restoreFromOther(otherPosition);
				position = state2.boardModel.getSize() - 1;
			}
		}
		if (position >= 0) {
			selectSubjectIndex(position);
			// Mode 3 reloads the board to the top and then highlights titles related to the
			// thread.
			startBoardSync(currentBoard(), 3, sure);
		} else {
			final URL url = sure.getUrl();
			final DataCache cache = DataCache.getCacheForUrl(url);
			// An unknown board is built from the thread URL, with the name found in the board
			// lists or an empty name.
			String subjectsName = cache.getBoardLists().findSubjectName(name);
			if (subjectsName == null) {
				subjectsName = "";
			}
			final SubjectInfo board = new SubjectInfo(url, subjectsName);
			addBoardAndOpen(board, 1, sure);
		}
	}

	/**
	 * Selects the thread's board when it is open and moves titles matching the thread's tag to the
	 * top; a long toast appears when no such title is found.
	 */
	private void removeSureFromList(final RemoteFile sure) {
		boolean found = false;
		final String name = sure.getFolder();
		int position = state2.boardModel.indexOfPrimaryName(name);
		if (position >= 0) {
			selectSubjectIndex(position);
			final int length = countNewSubjects(sure);
			if (length > 0) {
				found = true;
			}
		}
		if (!found) {
			Toast.makeText(this,
					ResourceIds.no_next_thread,
					Toast.LENGTH_LONG).show();
		}
	}

	private void moveToFolder(final int id, final int position, SimpleListDialog.SimpleListState state) {
		removeDialog(id);

		if (position < 0) {
			return;
		}
		final RootFolder directory = DataCache.getFavorites();
		// The chosen folder is the item at position in the list the dialog was given by
		// addToFolder.
		final String name = (String)state.items.get(position);
		directory.addSubject(currentBoard(), name);
		flushFavorites();
	}

	private void selectBoard(SubjectInfo board) {
		final String name = board.getId();
		final SubjectList list = state2.boardModel;
		// The same lookup as addSureFromResult: open boards first, then closed ones restored to
		// the end, else the board is added and loaded in mode 0.
		int position = list.indexOfPrimaryName(name);
		if (position >= 0) {
			selectSubjectIndex(position);
		} else {
			final boolean emptyList = (list.getSize() == 0);
			position = list.indexOfOtherName(name);
			if (position >= 0) {
				list.restoreFromOther(position);
				selectSubjectIndex(list.getSize() - 1);
				// A restored board may be the first one, so the empty text must be cleared.
				if (emptyList) {
					updateEmptyText();
				}
			} else {
				addBoard(board, 0);
			}
		}
	}

	private void addBoard(SubjectInfo board, int requestCode) {
		addBoardAndOpen(board, requestCode, null);
	}

	/**
	 * Appends the board as a new record, makes it current, and queues its load with the given mode
	 * and thread file.
	 */
	private void addBoardAndOpen(SubjectInfo board, int mode, RemoteFile sure) {
		final SubjectList model = state2.boardModel;
		final boolean emptyList = (model.getSize() == 0);
		// Passed to ThreadActions.refreshThread before the record is built, as closeCurrentBoard
		// does when a board is dropped.
		ThreadActions.refreshThread(board);
		final ThreadRecord thread = new ThreadRecord(board);

		model.add(thread);
		final int position = model.getSize() - 1;
		model.setCursor(position);
		rebuildSubjectIndex();

		updateFolderLabel();
		// Recorded as shown, so a later selectSubjectIndex for the same position is skipped; the
		// empty list stays until the load returns.
		positionState.prevCurrBoardPos = position;
		setSubjects(null);

		//emptyViewの表示を入代わらせる
		if (emptyList) {
			updateEmptyText();
		}
		updateButtons();
		startBoardSync(thread, mode, sure);
	}

	private void selectSubjectIndex(int position) {
		// Reselecting the board already shown is skipped, which avoids rereading it and losing the
		// scroll position.
		if (position == positionState.prevCurrBoardPos) {
			return;
		}
		positionState.prevCurrBoardPos = position;
		state2.boardModel.setCursor(position);

		rebuildSubjectIndex();
		updateFolderLabel();
		showBoard(position);
		onBoardChanged(currentBoard());
	}

	//////////////////////////////////////////////////////////////////////
	// Subjects
	//

	private void openBoardAt(ThreadRecord thread, int mode) {
		startBoardSync(thread, mode, null);
	}

	/**
	 * Modes: 0 and 1 show the board at its stored scroll position, 2 and 3 reread it to the top,
	 * and 1 and 3 then highlight titles related to the given thread file (see handleReadResult).
	 */
	private void startBoardSync(ThreadRecord thread, int mode, RemoteFile sure) {
		// Index bit 1 marks a board whose subject load is queued or running. A second request for
		// the same board is dropped until handleReadResult clears the bit.
		final int state = thread.getIndex();
		if ((state & 1) != 0) {
			return;
		}
		thread.setIndex(state | 1);
		final Job job = SubjectLoader.createLoader(new SubjectTask(thread, mode, sure));
		state2.subjectModel.addJob(job);
	}

	private void handleReadResult(Job job) {
		final SubjectTask task = (SubjectTask)job.getOwner();
		final ThreadRecord thread = task.getSubject();
		// The loading bit is cleared before anything else, so a cancelled or failed load does not
		// block the next request for this board.
		thread.setIndex(thread.getIndex() & ~1);
		if (job.isCanceled()) {
			return;
		}
		final SubjectFetcher.FetchResult result = task.getResult();
		if (result == null) {
			AoLog.debug("result == null");
			return;
		}
		// The load reported a new URL for the board, which is stored before the result is used.
		if (result.hasUrl()) {
			saveSubjectAndUrl(thread, result.getUrl());
			final String message = getString(ResourceIds.board_moved) + "\n" +
					getString(ResourceIds.label_board) +
					thread.getName();
			Toast.makeText(this,
					message,
					Toast.LENGTH_LONG).show();
		}
		final int code = result.status;
		// Status 1 is a failure. During a reload of all boards (subjectsChanged) errors collect in
		// one list dialog; otherwise each is queued as its own dialog.
		if (code == 1) {
			String message = getString(ResourceIds.board_read_failed) + "\n" +
					getString(ResourceIds.label_board) +
					thread.getName();
			message += "\n" + getString(ResourceIds.label_url) +
					thread.getUrlString();
			if (result.message != null) {
				message += "\n---";
				message += "\n" + result.message;
			}
			if (state2.subjectsChanged) {
				showErrorMessage(1,
						ResourceIds.error_title,
						message);
			} else {
				DialogUtils.showQueuedDialog(this,
						dialogState,
						1,
						ResourceIds.error_title,
						message,
						ResourceIds.ok);
			}
			return;
		}
		final int mode = task.getIndex();
		// Status 2 leaves the rows in place. It only moves the last-viewed mark up to the last
		// update and, for the shown board, clears the new-row bit of every row.
		if (code == 2) {
			thread.setLastViewed(thread.getLastUpdated());
			if (currentBoard() != thread) {
				return;
			}
			resetTagState(state2.currentSubjects);
			listAdapter.notifyDataSetChanged();
			if (mode == 1 || mode == 3) {
				removeSureFromList(task.getCallback());
			}
			return;
		}
		// For the shown board the rows are redrawn; any other board only gets its scroll reset,
		// and in modes 2 and 3 its last-viewed mark updated.
		if (currentBoard() == thread) {
			if (mode == 0 || mode == 1) {
				showBoard(state2.boardModel.indexOf(thread));
			} else if (mode == 2 || mode == 3) {
				reloadSubjects();
			}
			if (mode == 1 || mode == 3) {
				removeSureFromList(task.getCallback());
			}
			onBoardChanged(thread);
		} else {
			thread.setScroll(0, 0);
			if (mode == 2 || mode == 3) {
				thread.setLastViewed(thread.getLastUpdated());
			}
		}
	}

	/**
	 * Rereads the current board and scrolls to the top. The timestamp of the old first row becomes
	 * the last-viewed mark, so updateSubjectFlags flags later rows as new. The new first row sets
	 * the last-updated mark.
	 */
	private void reloadSubjects() {
		final ThreadRecord board = currentBoard();
		final SubjectSortedList subjects = readBoardSubjects(board);
		if (subjects == null) {
			setSubjects(null);
		} else {
			final SubjectSortedList oldSubjects = state2.currentSubjects;
			if (oldSubjects != null && oldSubjects.size() > 0) {
				board.setLastViewed(((Subject)oldSubjects.get(0)).timestamp);
			}
			if (subjects.size() > 0) {
				board.setLastUpdated(((Subject)subjects.get(0)).timestamp);
			}
			markSelectedSubjects(subjects);
			setSubjects(subjects);
			markFavoriteSubjects(board, subjects);
			applySubjectRecords(board, subjects);
			listView5.setSelection(0);
		}
		updateButtons();
	}

	/**
	 * Unlike reloadSubjects, the last-viewed mark is kept and the stored scroll position is
	 * restored.
	 */
	private void showBoard(int position) {
		final ThreadRecord board = state2.boardModel.get(position);
		final SubjectSortedList subjects = readBoardSubjects(board);
		if (subjects == null) {
			setSubjects(null);
		} else {
			if (subjects.size() > 0) {
				board.setLastUpdated(((Subject)subjects.get(0)).timestamp);
			}
			markSelectedSubjects(subjects);
			setSubjects(subjects);
			markFavoriteSubjects(board, subjects);
			applySubjectRecords(board, subjects);
			listView5.setSelectionFromTop(board.getScrollX(), board.getScrollY());
		}
		updateButtons();
	}

	/**
	 * Sets flag bit 1 on each row whose time matches an active thread of this board's folder. A
	 * thread whose subject rating is above its last read number gets flag 8. Example: rating 120,
	 * last number 100.
	 */
	private void markSelectedSubjects(SubjectSortedList subjects) {
		final SubjectInfo board = currentBoard();
		if (board == null) {
			return;
		}
		if (subjects == null) {
			return;
		}
		final String folderName = board.getId();
		final List<?> threads = DataCache.getSureProfiles().getActiveThreads();
		final int length = threads.size();
		for (int i = 0; i < length; ++i) {
			final ThreadItem item = (ThreadItem)threads.get(i);
			if (!item.getFolder().equals(folderName)) {
				continue;
			}
			final int position = subjects.indexOfTime(item.fileId);
			if (position >= 0) {
				final Subject subject = (Subject)subjects.get(position);
				subject.flags |= 1;
				if (subject.getRating() > item.getLastResNo()) {
					item.setFlags(item.getFlags() | 8);
				}
			}
		}
	}

	/**
	 * Returns null when the board's subject text cannot be read, and otherwise the parsed list
	 * even when its state is not 0.
	 */
	private SubjectSortedList readBoardSubjects(ThreadRecord board) {
		final DataCache cache = DataCache.getCacheForSubject(board);
		final ParseResult subjsReadResult = cache.readSubjectText(board);
		SubjectSortedList subjects = null;
		if (subjsReadResult == null) {
			AoLog.debug("subjsReadResult == null");
			// Index bit 2 records that the subject text could not be read or parsed. It is cleared
			// again only when a read comes back with state 0, and updateFolderLabel uses it for
			// the failed colour.
			board.setIndex(board.getIndex() | 2);
		} else {
			AoLog.debug("subjsReadResult.code: " + subjsReadResult.state);
			if (subjsReadResult.state != 0) {
				board.setIndex(board.getIndex() | 2);
			} else {
				board.setIndex(board.getIndex() & ~2);
			}
			subjects = subjsReadResult.subjects;
		}
		return subjects;
	}

	/**
	 * Recomputes the display bits of every row: bit 2 of flags for rows newer than the last-viewed
	 * mark, bit 2 of hidden for NG-word matches, and bit 1 of hidden for rows marked read.
	 */
	private void updateSubjectFlags(ThreadRecord board, SubjectSortedList subjects) {
		if (board == null || subjects == null) {
			return;
		}
		final long dividerPoint = board.getLastViewed();
		// Seconds since the epoch, the unit passed to updatePercent.
		final long now = System.currentTimeMillis() / 1000L;
		Regex regex = loadFilter();
		Regex.MatchContext ctx = null;
		if (regex != null) {
			ctx = new Regex.MatchContext();
			ctx.offset = 0;
		}
		final int size = subjects.size();
		for (int i = 0; i < size; ++i) {
			final Subject subject = (Subject)subjects.get(i);
			// Example: last viewed 1000 and a row at 1005 gets the new bit; a row at 1000 does
			// not.
			if (subject.timestamp > dividerPoint) {
				subject.flags |= 2;
			}
			subject.updatePercent(now);
			// hidden is rebuilt from scratch each time, so words removed from the NG list stop
			// hiding rows.
			subject.hidden = 0;
			if (regex != null) {
				ctx.chars = subject.text.toCharArray();
				ctx.position = ctx.end = ctx.chars.length;

				regex.execute(ctx);

				if (ctx.status == 0) {
					if (ctx.result == null) {
						continue;
					}
					subject.hidden |= 2;
				} else {
					String message = getString(ResourceIds.ng_word_error);
					if (ctx.errorMessage != null) {
						message = message + "\n" + ctx.errorMessage;
					}
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					regex = null;
				}
			}
		}
		//既読の表示
		final DataCache cache = DataCache.getCacheForSubject(board);
		final List<Long> list = new ArrayList<Long>();
		cache.readSureNos(board, list);
		boolean updated = false;
		// Read marks whose subject is gone are dropped, and the list is saved back only when
		// something was dropped.
		for (int i = list.size() - 1; i >= 0; --i) {
			final int position = subjects.indexOfTime(list.get(i));
			if (position < 0) {
				list.remove(i);
				updated = true;
				continue;
			}
			final Subject subject = (Subject)subjects.get(position);
			subject.hidden |= 1;
		}
		if (updated) {
			saveSubjectList(cache, board, list);
		}
	}

	/**
	 * Like the other save helpers below, a failure is logged and shown as a long toast, and the
	 * caller goes on.
	 */
	private void saveSubjectList(DataCache cache, SubjectInfo board, List<Long> list) {
		try {
			cache.saveAbnSureNos(board, list);
		} catch (IOException e) {
			AoLog.error(e.toString());
			Toast.makeText(this,
					getString(ResourceIds.save_failed) + "\n" +
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears bit 1 on every row and sets it again only for rows with an active thread. Unlike
	 * markSelectedSubjects it leaves flag 8 of the threads alone.
	 */
	private void markUnreadSubjects(SubjectSortedList subjects) {
		final SubjectInfo board = currentBoard();
		if (board == null) {
			return;
		}
		if (subjects == null) {
			return;
		}
		final int size = subjects.size();
		for (int i = 0; i < size; ++i) {
			final Subject subject = (Subject)subjects.get(i);
			subject.flags &= ~1;
		}
		final String folderName = board.getId();
		final List<?> threads = DataCache.getSureProfiles().getActiveThreads();
		final int length = threads.size();
		for (int i = 0; i < length; ++i) {
			final ThreadItem item = (ThreadItem)threads.get(i);
			if (!item.getFolder().equals(folderName)) {
				continue;
			}
			final int position = subjects.indexOfTime(item.fileId);
			if (position >= 0) {
				final Subject subject = (Subject)subjects.get(position);
				subject.flags |= 1;
			}
		}
	}

	private void saveFlags() {
		try {
			DataCache.saveSureProfiles();
		} catch (IOException e) {
			AoLog.error(e.toString());
			Toast.makeText(this,
					getString(ResourceIds.save_failed) + "\n" +
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	private void deleteSureFile(RemoteFile sure) {
		try {
			PostActions.handlePost(sure);
		} catch (IOException e) {
			AoLog.error(e.toString());
			Toast.makeText(this,
					getString(ResourceIds.save_failed) + "\n" +
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	private void saveSubjectAndUrl(SubjectInfo board, URL url) {
		try {
			SubjectUrls.updateUrl(board, url);
		} catch (IOException e) {
			AoLog.error(e.toString());
			Toast.makeText(this,
					getString(ResourceIds.save_failed) + "\n" +
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Drops the compiled NG filter, so loadFilter rebuilds it on its next call.
	 */
	private void resetSortState() {
		final SubjectsState state = state2;
		state.cachedFilter = null;
		state.filterDirty = true;
	}

	/**
	 * The compiled filter is cached until resetSortState. Returns null when there are no rules or
	 * they fail to compile.
	 */
	private Regex loadFilter() {
		final SubjectsState state = state2;
		if (!state.filterDirty) {
			return state.cachedFilter;
		}
		state.cachedFilter = null;
		// The dirty flag is cleared before compiling, so a failed compile is not retried on each
		// call but only after the next reset.
		state.filterDirty = false;
		final EntryList2 entries = NgFilterStore.loadSubjectWords();
		try {
			state2.cachedFilter = FilterValidator.validateFilters(this, entries, entries.getFlag());
		} catch (Throwable e) {
			System.gc();
			final String message = e.toString();
			AoLog.error(message);
			Toast.makeText(this,
					getString(ResourceIds.ng_word_load_failed) + "\n" + message,
					Toast.LENGTH_LONG).show();
		}
		return state2.cachedFilter;
	}

	private void applyPrefChanges(final PendingPrefChanges pairs) {
		boolean redraw = false;
		// Several keys can arrive in one batch. A sort or NG change resets the rows through
		// setSubjects, which also redraws, so a plain redraw is needed only without one.
		if (pairs.containsKey(getString(ResourceIds.pref_key_subject_text))) {
			SubjectView.markFontChanged();
			SubjectView.markPaddingChanged();
			redraw = true;
		}
		if (pairs.containsKey(getString(ResourceIds.pref_key_subject_color))) {
			SubjectView.refreshColorStyle();
			redraw = true;
		}
		boolean sortChanged = false;
		if (pairs.containsKey(getString(ResourceIds.pref_key_ng_words))) {
			resetSortState();
			sortChanged = true;
		}
		if (pairs.containsKey(getString(ResourceIds.pref_key_sort_order))) {
			sortChanged = true;
		}
		if (pairs.containsKey(getString(ResourceIds.pref_key_wifi_only))) {
			// Turning the Wi-Fi-only setting off clears the extras held by every thread profile.
			if (!AppPrefs.isWifiOnly()) {
				DataCache.getSureProfiles().clearAllExtras();
			}
		}
		if (sortChanged) {
			setSubjects(state2.currentSubjects);
		} else if (redraw) {
			listAdapter.notifyDataSetChanged();
		}
		if (pairs.containsKey(getString(ResourceIds.pref_key_login)) ||
				pairs.containsKey(getString(ResourceIds.pref_key_login_user)) ||
				pairs.containsKey(getString(ResourceIds.pref_key_login_password))) {
			checkPrivacyAndSync();
		}
		if (pairs.containsKey(getString(ResourceIds.pref_key_search_button))) {
			searchButton.setVisibility(AppPrefs.isSoundEnabled() ? View.VISIBLE : View.GONE);
		}
		if (pairs.containsKey(getString(ResourceIds.pref_key_board_button))) {
			sortButton.setVisibility(AppPrefs.isAnimationEnabled() ? View.VISIBLE : View.GONE);
		}
		if (pairs.containsKey(getString(ResourceIds.pref_key_page_down_button))) {
			addButton.setVisibility(AppPrefs.isPageDownButtonShown() ? View.VISIBLE : View.GONE);
		}
		if (pairs.containsKey(getString(ResourceIds.pref_key_options))) {
			onOptionsChanged();
		}
		if (pairs.containsKey(getString(ResourceIds.pref_key_theme))) {
			// Without focus a recreate is deferred to onWindowFocusChanged.
			if (hasWindowFocus()) {
				recreate();
			} else {
				//フォーカスを得たときに再作成する
				recreatePending = true;
			}
		}
	}

	private void onOptionsChanged() {
	}

	private void onBoardChanged(SubjectInfo board) {
	}

	/**
	 * Drops the current session and resets session state, then treats the current board as
	 * changed.
	 */
	private void clearNgWordsAndRefresh() {
		SessionStore.setCurrent(null);
		SessionReset.reset();
		onBoardChanged(currentBoard());
	}

	private void startSyncIfNeeded() {
		final String user = AppPrefs.getUserName();
		final String password = AppPrefs.getPassword();
		// Logs in only when both user name and password are non-empty. The cancellable progress
		// dialog cancels the task.
		if (user != null && user.length() != 0 && password != null && password.length() != 0) {
			final Job job = LoginTask.createJob(new JobRequest(user, password));
			state2.syncTask = new LoginTask();
			state2.syncTask.addListener(syncListener);
			progressDialog = createProgressDialog();
			progressDialog.show();
			state2.syncTask.execute(job);
		}
	}

	private void applySortChoice(int id, ViewState output) {
		removeDialog(id);

		// A null result means the options dialog was cancelled.
		if (output == null) {
			return;
		}
		final ViewState state = currentBoard().getViewState();
		// The choice is copied into the board's own view state, so it stays with the board, and
		// the shown rows are sorted again.
		state.copyFrom(output);
		flushPendingList();
		sortSubjects(state2.allSubjects, state);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Position 0 sorts by the recent comparator and any other value by the index comparator. Both
	 * are shared instances in SubjectsState, configured again on each call.
	 */
	private void sortSubjects(List subjects, ViewState state) {
		final int method = state.getPosition();
		final SubjectsState subjectsState = state2;
		SubjectComparator sort;
		if (method == 0) {
			sort = subjectsState.recentSort;
		} else {
			sort = subjectsState.indexSort;
		}
		sort.setUnreadFirst(AppPrefs.isTrackingEnabled());
		sort.setUseFlag(state.isStarred());
		if (method == 0) {
			final ThreadRecord board = currentBoard();
			final DataCache cache = DataCache.getCacheForSubject(board);
			final int cacheCount = cache.getBoardId(board.getUrl());
			// Descending mode is used only when the cache has a positive board id and the view
			// state says so; that id becomes the rating limit in RecentFirstComparator.
			if (cacheCount <= 0 || !state.isHidden()) {
				sort.setDescending(false);
			} else {
				sort.setDescending(true);
				sort.setKeyIndex(cacheCount);
			}
		}
		Collections.sort(subjects, sort);
	}

	private void rebuildSubjectIndex() {
		// Cleared even when no board is selected, so stale entries never survive.
		state2.sortState.clear();
		final SubjectInfo board = currentBoard();
		if (board == null) {
			return;
		}
		final String folderName = board.getId();
		final PostCountMap tracker = state2.sortState;
		final List<?> threads = DataCache.getSureProfiles().getActiveThreads();
		final int length = threads.size();
		for (int i = 0; i < length; ++i) {
			final ThreadItem item = (ThreadItem)threads.get(i);
			if (!item.getFolder().equals(folderName)) {
				continue;
			}
			// Keyed as subject.txt names the thread on every site (shitaraba's file name has no ".dat").
			tracker.put(item.key + SiteRegistry.findById(1).getFileExtension(), item);
		}
	}

	/**
	 * Applies a reordered board list and keeps the cursor and the last shown index on the same
	 * boards. Example: the shown board X moves from 0 to 2, so prevCurrBoardPos becomes 2 and
	 * selectSubjectIndex still skips X.
	 */
	private void applyFolderChoice(int id, final List boards, int position) {
		removeDialog(id);
		if (boards == null) {
			return;
		}
		final int newPosition = boards.indexOf(currentBoard());
		final SubjectList list = state2.boardModel;
		final int prevBoardIndex = positionState.prevCurrBoardPos;
		if (prevBoardIndex >= 0) {
			final ThreadRecord prevBoard = list.get(prevBoardIndex);
			positionState.prevCurrBoardPos = boards.indexOf(prevBoard);
		}
		list.replacePrimary(boards);
		list.setCursor(newPosition);
		updateFolderLabel();
	}

	private void closeCurrentBoard() {
		final SubjectList model = state2.boardModel;
		final int position = model.getCursor();
		if (position < 0) {
			return;
		}
		final ThreadRecord board = model.get(position);
		// A favourite board is kept among the closed boards with its scroll reset; any other board
		// is taken out.
		if (DataCache.getFavorites().containsSubject(board)) {
			board.setScroll(0, 0);
			model.moveToOther(position);
		} else {
			model.takeAt(position);
			ThreadActions.refreshThread(board);
		}
		// The shown board is gone, so the next selection must redraw even if the cursor lands on
		// the same index.
		if (positionState.prevCurrBoardPos == position) {
			positionState.prevCurrBoardPos = -1;
		}
		if (model.getSize() > 0) {
			selectSubjectIndex(model.getCursor());
		} else {
			rebuildSubjectIndex();
			updateFolderLabel();
			setSubjects(null);
			updateEmptyText();
			updateButtons();
		}
	}

	private void openBoardLists() {
		startActivityForResult(new Intent(this, BoardListsActivity.class), 2);
	}

	private void openPrefs() {
		startActivity(new Intent(this, PrefsActivity.class));
	}

	private void openFavorites() {
		// Loads still queued are cancelled before favourites open, with a toast only when
		// something was cancelled.
		if (state2.subjectModel.cancelAll()) {
			Toast.makeText(this,
					ResourceIds.loading_cancelled,
					Toast.LENGTH_LONG).show();
		}
		FavoritesLoader.getEmptyList().clear();
		startActivityForResult(new Intent(this, FavoritesActivity.class), 1);
	}

	/**
	 * The thread screen may return by itself when AppPrefs.isSaveOnExit is on, and only when a
	 * file is given.
	 */
	private void openSure(RemoteFile sure) {
		openSureActivity(sure, AppPrefs.isSaveOnExit());
	}

	private void openSureList(ArrayList<String> source) {
		if (source == null || source.size() == 0) {
			return;
		}
		FavoritesLoader.getEmptyList().clear();
		final Intent intent = new Intent(this, SureActivity.class);
		intent.putExtra("sureIdList", source);
		startActivityForResult(intent, 3);
	}

	private void openSureActivity(RemoteFile sure, boolean returnPreviousActivity) {
		FavoritesLoader.getEmptyList().clear();
		final Intent intent = new Intent(this, SureActivity.class);
		if (sure != null) {
			intent.putExtra("sure", sure);
			if (returnPreviousActivity) {
				intent.putExtra("enableAutoReturn", true);
			}
		}
		startActivityForResult(intent, 3);
	}

	private void openSureSearch() {
		FavoritesLoader.getEmptyList().clear();
		startActivityForResult(new Intent(this, SureSearchActivity.class), 5);
	}

	private void openPostEditor() {
		final ThreadRecord board = currentBoard();
		if (board == null) {
			return;
		}

		final Intent intent = new Intent(this, PostEditorActivity.class);
		intent.putExtra("board", board);
		startActivityForResult(intent, 4);
	}

	/**
	 * Queues a mode 2 reload of every board with the current one first. subjectsChanged makes
	 * failures collect in one dialog; updateSyncState clears it when the loader stops being
	 * paused.
	 */
	private void markAllRead(boolean effect) {
		final ArrayList<ThreadRecord> sorted = new ArrayList<ThreadRecord>();
		final SubjectList model = state2.boardModel;
		final int size = model.getSize();
		for (int i = 0; i < size; ++i) {
			sorted.add(model.get(i));
		}
		//現在の板を先頭にする
		final ThreadRecord currentBoard = currentBoard();
		sorted.remove(currentBoard);
		sorted.add(0, currentBoard);

		final List jobs = ArrayListFactory.newArrayList();
		for (final ThreadRecord worker : sorted) {
			worker.setIndex(1 | worker.getIndex());
			jobs.add(SubjectLoader.createLoader(new SubjectTask(worker, 2, null)));
		}
		final SubjectsState state = state2;
		state.subjectsChanged = true;
		state.subjectModel.addJobs(jobs);
		if (effect) {
			Toast.makeText(this, ResourceIds.reload_all_started, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Clears the new-row bit and invalidates only the rows that had it.
	 */
	private void resetTagState(SubjectSortedList subjects) {
		final int size = subjects.size();
		for (int i = 0; i < size; ++i) {
			final Subject subject = (Subject)subjects.get(i);
			final int flags = subject.flags;
			if ((flags & 2) != 0) {
				subject.flags = flags & ~2;
				subject.invalidate();
			}
		}
	}

	/**
	 * The row pipeline: clear highlights, store the list as read, copy it into the shown list,
	 * recompute the display bits, drop hidden rows when AppPrefs.isLoggingEnabled is on, sort by
	 * the board's view state, then redraw.
	 */
	private void setSubjects(SubjectSortedList subjects) {
		flushPendingList();

		final SubjectsState state = state2;
		state.currentSubjects = subjects;
		state.allSubjects.replaceWith(subjects);
		final ThreadRecord board = currentBoard();
		updateSubjectFlags(board, state2.allSubjects);
		if (AppPrefs.isLoggingEnabled()) {
			state2.allSubjects.removeHidden();
		}
		if (board != null) {
			sortSubjects(state2.allSubjects, board.getViewState());
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the thread map and the active-thread marks on the rows in step with the thread profile
	 * list.
	 */
	private void refreshAfterSync() {
		rebuildSubjectIndex();
		markUnreadSubjects(state2.currentSubjects);
	}

	private void handleSyncResult(Job job) {
		dismissSyncDialog();

		final SubjectsState state = state2;
		// A null task means the login was cancelled from its dialog, so a late result is ignored.
		if (state.syncTask == null) {
			return;
		}
		state.syncTask = null;
		if (job.isCanceled()) {
			return;
		}
		final JobRequest.RequestResult result = ((JobRequest)job.getOwner()).getResult();
		if (result == null) {
			AoLog.debug("result == null");
			return;
		}
		// Code 1 is a failed login, shown in a queued dialog. Any other code stores the returned
		// session id.
		if (result.code == 1) {
			DialogUtils.showQueuedDialog(this,
					dialogState,
					1,
					ResourceIds.login_failed,
					result.message,
					ResourceIds.ok);
			return;
		}
		SessionStore.setCurrent(result.sessionId);
		SessionReset.reset();
		onBoardChanged(null);
		Toast.makeText(this, ResourceIds.login_succeeded, Toast.LENGTH_SHORT).show();
	}

	/**
	 * With no cursor the label is cleared. Otherwise it shows the board's name, coloured from its
	 * index bits.
	 */
	private void updateFolderLabel() {
		final SubjectList model = state2.boardModel;
		int flags = 0;
		int position = model.getCursor();
		String text;
		if (position < 0) {
			text = "";
		} else {
			final ThreadRecord worker = model.get(position);
			text = worker.toString();
			flags = worker.getIndex();
		}
		dropdownButton.setTextWithIcon(text);
		final int color = colorForFlags(flags);
		dropdownButton.setTextColor(color);
	}

	/**
	 * The loading bit wins over the failed bit. Example: flags 3 gives the accent colour, 2 the
	 * failed colour, and 0 the background colour.
	 */
	static int colorForFlags(int flags) {
		return (flags & 1) != 0 ?
				AppPrefs.getAccentColor() :
				(flags & 2) != 0 ?
				AppPrefs.getFailedColor() :
				AppPrefs.getBackgroundColor();
	}

	private void onStoragePermissionResult(int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openSessionExport();
		} else {
			DialogUtils.showInfoMessage(this, getString(ResourceIds.permission_denied));
		}
	}

	private void onReadPermissionResult(int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openSessionImport();
		} else {
			DialogUtils.showInfoMessage(this, getString(ResourceIds.permission_denied));
		}
	}

	/**
	 * While paused, reload and close stay disabled. Once unpaused, the reload-all error grouping
	 * ends, and reload is enabled when any board exists.
	 */
	private void updateSyncState(boolean paused) {
		updateSyncButton();
		if (paused) {
			//非同期中の操作禁止
			moveButton.setEnabled(false);
			favoriteButton.setEnabled(false);
		} else {
			final SubjectsState state = state2;
			state.subjectsChanged = false;
			moveButton.setEnabled(state.boardModel.getSize() > 0);
			updateFavoriteButton();
		}
	}

	private void updateSyncButton() {
		final SubjectsState state = state2;
		if (state.subjectModel.isPaused()) {
			progressButton.setVisibility(View.VISIBLE);
			progressButton.startProgress();
		} else {
			progressButton.stopProgress();
			progressButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Enabled only for a current board that is neither loading (index bit 1) nor locked (options
	 * bit 1).
	 */
	private void updateFavoriteButton() {
		boolean enabled = false;
		if (state2.boardModel.getSize() != 0) {
			final ThreadRecord board = currentBoard();
			if (board != null &&
					(board.getIndex() & 1) == 0) {
				if ((board.getOptions() & 1) == 0) {
					enabled = true;
				}
			}
		}
		favoriteButton.setEnabled(enabled);
	}

	private void updateAddButton() {
		boolean visible;
		if (state2.boardModel.getSize() == 0) {
			visible = false;
		} else {
			visible = listView5.canScrollDown();
		}
		addButton.setEnabled(visible);
	}

	/**
	 * Without boards the picker, search and reload controls are disabled. Reload is also off while
	 * the loader is paused.
	 */
	private void updateButtons() {
		final int size = state2.boardModel.getSize();
		boolean enabled = false;
		if (size == 0) {
			dropdownButton.setEnabled(false);
			sortButton.setEnabled(false);
			searchButton.setEnabled(false);
		} else {
			dropdownButton.setEnabled(true);
			sortButton.setEnabled(true);
			searchButton.setEnabled(true);
			if (currentBoard() != null &&
					!state2.subjectModel.isPaused()) {
				enabled = true;
			}
		}
		moveButton.setEnabled(enabled);

		updateSyncButton();
		updateFavoriteButton();
		updateAddButton();
	}

	private void updateEmptyText() {
		if (state2.boardModel.getSize() == 0) {
			emptyView2.setText(ResourceIds.no_boards);
		} else {
			emptyView2.setText("");
		}
	}

	private void flushFavorites() {
		try {
			DataCache.saveFavorites();
		} catch (IOException e) {
			AoLog.error(e.toString());
			Toast.makeText(this,
					getString(ResourceIds.save_failed) + "\n" +
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the thread name for the board in its cache, using the same save-failure handling as
	 * the other helpers.
	 */
	private void saveBoardOrder(ThreadRecord board, String threadName) {
		final DataCache cache = DataCache.getCacheForSubject(board);
		try {
			cache.addOprFile(board, threadName);
		} catch (IOException e) {
			AoLog.error(e.toString());
			Toast.makeText(this,
					getString(ResourceIds.save_failed) + "\n" +
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The session is always reset; a new login follows only when AppPrefs.isPrivacyModeEnabled is
	 * on.
	 */
	private void checkPrivacyAndSync() {
		clearNgWordsAndRefresh();
		if (!AppPrefs.isPrivacyModeEnabled()) {
			return;
		}
		startSyncIfNeeded();
	}

	private void saveState() {
		try {
			DataCache.saveBoardProfiles();
		} catch (IOException e) {
			AoLog.error(e.toString());
			Toast.makeText(this,
					getString(ResourceIds.save_failed) + "\n" +
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	private void unregisterListeners() {
		PrefChangeNotifier.removeListener(prefListener);
		DataCache.getSureProfiles().removeChangeListener(changeListener);
		state2.boardModel.removeListener(positionListener);
	}

	/**
	 * Returns null when the cursor is negative, which callers check before using the board.
	 */
	private ThreadRecord currentBoard() {
		final int position = state2.boardModel.getCursor();
		if (position < 0) {
			return null;
		}
		return state2.boardModel.get(position);
	}

	private void checkReadPermission() {
		final String permission = readPermissionName();
		if (PermissionUtil.hasPermission(this, permission)) {
			openSessionImport();
		} else {
			ActivityCompat.requestPermissions(this,
					new String[] { permission },
					1);
		}
	}

	private void checkWritePermission() {
		if (PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			openSessionExport();
		} else {
			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					2);
		}
	}

	private void openSessionImport() {
		startActivityForResult(new Intent(this, SessionImportActivity.class), 6);
	}

	private void openSessionExport() {
		startActivity(new Intent(this, SessionExportActivity.class));
	}

	/**
	 * Asks for write access before Android Q and for read access from Q on.
	 */
	private String readPermissionName() {
		return (!AndroidVersion.isAtLeastQ() ?
				"android.permission.WRITE_EXTERNAL_STORAGE" :
				"android.permission.READ_EXTERNAL_STORAGE");
	}

	private void openStorageMigration() {
		startActivityForResult(new Intent(this, ScopedStorageMigrationActivity.class), 7);
	}

	/**
	 * Sets App's loaded flag so the next SubjectsActivity onCreate shows the import result.
	 */
	private void openMainActivity() {
		AoLog.debug("ENTERED");

		final Intent intent = new Intent(this, MainActivity.class);
		final App app = App.getInstance();
		app.setLoaded(true);
		startActivity(intent);
	}

	/**
	 * Hands the migrated folder count to App, which the next onCreate shows in dialog 11.
	 */
	private void openMainActivityAfterPrefs() {
		AoLog.debug("ENTERED");

		final Intent intent = new Intent(this, MainActivity.class);
		final App app = App.getInstance();
		app.setCount(positionState.migrationFolders);
		startActivity(intent);
	}

	private void showMigrationResult() {
		final LineBuffer buffer = new LineBuffer();
		// The log fills with import messages. An empty log gives a short success toast; otherwise
		// the log is shown in a queued dialog.
		ImportPropsLoader.importFromProps(this, buffer);
		if (buffer.getLength() == 0) {
			// Called before super.onCreate, so both messages are posted to run after the activity
			// is set up.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					final String text = getString(ResourceIds.migration_done);
					Toast.makeText(SubjectsActivity.this,
							text,
							Toast.LENGTH_LONG).show();
				}
			});
		} else {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					final String text = buffer.toString();
					DialogUtils.showQueuedDialog(SubjectsActivity.this,
							dialogState,
							1,
							ResourceIds.migration_log_title,
							text,
							ResourceIds.ok);
				}
			});
		}
	}

	/**
	 * Reads the stored read marks, adds or removes this subject's timestamp according to bit 1 of
	 * hidden, and saves the list back.
	 */
	private void setSubjectReadFlag(final Subject subject) {
		final ThreadRecord board = currentBoard();
		final DataCache cache = DataCache.getCacheForSubject(board);
		final List<Long> list = new ArrayList<Long>();
		cache.readSureNos(board, list);
		if ((subject.hidden & 1) != 0) {
			list.add(Long.valueOf(subject.timestamp));
		} else {
			list.remove(Long.valueOf(subject.timestamp));
		}
		saveSubjectList(cache, board, list);
	}

	private void saveNgWords(EntryList2 entries) {
		try {
			NgFilterStore.saveRules(entries);
		} catch (IOException e) {
			AoLog.error(e.toString());
			Toast.makeText(this,
					getString(ResourceIds.save_failed) + "\n" +
					e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Collects stored numbers whose subject is no longer in the list and removes their files from
	 * the cache in one call.
	 */
	private void markFavoriteSubjects(ThreadRecord board, SubjectSortedList subjects) {
		final List<Long> markers = new ArrayList<Long>();
		final List<Long> selected = new ArrayList<Long>();
		final DataCache cache = DataCache.getCacheForSubject(board);
		cache.listOprNos(board, selected);
		for (Long timestamp : selected) {
			final long value = timestamp;
			if (subjects.indexOfTime(value) < 0) {
				markers.add(Long.valueOf(value));
			}
		}
		if (!markers.isEmpty()) {
			cache.removeOprFiles(board, markers);
		}
	}

	/**
	 * While an error dialog is open the message is appended to it; otherwise a new one is shown
	 * with this first message.
	 */
	private void showErrorMessage(int id, int titleId, String message) {
		final ListDialog dialog = errorDialog;
		if (dialog != null) {
			dialog.addMessage(message);
			return;
		}
		final String title = getString(titleId);
		final ListDialog.ListParams params = new ListDialog.ListParams(id, title, message);
		lifecycleHelper.put("errorMessageListDlgContents", params);
		showDialog(10);
	}

	private void showCopyDialog(Subject subject) {
		final SubjectInfo board = currentBoard();
		// The thread URL is built by the site found for this board from the board URL and the
		// subject's file name.
		final String url = SiteRegistry.findBySubject(board).buildBoardUrl(board.getUrl(), subject.name);
		final SubjectInfoDialog.SubjectDetails details = new SubjectInfoDialog.SubjectDetails(subject.text, url);
		lifecycleHelper.put("subjectCopyDlgContents", details);
		showDialog(7);
	}

	private ProgressDialog createProgressDialog() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(ResourceIds.logging_in));
		dialog.setCancelable(true);
		// Cancelling cancels the login job and clears syncTask, which makes handleSyncResult
		// ignore any late result.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				if (state2.syncTask != null) {
					state2.syncTask.cancel();
					state2.syncTask = null;
				}
			}
		});
		return dialog;
	}

	private void dismissSyncDialog() {
		final Dialog dialog = progressDialog;
		if (dialog != null) {
			dialog.dismiss();
			progressDialog = null;
		}
	}

	private LinearLayout findLayout() {
		// AppPrefs.isAltHeaderLayout chooses between the two header views.
		return ((LinearLayout)findViewById(AppPrefs.isAltHeaderLayout() ? ViewIds.header_alt : ViewIds.header_default));
	}

	/**
	 * Finds titles related to the given thread by matching its tag, moves them to the top ordered
	 * by score, highlights their full text, and returns how many there are.
	 */
	private int countNewSubjects(final RemoteFile sure) {
		flushPendingList();
		final String tag = sure.getTag();
		final long timestamp = sure.fileId;
		final ThreadTitleMatcher pattern = new ThreadTitleMatcher(tag);
		final SortedList selected = new SortedList();
		final SubjectSortedList allSubjects = state2.allSubjects;
		for (int i = allSubjects.size() - 1; i >= 0; --i) {
			final Subject target = (Subject)allSubjects.get(i);
			final int score = pattern.matchScore(target.text);
			// Only positive scores count, and the thread itself, found by its time, is left out.
			if (score > 0 && target.timestamp != timestamp) {
				selected.insertSorted(new MatchedSubject(score, target), true);
			}
		}
		final List<Subject> newSubjects = new ArrayList<Subject>();
		for (int i = 0, length = selected.size(); i < length; ++i) {
			final MatchedSubject subject = (MatchedSubject)selected.get(i);
			newSubjects.add(subject.subject);
		}
		final int length = newSubjects.size();
		Subject newSubject;
		// The list is walked from the lowest score back, inserting each at index 0, so the best
		// match ends on top. Example: scores B9, C7, A5 give rows B, C, A.
		for (int i = length - 1; i >= 0; --i) {
			newSubject = newSubjects.get(i);
			newSubject.setRange(0, newSubject.text.length());
			allSubjects.remove(newSubject);
			allSubjects.add(0, newSubject);
		}
		state2.pendingSubjects = newSubjects;
		listAdapter.notifyDataSetChanged();
		listView5.setSelection(0);
		return length;
	}

	/**
	 * Returns whether a highlighted set was cleared, which tells the caller a redraw is needed.
	 */
	private boolean flushPendingList() {
		final List<Subject> pendingSubjects = state2.pendingSubjects;
		if (pendingSubjects == null) {
			return false;
		}
		for (int i = 0, size = pendingSubjects.size(); i < size; ++i) {
			pendingSubjects.get(i).resetRange();
		}
		state2.pendingSubjects = null;
		return true;
	}

	/**
	 * Matches each stored own post against the flagged subjects and records the matched thread
	 * name. The posts are removed from the list getOwnPosts returns as they are handled.
	 */
	private void applySubjectRecords(ThreadRecord board, SubjectSortedList subjects) {
		final List records = board.getOwnPosts();
		if (records == null || records.isEmpty()) {
			return;
		}
		final List candidates = subjects.getFlagged();
		if (candidates.isEmpty()) {
			return;
		}
		// The matcher is built for the site found by the board's URL.
		final PostMatcher matcher = PostMatcher.create(SiteRegistry.findByUrl(board.getUrl()).id);
		while (!records.isEmpty()) {
			final int position = matcher.findNearestIndex(candidates, (OwnPost)records.remove(0));
			if (position < 0) {
				continue;
			}
			final Subject subject = (Subject)candidates.get(position);
			saveBoardOrder(board, subject.name);
		}
	}

	private static class PositionState {

		/**
		 * Keys start with this class's TAG so they do not clash with other entries in the shared
		 * Bundle.
		 */
		private static final String PREV_POS_KEY = TAG + PositionState.class.getSimpleName() + ".";
		private static final String PREV_BOARD_POS_KEY = PREV_POS_KEY + "prevCurrBoardPos";
		private static final String MIGRATION_FOLDERS_KEY = PREV_POS_KEY + "scopedStorageMigrationFolders";

		/**
		 * The board index last shown; -1 means none, so the next selectSubjectIndex always
		 * redraws.
		 */
		int prevCurrBoardPos = -1;
		/**
		 * The migrated folder count waiting to be shown or handed on; 0 means nothing is pending.
		 */
		int migrationFolders;

		/**
		 * Bundle.getInt returns 0 for a missing key.
		 */
		static PositionState fromBundle(Bundle state) {
			final PositionState positionState = new PositionState();
			positionState.prevCurrBoardPos = state.getInt(PREV_BOARD_POS_KEY);
			positionState.migrationFolders = state.getInt(MIGRATION_FOLDERS_KEY);
			return positionState;
		}

		void saveToBundle(Bundle state) {
			state.putInt(PREV_BOARD_POS_KEY, prevCurrBoardPos);
			state.putInt(MIGRATION_FOLDERS_KEY, migrationFolders);
		}
	}

	private static class SubjectsState extends MyBaseListActivityEx.ListState {

		/**
		 * The list the adapter shows, a filtered and sorted copy that search and highlight code
		 * reorder in place.
		 */
		SubjectSortedList allSubjects;
		/**
		 * The list as read from the board, kept so setSubjects can rebuild the shown list after a
		 * filter or sort change.
		 */
		SubjectSortedList currentSubjects;

		/**
		 * Maps a subject's file name to its active ThreadItem for the current board.
		 */
		PostCountMap sortState = new PostCountMap();

		RecentFirstComparator recentSort = new RecentFirstComparator();
		IndexComparator indexSort = new IndexComparator();

		LoginTask syncTask;

		SubjectList boardModel;
		SubjectLoader subjectModel;

		/**
		 * Rows whose highlight range is set, cleared by flushPendingList.
		 */
		List<Subject> pendingSubjects;

		/**
		 * True during a reload of all boards, so load errors are gathered in one dialog.
		 */
		boolean subjectsChanged;
		Regex cachedFilter;
		boolean filterDirty = true;
	}

	/**
	 * New rows are bound to the name-to-thread map once; recycled rows only refresh before showing
	 * their subject.
	 */
	private static class SubjectAdapter extends ArrayAdapter<Object> {

		private final PostCountMap postCounts;

		private final LayoutInflater inflater;

		SubjectAdapter(Context context, List subjects, PostCountMap postCounts) {
			super(context, 0, subjects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.postCounts = postCounts;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubjectView view;
			if (convertView == null) {
				view = (SubjectView)inflater.inflate(AnimIds.subject_row, parent, false);
				view.bind(postCounts);
			} else {
				view = (SubjectView)convertView;
				view.refresh();
			}
			view.display((Subject)getItem(position));
			return view;
		}
	}

	private static abstract class SubjectComparator implements Comparator {

		private boolean unreadFirst;
		private boolean useFlag;

		protected boolean descending;
		protected int keyIndex;

		/**
		 * Unread-first puts rows with flag bit 1 before others: for lhs 1 and rhs 0 the result is
		 * 0 - 1 = -1. useFlag puts new rows (bit 2) first the same way, with a difference of -2.
		 */
		public int compareSubjects(Subject lhs, Subject rhs) {
			if (unreadFirst) {
				int temp = lhs.flags & 1;
				temp = (rhs.flags & 1) - temp;
				if (temp != 0) {
					return temp;
				}
			}
			if (useFlag) {
				int temp = lhs.flags & 2;
				temp = (rhs.flags & 2) - temp;
				if (temp != 0) {
					return temp;
				}
			}
			return compareKey(lhs, rhs);
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareSubjects((Subject)object1, (Subject)object2);
		}

		protected abstract int compareKey(Subject subject1, Subject subject2);

		void setUnreadFirst(boolean enabled) {
			unreadFirst = enabled;
		}

		void setUseFlag(boolean enabled) {
			useFlag = enabled;
		}

		void setDescending(boolean enabled) {
			descending = enabled;
		}

		void setKeyIndex(int index) {
			keyIndex = index;
		}
	}

	private static class RecentFirstComparator extends SubjectComparator {

		private RecentFirstComparator() {
			super();
		}

		@Override
		protected int compareKey(Subject lhs, Subject rhs) {
			// Higher percent comes first. In descending mode a row with rating at or above
			// keyIndex scores -1 and sinks below the rest. Example: keyIndex 1000, rating 1000.
			int compare1 = lhs.getPercent();
			int compare2 = rhs.getPercent();
			if (descending) {
				if (lhs.getRating() >= keyIndex) {
					compare1 = -1;
				}
				if (rhs.getRating() >= keyIndex) {
					compare2 = -1;
				}
			}
			return (compare2) - (compare1);
		}
	}

	private static class IndexComparator extends SubjectComparator {

		private IndexComparator() {
			super();
		}

		@Override
		protected int compareKey(Subject lhs, Subject rhs) {
			// Sorts by ascending id.
			return (lhs.id) - (rhs.id);
		}
	}

	private static class MatchedSubject implements Comparable {

		final int score;
		final Subject subject;

		MatchedSubject(int score, final Subject subject) {
			this.score = score;
			this.subject = subject;
		}

		/**
		 * Higher score sorts first: scores 9 and 5 give 5 - 9 = -4, so the 9 comes before the 5.
		 */
		public int compareScore(final MatchedSubject rhs) {
			return (rhs.score - score);
		}

		@Override
		public int compareTo(Object r) {
			return compareScore((MatchedSubject)r);
		}
	}

}
