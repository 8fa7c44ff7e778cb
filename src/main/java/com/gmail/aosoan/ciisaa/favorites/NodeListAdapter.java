/*
 * Reorder list adapter for favorites nodes. Each row shows an icon, the node's toString label and
 * a radio marking the selected position.
 */
package com.gmail.aosoan.ciisaa.favorites;

import android.content.Context;
import android.view.View;

import app.base.DrawableIds;
import app.dialog.RadioListAdapter;
import app.dialog.ReorderAdapter;

import java.util.List;

class NodeListAdapter extends ReorderAdapter {
    NodeListAdapter(Context context, List nodes, int selPos) {
        super(context, nodes, selPos);
    }

    @Override
    protected void bindView(View view, int position) {
        RadioListAdapter.ViewHolder holder = (RadioListAdapter.ViewHolder) view.getTag();
        FavoriteNode node = (FavoriteNode) getItem(position);

        int icon = node.getIcon();
        // Folders always show the plain folder icon here, whatever their expanded or static-member
        // state.
        if (node.kind == FavoriteNode.KIND_FOLDER)
            icon = DrawableIds.folderIcon;
        holder.icon.setImageResource(icon);
        holder.label.setText(node.toString());
        holder.radio.setChecked(position == getSelectedPosition());
    }
}
