/*
 * Reorder dialog over the subjects of one BoardList2, opened from the subject node at
 * state.initPos. It copies the subjects into allSubjects and restores a pending order from the
 * saved indexes. It records that order on save and returns it from getItems only when it differs
 * from the original.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import android.content.Context;

import app.dialog.RadioListAdapter;
import app.dialog.ReorderDialog;

import com.gmail.aosoan.subjects.SubjectInfo;

import java.util.ArrayList;
import java.util.List;

class SubjectListLoader extends ReorderDialog
{
	private final List items;
	private List allSubjects;
	private List filteredSubjects;

	SubjectListLoader(Context ctx, int title, String revisionKey, ReorderCallback callback, ReorderState state, List list)
	{
		super(ctx, title, revisionKey, callback, state);
		items = list;
	}

	@Override
	protected void onSavingState()
	{
		getState().indexes = indexesOf(allSubjects, filteredSubjects);
	}

	@Override
	protected RadioListAdapter createAdapter()
	{
		ListNode node = (ListNode) items.get(state.initPos);
		// only nodes of type 2 hold a subject
		if (node.type != 2) return null;

		// The node after a subject node holds the BoardList2 whose subjects make up the full list.
		ListNode node2 = node.getNext();
		allSubjects = new ArrayList();
		BoardList2 boardList = (BoardList2) node2.getValue();
		for (int i = 0, n = boardList.size(); i < n; i++) {
			SubjectInfo si = boardList.getSubject(i);
			allSubjects.add(si);
		}

		filteredSubjects = new ArrayList();
		int[] indexes = getState().indexes;
		if (indexes == null) {
			filteredSubjects.addAll(allSubjects);
		}
		else {
			for (int k, i = 0, n = indexes.length; i < n; i++) {
				k = indexes[i];
				filteredSubjects.add(allSubjects.get(k));
			}
		}
		// With no selection yet, this selects the node's own subject at its position in the
		// current order, or -1 if it is absent.
		if (state.selPos < 0) {
			SubjectInfo si = (SubjectInfo) node.getValue();
			state.selPos = filteredSubjects.indexOf(si);
		}
		return new SubjectListAdapter(getContext(), filteredSubjects, state.selPos);
	}

	@Override
	protected List getItems()
	{
		return sameItems(allSubjects, filteredSubjects) ? null : filteredSubjects;
	}
}
