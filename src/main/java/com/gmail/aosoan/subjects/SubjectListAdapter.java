/*
 * Shows the active subjects in a single-choice dialog, starting at the list's cursor. Each row is
 * colored from its record's getIndex bits through SubjectsActivity.colorForFlags. Choosing a row
 * whose getIndex has bit 0 set shows a toast instead of selecting it. Between onStart and onStop
 * the dialog listens to the SubjectList, so any record change redraws the list.
 */
package com.gmail.aosoan.subjects;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import app.base.ResourceIds;
import app.base.StyleIds;
import app.dialog.ListDialog2;
import app.dialog.RadioListAdapter;

import java.util.List;

class SubjectListAdapter extends ListDialog2 {
    private final SubjectList.PositionListener changeListener 
    		= new SubjectList.PositionListener() {
        @Override
        public void onPositionChanged(int pos) {
            // The position is ignored; every change redraws the whole adapter.
            adapter.notifyDataSetChanged();
        }
    };
    private final SubjectList subjects;
    
    SubjectListAdapter(Context context, 
    		int title, 
    		SelectionCallback callback, 
    		SubjectList subjects) {
        super(context, StyleIds.s, title, null, 
        		callback, null);
        // The list's cursor becomes the initial selection.
        state = new ListDialog2.ListState(subjects.getCursor());
        this.subjects = subjects;
    }
    
    @Override
    protected RadioListAdapter createAdapter() {
        List subjectsList = subjects.toList();
        // With no selection yet, the selection falls back to the initial position.
        if (state.selPos < 0) {
            state.selPos = state.initPos;
        }
        return new SubjectItemAdapter(getContext(), 
        		subjectsList, state.selPos);
    }
    
    @Override
    protected void onItemSelected(int position) {
        ThreadRecord subject = (ThreadRecord)
        		adapter.getItem(position);
        // Example: getIndex 3 has bit 0 set, so the toast appears and nothing is selected;
        // getIndex 2 selects normally.
        if ((subject.getIndex() & 1) != 0) {
            Context context = getContext();
            Toast toast = Toast.makeText(context, 
            		context.getString(ResourceIds.t1), 
            		Toast.LENGTH_SHORT);
            toast.show();
        } else {
            super.onItemSelected(position);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and removing in onStop means notifications arrive only while the
        // dialog is started.
        subjects.addListener(changeListener);
    }
    
    @Override
    protected void onStop() {
        subjects.removeListener(changeListener);
        super.onStop();
    }
    
    private static class SubjectItemAdapter 
    		extends RadioListAdapter {
        SubjectItemAdapter(Context context, List items, 
        		int selected) {
            super(context, items, selected);
        }
        
        @Override
        protected void bindText(TextView view, int pos) {
            // The base class fills in the text first, and the color is applied on top of it.
            super.bindText(view, pos);
            ThreadRecord subject = (ThreadRecord)
            		getItem(pos);
            int color = SubjectsActivity.colorForFlags(
            		subject.getIndex());
            view.setTextColor(color);
        }
    }
}
