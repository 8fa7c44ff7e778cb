/*
 * Shows a list dialog and reports the user's pick to a FontSelectListener. A click resolves the
 * clicked item's string through the choices map to an EntryList2 and checks it against the
 * PatternSpec at the state's selected position. A duplicate shows a toast and reports nothing;
 * otherwise a FontChoice is reported. Cancelling reports null instead.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import app.base.ResIds;
import app.dialog.SimpleListDialog;

import java.util.HashMap;

class FontChoiceDialog extends SimpleListDialog {
	
	public interface FontSelectListener {
		/**
		 * 選択結果の通知
		 * @param posi 選択された位置
		 * @param file 選択された項目(取消時にはnull)
		 */
		public void onSelected(int posi, FontChoice file);
	}
	static class FontChoice {
		final int position;
		final String name;
		final HashMap map;
		FontChoice(int position, String name, HashMap map) {
			this.position = position;
			this.name = name;
			this.map = map;
		}
	}

    private final FontSelectListener listener;
	private final EntryList2 settings;
	private final HashMap choices;

	FontChoiceDialog(Context context, int requestCode, FontSelectListener listener,
                     SimpleListState listState, String key, EntryList2 list, HashMap map) {
		
		super(context, requestCode, null, listState, key);
		this.listener = listener;
		this.settings = list;
		this.choices = map;
	}

    @Override
    protected void notifyCancel(DialogInterface diface) {
        listener.onSelected(requestCode, null);
    }

    @Override
    protected void notifyItemClick(int posi) {
        // Each adapter item must be a String that is a key of choices mapping to an EntryList2, or
        // the casts or the isDuplicate call below fail.
        String item_key = (String)adapter.getItem(posi);
        EntryList2 list = (EntryList2)choices.get(item_key);
        PatternSpec p = (PatternSpec)settings.get(state.selectedPosition);

        // DUPLICATE CHECK
        if(list.isDuplicate(p)) {
            Context context = getContext();

            String msg = context.getString(ResIds.ResourceIds.msgDuplicate);
            msg += "\n'"+p.pattern+"'";
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            return;
        }
        // The stored position is state.selectedPosition, the same entry checked above, not the
        // clicked row posi; the listener receives requestCode as its position argument.
        FontChoice c = new FontChoice(state.selectedPosition, item_key, choices);
        listener.onSelected(requestCode, c);
    }

}
