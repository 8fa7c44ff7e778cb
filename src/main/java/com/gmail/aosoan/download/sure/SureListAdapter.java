/*
 * Backs a reorder dialog over the active threads of a ThreadList. createAdapter builds the full
 * list and a working copy, ordered by the saved indexes when the dialog is restored. onSavingState
 * records that order as indexes into the full list. getItems returns null while the order matches
 * the full list. createAdapter must run before the other two, since it sets both lists.
 */
package com.gmail.aosoan.download.sure;

import app.dialog.RadioListAdapter;
import app.dialog.ReorderAdapter;
import app.dialog.ReorderDialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class SureListAdapter extends ReorderDialog {
	private final ThreadList threadList;
	private List all;
	private List filtered;

	SureListAdapter(Context context, int dialogNo, String args, ReorderCallback ip, ThreadList files) {
		super(context, dialogNo, args, ip, null);
		this.state = new ReorderState(files.getSelectedIndex());
		this.threadList = files;
	}

	@Override
	protected void onSavingState() {
		getState().indexes = indexesOf(all, filtered);
	}

	@Override
	protected RadioListAdapter createAdapter() {
		all = threadList.getActiveThreads();
		filtered = new ArrayList();

		int[] indexes = getState().indexes;
		if (indexes == null) {
			filtered.addAll(all);
		} else {
			for (int i : indexes) {
				filtered.add(all.get(i));
			}
		}

		if (state.selPos < 0) {
			state.selPos = state.initPos;
		}
		return new ReorderAdapter(getContext(), filtered, state.selPos);
	}

	@Override
	protected List getItems() {
		return sameItems(all, filtered)? null: filtered;
	}
}
