/*
 * Single-choice dialog over a StateList whose state is built from the list's revision value. The
 * radio starts at initPos until a selection is made.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import android.content.Context;

import app.dialog.ListDialog2;
import app.dialog.RadioListAdapter;
import app.state.StateList;

class BoardPickerLoader extends ListDialog2
{
	final StateList source;

	BoardPickerLoader(Context ctx, int title, SelectionCallback callback, StateList src)
	{
		super(ctx, title, null, callback, null);
		state = new ListState(src.revision.getValue());
		this.source = src;
	}

	@Override
	protected RadioListAdapter createAdapter()
	{
		if (state.selPos < 0) state.selPos = state.initPos;
		return new RadioListAdapter(getContext(), source, state.selPos);
	}
}
