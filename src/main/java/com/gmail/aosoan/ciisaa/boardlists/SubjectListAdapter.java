/*
 * Binds each row of the subject reorder dialog, using the ViewHolder stored on the row's tag: the
 * subject icon, the SubjectInfo name at that position, and a radio checked only at the selected
 * position.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import android.content.Context;
import android.view.View;

import app.base.DrawableIds;
import app.dialog.ReorderAdapter;

import com.gmail.aosoan.subjects.SubjectInfo;

import java.util.List;

class SubjectListAdapter extends ReorderAdapter
{
	SubjectListAdapter(Context ctx, List list, int selPos)
	{
		super(ctx, list, selPos);
	}

	@Override
	protected void bindView(View v, int position)
	{
		ViewHolder holder = (ViewHolder) v.getTag();
		holder.icon.setImageResource(DrawableIds.ic_subject);
		SubjectInfo si = (SubjectInfo) getItem(position);
		holder.label.setText(si.getName());
		holder.radio.setChecked(position == getSelectedPosition());
	}
}
