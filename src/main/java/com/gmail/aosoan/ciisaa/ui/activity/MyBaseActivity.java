/*
 * Base activity that applies an optional theme, keeps a queue of dialogs that survives recreation,
 * and inflates the subclass layout. onCreate runs these steps in a fixed order: theme, platform
 * setup, dialog queue, the onBeforeContent hook, then setContentView. onContentChanged records the
 * root view of that layout. The D-pad handler and the cleanup in onDestroy both work on that root
 * view.
 */
package com.gmail.aosoan.ciisaa.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.base.AppLifecycle;
import app.dialog.DialogUtils;
import app.dialog.DialogUtils.DialogParams;
import app.dialog.DialogUtils.DialogQueue;
import app.dialog.PendingValues;
import app.helpers.ViewHelper;
import widget.focus.FocusFinder;

public abstract class MyBaseActivity extends AppCompatActivity {

	protected final PendingValues	lifecycleHelper = new PendingValues();
	protected DialogQueue		dialogState;
    protected View contentView;


	protected abstract int getLayoutId();


	/**
	 * Returning 0 keeps the theme declared for the activity.
	 */
	protected int getActivityThemeResId()
	{
		return 0;
	}


	protected void onBeforeContent()
	{
	}


    @Override
	public void onContentChanged()
	{
        super.onContentChanged();
        // contentView is the first child of the platform content frame, which is the root of the
        // layout set by setContentView. It is refreshed each time the content changes.
        ViewGroup content = (ViewGroup)this.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
    }

	@Override
	protected void onCreate(Bundle state)
	{
		AppLifecycle.initialize(this);

		// The theme must be set before super.onCreate so that it applies to the views created
		// afterwards.
		int id = getActivityThemeResId();
		if(id != 0)
			setTheme(id);

		super.onCreate(state);

		// A fresh start creates a queue for dialog ids 10000 to 10999. A recreated activity
		// restores the queue that onSaveInstanceState wrote.
		dialogState = (state == null)
				? new DialogQueue(10000, 10999)
				: DialogQueue.fromBundle(state);

		onBeforeContent();
		setContentView(getLayoutId());
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Ids that the queue knows become OK dialogs. Any other id goes to the superclass.
		DialogParams rec = dialogState.findById(id);

		return (rec != null)
				? DialogUtils.buildOkDialog(this, rec, dialogState)
				: super.onCreateDialog(id);
	}


	@Override
	protected void onDestroy()
	{
        ViewHelper.clearDrawableCallbacks(contentView);
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
                View view = getCurrentFocus();
				// The key is consumed only if FocusFinder moved the focus. Otherwise control drops
				// out of the switch to the default handling.
				if(FocusFinder.moveFocusByKeyCode(contentView, view, keyCode))
					return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		dialogState.saveToBundle(state);
	}

}
