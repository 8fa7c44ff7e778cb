/*
 * Detects horizontal flicks on a text view. A GestureDetector feeds onFling into detectFlick,
 * which checks drift, distance and speed limits set in the constructor and then posts the
 * direction to the listener. Touches that are not an accepted flick fall through to normal
 * TextView handling.
 */
package com.gmail.aosoan.ciisaa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatTextView;

import app.helpers.ThemeUtil;

/** TextView with flick detection. */
public class FlickableTextView extends AppCompatTextView {

    /** Constructor used by the layout inflater. */
    public FlickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being clickable makes the view accept the down event, so the rest of the gesture reaches
        // the detector.
        setClickable(true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy){
				return handleFling(FlickableTextView.this, e1, e2, vx, vy);
			}
		});
        // At density 2, a flick may drift at most 100 px vertically and must travel at least 200
        // px horizontally.
        maxVerticalDrift = ThemeUtil.dpToPixelsRounded(context, 50);
        minHorizontalDistance = ThemeUtil.dpToPixelsRounded(context, 100);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    private final int minFlingVelocity;
    private final int maxVerticalDrift;
    private final int minHorizontalDistance;

    private ToggleListener flickListener;
    private final GestureDetector gestureDetector;

    static boolean handleFling(FlickableTextView flickableTextView, MotionEvent event1, MotionEvent event2, float velocityX, float velocityY){
        return flickableTextView.detectFlick(event1, event2, velocityX, velocityY);
    }

    private boolean detectFlick(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY){
        // Any one failing test rejects the fling as unhandled.
        if (Math.abs(event2.getY() - event1.getY()) > maxVerticalDrift ||
            Math.abs(event2.getX() - event1.getX()) < minHorizontalDistance ||
            Math.abs(velocityX) <= minFlingVelocity)
            return false;
        if (flickListener != null){
            // True for a left-to-right motion, e.g. from x=40 to x=300.
            final boolean showNext = event1.getX() < event2.getX();
            // Posting delivers the callback after the current touch event finishes.
            post(new Runnable(){
				@Override
				public void run(){
					getFlickListener(FlickableTextView.this).onToggle(showNext);
				}
			});
        }
        return true;
    }

    static ToggleListener getFlickListener(FlickableTextView flickableTextView){
        return flickableTextView.flickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // An accepted fling makes the detector return true, and that event is consumed here
        // instead of reaching TextView.
        if (gestureDetector.onTouchEvent(event)){
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnFlickListener(ToggleListener flickListener){
        this.flickListener = flickListener;
    }

}
