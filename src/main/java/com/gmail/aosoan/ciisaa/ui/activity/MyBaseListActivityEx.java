/*
 * Adds a search panel and filtering on top of the list activity. A ListState, created by the
 * subclass or retained across configuration changes, holds the search setting and the current
 * filter Range. SearchView callbacks lead to applySearchFilter, which asks the subclass for a
 * range, then calls onBeforeFilterChange, stores the range and calls onFilterApplied. The panel's
 * visibility is saved in the instance Bundle, and its query is saved on pause. Dialog id 2 belongs
 * to the search view and id 1 to the search hint dialog.
 */
package com.gmail.aosoan.ciisaa.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.ciisaa.search.SearchView;
import com.gmail.aosoan.ciisaa.ui.widget.MyListView;

import app.base.ResourceIds;
import app.base.ViewIds;

import app.dialog.HtmlDialog;

import search.SearchMatcher;
import search.SearchState;
import search.SearchStorage;

public abstract class MyBaseListActivityEx extends MyBaseListActivity {

	/**
	 * Window of list items chosen by a filter. The values are stored as given, with no checks.
	 */
	public static class Range {
		public int startIndex;
		public int endIndex;
		public int itemCount;
		public int pageSize;

		public Range(int startIndex, SearchMatcher.MatchResult range, int pageSize)
		{
			this(startIndex, range.start, range.end, pageSize);
		}


		public Range(int startIndex, int endIndex, int itemCount,
			int pageSize)
		{
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.itemCount = itemCount;
			this.pageSize = pageSize;
		}
	}


	/**
	 * Per-screen state that subclasses extend. It is returned from
	 * onRetainCustomNonConfigurationInstance, so it outlives a configuration change.
	 */
	public static abstract class ListState {

		public SearchState	setting;
		public Range		filter;

		protected ListState()
		{
		}
	}

	/**
	 * Prefixing with the simple class name gives the key
	 * "MyBaseListActivityEx.searchViewVisibility", which sets it apart from other Bundle keys.
	 */
	private static final String	keyPrefix = MyBaseListActivityEx.class.getSimpleName()
											+ ".";
	private static final String	searchViewVisibilityKey = keyPrefix
															+ "searchViewVisibility";

	protected TextView		emptyView;
	protected SearchView	searchView;

	private ListState		state;

	private final MyListView.ScrollStateIdleListener
				scrollIdleListener = new MyListView.ScrollStateIdleListener() {
        @Override
		public void onIdle()
		{
			onListScrollIdle();
		}
    };

	private final SearchView.SearchActionListener
	searchViewListener = new SearchView.SearchActionListener() {
		@Override
		public void onSearch(boolean useSearchFilter)
		{
			applySearchFilter(useSearchFilter);
		}

		@Override
		public void onClose()
		{
			onSearchCancelled();
		}
	};


	private Dialog buildDialog(int id)
	{
		HtmlDialog.ResultListener listener = new HtmlDialog.ResultListener() {

			@Override
			public void onResult(int result)
			{
				removeDialog(result);
			}
		};

		// The dialog shows the text from getSearchHint.
		return new HtmlDialog(this, id, listener, getSearchHint(), true);
	}


    protected void showSearch()
	{
		searchView.show();
	}


	protected void onBeforeFilterChange()
	{
	}


	protected abstract ListState createState();


	/**
	 * The base version returns null, so applySearchFilter shows a failure toast unless a subclass
	 * overrides this.
	 */
	protected Range getDefaultFilter()
	{
		return null;
	}


	protected Range getSearchFilter()
	{
		return null;
	}


	protected abstract String getSearchHint();


	protected ListState getState()
	{
		return state;
	}


	protected abstract String getPrefKey();


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context menu items are offered to the search view first.
		if(searchView.onMenuItem(item))
			return true;
		return super.onContextItemSelected(item);
	}


	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		String prefKey = getPrefKey();
		// The retained state is non-null after a configuration change. It is reused as is, with no
		// reload from storage. Otherwise a new state is built and its search setting is loaded
		// under prefKey.
		ListState restoredState
			= (ListState)getLastCustomNonConfigurationInstance();

		if(restoredState == null) {
			this.state = createState();
			this.state.setting = SearchStorage.loadSession(prefKey);
		}
		else
			this.state = restoredState;

		// listView is already set because super.onCreate called setContentView, which triggered
		// onContentChanged.
		listView.setSelector(AppPrefs.getListSelector());
		listView.setOnScrollStateIdleListener(scrollIdleListener);

		// The layout must provide a TextView with id android.R.id.empty and a SearchView with id
		// ViewIds.searchView.
		emptyView = (TextView)findViewById(android.R.id.empty);
		emptyView.setTextColor(AppPrefs.getColorZ2());

		searchView = (SearchView)findViewById(ViewIds.searchView);
		// Id 2 is also the only dialog id that onCreateDialog routes to searchView.
		searchView.init(this, this.state.setting,
			prefKey, 2, isCompactSearch());
		searchView.setActionListener(searchViewListener);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
								ContextMenu.ContextMenuInfo menuInfo)
	{
		// The header is cleared so the menu shows only what searchView adds.
		menu.clearHeader();
		searchView.onCreateContextMenu(menu, view, menuInfo);
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// This range covers only id 2.
		if(2 <= id
			&& id <= 2)
			return searchView.createDialog(id);

		// Id 1 builds the search hint dialog. Other ids fall back to the dialog queue in
		// MyBaseActivity.
		if(1 == id)
			return buildDialog(id);
		else
			return super.onCreateDialog(id);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press, not auto-repeats, closes a visible search panel. If the panel is
		// hidden, Back gets its normal handling.
		if(keyCode == KeyEvent.KEYCODE_BACK
			&& event.getRepeatCount() == 0
			&& hideSearchIfShown())
			return true;
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onPause()
	{
		// isFinishing() tells the search view whether the activity is ending or only pausing.
		if(searchView.getVisibility() == View.VISIBLE)
			searchView.saveQuery(isFinishing());
		super.onPause();
	}


	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

		// The default GONE covers a Bundle without the key, because onSaveInstanceState writes it
		// only when the panel is visible.
		if(state.getInt(searchViewVisibilityKey, View.GONE)
			== View.VISIBLE)
			showSearch();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return state;
	}


	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if(searchView.getVisibility() == View.VISIBLE)
			state.putInt(searchViewVisibilityKey, View.VISIBLE);
	}


	@Override
	public boolean onSearchRequested()
	{
		// Toggles the panel. Returning false means the system search UI is not launched.
		if(searchView.getVisibility() != View.VISIBLE)
			showSearch();
		else
			hideSearch();
		return false;
	}


	/**
	 * showEmptyView and showListView switch between the two views, so exactly one of them is
	 * visible.
	 */
	protected void showEmptyView()
	{
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
	}


	protected void hideSearch()
	{
		searchView.dismiss();
	}


	protected boolean isCompactSearch()
	{
		return false;
	}


	protected boolean isSearchShown()
	{
		return searchView.getVisibility() == View.VISIBLE;
	}


	/**
	 * Returns true only when it closed the panel, so the caller can consume the Back key.
	 */
	protected boolean hideSearchIfShown()
	{
		if(searchView.getVisibility() == View.VISIBLE) {
			searchView.dismiss();
			return true;
		}
		return false;
	}


	protected void onListScrollIdle()
	{
	}


	protected void onFilterApplied(Range range)
	{
	}


	protected void applySearchFilter(boolean useSearchFilter)
	{
		Range range;
		if(useSearchFilter)
			range = getSearchFilter();
		else
			range = getDefaultFilter();

		// A null range leaves the current filter in place and calls neither hook.
		if(range == null) {
			Toast.makeText(this, ResourceIds.FailureToStartSearch,
							Toast.LENGTH_SHORT).show();
			return;
		}

		// onBeforeFilterChange runs while state.filter still holds the old range, and
		// onFilterApplied runs after the new one is stored.
		onBeforeFilterChange();
		state.filter = range;
		onFilterApplied(range);
	}


	/**
	 * Cancelling only runs the pre-change hook; state.filter stays as it was.
	 */
	protected void onSearchCancelled()
	{
		onBeforeFilterChange();
	}


	protected void showListView()
	{
		listView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
	}

}
