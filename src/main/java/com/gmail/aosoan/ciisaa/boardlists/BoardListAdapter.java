/*
 * Binds each row of the board-list reorder dialog: the board-list icon, the BoardList2 name at
 * that position, and a radio checked only at the selected position.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import android.content.Context;
import android.view.View;

import app.base.DrawableIds;
import app.dialog.ReorderAdapter;

import java.util.List;

class BoardListAdapter extends ReorderAdapter
{
	BoardListAdapter(Context ctx, List list, int selPos)
	{
		super(ctx, list, selPos);
	}

	@Override
	protected void bindView(View v, int position)
	{
		ViewHolder holder = (ViewHolder) v.getTag();
		holder.icon.setImageResource(DrawableIds.ic_board_list);
		BoardList2 bl = (BoardList2) getItem(position);
		holder.label.setText(bl.getName());
		holder.radio.setChecked(position == getSelectedPosition());
	}
}
