/*
 * Detects horizontal swipes over a ListView's rows from the touch events passed to onTouch. A down
 * event records the start point, the row and a fresh velocity tracker, and enters MAYBE. A move
 * whose horizontal travel exceeds the touch slop switches to SCROLL, clears pressed highlights and
 * keeps parents from taking the gesture. finishSwipe must see the up event before onTouchEvent
 * does, because the up branch resets the state and releases the tracker that finishSwipe needs.
 */
package com.gmail.aosoan.ciisaa.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import app.helpers.ThemeUtil;

/**
 * スワイプ判定処理.
 */
class SwipeTracker {
    SwipeTracker(ListView listView) {
        this.listView = listView;

        Context context = listView.getContext();
        ViewConfiguration vc = ViewConfiguration.get(context);
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        touchSlop = vc.getScaledTouchSlop();
        maxVerticalOffset = ThemeUtil.dpToPixelsRounded(context, 50);
        minSwipeDistance = ThemeUtil.dpToPixelsRounded(context, 100);
    }

    private final ListView listView;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final int touchSlop;

    /**
     * These cap vertical drift and set the minimum horizontal travel that finishSwipe accepts as a
     * swipe.
     */
    private final int maxVerticalOffset;
    private final int minSwipeDistance;


    /** -1 - idle, 0 - maybe, 1 - scroll */
    private static final int IDLE = -1;
    private static final int MAYBE = 0;
    private static final int SCROLL = 1;

    /**
     * Starts at 0, which equals MAYBE, but no swipe can begin before a down event because the move
     * branch needs a velocity tracker.
     */
    private int swipeState;

    private int downX;
    private int downY;

    /**
     * Adapter position under the down point, or INVALID_POSITION when the list had no children.
     */
    private int downPosition;

    private VelocityTracker velocityTracker;

    private boolean startSwipe(int deltaX) {
        // A pointer has moved far enough horizontally to start swiping.

        boolean allowSwipe;

        // The test is strictly greater: with a slop of 16, a move of 16 px is not a swipe, while
        // 17 or -17 is.
        if (Math.abs(deltaX) > touchSlop) {
            allowSwipe = true;
        } else {
            allowSwipe = false;
        }

        // Check if a swipe has started.
        if (allowSwipe) {
            swipeState = SCROLL;

            final ListView v = listView;

            v.setPressed(false);
            // Adapter position minus first visible position gives the child index; getChildAt
            // returns null when that index is out of range, as after INVALID_POSITION.
            View motionView = v.getChildAt(downPosition - v.getFirstVisiblePosition());
            if (motionView != null) {
                motionView.setPressed(false);
            }

            // Stops the list's parents from intercepting the rest of this gesture.
            v.requestDisallowInterceptTouchEvent(true);
        }

        return allowSwipe;
    }

    /**
     * Maps a point to a list position.
     *
     * @param y y-coordinate of the point
     * @return position of the item which contains the specified point, or
     *         {@link ListView#INVALID_POSITION} if the list has no children
     */
    private int pointToPosition(int y) {
        final ListView v = listView;

        final int childCount = v.getChildCount();

        if (childCount > 0) {
            // The first child whose bottom is at or below y wins. With bottoms 100, 200 and 300
            // and first visible position 5, y 150 gives 6, and y 350 passes every child and gives
            // the last one, 7.
            for (int i = 0; i < childCount; i++) {
                final View child = v.getChildAt(i);
                if (child != null && y <= child.getBottom()) {
                    return v.getFirstVisiblePosition() + i;
                }
            }
            return v.getFirstVisiblePosition() + childCount - 1;
        }

        return ListView.INVALID_POSITION;
    }

    /**
     * スワイプ終了処理.
     *
     * @param ev 最後に受信したタッチイベント.
     * @return スワイプした距離または0.
     */
    int finishSwipe(MotionEvent ev)
    {
        int translationDelta = 0;

        if ((swipeState == SCROLL) && (ev.getAction() == MotionEvent.ACTION_UP))
        {
            swipeState = IDLE;

            if (velocityTracker != null)
            {
                // Velocity in pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();

                int deltaX = (int)ev.getX() - downX;
                int deltaY = (int)ev.getY() - downY;
                if ((Math.abs(deltaY) <= maxVerticalOffset) && (Math.abs(deltaX) >= minSwipeDistance)
                        && (Math.abs(velocityX) > minFlingVelocity))
                {
                    // The result is signed: positive for a swipe to the right, negative to the
                    // left. With maxVerticalOffset 50, minSwipeDistance 100 and enough speed, a
                    // down at (50, 200) and an up at (300, 220) give 250, while an up at (120,
                    // 220) travels only 70 and gives 0.
                    translationDelta = (int) ev.getX() - downX;
                }
            }
        }

        return translationDelta;
    }

    boolean onTouch(MotionEvent event) {
        boolean isTouch = onTouchEvent(event);

        return isTouch;
    }

    /** ListViewのタッチイベント処理. */
    boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int x = (int) ev.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                swipeState = MAYBE;

                {
                    // for calculating the velocity of the items' movements during swipe time.
                    if (null==velocityTracker) {
                        velocityTracker = VelocityTracker.obtain();
                    }

                    velocityTracker.clear();
                    velocityTracker.addMovement(ev);
                }

                downX = x;
                downY = (int) ev.getY();

                downPosition = pointToPosition(downY);

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);

                    if (swipeState == MAYBE) {
                        int x1 = (int) ev.getX();
                        int deltaX = x1 - downX;
                        // Only the move that starts the swipe returns true; later moves in SCROLL
                        // fall through to false.
                        if (startSwipe(deltaX)) {
                            // Swipe started, so prevent list scrolling
                            return true;
                        }
                    }
                }

                return false;
            }

            // A gesture has finished.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                swipeState = IDLE;

                {
                    // Get rid of the velocity tracker
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                }

                break;
            }
        }

        return false;
    }

}
