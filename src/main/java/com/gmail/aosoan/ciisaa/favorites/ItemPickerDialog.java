/*
 * Reorder dialog for the children of the folder that holds one chosen node. The current order,
 * saved as indexes into the original order, survives state saves. getItems returns null when the
 * order is unchanged.
 */
package com.gmail.aosoan.ciisaa.favorites;

import android.content.Context;

import app.base.ResourceIds;
import app.dialog.RadioListAdapter;
import app.dialog.ReorderDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * フォルダ内項目の並べ替えダイアログ
 */
class ItemPickerDialog extends ReorderDialog {
    private final List nodes;
    private List allNodes;
    private List selectedNodes;

    ItemPickerDialog(Context context, int themeResId, ReorderCallback callback, ReorderState state, List nodes) {
        super(context, themeResId, context.getString(ResourceIds.reorderTitle), callback, state);
        this.nodes = nodes;
    }

    @Override
    protected void onSavingState() {
        // 並び順を保存する
        getState().indexes = indexesOf(allNodes, selectedNodes);
    }

    // ------------------------------------------------------------

    @Override
    protected RadioListAdapter createAdapter() {
        allNodes = new ArrayList();
        // All children of the chosen node's parent are listed, folders included, in their stored
        // order.
        FavoriteNode n = (FavoriteNode) nodes.get(state.initPos);
        FolderNode parent = n.getParent();
        int count = parent.size();
        for (int i = 0; i < count; i ++)
            allNodes.add(parent.getChild(i));

        selectedNodes = new ArrayList();
        int[] indexes = getState().indexes;
        // Saved indexes give the order. For example, {2, 0, 1} lists the third child, then the
        // first, then the second.
        if (indexes == null) {
            selectedNodes.addAll(allNodes);
        } else {
            int nc = indexes.length;
            for (int i = 0; i < nc; i++)
                selectedNodes.add((FavoriteNode) allNodes.get(indexes[i]));
        }

        // On a first open the chosen node's position becomes the selection; a restored selection
        // is kept.
        if (state.selPos < 0)
            state.selPos = selectedNodes.indexOf(n);

        return new NodeListAdapter(getContext(), selectedNodes, state.selPos);
    }

    @Override
    protected List getItems() {
        // A null result means nothing moved; otherwise the reordered list is returned.
        return sameItems(allNodes, selectedNodes) ? null : selectedNodes;
    }
}
