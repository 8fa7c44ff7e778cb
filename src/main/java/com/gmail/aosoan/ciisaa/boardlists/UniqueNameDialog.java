/*
 * Text input dialog that refuses any name already found in the given BoardList.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.base.ResourceIds;
import app.dialog.TextInputDialog;

class UniqueNameDialog extends TextInputDialog
{
	private final BoardList boardList;

	UniqueNameDialog(Activity activity, int dlgResId, OnInputResultListener listener, InputState state, int charMode, BoardList boardList)
	{
		super(activity, dlgResId, listener, state, charMode, ResourceIds.name_input_prompt);
		this.boardList = boardList;
	}

	@Override
	protected boolean validate(String name)
	{
		// On a match it shows a long toast with the message and, on its own line, the name in
		// quotes. It returns false so the input is not accepted.
		if (boardList.indexOfName(name) >= 0) {
			Context ctx = getContext();
			String message = ctx.getString(ResourceIds.name_already_used) + '\n' + '\'' + name + '\'';
			Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
