/*
 * Lets the user reorder a plain List of fonts inside a ReorderDialog. The working list is rebuilt
 * from saved indexes or copied from the whole list; before saving, its order is written back as
 * indexes; getItems reports the reordered list, or null when sameItems finds the original order.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;

import app.util.ModTrackingList;
import app.dialog.RadioListAdapter;
import app.dialog.ListDialog2;
import app.dialog.ReorderAdapter;
import app.dialog.ReorderDialog;

import java.util.List;

class FontSelectionDialog extends ReorderDialog {
    private final List allFonts;

    private ModTrackingList selected;

    FontSelectionDialog(
            Context context, int commandId,
            String dialogName, ReorderCallback callback,
            ReorderState state, List allFonts) {
        super(context, commandId, dialogName, callback, state);
        this.allFonts = allFonts;
    }

    @Override
    protected void onSavingState() {
        // Positions in allFonts are saved rather than the items, so a recreated dialog rebuilds
        // the same order.
        getState().indexes = indexesOf(allFonts, selected);
    }

    @Override
    protected RadioListAdapter createAdapter() {
        selected = new ModTrackingList();
        int[] indexes = getState().indexes;
        if (indexes == null) {
            selected.addAll(allFonts);
        } else {
            for (int index : indexes) {
                selected.add(allFonts.get(index));
            }
        }
        // Clears tracking so the freshly filled list counts as the unmodified starting point.
        selected.clearModified();
        ListDialog2.ListState listState = this.state;
        // A negative selection position means none was saved, so the initial position is used.
        if (listState.selPos < 0) {
            listState.selPos = listState.initPos;
        }
        return new ReorderAdapter(getContext(), selected, this.state.selPos);
    }

    @Override
    protected List getItems() {
        return sameItems(allFonts, selected) ? null : selected;
    }
}
