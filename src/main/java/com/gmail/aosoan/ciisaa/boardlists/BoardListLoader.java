/*
 * Reorder dialog over the boards of a BoardList, opened from the node at state.initPos.
 * createAdapter copies the boards into allBoards and rebuilds any pending order from the saved
 * indexes. onSavingState stores that order as indexes into allBoards. getItems returns the new
 * order, or null when it matches the original.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import android.content.Context;

import app.dialog.RadioListAdapter;
import app.dialog.ReorderDialog;

import java.util.ArrayList;
import java.util.List;

class BoardListLoader extends ReorderDialog
{
	private final List items;
	private final BoardList boards;
	private List allBoards;
	private List filteredBoards;

	BoardListLoader(Context ctx, int title, String revisionKey, ReorderCallback callback, ReorderState state, List list, BoardList boardList)
	{
		super(ctx, title, revisionKey, callback, state);
		items = list;
		boards = boardList;
	}

	@Override
	protected void onSavingState()
	{
		getState().indexes = indexesOf(allBoards, filteredBoards);
	}

	@Override
	protected RadioListAdapter createAdapter()
	{
		ListNode node = (ListNode) items.get(state.initPos);
		// only nodes of type 1 hold a board list
		if (node.type != 1) return null;

		allBoards = new ArrayList();
		BoardList bl = boards;
		for (int i = 0, n = bl.size(); i < n; i++) {
			allBoards.add(bl.get(i));
		}

		filteredBoards = new ArrayList();
		// Each saved index points into allBoards; for example, [2,0,1] shows the third board
		// first.
		int[] indexes = getState().indexes;
		if (indexes == null) {
			filteredBoards.addAll(allBoards);
		}
		else {
			for (int k, i = 0, n = indexes.length; i < n; i++) {
				k = indexes[i];
				filteredBoards.add(allBoards.get(k));
			}
		}
		// A negative selPos means nothing is selected yet. It then selects the node's own board
		// list, or -1 if that list is absent.
		if (state.selPos < 0) {
			BoardList2 bl2 = (BoardList2) node.getValue();
			state.selPos = filteredBoards.indexOf(bl2);
		}
		return new BoardListAdapter(getContext(), filteredBoards, state.selPos);
	}

	@Override
	protected List getItems()
	{
		return sameItems(allBoards, filteredBoards) ? null : filteredBoards;
	}
}
