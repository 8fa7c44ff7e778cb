/*
 * Shows a navigable stack of response lists in a dialog; header, body, link and thumbnail clicks
 * push sublists taken from the full list or from per-item indexes. HistoryState keeps two parallel
 * stacks, one ResList and one scroll position per page, and currentItems mirrors the top list for
 * the adapter. pushItems and goBack swap pages in two posted steps behind an opaque overlay.
 * Closing, cancelling or leaving the last page reports a null PendingLoad through LoadCallback,
 * while recognised thread links report a filled one. The stacks are written to and rebuilt from
 * the instance-state Bundle.
 */
package com.gmail.aosoan.download.sure;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.StyleIds;
import app.base.ViewIds;
import app.dialog.BaseDialog;
import app.helpers.IntPoint;
import app.helpers.ThemeUtil;
import app.helpers.UrlOpener;
import app.job.Job;
import link.LinkInfo;
import link.LinkMovement;
import app.source.BoardSite;
import app.source.SiteRegistry;
import app.transfer.DownloadQueue;
import app.transfer.ImageCache;
import app.util.IntRangeSet;
import app.util.ObjectStack;
import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.ciisaa.ui.widget.MyListView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handlers that start from a clicked view first map it to an adapter index with
 * listView.getPositionForView and stop when that gives -1.
 */
class ResListDialog extends BaseDialog {

	/**
	 * Ends with a dot so it can serve as a prefix; HistoryState builds its Bundle keys from it.
	 */
	private final static String TAG = ResListDialog.class.getSimpleName() + ".";

	private final ThreadItem itemSource;
	/**
	 * Full list that sublists are searched from and that restoreState resolves saved response
	 * numbers against.
	 */
	private final ResList master;
	private final ResCache cache;
	private final RecentList checker;
	private final HashMap resultMap;

	private MenuInflater menuInflater;
	private FrameLayout overlay;
	private Drawable highlight;
	private ResListView listView;
	private ResAdapter adapter;
	/**
	 * Backing list the adapter was built over; page changes copy the top history list into this
	 * same instance instead of replacing it.
	 */
	private final ResList currentItems = new ResList();
	private Button backButton;
	private TextView statusText;

	private final SureActivity activity;
	private final LoadCallback callback;
	/**
	 * Not final: it may come from the caller or be created in onCreate, and restoreState replaces
	 * its stacks.
	 */
	private HistoryState history;

	/**
	 * A non-null leaf reuses an existing history; null defers building a fresh one until onCreate.
	 */
	ResListDialog(SureActivity thisActivity, int _requestCode, LoadCallback _callback, HistoryState leaf, ThreadItem _item, ResList r, ResCache _cache, RecentList _checker, HashMap _results) {
		super(thisActivity, ThemeUtil.chooseForTheme(StyleIds.r, StyleIds.m), _requestCode);

		activity = thisActivity;
		callback = _callback;
		history = leaf;
		itemSource = _item;
		master = r;
		cache = _cache;
		checker = _checker;
		resultMap = _results;
	}

	/**
	 * The first page is a clone of master, paired with a (0, 0) scroll position.
	 */
	protected HistoryState createHistory() {
		return new HistoryState(master.clone());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (history == null) {
			history = createHistory();
		}
		// Saved state is applied only after a history exists, and restoreState then replaces both
		// of its stacks with ones rebuilt from master.
		if (savedInstanceState != null)
			history.restoreState(savedInstanceState, master);

		setOnCancelListener(cancelListener);

		menuInflater = new MenuInflater(getContext());

		// One opaque colour is used for the background, the list cache hint and the overlay
		// drawable, so the overlay hides the list during page swaps without a visible colour
		// change.
		final int color = AppPrefs.getOpaqueColor();
		contentView.setBackgroundColor(color);
		overlay = (FrameLayout) findViewById(ViewIds.res_list_overlay);
		highlight = new ColorDrawable(color);

		// load view
		currentItems.copyFrom((ResList) history.resLists.peek());
		adapter = new ResAdapter(this, currentItems, resultMap, cache, checker);
		adapter.setLinkClickListener(resultClickListener);
		adapter.setBodyMovementListener(linkListener);
		adapter.setHeaderClickListener(headerListener);
		adapter.setBodyClickListener(itemListener);
		adapter.setThumbnailClickListener(thumbnailClickListener);
		// With automatic notification off, each change to currentItems is followed by an explicit
		// notifyDataSetChanged.
		adapter.setNotifyOnChange(false);
		listView = (ResListView) findViewById(ViewIds.res_list_view);
		listView.setSelector(AppPrefs.createEmptyDrawable());
		listView.setOnScrollStateIdleListener(scrollIdleListener);
		listView.setAdapter(adapter);

		// Row containers are also registered one by one in ResAdapter.styleView.
		registerForContextMenu(listView);

		listView.setDividerDrawable(null, 0);
		listView.setCacheColorHint(color);

		// Only a recreated dialog restores scrolling; x is the item position and y the offset from
		// the top saved for the top page.
		if (savedInstanceState != null) {
			// restore last position
			final IntPoint pos = (IntPoint) history.topPositions.peek();
			listView.setSelectionFromTop(pos.x, pos.y);
		}

		backButton = (Button) findViewById(ViewIds.res_list_back);
		backButton.setOnClickListener(buttonListener);
		((Button) findViewById(ViewIds.res_list_close)).setOnClickListener(buttonListener);

		statusText = (TextView) findViewById(ViewIds.res_list_status);
		statusText.setBackgroundColor(AppPrefs.getColorP3());
		statusText.setTextColor(AppPrefs.getColorQ3());

		updateBackButton();
	}

	/**
	 * Cancelling reports a null load, the same result as the close button or popping the last
	 * page.
	 */
	private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			requestLoad(null);
		}
	};

	/**
	 * The view id tells which ContextMenuInfo subtype the row view supplied, so each branch casts
	 * to that type; a view no longer in the list adds no items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.clearHeader();

		final int id = v.getId();
		if (id == ViewIds.res_header) {
			final ResHeaderView.HeaderContextInfo info = (ResHeaderView.HeaderContextInfo) menuInfo;
			final int index = listView.getPositionForView(info.owner);
			if (index == -1)
				return;
			final SureItem item = adapter.getItem(index);
			info.owner.createHeaderMenu(menuInflater, menu, item);
		} else if (id == ViewIds.res_body) {
			final ResBodyTextView.SelectionContextInfo info = (ResBodyTextView.SelectionContextInfo) menuInfo;
			final int index = listView.getPositionForView(info.owner);
			if (index == -1)
				return;
			final SureItem item = adapter.getItem(index);
			info.owner.createBodyMenu(menuInflater, menu, item, info.selection);
		} else if (id == ViewIds.res_thumbnails) {
			final ThumbnailGridView.ThumbnailContextInfo info = (ThumbnailGridView.ThumbnailContextInfo) menuInfo;
			final int index = listView.getPositionForView(info.owner);
			if (index == -1)
				return;
			final SureItem item = adapter.getItem(index);
			// Link menu entries also depend on whether the activity currently runs a task.
			info.owner.createLinkMenu(menuInflater, menu, item, info.url, activity.isTaskRunning());
		}
	}

	/**
	 * Routes selections by window feature so context menu clicks reach onContextItemSelected
	 * below; other features report unhandled.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (featureId) {
			case Window.FEATURE_OPTIONS_PANEL: {
				return onOptionsItemSelected(item);
			}
			case Window.FEATURE_CONTEXT_MENU: {
				return onContextItemSelected(item);
			}
			default: {
				return false;
			}
		}
	}

	@Override
	protected int getLayoutResId() {
		return AnimIds.res_list_dialog;
	}

	/**
	 * Listeners are attached only while started and removed in reverse order in onStop; the status
	 * bar starts visible when the queue is paused.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		final DownloadQueue q = DownloadQueue.getInstance();
		q.addListener2(stateListener);
		setLoadingVisible(q.isPaused());
		ImageCache.getInstance().addListener(loadListener);
	}

	@Override
	protected void onStop() {
		ImageCache.getInstance().removeListener(loadListener);
		DownloadQueue.getInstance().removeListener2(stateListener);
		super.onStop();
	}

	/**
	 * The history stacks are added to the Bundle the base dialog produces.
	 */
	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		history.saveState(state);
		return state;
	}

	/**
	 * The menu group picks the info type, as in onCreateContextMenu. A row gone from the list
	 * returns true and consumes the click, and items no row view handles fall through to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int groupId = item.getGroupId();
		final int itemId = item.getItemId();
		if (groupId == ViewIds.group_header) {
			final ResHeaderView.HeaderContextInfo info = (ResHeaderView.HeaderContextInfo) item.getMenuInfo();
			final int index = listView.getPositionForView(info.owner);
			if (index == -1)
				return true;
			final SureItem target = adapter.getItem(index);
			if (info.owner.onHeaderMenuItemSelected(item, activity, target))
				return true;
			// My handlers
			if (itemId == ViewIds.header_linked_records) {
				// Reached only when the header view did not handle the item itself.
				openWithIds(target);
				return true;
			}
		} else if (groupId == ViewIds.group_body || groupId == ViewIds.group_link) {
			final ResBodyTextView.SelectionContextInfo info = (ResBodyTextView.SelectionContextInfo) item.getMenuInfo();
			final int index = listView.getPositionForView(info.owner);
			if (index == -1)
				return true;
			final SureItem target = adapter.getItem(index);
			final LinkInfo selection = info.selection;
			if (info.owner.onBodyMenuItemSelected(item, activity, target, itemSource, selection)) {
				// These actions change how rows are drawn, so the adapter is refreshed; other
				// handled body items leave the list as it is.
				if (itemId == ViewIds.body_hide || itemId == ViewIds.body_monospace_on || itemId == ViewIds.body_monospace_off || itemId == ViewIds.link_ignore)
					adapter.notifyDataSetChanged();
				return true;
			}
		} else if (groupId == ViewIds.group_url) {
			final ThumbnailGridView.ThumbnailContextInfo info = (ThumbnailGridView.ThumbnailContextInfo) item.getMenuInfo();
			final int index = listView.getPositionForView(info.owner);
			if (index == -1)
				return true;
			final SureItem target = adapter.getItem(index);
			final String clickedUrl = info.url;
			if (info.owner.onLinkMenuItemSelected(item, activity, target, itemSource, clickedUrl))
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Back pops a page while more than one is stacked; repeats from a held key and the last page
	 * fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if (event.getRepeatCount() != 0)
					break;
				if (history.resLists.size() > 1) {
					goBack();
					return true;
				}
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps the same item in view after deleted items may be dropped: it remembers the top item
	 * and its offset, prunes the current page and every stacked page when auto-rotate is set, then
	 * finds that item's resNo with insertionPoint and reapplies the offset.
	 */
	void syncScrollPosition() {
		final IntPoint off = listView.getTopPosOff();
		final SureItem item = adapter.getItem(off.x);
		if (AppPrefs.isAutoRotate()) {
			currentItems.removeDeleted();
			final ObjectStack resLists = history.resLists;
			final int size = resLists.size();
			for (int i = 0; i < size; i++)
				((ResList) resLists.get(i)).removeDeleted();
		}
		adapter.notifyDataSetChanged();
		if (currentItems.size() > 0) {
			final int index = currentItems.insertionPoint(item.resNo);
			listView.setSelectionFromTop(index, off.y);
		}
	}

	/**
	 * Pops both stacks together so each page stays paired with its scroll position. With no page
	 * left the dialog reports a null load; otherwise the overlay covers the list while the
	 * previous page is copied in, and a second post restores its saved position and uncovers it.
	 */
	private void goBack() {
		history.resLists.pop();
		history.topPositions.pop();
		if (history.resLists.size() == 0) {
			requestLoad(null);
		} else {
			overlay.setForeground(highlight);
			contentView.post(new Runnable() {
				@Override
				public void run() {
					final ResList r = (ResList) getHistory(ResListDialog.this).resLists.peek();
					getCurrentItems(ResListDialog.this).copyFrom(r);
					getAdapter(ResListDialog.this).notifyDataSetChanged();

					// Queued from inside the first task, so it runs only after the new data has
					// been copied and announced.
					contentView.post(new Runnable() {
						@Override
						public void run() {
							final IntPoint pos = (IntPoint) getHistory(ResListDialog.this).topPositions.peek();
							getListView(ResListDialog.this).setSelectionFromTop(pos.x, pos.y);
							getOverlay(ResListDialog.this).setForeground(null);
							runUpdateButtons(ResListDialog.this);
						}
					});
				}
			});
		}
	}

	/**
	 * Exits and thread-link loads all go through the callback with this dialog's request code.
	 */
	private void requestLoad(PendingLoad pl) {
		callback.onLoad(requestCode, pl);
	}

	/**
	 * Saves the current scroll into the top position before pushing, so goBack can return there;
	 * the new page gets a fresh IntPoint and is shown from its first row.
	 */
	private void pushItems(ResList r) {
		((IntPoint) history.topPositions.peek()).copyFrom(listView.getTopPosOff());
		history.topPositions.push(new IntPoint());
		history.resLists.push(r);
		overlay.setForeground(highlight);
		contentView.post(new Runnable() {
			@Override
			public void run() {
				getCurrentItems(ResListDialog.this).copyFrom(r);
				getAdapter(ResListDialog.this).notifyDataSetChanged();

				contentView.post(new Runnable() {
					@Override
					public void run() {
						getListView(ResListDialog.this).setSelection(0);
						getOverlay(ResListDialog.this).setForeground(null);
						runUpdateButtons(ResListDialog.this);
					}
				});
			}
		});
	}

	/**
	 * Shows the selected job's progress, formatted together with the queue's concurrency.
	 */
	private void showTitle(Job job) {
		final DownloadQueue q = DownloadQueue.getInstance();
		final int sum = q.getConcurrency();
		String title = SureActivity.formatProgress(job.getProgress(), sum);
		statusText.setText(title);
	}

	/**
	 * The text is cleared either way; when shown, the bar stays empty until showTitle fills it.
	 */
	private void setLoadingVisible(boolean yes) {
		if (yes) {
			statusText.setText("");
			statusText.setVisibility(View.VISIBLE);
		} else {
			statusText.setVisibility(View.GONE);
			statusText.setText("");
		}
	}

	/**
	 * Runs when scrolling stops and records the resting position in the top page for goBack and
	 * saved state. Visible words are saved only when network sync is allowed and no page swap is
	 * in progress, which a non-null overlay foreground marks.
	 */
	private void refreshIfNeeded() {
		((IntPoint) history.topPositions.peek()).copyFrom(listView.getTopPosOff());

		if (AppPrefs.canUseNetworkForSync() && overlay.getForeground() == null) {
			final String threadKey = itemSource.getKey();
			final IntRangeSet selection = itemSource.getExtras();
			listView.saveVisibleWords(threadKey, selection, checker);
		}
	}

	/**
	 * Each header field opens a different page: title the item's referrers, subtitle the records
	 * listed by number, source the list its thread map holds under nameChars, tag the list its tag
	 * map holds under idInfo.number.
	 */
	private void onHeaderButtonClicked(TextView button) {
		final int index = listView.getPositionForView(button);
		if (index == -1)
			return;
		final SureItem item = adapter.getItem(index);
		final int id = button.getId();
		if (id == ViewIds.res_title) {
			openChildren(item);
		} else if (id == ViewIds.res_subtitle) {
			openWithIds(item);
		} else if (id == ViewIds.res_source) {
			openSubItems(item);
		} else if (id == ViewIds.res_tag) {
			openChildItems(item);
		}
	}

	/**
	 * Missing or empty referrers push nothing; otherwise a clone is pruned and pushed.
	 */
	private void openChildren(SureItem item) {
		final ResList r = item.getReferrers();
		if (r == null || r.size() == 0)
			return;
		final ResList cloned = r.clone();
		if (AppPrefs.isAutoRotate())
			cloned.removeDeleted();
		pushItems(cloned);
	}

	/**
	 * A link whose index maps to a ResRange opens that range. Otherwise a URL that checker.touch
	 * returns true for only shows a notice; an image with state 0 is queued for download, state 2
	 * or above opens the viewer at its place in the item's links, and other states do nothing; any
	 * other URL goes to openUrl.
	 */
	private void onLinkClicked(TextView view, LinkInfo link) {
		final int index = listView.getPositionForView(view);
		if (index == -1)
			return;
		final SureItem item = adapter.getItem(index);
		final ResRange range = item.getRange(link.index);
		if (range != null) {
			openResult(range);
		} else {
			final String url = link.url;
			if (checker.touch(url)) {
				Toast.makeText(getContext(), ResourceIds.C2, Toast.LENGTH_LONG).show();
			} else {
				if (link.isImage()) {
					// イメージURL
					final ImageCache c = ImageCache.getInstance();
					final int urlState = c.getState(url);
					if (urlState == 0) {
						final DownloadQueue downloadQueue = DownloadQueue.getInstance();
						downloadQueue.enqueue(url, itemSource.getKey());
					} else if (urlState >= 2) {
						final ArrayList<String> urls = item.getLinks();
						openNamed(urls, urls.indexOf(url));
					}
				} else {
					openUrl(url);
				}
			}
		}
	}

	private void openNamed(ArrayList<String> urls, int index) {
		activity.openImageViewer(urls, index);
	}

	/**
	 * A URL on a known board host that parses as a thread and converts to a remote file is loaded
	 * in the app at its response number; malformed URLs are dropped, and anything else goes to
	 * UrlOpener.
	 */
	private void openUrl(String url) {
		URL x = null;
		try {
			x = new URL(url);
		} catch (MalformedURLException e) {
			// 無視する
		}
		if (x == null)
			return;
		final BoardSite site = SiteRegistry.findByHost(x.getHost());
		if (site != null) {
			// スレの場合
			final ThreadUrl threadUrl = site.parseThreadUrl(url);
			if (threadUrl != null) {
				final RemoteFile file = site.toThreadUrl(threadUrl);
				if (file != null) {
					loadFromLink(file, threadUrl.resNo);
					return;
				}
			}
		}
		UrlOpener.openUrl(getContext(), url);
	}

	private void loadFromLink(RemoteFile file, int scrollTo) {
		requestLoad(new PendingLoad(file, scrollTo));
	}

	/**
	 * The range bounds from the link select the page from master.
	 */
	private void openResult(ResRange range) {
		final ResList r = master.findInRange(range.start, range.end);
		if (AppPrefs.isAutoRotate())
			r.removeDeleted();
		pushItems(r);
	}

	/**
	 * Nothing is pushed when the item lists no numbers or none of them are found in master.
	 */
	private void openWithIds(SureItem item) {
		final int[] numbers = item.getNumbers();
		if (numbers == null || numbers.length == 0)
			return;
		final ResList r = master.findByNumbers(numbers);
		if (r.size() == 0)
			return;
		if (AppPrefs.isAutoRotate())
			r.removeDeleted();
		pushItems(r);
	}

	private void openSubItems(SureItem item) {
		final CharArrayMap m = item.getThread();
		if (m == null)
			return;
		final ResList r = m.get(item.nameChars);
		if (r == null || r.size() == 0)
			return;
		final ResList cloned = r.clone();
		if (AppPrefs.isAutoRotate())
			cloned.removeDeleted();
		pushItems(cloned);
	}

	private void openChildItems(SureItem item) {
		final LongMultiMap m = item.getTag();
		if (m == null)
			return;
		final ResList r = m.get(item.idInfo.number);
		if (r == null || r.size() == 0)
			return;
		final ResList cloned = r.clone();
		if (AppPrefs.isAutoRotate())
			cloned.removeDeleted();
		pushItems(cloned);
	}

	/**
	 * Body taps open the activity's related list for the item, but only in compact mode.
	 */
	private void openItemFromView(ResView view) {
		if (view == null)
			return;
		if (!AppPrefs.isCompactMode())
			return;
		final int pos = listView.getPositionForView(view);
		if (pos == -1)
			return;
		final SureItem item = adapter.getItem(pos);
		final ResList r = activity.getResRelatedList(item);
		if (r == null || r.size() == 0)
			return;
		if (AppPrefs.isAutoRotate())
			r.removeDeleted();
		pushItems(r);
	}

	/**
	 * Header taps open the referrers page, as the title field does, but only when hints are
	 * enabled.
	 */
	private void openPreviewFromView(ResView view) {
		if (view == null)
			return;
		if (!AppPrefs.isShowHints())
			return;
		final int itemPosition = listView.getPositionForView(view);
		if (itemPosition == -1)
			return;
		final SureItem item = adapter.getItem(itemPosition);
		openChildren(item);
	}

	private void updateBackButton() {
		final boolean yes = history.resLists.size() > 1;
		backButton.setEnabled(yes);
	}

	/**
	 * Link-movement clicks on header fields are routed to onHeaderButtonClicked.
	 */
	private final ClickableLinkMovement.OnLinkClickListener resultClickListener = new ClickableLinkMovement.OnLinkClickListener() {

		@Override
		public void onLinkClick(TextView view) {
			runHeaderClick(ResListDialog.this, view);
		}
	};
	private final LinkMovement.LinkClickListener linkListener = new LinkMovement.LinkClickListener() {
		@Override
		public void onLinkClick(TextView view, LinkInfo info) {
			runLinkClick(ResListDialog.this, view, info);
		}
	};
	/**
	 * Whole-header taps open the referrers preview.
	 */
	private final ResView.HeaderClickListener headerListener = new ResView.HeaderClickListener() {
		@Override
		public void onClick(ResView view) {
			runPreviewOpen(ResListDialog.this, view);
		}
	};
	/**
	 * Body taps open the related list.
	 */
	private final ResView.BodyClickListener itemListener = new ResView.BodyClickListener() {
		@Override
		public void onClick(ResView view) {
			runItemOpen(ResListDialog.this, view);
		}
	};
	/**
	 * Thumbnail taps open the viewer on the grid's own URL list at the tapped index.
	 */
	private final ThumbnailGridView.ThumbnailClickListener thumbnailClickListener = new ThumbnailGridView.ThumbnailClickListener() {
		@Override
		public void onThumbnailClick(ThumbnailGridView view, int index) {
			runOpenNamed(ResListDialog.this, view.getImageUrls(), index);
		}
	};
	/**
	 * When cached images change, visible rows refresh highlights for the changed URLs; it is
	 * registered only between onStart and onStop.
	 */
	private final ImageCache.ImageListener loadListener = new ImageCache.ImageListener() {
		@Override
		public void onChanged(List urls, boolean isFull) {
			final ResListView listView = getListView(ResListDialog.this);
			listView.refreshHighlights(urls);
		}
	};
	private final View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final int id = view.getId();
			if (id == ViewIds.res_list_back) {
				goBack();
			} else if (id == ViewIds.res_list_close) {
				requestLoad(null);
			}
		}
	};
	/**
	 * Queue events drive the status bar: a selected job shows its progress, and busy changes show
	 * or hide the bar.
	 */
	private final DownloadQueue.Listener stateListener = new DownloadQueue.ListenerAdapter() {
		@Override
		public void onTaskSelected(Job job) {
			runShowTitle(ResListDialog.this, job);
		}

		@Override
		public void onBusyChanged(boolean newState) {
			runSetLoading(ResListDialog.this, newState);
		}
	};
	/**
	 * Scroll idle triggers refreshIfNeeded, where the resting position is recorded.
	 */
	private final MyListView.ScrollStateIdleListener scrollIdleListener = new MyListView.ScrollStateIdleListener() {
		@Override
		public void onIdle() {
			runRefresh(ResListDialog.this);
		}
	};

	/**
	 * Static forwarders let the anonymous listeners and posted tasks reach private members through
	 * an explicit dialog reference.
	 */
	static ResAdapter getAdapter(ResListDialog dialog) {
		return dialog.adapter;
	}

	static FrameLayout getOverlay(ResListDialog dialog) {
		return dialog.overlay;
	}

	static HistoryState getHistory(ResListDialog dialog) {
		return dialog.history;
	}

	static ResList getCurrentItems(ResListDialog dialog) {
		return dialog.currentItems;
	}

	static ResListView getListView(ResListDialog dialog) {
		return dialog.listView;
	}

	static void runGoBack(ResListDialog dialog) {
		dialog.goBack();
	}

	static void runRequest(ResListDialog dialog, PendingLoad load) {
		dialog.requestLoad(load);
	}

	static void runShowTitle(ResListDialog dialog, Job job) {
		dialog.showTitle(job);
	}

	static void runSetLoading(ResListDialog dialog, boolean yes) {
		dialog.setLoadingVisible(yes);
	}

	static void runRefresh(ResListDialog dialog) {
		dialog.refreshIfNeeded();
	}

	static void runItemOpen(ResListDialog dialog, ResView view) {
		dialog.openItemFromView(view);
	}

	static void runLinkClick(ResListDialog dialog, TextView view, LinkInfo info) {
		dialog.onLinkClicked(view, info);
	}

	static void runPreviewOpen(ResListDialog dialog, ResView view) {
		dialog.openPreviewFromView(view);
	}

	static void runHeaderClick(ResListDialog dialog, TextView button) {
		dialog.onHeaderButtonClicked(button);
	}

	static void runUpdateButtons(ResListDialog dialog) {
		dialog.updateBackButton();
	}

	static void runOpenNamed(ResListDialog dialog, ArrayList<String> urls, int index) {
		dialog.openNamed(urls, index);
	}

	static String getTag() {
		return TAG;
	}

	/**
	 * Receives the dialog's request code with either null, from close, cancel or popping the last
	 * page, or a thread to load.
	 */
	static interface LoadCallback {
		public void onLoad(int requestCode, PendingLoad r);
	}

	/**
	 * The only constructor sets kind to 1; position carries the response number parsed from the
	 * thread link.
	 */
	static class PendingLoad {
		final int kind;
		final RemoteFile item;
		final int position;

		PendingLoad(RemoteFile _item, int _position) {
			kind = 1;
			item = _item;
			position = _position;
		}
	}

	/**
	 * Registers every row container the base adapter styles with this dialog for context menus.
	 */
	static class ResAdapter extends ResListAdapter {
		private final ResListDialog owner;

		ResAdapter(ResListDialog _owner, ResList r, HashMap _results, ResCache _cache, RecentList _checker) {
			super(_owner.getContext(), r, _results, _cache, _checker, false, false);
			owner = _owner;
		}

		@Override
		protected void styleView(View container) {
			owner.registerForContextMenu(container);
		}
	}

	/**
	 * Holds the page stack and the matching scroll stack; each push and pop shown here changes
	 * both, so index i of one pairs with index i of the other.
	 */
	static class HistoryState {
		ObjectStack resLists;
		ObjectStack topPositions;

		HistoryState(ResList r) {
			this(new ObjectStack(), new ObjectStack());
			resLists.push(r);
			topPositions.push(new IntPoint(0, 0));
		}

		private HistoryState() {
		}

		private HistoryState(ObjectStack a, ObjectStack b) {
			resLists = a;
			topPositions = b;
		}

		/**
		 * Keys join the dialog tag and this class name, giving for example
		 * ResListDialog.HistoryState.resListStackItem_0 for the first page.
		 */
		private static final String keyPrefix = ResListDialog.getTag() + HistoryState.class.getSimpleName() + ".";
		private static final String resListSizeKey = keyPrefix + "resListStackSize";
		private static final String resListItemKey = keyPrefix + "resListStackItem_";
		private static final String topPosSizeKey = keyPrefix + "topPosOffStackSize";
		private static final String topPosItemKey = keyPrefix + "topPosOffStackItem_";

		/**
		 * Rebuilds each page by looking up every saved response number in master, in the index
		 * order saveState wrote them, and reads positions back as parcelables; both stacks are
		 * replaced only after both are built.
		 */
		void restoreState(Bundle b, ResList master) {
			final ObjectStack resListStack = new ObjectStack();
			final int resListSize = b.getInt(resListSizeKey);
			for (int i = 0; i < resListSize; i++) {
				final int[] list = b.getIntArray(resListItemKey + i);
				final int len = list.length;
				final ResList r = new ResList();
				for (int j = 0; j < len; j++) {
					final int resNo = list[j];
					final int index = master.indexOfNumber(resNo);
					final SureItem item = master.get(index);
					r.add(item);
				}
				resListStack.add(r);
			}
			final ObjectStack topPosOffStack = new ObjectStack();
			final int topPosOffSize = b.getInt(topPosSizeKey);
			for (int i = 0; i < topPosOffSize; i++) {
				final IntPoint off = b.getParcelable(topPosItemKey + i);
				topPosOffStack.add(off);
			}
			resLists = resListStack;
			topPositions = topPosOffStack;
		}

		/**
		 * Stores each page as its array of response numbers and each position as a parcelable,
		 * with each stack's size under its own key.
		 */
		void saveState(Bundle b) {
			final int resListSize = resLists.size();
			b.putInt(resListSizeKey, resListSize);
			for (int i = 0; i < resListSize; i++) {
				final ResList r = (ResList) resLists.get(i);
				final int[] nums = r.getResNos();
				b.putIntArray(resListItemKey + i, nums);
			}
			final int topPosOffSize = topPositions.size();
			b.putInt(topPosSizeKey, topPosOffSize);
			for (int i = 0; i < topPosOffSize; i++) {
				final IntPoint off = (IntPoint) topPositions.get(i);
				b.putParcelable(topPosItemKey + i, off);
			}
		}
	}
}
