/*
 * Turns a long press into a stream of clicks. The long-click listener sets the repeating flag and
 * posts a runnable; each run performs one click and reposts itself after 150 ms. Lifting or
 * cancelling the touch clears the flag and removes the pending run.
 */
package com.gmail.aosoan.ciisaa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/** Button that repeats click events after a long press. */
public class AutoRepeatButton extends AppCompatButton {

    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(new OnLongClickListener(){
		    @Override
			public boolean onLongClick(View view){
				return handleLongClick(AutoRepeatButton.this, view);
			}
		});
    }

    private boolean repeating;

    static boolean handleLongClick(AutoRepeatButton autoRepeatButton, View view){
        return autoRepeatButton.startRepeating(view);
    }

    private final Runnable repeatRunnable = new Runnable(){
        @Override
        public void run(){
            runRepeatTick(AutoRepeatButton.this);
        }
    };

    static void runRepeatTick(AutoRepeatButton autoRepeatButton){
        autoRepeatButton.performRepeatClick();
    }

    private void performRepeatClick(){
        // If the flag was cleared between posts, the chain stops here.
        if (!repeating)
            return;
        performClick();
        postDelayed(repeatRunnable, 150);
    }

    private boolean startRepeating(View view){
        repeating = true;
        post(repeatRunnable);
        // Returning true consumes the long press, so the framework adds no normal click when the
        // finger lifts.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // The base result is ignored and true is returned, so this view consumes every touch event
        // it receives.
        super.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
            repeating = false;
            removeCallbacks(repeatRunnable);
        }
        return true;
    }

}
