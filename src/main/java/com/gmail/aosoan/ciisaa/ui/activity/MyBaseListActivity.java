/*
 * Adds list handling to the base activity. When the content changes, it finds the MyListView with
 * id android.R.id.list inside contentView. It then attaches the optional empty view and a click
 * listener that forwards to onListItemClick. Volume keys can also page through the list.
 */
package com.gmail.aosoan.ciisaa.ui.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.ciisaa.ui.widget.MyListView;

public abstract class MyBaseListActivity extends MyBaseActivity {

	/**
	 * Forwards clicks to the overridable onListItemClick. The cast holds because this listener is
	 * only attached to listView.
	 */
	private final AdapterView.OnItemClickListener
					itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			onListItemClick((ListView)parent, view, position, id);
		}
	};

	/**
	 * Stays null until onContentChanged runs, which happens when setContentView is called in
	 * onCreate.
	 */
	protected MyListView			listView;


	// Volume keys page through the list when the preference allows it
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		switch(action) {
			case KeyEvent.ACTION_DOWN:
				if(AppPrefs.isVibrateEnabled())
					switch(event.getKeyCode()) {
						case KeyEvent.KEYCODE_VOLUME_UP:
							listView.pageUp();
							return true;
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							listView.pageDown();
							return true;
					}
				break;
			case KeyEvent.ACTION_UP:
				// Releases are swallowed as well as presses, so neither half of a volume key event
				// reaches the superclass while paging is on.
				if(AppPrefs.isVibrateEnabled())
					switch(event.getKeyCode()) {
						case KeyEvent.KEYCODE_VOLUME_UP:
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							return true;
					}
				break;
		}

		return super.dispatchKeyEvent(event);
	}


	public ListView getListView()
	{
		return listView;
	}


	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
	}


	public void setListAdapter(ListAdapter adapter)
	{
		listView.setAdapter(adapter);
	}


	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		// Every layout must contain a MyListView with id android.R.id.list. Without one, a
		// RuntimeException is thrown.
		listView = (MyListView)contentView.findViewById(android.R.id.list);
		if(listView == null)
			throw new RuntimeException(
					"ListView not found");

		// The empty view is optional; the list only uses it when the layout provides one.
		View emptyView = contentView.findViewById(android.R.id.empty);
		if(emptyView != null)
			listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(itemClickListener);
	}

}
