/*
 * Shows the active subjects in a reorder dialog and turns the user's order into index positions.
 * ReorderState.indexes holds, for each shown row, its position in allSubjects. onSavingState
 * writes the indexes from the current visible order, and createAdapter rebuilds visible from them,
 * or from the full list when none are saved. getItems hands back the new order only when it
 * differs from the original.
 */
package com.gmail.aosoan.subjects;

import android.content.Context;

import app.dialog.ListDialog2;
import app.dialog.RadioListAdapter;
import app.dialog.ReorderAdapter;
import app.dialog.ReorderDialog;

import java.util.ArrayList;
import java.util.List;

class SubjectFilterAdapter extends ReorderDialog {
    private List allSubjects;
    private List visible;
    private final SubjectList subjects;
    
    SubjectFilterAdapter(Context context, 
    		int title, 
    		String optionKey, 
    		ReorderCallback callback, 
    		SubjectList subjects) {
        super(context, title, optionKey, 
        		callback, null);
        // The list's cursor becomes the initial position of the dialog state.
        state = new ReorderDialog.ReorderState(subjects
        		.getCursor());
        this.subjects = subjects;
    }
    
    @Override
    protected void onSavingState() {
        ReorderDialog.ReorderState state 
        		= (ReorderState)getState();
        state.indexes = indexesOf(allSubjects, visible);
    }
    
    @Override
    protected RadioListAdapter createAdapter() {
        allSubjects = subjects.toList();
        visible = new ArrayList();
        ReorderState state 
        		= (ReorderState)getState();
        int[] indexes = state.indexes;
        // With no saved indexes, the original order is shown; otherwise each saved index must
        // still point into the freshly copied list.
        if (indexes == null) {
            visible.addAll(allSubjects);
        } else {
            int count = indexes.length;
            for (int i=0; i<count; ++i) {
                int idx = indexes[i];
                ThreadRecord t = (ThreadRecord) allSubjects
                		.get(idx);
                visible.add(t);
            }
        }
        ListDialog2.ListState listState 
        		= this.state;
        // With no selection yet, the selection falls back to the initial position, which is the
        // list's cursor.
        if (listState.selPos < 0) {
            listState.selPos = listState.initPos;
        }
        return new ReorderAdapter(getContext(), 
        		visible, listState.selPos);
    }
    
    @Override
    protected List getItems() {
        // Null tells the caller the order was left unchanged.
        if (sameItems(allSubjects, visible)) {
            return null;
        }
        return visible;
    }
}
