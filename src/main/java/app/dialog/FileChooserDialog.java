/*
 * Shows a modal dialog for browsing the file system to open a file, to save under a typed name, or
 * to pick a directory, and reports the chosen path, or null on cancel, to a listener along with
 * the request code. A FileChooserState object holds the mode, the extension filters, the current
 * directory and a back stack of earlier directories with their scroll positions, and it is written
 * to and read from the dialog's Bundle so it survives recreation. onCreate resolves the starting
 * directory, builds a lowercase extension filter, lists and sorts the entries, and wires only the
 * controls the mode uses. Opening, going up and going back push or pop DirInfo records and refill
 * one shared entries list in place before notifying the adapter. Context menu actions rename a
 * directory or delete an empty one and then reload the listing.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.base.ResIds.DrawableIds;
import app.base.ResIds.LayoutIds;
import app.base.ResIds.MenuIds;
import app.base.ResIds.ResourceIds;
import app.base.ResIds.StyleIds;
import app.base.ResIds.ViewIds;
import app.helpers.IntPoint;
import app.helpers.ThemeUtil;

import com.gmail.aosoan.ciisaa.ui.widget.MyListView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FileChooserDialog
								extends BaseDialog
{
	/**
	 * Receives the outcome. A null resultPath means the user cancelled, and a directory picked in
	 * select mode arrives with a trailing separator.
	 */
	public static interface OnPathSelectedListener
	{
		void onResult(int requestCode, String resultPath);
	}

	/**
	 * Holds every value that has to outlive recreation of the dialog. The caller builds it with
	 * the public constructor, onCreate fills currDirInfo, and navigation, rename and overwrite
	 * steps update the rest.
	 */
	public static class FileChooserState
	{
		/**
		 * Keys are namespaced by both class names, so KEY_MODE becomes
		 * "FileChooserDialog.FileChooserState.mode" inside the dialog's shared Bundle.
		 */
		private static final String	KEY_PREFIX          = TAG_PREFIX + FileChooserState.class.getSimpleName() + '.';
		private static final String	KEY_MODE            = KEY_PREFIX + "mode";
		private static final String	KEY_INIT_DIR_PATH   = KEY_PREFIX + "initDirPath";
		private static final String	KEY_INIT_FILE_NAME  = KEY_PREFIX + "initFileName";
		private static final String	KEY_FILE_EXTS       = KEY_PREFIX + "fileExts";
		private static final String	KEY_CURR_DIR_INFO   = KEY_PREFIX + "currDirInfo";
		private static final String	KEY_DIR_INFO_STACK  = KEY_PREFIX + "dirInfoStack";
		private static final String	KEY_INIT_DIR_NAME   = KEY_PREFIX + "initDirName";
		private static final String	KEY_RESULT_PATH     = KEY_PREFIX + "resultPath";

		/**
		 * One of the MODE_ constants, 0 to 2, which decides what a tap on a file or the bottom bar
		 * does.
		 */
		int					mode;
		String			initDirPath;
		String			initFileName;
		/**
		 * Each extension is matched against the name's ending from its last dot, so entries need a
		 * leading dot, as in ".txt". A null array turns filtering off.
		 */
		String[]		fileExts;
		/**
		 * The directory on screen. It stays null until onCreate resolves it.
		 */
		DirInfo			currDirInfo;
		/**
		 * Back history of directories left by openDirectory. Its last element is the one the back
		 * button returns to.
		 */
		DirInfoStack	dirInfoStack;
		/**
		 * Old name of the directory being renamed. It is kept here so a rename dialog that is
		 * restored after recreation can still build the old path.
		 */
		String			initDirName;
		/**
		 * Path waiting for overwrite confirmation. The positive button of the overwrite dialog
		 * reports it.
		 */
		String			resultPath;

		public
		FileChooserState(int mode, String initDirPath, String initFileName, String[] fileExts)
		{
			// Starts with no current directory, an empty back stack, and no rename or pending
			// result.
			this(mode, initDirPath, initFileName, fileExts, null, new DirInfoStack(), null, null);
		}

		private
		FileChooserState(int mode,
						 String initDirPath, String initFileName, String[] fileExts,
						 DirInfo currDirInfo, DirInfoStack dirInfoStack, String initDirName, String resultPath)
		{
			this.mode = mode;
			this.initDirPath = initDirPath;
			this.initFileName = initFileName;
			this.fileExts = fileExts;
			this.currDirInfo = currDirInfo;
			this.dirInfoStack = dirInfoStack;
			this.initDirName = initDirName;
			this.resultPath = resultPath;
		}

		private
		FileChooserState()
		{
		}

		/**
		 * Reads back what saveState wrote. The stack key must be present, which saveState always
		 * ensures.
		 */
		void
		restoreState(Bundle savedInstanceState)
		{
			mode = savedInstanceState.getInt(KEY_MODE);
			initDirPath = savedInstanceState.getString(KEY_INIT_DIR_PATH);
			initFileName = savedInstanceState.getString(KEY_INIT_FILE_NAME);
			fileExts = savedInstanceState.getStringArray(KEY_FILE_EXTS);
			currDirInfo = savedInstanceState.getParcelable(KEY_CURR_DIR_INFO);
			// The Bundle returns a plain ArrayList, so the items are copied into a new
			// DirInfoStack to get push and pop back.
			DirInfoStack stack = new DirInfoStack();
			Iterator i = savedInstanceState.getParcelableArrayList(KEY_DIR_INFO_STACK).iterator();
			while (i.hasNext()) {
				Parcelable p = (Parcelable)i.next();
				stack.add((DirInfo)p);
			}
			dirInfoStack = stack;
			initDirName = savedInstanceState.getString(KEY_INIT_DIR_NAME);
			resultPath = savedInstanceState.getString(KEY_RESULT_PATH);
		}

		/**
		 * DirInfoStack is an ArrayList of Parcelable DirInfo items, so it can be stored directly
		 * as a parcelable list.
		 */
		void
		saveState(Bundle outState)
		{
			outState.putInt(KEY_MODE, mode);
			outState.putString(KEY_INIT_DIR_PATH, initDirPath);
			outState.putString(KEY_INIT_FILE_NAME, initFileName);
			outState.putStringArray(KEY_FILE_EXTS, fileExts);
			outState.putParcelable(KEY_CURR_DIR_INFO, currDirInfo);
			outState.putParcelableArrayList(KEY_DIR_INFO_STACK, dirInfoStack);
			outState.putString(KEY_INIT_DIR_NAME, initDirName);
			outState.putString(KEY_RESULT_PATH, resultPath);
		}
	}

	/**
	 * Evaluates to "FileChooserDialog." and prefixes every Bundle key in this file.
	 */
	private static final String	TAG_PREFIX             = FileChooserDialog.class.getSimpleName() + '.';
	/**
	 * Keys under which onSaveInstanceState nests each open sub-dialog's own saved Bundle.
	 */
	private static final String	OVERWRITE_DIALOG_KEY   = TAG_PREFIX + "confirmFileOverwriteDlgBundle";
	private static final String	CREATE_DIR_DIALOG_KEY  = TAG_PREFIX + "createDirDlgBundle";
	private static final String	RENAME_DIR_DIALOG_KEY  = TAG_PREFIX + "renameDirDlgBundle";

	/**
	 * Stored in state.mode and compared in the switch statements that decide titles, visible bars
	 * and tap behaviour.
	 */
	private static final int	MODE_OPEN_FILE         = 0;
	private static final int	MODE_SAVE_FILE_AS      = 1;
	private static final int	MODE_SELECT_DIRECTORY  = 2;

	/**
	 * Orders directories before files and then orders names within each group.
	 */
	@SuppressWarnings("unchecked")
	private static class FileComparator
									implements Comparator
	{
		private final Collator	collator;

		{
			// Collator for the default locale, so names sort by the locale's rules and not by raw
			// character codes.
			collator = Collator.getInstance();
		}

		public
		FileComparator()
		{
		}

		/**
		 * Each call queries the file system through isDirectory. For example, directory "b"
		 * against file "a" gives -1, so the directory comes first, while two plain files "a.txt"
		 * and "B.txt" fall through to the collator.
		 */
		public int
		compareFiles(File file1, File file2)
		{
			if (file1.isDirectory()) {
				if (!file2.isDirectory()) {
					return -1;
				}
			} else {
				if (file2.isDirectory() && !file1.isDirectory()) {
					return 1;
				}
			}

			// Reached only when both are directories or both are files.
			return collator.compare(file1.getName(), file2.getName());
		}

		@Override
		public int
		compare(Object object1, Object object2)
		{
			// The raw Comparator casts both arguments, so the list must hold only File objects.
			return compareFiles((File)object1, (File)object2);
		}
	}

	/**
	 * Adapter over the dialog's own entries list. Resource id 0 is passed because getView inflates
	 * its row layout itself.
	 */
	private static class FileListAdapter
									extends ArrayAdapter
	{
		private final LayoutInflater	inflater;

		FileListAdapter(Context context, List objects)
		{
			super(context, 0, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Chooses the folder or file icon from isDirectory and shows the bare name without the
		 * path.
		 */
		private void
		bindView(View view, int position)
		{
			ViewHolder h = (ViewHolder)view.getTag();
			File f = (File)getItem(position);
			int iconResId = (f.isDirectory() ? DrawableIds.folderIcon : DrawableIds.fileIcon);
			h.iconView.setImageResource(iconResId);
			h.nameView.setText(f.getName());
		}

		/**
		 * Reuses a recycled row when one is given, and creates a ViewHolder only for newly
		 * inflated rows.
		 */
		@Override
		public View
		getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null) {
				// attachToRoot is false because the ListView adds the row to itself.
				view = inflater.inflate(LayoutIds.fileListItem, parent, false/*attachToRoot*/);
				ImageView iconView = (ImageView)view.findViewById(ViewIds.entryIcon);
				TextView nameView = (TextView)view.findViewById(ViewIds.entryName);
				ViewHolder h = new ViewHolder(iconView, nameView);
				view.setTag(h);
			}
			bindView(view, position);
			return view;
		}

		/**
		 * Kept in the row's tag so that later binds skip the findViewById lookups.
		 */
		private static class ViewHolder
		{
			final ImageView	iconView;
			final TextView	nameView;

			ViewHolder(ImageView iconView, TextView nameView)
			{
				this.iconView = iconView;
				this.nameView = nameView;
			}
		}
	}

	/**
	 * A directory plus the list position to restore. x is the adapter position and y is the
	 * offset, as passed to setSelectionFromTop. It is Parcelable so it can go into a Bundle.
	 */
	static class DirInfo
									implements Parcelable
	{
		/**
		 * Parcelable requires a static CREATOR to rebuild instances from a Parcel.
		 */
		public static final Parcelable.Creator<DirInfo>	CREATOR =
																		new Parcelable.Creator<DirInfo>()
																		{
																			@Override
																			public DirInfo
																			createFromParcel(Parcel source)
																			{
																				return new DirInfo(source);
																			}

																			@Override
																			public DirInfo[]
																			newArray(int size)
																			{
																				return new DirInfo[size];
																			}
																		};

		final File			dir;
		IntPoint	scrollPosition;

		/**
		 * Read order must match writeToParcel: the path string, then x, then y.
		 */
		DirInfo(Parcel source)
		{
			String path = source.readString();
			dir = new File(path);
			int x = source.readInt();
			int y = source.readInt();
			scrollPosition = new IntPoint(x, y);
		}

		DirInfo(File dir, IntPoint scrollPosition)
		{
			this.dir = dir;
			this.scrollPosition = scrollPosition;
		}

		@Override
		public int
		describeContents()
		{
			// No file descriptors are written, so there are no special content flags.
			return 0;
		}

		@Override
		public void
		writeToParcel(Parcel dest, int flags)
		{
			// Stores the absolute path so the restored File does not depend on the working
			// directory.
			dest.writeString(dir.getAbsolutePath());
			dest.writeInt(scrollPosition.x);
			dest.writeInt(scrollPosition.y);
		}
	}

	/**
	 * Raw ArrayList used as a LIFO stack, with the top at the last index.
	 */
	@SuppressWarnings("serial")
	private static class DirInfoStack
									extends ArrayList
	{
		DirInfoStack()
		{
		}

		/**
		 * Requires a non-empty stack, because remove(-1) would throw IndexOutOfBoundsException.
		 * Every caller checks size first.
		 */
		DirInfo
		pop()
		{
			return (DirInfo)remove(size() - 1);
		}

		void
		push(DirInfo dirInfo)
		{
			add(dirInfo);
		}
	}

	/**
	 * Cancelling with back or a touch outside reports a null result, the same as the Cancel
	 * button.
	 */
	private final DialogInterface.OnCancelListener	cancelListener =
																	new DialogInterface.OnCancelListener()
																	{
																		@Override
																		public void
																		onCancel(DialogInterface dialog)
																		{
																			notifyCancel();
																		}
																	};
	/**
	 * Re-checks whether OK may be enabled after every edit. It is attached only in save mode,
	 * where nameEdit exists.
	 */
	private final TextWatcher						nameWatcher =
																	new TextWatcher()
																	{
																		@Override
																		public void
																		afterTextChanged(Editable s)
																		{
																			updateOkStatus();
																		}

																		@Override
																		public void
																		beforeTextChanged(CharSequence s, int start, int count, int after)
																		{
																		}

																		@Override
																		public void
																		onTextChanged(CharSequence s, int start, int before, int count)
																		{
																		}
																	};
	/**
	 * A single listener for all buttons, dispatched by view id. Buttons hidden for the mode never
	 * get it.
	 */
	private final View.OnClickListener				clickListener =
																	new View.OnClickListener()
																	{
																		@Override
																		public void
																		onClick(View view)
																		{
																			int id = view.getId();
																			if (id == ViewIds.newDirButton) {
																				showCreateDirDialog(null/*savedInstanceState*/);
																			} else if (id == ViewIds.cancelButton) {
																				notifyCancel();
																			} else if (id == ViewIds.backButton) {
																				popDirectory();
																			} else if (id == ViewIds.upButton) {
																				goUp();
																			} else if (id == ViewIds.okButton) {
																				onOkClicked();
																			} else if (id == ViewIds.selectButton) {
																				// Appends a separator so a directory result always
																				// ends with one, for example "/sdcard" becomes
																				// "/sdcard/", while "/" stays "/".
																				String currDirPath = state.currDirInfo.dir.getAbsolutePath();
																				if (!currDirPath.endsWith(File.separator)) {
																					currDirPath += File.separator;
																				}
																				selectPath(currDirPath);
																			}
																		}
																	};
	private final AdapterView.OnItemClickListener	itemClickListener =
																	new AdapterView.OnItemClickListener()
																	{
																		@Override
																		public void
																		onItemClick(AdapterView parent, View view, int position, long id)
																		{
																			onItemPicked(position);
																		}
																	};

	private final OnPathSelectedListener			callback;
	/**
	 * Maps each lowercase extension to itself. Null means every file is shown and any name is
	 * accepted.
	 */
	private HashMap											extFilterMap;
	private final FileComparator											comparator;
	private String																selectButtonText;
	private String																okButtonText;
	private TextView																pathText;
	private Button																okButton;
	private MyListView																listView;
	private FileListAdapter																adapter;
	private MenuInflater																menuInflater;
	private Button																backButton;
	private				Button						upButton;
	/**
	 * Shared with the caller. It is replaced by createState in onCreate when null.
	 */
	private FileChooserState	state;
	private EditText							nameEdit;
	/**
	 * When true, saving over an existing path asks for confirmation first.
	 */
	private boolean								confirmOverwrite;
	/**
	 * A custom title. Null selects the default title for the mode plus the extension list.
	 */
	private final String								initialTitle;
	/**
	 * This same list object backs the adapter, so refreshes must clear it and addAll into it
	 * rather than assign a new list.
	 */
	private List						entries;
	/**
	 * Each field is non-null while its sub-dialog is shown. It is saved in onSaveInstanceState and
	 * dismissed in onStop.
	 */
	private Dialog						overwriteDialog;
	private Dialog						createDirDialog;
	private Dialog						renameDialog;

	/**
	 * Picks the light or dark theme through ThemeUtil. A null state is allowed and is replaced in
	 * onCreate.
	 */
	public
	FileChooserDialog(Context context, int requestCode, String title, OnPathSelectedListener callback, FileChooserState state)
	{
		super(context, ThemeUtil.chooseByBackground(context, StyleIds.themeLight, StyleIds.themeDark), requestCode);

		comparator = new FileComparator();
		confirmOverwrite = true;
		initialTitle = title;
		this.callback = callback;
		this.state = state;
	}

	public
	FileChooserDialog(Context context, int requestCode, OnPathSelectedListener callback, FileChooserState state)
	{
		this(context, requestCode, null, callback, state);
	}

	/**
	 * Builds the text for the invalid-extension toast. For example, {".txt", ".csv"} gives
	 * ".txt;.csv", and a null or empty array gives "".
	 */
	private String
	joinExtensions(String[] exts)
	{
		if (exts == null) {
			return "";
		}
		int count = exts.length;
		if (count == 0) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < count; ++i) {
			if (i > 0) {
				buf.append(';');
			}
			buf.append(exts[i]);
		}
		return buf.toString();
	}

	/**
	 * Builds the title suffix. For example, {".txt", "csv"} gives "(txt,csv)", and a null or empty
	 * array adds nothing.
	 */
	private String
	formatExtensions(String[] exts)
	{
		if (exts == null) {
			return "";
		}
		int count = exts.length;
		if (count == 0) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		buf.append('(');
		for (int i = 0; i < count; ++i) {
			if (i > 0) {
				buf.append(',');
			}
			String ext = exts[i];
			// One leading dot is dropped for display. An empty extension string is shown as is.
			if (ext.length() > 0 && ext.charAt(0) == '.') {
				ext = ext.substring(1);
			}
			buf.append(ext);
		}
		buf.append(')');
		return buf.toString();
	}

	/**
	 * Reports a null path. Like selectPath, it does not dismiss the dialog itself.
	 */
	private void
	notifyCancel()
	{
		callback.onResult(requestCode, null/*resultPath*/);
	}

	/**
	 * Called with the name from the create-directory dialog, where null means that dialog was
	 * cancelled.
	 */
	private void
	onCreateDirConfirmed(String name)
	{
		// The reference is cleared first so later saves and onStop no longer touch the closed
		// dialog.
		createDirDialog.dismiss();
		createDirDialog = null;

		if (name == null) {
			return;
		}

		String currDirPath = state.currDirInfo.dir.getAbsolutePath();
		if (!currDirPath.endsWith(File.separator)) {
			currDirPath += File.separator;
		}
		String dirPath = currDirPath + name;
		File dir = new File(dirPath);
		// mkdir creates one level only. It returns false if the path exists, the parent is missing
		// or the write is refused, and the toast then shows the full path.
		if (!dir.mkdir()) {
			Context context = getContext();
			Toast.makeText(context, context.getString(ResourceIds.createDirFailed) + "\n'" + dirPath + "'", Toast.LENGTH_LONG).show();
			return;
		}

		// Reloads from disk so the new directory appears in sorted order before it is searched
		// for.
		List dirEntries = listEntries(state.currDirInfo.dir, extFilterMap);
		entries.clear();
		entries.addAll(dirEntries);
		adapter.notifyDataSetChanged();

		// The search relies on entries being sorted by the same comparator that listEntries used.
		int index = binarySearchIndex(entries, dir);

		// Scrolls only when the new row is off screen, so the view does not jump needlessly.
		if (!listView.isPositionVisible(index)) {
			listView.centerPosition(index);
		}
	}

	/**
	 * Opens readable directories. A file is returned at once in open mode, copied into the name
	 * field in save mode, and ignored in select mode.
	 */
	private void
	onItemPicked(int position)
	{
		File f = (File)adapter.getItem(position);
		if (f.isDirectory()) {
			if (f.canRead()) {
				openDirectory(f);
			} else {
				toastCannotRead(f.getName());
			}
		} else {
			switch (state.mode) {
			case FileChooserDialog.MODE_OPEN_FILE:
				selectPath(f.getAbsolutePath());
				break;

			case FileChooserDialog.MODE_SAVE_FILE_AS:
				nameEdit.setText(f.getName());
				break;
			}
		}
	}

	/**
	 * Renames the directory whose name was stored in state.initDirName to the new name inside the
	 * current directory.
	 */
	private void
	onRenameConfirmed(String name)
	{
		renameDialog.dismiss();
		renameDialog = null;

		if (name == null) {
			return;
		}

		String currDirPath = state.currDirInfo.dir.getAbsolutePath();
		if (!currDirPath.endsWith(File.separator)) {
			currDirPath += File.separator;
		}
		String oldPath = currDirPath + state.initDirName;
		String newPath = currDirPath + name;
		File oldDir = new File(oldPath);
		File newDir = new File(newPath);
		// renameTo returns false on failure, for example when the target exists or access is
		// refused, and the listing is then left as it was.
		if (!oldDir.renameTo(newDir)) {
			Toast.makeText(getContext(), ResourceIds.renameFailed, Toast.LENGTH_LONG).show();
			return;
		}

		List dirEntries = listEntries(state.currDirInfo.dir, extFilterMap);
		entries.clear();
		entries.addAll(dirEntries);
		adapter.notifyDataSetChanged();

		int index = binarySearchIndex(entries, newDir);

		if (!listView.isPositionVisible(index)) {
			listView.centerPosition(index);
		}
	}

	/**
	 * Validates the typed name against the filter and then either returns the path or asks about
	 * overwriting. With {".txt"}, "notes" becomes "notes.txt" and "notes.TXT" passes. With
	 * {".txt", ".md"}, "notes" is rejected because no single extension can be appended.
	 */
	private void
	onOkClicked()
	{
		String name = nameEdit.getText().toString().trim();
		if (extFilterMap != null) {
			boolean invalid = false;
			int idx = name.lastIndexOf('.');
			if (idx < 0) {
				// fileExts is non-null here because extFilterMap is built only from a non-null
				// array.
				if (state.fileExts.length == 1) {
					name += state.fileExts[0];
				} else {
					/*invalid*/
					invalid = true;
				}
			} else {
				// The extension runs from the last dot, so "my.notes" yields ".notes", which fails
				// a {".txt"} filter.
				String ext = name.substring(idx).toLowerCase(Locale.ENGLISH);
				if (extFilterMap.get(ext) == null) {
					/*invalid*/
					invalid = true;
				}
			}
			if (invalid) {
				Context context = getContext();
				Toast.makeText(context, context.getString(ResourceIds.invalidExtension) + "\n'" + joinExtensions(state.fileExts) + "'", Toast.LENGTH_LONG).show();
				return;
			}
		}
		String currDirPath = state.currDirInfo.dir.getAbsolutePath();
		if (!currDirPath.endsWith(File.separator)) {
			currDirPath += File.separator;
		}
		String dirPath = currDirPath + name;
		File dir = new File(dirPath);
		// exists() is also true for a directory of that name. The path is stored in state so the
		// confirmation survives recreation.
		if (confirmOverwrite && dir.exists()) {
			state.resultPath = dirPath;
			showOverwriteDialog(null/*savedInstanceState*/);
		} else {
			selectPath(dirPath);
		}
	}

	/**
	 * Returns to the previous directory and its saved scroll position. It does nothing when there
	 * is no history.
	 */
	private void
	popDirectory()
	{
		if (state.dirInfoStack.size() <= 0) {
			return;
		}
		state.currDirInfo = state.dirInfoStack.pop();
		pathText.setText(state.currDirInfo.dir.getAbsolutePath());
		List contents = listEntries(state.currDirInfo.dir, extFilterMap);
		entries.clear();
		entries.addAll(contents);
		adapter.notifyDataSetChanged();
		// A position is restored only when the list has rows to position.
		if (contents.size() > 0) {
			IntPoint position = state.currDirInfo.scrollPosition;
			listView.setSelectionFromTop(position.x, position.y);
		}

		updateButtons();
	}

	/**
	 * Saves the current scroll position into the current DirInfo before pushing it, so back can
	 * return there. The new directory starts at position 0 with offset 0.
	 */
	private void
	openDirectory(File dir)
	{
		if (!dir.isDirectory()) {
			return;
		}

		state.currDirInfo.scrollPosition = listView.getTopPosOff();
		state.dirInfoStack.push(state.currDirInfo);
		state.currDirInfo = new DirInfo(dir, new IntPoint(0, 0));
		pathText.setText(dir.getAbsolutePath());
		List contents = listEntries(dir, extFilterMap);
		entries.clear();
		entries.addAll(contents);
		adapter.notifyDataSetChanged();
		if (contents.size() > 0) {
			listView.setSelectionFromTop(0, 0);
		}

		updateButtons();
	}

	/**
	 * Rename is offered only for directories that are readable.
	 */
	private void
	onRenameRequested(File dir)
	{
		if (!dir.isDirectory()) {
			return;
		}
		if (!dir.canRead()) {
			toastCannotRead(dir.getName());
			return;
		}
		// Stored in state so the old name survives recreation while the rename dialog is open.
		state.initDirName = dir.getName();
		showRenameDialog(null/*savedInstanceState*/);
	}

	/**
	 * Passes the path to the listener unchanged.
	 */
	private void
	selectPath(String resultPath)
	{
		callback.onResult(requestCode, resultPath);
	}

	/**
	 * Asks whether to overwrite state.resultPath. Only the positive button reports it, and the
	 * negative button just closes the dialog.
	 */
	private void
	showOverwriteDialog(Bundle savedInstanceState)
	{
		DialogInterface.OnClickListener listener =
                                                        new DialogInterface.OnClickListener()
                                                        {
                                                                @Override
                                                                public void
                                                                onClick(DialogInterface dialog, int which)
                                                                {
                                                                        switch (which) {
                                                                        case Dialog.BUTTON_POSITIVE:
                                                                            dialog.dismiss();
                                                                            selectPath(state.resultPath);
                                                                            break;
                                                                        }
                                                                }
                                                        };
		
		Context context = ThemeUtil.withThemeWrapper(getContext());
		
		String message = context.getString(ResourceIds.overwriteConfirm) + "\n" + state.resultPath;
		Dialog dialog = new AlertDialog.Builder(context)
		                                                                .setTitle(ResourceIds.overwriteTitle)
		                                                                .setIcon(ThemeAttrs.resolveThemeAttr(context, 1))
		                                                                .setMessage(message)
		                                                                .setPositiveButton(android.R.string.ok, listener)
		                                                                .setNegativeButton(android.R.string.cancel, listener)
		                                                                .create();
		// Restores the saved dialog state before showing it when rebuilt after recreation.
		if (savedInstanceState != null) {
			dialog.onRestoreInstanceState(savedInstanceState);
		}
		// Clears the reference on any dismissal, so onSaveInstanceState and onStop skip a dialog
		// that is already gone.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void
			onDismiss(DialogInterface dialog)
			{
				overwriteDialog = null;
			}
		});
		overwriteDialog = dialog;
		dialog.show();
	}

	/**
	 * Opens the name prompt for a new directory with an empty initial name. Its result goes
	 * through onCreateDirConfirmed, which also clears createDirDialog.
	 */
	private void
	showCreateDirDialog(Bundle savedInstanceState)
	{
		TextInputDialog.OnInputResultListener callback =
		                                                                new TextInputDialog.OnInputResultListener()
		                                                                {
		                                                                        @Override
		                                                                        public void
		                                                                        onResult(int requestCode, String tag, String resultName)
		                                                                        {
		                                                                            onCreateDirConfirmed(resultName);
		                                                                        }
		                                                                };
		
		TextInputDialog.InputState nameHolder = new TextInputDialog.InputState("");
		String parentDirPath = state.currDirInfo.dir.getAbsolutePath();
		Dialog dialog = new NewFileDialog(getContext(), 0, callback, nameHolder, ResourceIds.createDirTitle, parentDirPath);
		if (savedInstanceState != null) {
			dialog.onRestoreInstanceState(savedInstanceState);
		}
		createDirDialog = dialog;
		dialog.show();
	}

	/**
	 * Opens the name prompt filled with the current directory name. Its result goes through
	 * onRenameConfirmed.
	 */
	private void
	showRenameDialog(Bundle savedInstanceState)
	{
		TextInputDialog.OnInputResultListener callback =
		                                                                new TextInputDialog.OnInputResultListener()
		                                                                {
		                                                                        @Override
		                                                                        public void
		                                                                        onResult(int requestCode, String tag, String resultName)
		                                                                        {
		                                                                            onRenameConfirmed(resultName);
		                                                                            // Cleared only after onRenameConfirmed, because that
		                                                                            // method needs the old name to build the source
		                                                                            // path.
		                                                                            state.initDirName = null;
		                                                                        }
		                                                                };
		
		TextInputDialog.InputState nameHolder = new TextInputDialog.InputState(state.initDirName);
		String parentDirPath = state.currDirInfo.dir.getAbsolutePath();
		Dialog dialog = new NewFileDialog(getContext(), 0, callback, nameHolder, ResourceIds.renameDirTitle, parentDirPath);
		if (savedInstanceState != null) {
			dialog.onRestoreInstanceState(savedInstanceState);
		}
		renameDialog = dialog;
		dialog.show();
	}

	private void
	toastCannotRead(String name)
	{
		Context context = getContext();
		Toast.makeText(context, context.getString(ResourceIds.cannotRead) + "\n'" + name + "'", Toast.LENGTH_LONG).show();
	}

	private void
	toastNoAccess(File file)
	{
		Context context = getContext();
		Toast.makeText(context, context.getString(ResourceIds.noAccess) + "\n'" + file.getName() + "'", Toast.LENGTH_LONG).show();
	}

	/**
	 * Moves to the parent directory. If the parent is already the top of the back stack, it pops
	 * instead of pushing. For example, opening /a/b from /a leaves [/a] on the stack, and going up
	 * then pops back to an empty stack and restores the old scroll position.
	 */
	private void
	goUp()
	{
		File parentDir = state.currDirInfo.dir.getParentFile();
		if (!parentDir.canRead()) {
			toastNoAccess(parentDir);
			return;
		}

		int size = state.dirInfoStack.size();
		if (size > 0) {
			DirInfo topDirInfo = (DirInfo)state.dirInfoStack.get(size - 1);
			if (topDirInfo.dir.equals(parentDir)) {
				popDirectory();
				return;
			}
		}

		openDirectory(parentDir);
	}

	/**
	 * Back is enabled only with history, and Up is disabled at "/". In save mode the OK state is
	 * re-checked too.
	 */
	private void
	updateButtons()
	{
		backButton.setEnabled(state.dirInfoStack.size() > 0);
		upButton.setEnabled(!state.currDirInfo.dir.getAbsolutePath().equals("/"));

		if (state.mode == MODE_SAVE_FILE_AS) {
			updateOkStatus();
		}
	}

	/**
	 * OK needs a name that is non-empty after trimming, so "   " disables it.
	 */
	private void
	updateOkStatus()
	{
		boolean enabled = (nameEdit.getText().toString().trim().length() > 0);
		okButton.setEnabled(enabled);
	}

	/**
	 * Uses the given path when it names an existing directory. Otherwise it uses external storage
	 * when that is mounted, even read-only, and the directory from Environment.getRootDirectory()
	 * when it is not.
	 */
	private File
	resolveInitialDir(String initDirPath)
	{
		boolean useDefault = (initDirPath == null || initDirPath.length() == 0 || !new File(initDirPath).isDirectory());
		if (useDefault) {
			String xStorageState = Environment.getExternalStorageState();
			return (xStorageState.equals(Environment.MEDIA_MOUNTED) || xStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
							? Environment.getExternalStorageDirectory()
							: Environment.getRootDirectory());
		}
		return new File(initDirPath);
	}

	/**
	 * Default state for a null constructor argument: open-file mode, no filter, and the default
	 * start directory. Subclasses may override it.
	 */
	protected FileChooserState
	createState()
	{
		return new FileChooserState(MODE_OPEN_FILE, null, null, null);
	}

	/**
	 * Lowercases with Locale.ENGLISH so ".TXT" and ".txt" both become ".txt" regardless of the
	 * device locale. An empty array gives an empty map, which hides every file.
	 */
	private HashMap
	buildExtFilterMap(String[] fileExts)
	{
		if (fileExts == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		HashMap<String, String> extFilterMap = new HashMap<String, String>();
		for (String ext : fileExts) {
			ext = ext.toLowerCase(Locale.ENGLISH);
			extFilterMap.put(ext, ext);
		}
		return extFilterMap;
	}

	/**
	 * Directories are always listed whatever the filter. A file's extension is lowercased before
	 * lookup, so "Photo.JPG" matches ".jpg".
	 */
	private List
	listEntries(File dir, HashMap extFilterMap)
	{
		List<File> entries = new ArrayList<File>();
		// listFiles() returns null for a directory that cannot be read. Callers check canRead()
		// before opening a directory, and a null result is treated as an empty listing.
		File[] files = dir.listFiles();
		for (File entry : (files != null ? files : new File[0])) {
			String name = entry.getName();
			if (entry.isDirectory()) {
				// Excludes the self and parent pseudo-entries should the listing contain them.
				if (!name.equals(".") && !name.equals("..")) {
					entries.add(entry);
				}
				continue;
			}
			if (extFilterMap == null || extFilterMap.get(extensionOf(name).toLowerCase(Locale.ENGLISH)) != null) {
				entries.add(entry);
			}
		}
		// The sorted order is what binarySearchIndex depends on.
		Collections.sort(entries, comparator);
		return entries;
	}

	/**
	 * Deletes a directory only when it is readable and has no entries at all, hidden ones
	 * included. A null list returns silently.
	 */
	private void
	deleteEmptyDirectory(File dir)
	{
		if (!dir.isDirectory()) {
			return;
		}

		if (!dir.canRead()) {
			toastCannotRead(dir.getName());
			return;
		}

		String[] list = dir.list();
		if (list == null) {
			return;
		}

		if (list.length > 0) {
			Toast.makeText(getContext(), ResourceIds.dirNotEmpty, Toast.LENGTH_LONG).show();
			return;
		}

		if (!dir.delete()) {
			Toast.makeText(getContext(), ResourceIds.deleteFailed, Toast.LENGTH_LONG).show();
			return;
		}

		// Reloads the listing so the deleted row disappears. The scroll position is not adjusted.
		List dirEntries = listEntries(state.currDirInfo.dir, extFilterMap);
		entries.clear();
		entries.addAll(dirEntries);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Binary search over the half-open range from low to high that returns the index or -1. For
	 * example, in [dirA, dirB, file1] a search for dirB checks mid 1 first and returns 1.
	 */
	private int binarySearchIndex(List entries, File file)
	{
		int index = -1;
		int low = 0;
		int high = entries.size();
		while (low < high) {
			int mid = (low + high) / 2;
			File midFile = (File)entries.get(mid);
			// compareFiles queries the disk, so the searched File must exist with the same kind,
			// directory or file, as its listed entry.
			int cmpResult = comparator.compareFiles(file, midFile);
			if (cmpResult < 0) {
				high = mid;
			} else {
				if (cmpResult == 0) {
					index = mid;
					break;
				}
				low = mid + 1;
			}
		}
		return index;
	}

	/**
	 * Returns null for a mode outside the three constants.
	 */
	private String
	getDefaultTitle()
	{
		Context context = getContext();
		String title = null;
		switch (state.mode) {
		case FileChooserDialog.MODE_OPEN_FILE:
			title = context.getString(ResourceIds.titleOpenFile);
			break;

		case FileChooserDialog.MODE_SAVE_FILE_AS:
			title = context.getString(ResourceIds.titleSaveFile);
			break;

		case FileChooserDialog.MODE_SELECT_DIRECTORY:
			title = context.getString(ResourceIds.titleSelectDir);
			break;
		}
		return title;
	}

	/**
	 * For example, "a.tar.gz" gives ".gz", "README" gives "", and ".profile" gives ".profile".
	 */
	private String
	extensionOf(String name)
	{
		String ext = "";
		int idx = name.lastIndexOf('.');
		if (idx >= 0) {
			ext = name.substring(idx);
		}
		return ext;
	}

    /**
     * Lets the back key walk the directory history before it cancels the dialog.
     */
    protected boolean
    goBackIfPossible()
    {
		if (state.dirInfoStack.size() == 0) {
			return false;
		}
		popDirectory();
		return true;
    }

	/**
	 * Read when OK is pressed, so it can be changed while the dialog is showing.
	 */
	public void
	setConfirmOverwrite(boolean confirmOverwrite)
	{
		this.confirmOverwrite = confirmOverwrite;
	}

	/**
	 * Read only in onCreate, so it must be set before the dialog is first shown.
	 */
	public void
	setOkButtonText(String okButtonText)
	{
		this.okButtonText = okButtonText;
	}

	public void
	setSelectButtonText(String selectButtonText)
	{
		this.selectButtonText = selectButtonText;
	}

	@Override
	protected int
	getLayoutResId()
	{
		return LayoutIds.fileChooserLayout;
	}

	/**
	 * info.position indexes the adapter. Rename and delete appear only for directories, as
	 * onCreateContextMenu removes them otherwise.
	 */
	@Override
	public boolean
	onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		File f = (File)adapter.getItem(info.position);
		int itemId = item.getItemId();
		if (itemId == ViewIds.renameItem) {
			onRenameRequested(f);
		} else if (itemId == ViewIds.deleteItem) {
			deleteEmptyDirectory(f);
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void
	onCreate(Bundle savedInstanceState)
	{
		// The steps below run in order: state first, then the listing, then the views, and
		// updateButtons last because it reads the view fields assigned here.
		super.onCreate(savedInstanceState);

		// A null state passed to the constructor gets a default instance from createState(). That
		// instance starts with an empty dirInfoStack, which restoreState() replaces on recreation.
		if (state == null) {
			state = createState();
		}
		// Only a fresh start applies initFileName, so on recreation name stays null and the text
		// field is not overwritten.
		String name = null;
		if (savedInstanceState == null) {
			String initFileName = state.initFileName;
			if (initFileName != null) {
				name = initFileName;
			}
			File dir = resolveInitialDir(state.initDirPath);
			state.currDirInfo = new DirInfo(dir, new IntPoint(0, 0));
		} else {
			state.restoreState(savedInstanceState);
		}
		// The filter map is not saved, so it is rebuilt from fileExts on every creation.
		extFilterMap = buildExtFilterMap(state.fileExts);
		entries = listEntries(state.currDirInfo.dir, extFilterMap);
		setOnCancelListener(cancelListener);
		menuInflater = new MenuInflater(getContext());

		// If the client supplies a custom title, use that, otherwise display the default
		// title for the mode.
		//
		String title = initialTitle;
		if (title == null) {
			title = getDefaultTitle();
			// The directory picker title carries no extension list.
			if (state.mode != FileChooserDialog.MODE_SELECT_DIRECTORY) {
				title += formatExtensions(state.fileExts);
			}
		}
		setTitle(title);

		Button newDirButton = (Button)findViewById(ViewIds.newDirButton);
		// Creating a directory is offered only in save and select modes.
		if (state.mode == MODE_SAVE_FILE_AS || state.mode == MODE_SELECT_DIRECTORY) {
			newDirButton.setOnClickListener(clickListener);
		} else {
			newDirButton.setVisibility(View.GONE);
		}

		Button cancelButton = (Button)findViewById(ViewIds.cancelButton);
		cancelButton.setOnClickListener(clickListener);

		backButton = (Button)findViewById(ViewIds.backButton);
		backButton.setOnClickListener(clickListener);

		upButton = (Button)findViewById(ViewIds.upButton);
		upButton.setOnClickListener(clickListener);

		pathText = (TextView)findViewById(ViewIds.pathText);
		pathText.setText(state.currDirInfo.dir.getAbsolutePath());

		adapter = new FileListAdapter(getContext(), entries);
		// Automatic notification is off because the entries list is changed directly, and each
		// refresh calls notifyDataSetChanged itself.
		adapter.setNotifyOnChange(false);
		listView = (MyListView)findViewById(ViewIds.fileList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// A long press on a row then goes to onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(listView);

		// nameEdit and okButton are assigned only in save mode, and every method that uses them
		// runs only in that mode.
		if (state.mode == MODE_SAVE_FILE_AS) {
			nameEdit = (EditText)findViewById(ViewIds.nameEdit);
			if (name != null) {
				nameEdit.setText(name);
				nameEdit.setSelection(nameEdit.getText().length());
			}
			nameEdit.addTextChangedListener(nameWatcher);
			okButton = (Button)findViewById(ViewIds.okButton);
			if (okButtonText != null) {
				okButton.setText(okButtonText);
			}
			okButton.setOnClickListener(clickListener);
		} else {
			findViewById(ViewIds.saveAsBar).setVisibility(View.GONE);
		}

		if (state.mode == MODE_SELECT_DIRECTORY) {
			Button selectButton = (Button)findViewById(ViewIds.selectButton);
			if (selectButtonText != null) {
				selectButton.setText(selectButtonText);
			}
			selectButton.setOnClickListener(clickListener);
		} else {
			findViewById(ViewIds.selectBar).setVisibility(View.GONE);
		}

		updateButtons();
	}

	/**
	 * In open mode the case falls through with isFileItem already true, so rename and delete are
	 * always removed. In the other two modes they are removed only for rows that are files.
	 */
	@Override
	public void
	onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menuInflater.inflate(MenuIds.fileContextMenu, menu);
		boolean isFileItem = false;
		switch (state.mode) {
		case FileChooserDialog.MODE_OPEN_FILE:
			isFileItem = true;
			// No break statement here
		case FileChooserDialog.MODE_SAVE_FILE_AS:
		case FileChooserDialog.MODE_SELECT_DIRECTORY:
			if (!isFileItem) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				File f = (File)adapter.getItem(info.position);
				isFileItem = !f.isDirectory();
			}
			if (isFileItem) {
				menu.removeItem(ViewIds.renameItem);
				menu.removeItem(ViewIds.deleteItem);
			}
			break;
		}
	}

	/**
	 * A first back press pops the directory history. Repeats are ignored so holding the key does
	 * not rewind several levels, and with no history the default handling cancels the dialog.
	 */
	@Override
	public boolean
	onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				if (goBackIfPossible()) {
					return true;
				}
				// Else: cancel dialog
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends context menu picks to onContextItemSelected and handles nothing from the options
	 * panel.
	 */
	@Override
	public boolean
	onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (featureId) {
		case Window.FEATURE_OPTIONS_PANEL:
			return false;

		case Window.FEATURE_CONTEXT_MENU:
			return onContextItemSelected(item);
		}
		return false;
	}

	/**
	 * The chooser's own state is restored in onCreate. This method reopens whichever sub-dialogs
	 * had been saved, each from its own nested Bundle.
	 */
	@Override
	public void
	onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		Bundle bundle = savedInstanceState.getBundle(RENAME_DIR_DIALOG_KEY);
		if (bundle != null) {
			showRenameDialog(bundle);
		}
		bundle = savedInstanceState.getBundle(CREATE_DIR_DIALOG_KEY);
		if (bundle != null) {
			showCreateDirDialog(bundle);
		}
		bundle = savedInstanceState.getBundle(OVERWRITE_DIALOG_KEY);
		if (bundle != null) {
			showOverwriteDialog(bundle);
		}
	}

	/**
	 * Adds the chooser state and the Bundle of each open sub-dialog to the base Bundle, each under
	 * its own key.
	 */
	@Override
	public Bundle
    onSaveInstanceState()
	{
		Bundle bundle = super.onSaveInstanceState();
		state.saveState(bundle);
		if (overwriteDialog != null) {
			Bundle dlgBundle = overwriteDialog.onSaveInstanceState();
			bundle.putBundle(OVERWRITE_DIALOG_KEY, dlgBundle);
		}
		if (createDirDialog != null) {
			Bundle dlgBundle = createDirDialog.onSaveInstanceState();
			bundle.putBundle(CREATE_DIR_DIALOG_KEY, dlgBundle);
		}
		if (renameDialog != null) {
			Bundle dlgBundle = renameDialog.onSaveInstanceState();
			bundle.putBundle(RENAME_DIR_DIALOG_KEY, dlgBundle);
		}
		return bundle;
    }

	/**
	 * Closes any open sub-dialogs and drops their references. Their state can come back through
	 * the Bundles that onSaveInstanceState wrote.
	 */
	@Override
	protected void
	onStop()
	{
		super.onStop();

		if (overwriteDialog != null) {
			overwriteDialog.dismiss();
			overwriteDialog = null;
		}
		if (createDirDialog != null) {
			createDirDialog.dismiss();
			createDirDialog = null;
		}
		if (renameDialog != null) {
			renameDialog.dismiss();
			renameDialog = null;
		}
	}

	/**
	 * Writes into the layout's own title view rather than the window title, so it works only once
	 * the layout holding titleText is in place, and onCreate calls it after super.onCreate.
	 */
	@Override
	public void
	setTitle(CharSequence title)
	{
		((TextView)findViewById(ViewIds.titleText)).setText(title);
	}
}
