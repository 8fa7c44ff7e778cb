/*
 * Draws a padded spinner drawable over a fixed background while progress is on, and sizes itself
 * from the background's intrinsic size. startProgress and stopProgress toggle the inProgress flag
 * and the enabled state. Starting the spinner's animation is deferred through animationPending to
 * the next draw, and setVisibility stops or requests the animation as the view hides or shows.
 * Both paths cast the spinner to Animatable, so the spinner must be Animatable.
 */
package com.gmail.aosoan.ciisaa.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.base.DrawableIds;

public class ProgressButton extends View {

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
		setClickable(true);
        setFocusable(true);
        Resources resources = getResources();
        Drawable background = resources.getDrawable(DrawableIds.progressBackground);
        // The background's intrinsic size is the content size that onMeasure requests.
        intrinsicWidth = background.getIntrinsicWidth();
        intrinsicHeight = background.getIntrinsicHeight();
        setBackgroundDrawable(background);
        spinner = resources.getDrawable(DrawableIds.progressSpinner);
        // With this view as callback, the spinner's invalidations redraw this view, because
        // verifyDrawable accepts them.
        spinner.setCallback(this);
        setEnabled(false);
    }

    private final Drawable spinner;
    private final int intrinsicWidth;
    private final int intrinsicHeight;

    private boolean animationPending;
    boolean inProgress;

    private void startAnimation(){
        // While the view is hidden no animation is requested; setVisibility requests it again once
        // the view is visible.
        if(getVisibility() != View.VISIBLE){
            return;
        }
        animationPending = true;
        invalidate();
    }

    private void stopAnimation(){
        Animatable animatable = (Animatable)spinner;
        animatable.stop();
        animationPending = false;
    }

    public boolean isInProgress(){
        return inProgress;
    }

    public void startProgress(){
        if(inProgress){
            return;
        }
        setEnabled(true);
        // inProgress is set after this call, but invalidate only schedules a draw, and that draw
        // sees the flag as true.
        startAnimation();
        inProgress = true;
    }

    public void stopProgress(){
        if(!inProgress){
            return;
        }
        inProgress = false;
        stopAnimation();
        setEnabled(false);
    }

    @Override
    protected void drawableStateChanged(){
        super.drawableStateChanged();
        // Forward the view's state to the spinner drawable.
        if(spinner.isStateful()){
            int[] drawableState = getDrawableState();
            spinner.setState(drawableState);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if(inProgress){
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop()); // translation matrix
            spinner.draw(canvas);
            canvas.restore();
            // Starting the animation on a draw ties it to a frame where the spinner is on screen.
            // Clearing the flag keeps later draws from restarting it.
            if(animationPending){
                Animatable animatable = (Animatable)spinner;
                animatable.start();
                animationPending = false;
            }
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int width = intrinsicWidth;
        int height = intrinsicHeight;
        // Example: an intrinsic 48 px with 8 px padding on each side asks for 64 px; resolveSize
        // turns that into 40 px under an AT_MOST of 40.
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight){
        // The spinner fills the area inside the padding, and onDraw shifts it by the padding.
        spinner.setBounds(0, 0, width - getPaddingLeft() - getPaddingRight(),
                height - getPaddingTop() - getPaddingBottom());
    }

    @Override
    public void setVisibility(int visibility){
        if(getVisibility() == visibility){
            return;
        }
        super.setVisibility(visibility);
        // INVISIBLE neither stops nor starts the animation; only GONE and VISIBLE do.
        if(visibility == View.GONE){
            stopAnimation();
        }else if(visibility == View.VISIBLE){
            startAnimation();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who){
        if(who == spinner){
            return true;
        }
        return super.verifyDrawable(who);
    }

}
