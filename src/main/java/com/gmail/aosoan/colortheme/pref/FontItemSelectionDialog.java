/*
 * Lets the user reorder the entries of an EntryList2 inside a ReorderDialog. The working list is
 * rebuilt from saved indexes or copied from the whole list; before saving, its order is written
 * back as indexes; getItems reports the reordered list, or null when sameItems finds the original
 * order.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;

import app.util.ModTrackingList;
import app.dialog.RadioListAdapter;
import app.dialog.ListDialog2;
import app.dialog.ReorderAdapter;
import app.dialog.ReorderDialog;

import java.util.List;

class FontItemSelectionDialog extends ReorderDialog {
    private final EntryList2 fonts;

    private ModTrackingList selected;

    FontItemSelectionDialog(
            Context context, int commandId,
            String dialogName, ReorderCallback callback,
            ReorderState state, EntryList2 fonts) {
        super(context, commandId, dialogName, callback, state);
        this.fonts = fonts;
    }

    @Override
    protected void onSavingState() {
        // Positions in fonts are saved rather than the items, so a recreated dialog rebuilds the
        // same order.
        getState().indexes = indexesOf(fonts, selected);
    }

    @Override
    protected RadioListAdapter createAdapter() {
        selected = new ModTrackingList();
        int[] indexes = getState().indexes;
        if (indexes == null) {
            selected.addAll(fonts);
        } else {
            for (int index : indexes) {
                selected.add(fonts.get(index));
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
        return sameItems(fonts, selected) ? null : selected;
    }
}
