package com.gmail.aosoan.ciisaa.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.gmail.aosoan.colortheme.pref.AppPrefs;

import app.helpers.IntPoint;
import app.helpers.ViewHelper;

public class MyListView extends ListView {

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setOnScrollListener(new OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){
				handleScrollState(MyListView.this, scrollState);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
				handleScroll(MyListView.this, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
    }

    /**
     * Forwards scroll state changes, so edge flings can be counted as idle.
     */
    static void handleScrollState(MyListView listView, int scrollState){
        listView.updateScrollState(scrollState);
    }

    static void handleScroll(MyListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        listView.handleScrollEvent(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /** Callback interface used for notifying an application
		that the scroll is now idle. */
    public static interface ScrollStateIdleListener {
        /** Called when the current scroll has finished. */
        void onIdle();
    }

    private final SwipeTracker touchHelper = new SwipeTracker(this);
    private ScrollStateIdleListener scrollIdleListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private ToggleListener flickListener;

    private void notifyScrollIdle(){
        if(scrollIdleListener != null){
            scrollIdleListener.onIdle();
        }
    }

    private void handleScrollEvent(int firstVisibleItem, int visibleItemCount, int totalItemCount){
        // Any scroll callback that arrives while idle also notifies the idle listener, so it can
        // fire more than once.
        if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
            notifyScrollIdle();
        }
    }

    private void updateScrollState(int scrollState){
        // A drag that becomes a fling at the top or bottom edge is treated as idle at once.
        if(this.scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL &&
           scrollState == OnScrollListener.SCROLL_STATE_FLING &&
           (!canScrollUp() || !canScrollDown())){
            // Treat a fling as idle when the list is at its top or bottom edge.
            scrollState = OnScrollListener.SCROLL_STATE_IDLE;
        }
        // The listener fires only on a change from non-idle to idle.
        if(this.scrollState != OnScrollListener.SCROLL_STATE_IDLE &&
           scrollState == OnScrollListener.SCROLL_STATE_IDLE){
            notifyScrollIdle();
        }
        this.scrollState = scrollState;
    }

    private void scrollPage(boolean scrollUp){
        // One page is the inner height less the overlap, and the sign sets the direction.
        int pageScrollHeight =
            getHeight() - getPaddingTop() - getPaddingBottom() - getPageOverlap();
        boolean scrollAfterJump = false;
        if(scrollUp){
            // Scroll up one page.
            pageScrollHeight = -pageScrollHeight;
        }else{
            int bottomPosition = getBottomPosition();
            // Nudge the list by one pixel when the bottom child ends exactly at the bottom edge.
            if(bottomPosition == getCount() - 1 - 1){
                int topPaddingHeight = getBottom() - getTop() - getPaddingBottom();
                View child = getChildAt(getBottomChildIndex());
                if(child != null && topPaddingHeight == child.getTop() + child.getHeight()){
                    // The one pixel jump lets the smooth scroll start from a layout that is not
                    // exactly aligned.
                    setSelectionFromTop(bottomPosition, child.getTop() - 1);
                    scrollAfterJump = true;
                }
            }
        }
        if(!scrollAfterJump){
            smoothScrollBy(pageScrollHeight, 400);
        }else{
            final int scrollHeight = pageScrollHeight;
            // After a jump, the smooth scroll waits for the next frame so it starts from the new
            // layout.
            post(new Runnable(){
				@Override
				public void run(){
					smoothScrollBy(scrollHeight, 400);
				}
			});
        }
    }

    public boolean canScrollDown(){
        int bottomPos = getBottomPosition();
        if(bottomPos < 0){
            return false;
        }
        // An item beyond the last visible one proves the list can scroll down.
        if(bottomPos < getCount() - 1){
            // There is an item below the last visible
            // child, so it must be possible to scroll down.
            return true;
        }
        int bottom = getBottom() - getTop() - getPaddingBottom();
        View child = getChildAt(getChildCount() - 1);
        if(child == null){
            return false;
        }
        // The last element is at least partially hidden below the bottom edge.
        return child.getBottom() > bottom;
    }

    public boolean canScrollUp(){
        int topPos = getTopPosition();
        if(topPos < 0){
            return false;
        }
        // A first visible item after position 0 proves the list can scroll up.
        if(topPos > 0){
            return true;
        }
        int top = getPaddingTop();
        View child = getChildAt(0);
        if(child == null){
            return false;
        }
        return child.getTop() < top;
    }

    /**
     * Returns the view for the item at the specific adapter position.
     * @param pos the position of the item
     * @return the view for the item at a given position
     * or null if the item is currently not visible
     */
    public View getChildAtPosition(int pos){
        return getChildAt(pos - getFirstVisiblePosition());
    }

    public boolean isViewRectVisible(View view, Rect rect){
        final int top = view.getTop();
        // Check if the rectangle is above the pane boundary.
        if(top + rect.top < getPaddingTop()){
            return false;
        }
        // Check if the rectangle is below the pane boundary.
        if(top + rect.bottom > getHeight() - getPaddingBottom()){
            return false;
        }
        return true;
    }

    public int getBottomChildIndex(){
        // The bottom edge is the height less the bottom padding, and the last child starting above
        // it is returned.
        int paddingTop = getHeight() - getPaddingBottom();
        for(int i = getChildCount() - 1; i >= 0; i--){
            View child = getChildAt(i);
            if(child == null){
                continue;
            }
            int top = child.getTop();
            if(top < paddingTop){
                return i;
            }
        }
        // A value of -1 means no child starts above the bottom edge.
        return -1;
    }

    public int getBottomPosition(){
        int index = getBottomChildIndex();
        if(index >= 0){
            return getFirstVisiblePosition() + index;
        }
        return -1;
    }

    /**
     * Returns the number of pixels in the previous page that
     * should be visible in the next page (when paging down),
     * or that should not be covered up (when paging up).
     */
    protected int getPageOverlap(){
        return 0;
    }

    @Override
    public int getPositionForView(View view){
        View listItem = null;
        try{
            // Walks up the parents until the direct child of this list is reached, and returns -1
            // when the chain ends first.
            for(;;){
                View child = (View)view.getParent();
                if(child == null){
                    // No list item parent.
                    return -1;
                }
                if(child == this){
                    // This is the last iteration;
                    // view is now a list item.
                    listItem = view;
                    break;
                }
                view = child;
            }
        }catch(ClassCastException cce){
            // Unable to get parent view.
            return -1;
        }
        // Find the index of the child.
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++){
            if(getChildAt(i) == listItem){
                return getFirstVisiblePosition() + i;
            }
        }
        // No such child.
        return -1;
    }

    public int getTopChildIndex(){
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++){
            View child = getChildAt(i);
            if(child == null){
                continue;
            }
            int bottom = child.getBottom();
            // The first child whose bottom is below the list's top edge counts as the top child.
            if(bottom > 0){
                return i;
            }
        }
        return -1;
    }

    public IntPoint getTopPosOff(){
        int pos = 0;
        int top = 0;
        int index = getTopChildIndex();
        if(index >= 0){
            pos = getFirstVisiblePosition() + index;
            // Get the top offset of that child.
            View child = getChildAt(index);
            if(child != null){
                top = child.getTop();
            }
        }
        return new IntPoint(pos, top);
    }

    public int getTopPosition(){
        int firstPosition = getFirstVisiblePosition();
        if(firstPosition < 0){
            return -1;
        }
        int index = getTopChildIndex();
        if(index > 0){
            return firstPosition + index;
        }
        return firstPosition;
    }

    public boolean isPositionVisible(int index){
        if(index < 0){
            return false;
        }
        int firstVisiblePosition = getFirstVisiblePosition();
        View itemView = getChildAt(index - firstVisiblePosition);
        if(itemView == null){
            return false;
        }
        // Only an item that is fully inside the list counts as visible.
        if(itemView.getTop() < 0){
            // Item is partially above the top edge.
            return false;
        }
        int paneHeight = getBottom() - getTop();
        int itemBottom = itemView.getBottom();
        if(itemBottom > paneHeight){ // bottom edge
            // Item is partially below the bottom edge.
            return false;
        }
        return true;
    }

    public void scrollToBottom(){
        scrollToPositionFromBottom(-1);
    }

    public void scrollToPositionFromBottom(int dist){
        int lastPos = getCount() - 1;
        if(lastPos == -1){
            // Empty list.
        }else if(dist < 0){
            // Scroll to the last item.
            setSelection(lastPos);
        }else{
            int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // For example, dist 900 with 600 pixels of room gives 300, so the last item is set 300
            // pixels above the top.
            int allowedDist = dist - availableHeight;
            if(allowedDist <= 0){
                // The item is already visible if we scroll to
                // the list's bottom.
                setSelection(lastPos);
            }else{
                // Move the item just above the bottom edge of the list.
                setSelectionFromTop(lastPos, -allowedDist);
            }
        }
    }

    public void centerPosition(int index){
        if(index < 0){
            return;
        }
        setSelectionFromTop(index, getHeight() / 2);
    }

    public void centerPositionInRect(int index, Rect topRect){
        // Places the rectangle's vertical center at the middle of the list.
        int center = (topRect.top + topRect.bottom) / 2;
        int paneCenter = getHeight() / 2;
        setSelectionFromTop(index, paneCenter - center);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        if(super.onInterceptTouchEvent(event)){
            return true;
        }
        // The swipe tracker may take over the gesture when the list itself does not intercept it.
        if(touchHelper.onTouch(event)){
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        int flickDirection = touchHelper.finishSwipe(event);
        if(flickDirection != 0){
            // Prevent an item from being selected.
            event.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(event);
            if(flickListener != null){
                final boolean showNext = (flickDirection >= 0);
                post(new Runnable(){
					@Override
					public void run(){
						getFlickListener(MyListView.this).onToggle(showNext);
					}
				});
            }
            return true;
        }
        boolean result = super.onTouchEvent(event);
        // The tracker sees the event after the list has handled it.
        touchHelper.onTouchEvent(event);
        return result;
    }

    static ToggleListener getFlickListener(MyListView listView){
        return listView.flickListener;
    }

    public void pageDown(){
        if(!canScrollDown()){
            // There is no content scrolled below the bottom edge.
        }else if(AppPrefs.isConfirmDeleteEnabled()){
            scrollPage(false);
        }else{
            // Align the top position with the bottom edge.
            int index = getBottomChildIndex();
            int topPos = getFirstVisiblePosition() + index;
            View child = getChildAt(index);
            if(child == null){
                return;
            }
            // Make the current bottom child visible above the bottom edge.
            setSelectionFromTop(topPos, -(getHeight() - getPaddingBottom() - child.getTop()) + getPageOverlap());
        }
    }

    public void pageUp(){
        if(!canScrollUp()){
            // The list is already scrolled to the top position.
        }else if(AppPrefs.isConfirmDeleteEnabled()){
            scrollPage(true);
        }else{
            // Align the child at the top of the list with the bottom edge.
            int index = getTopChildIndex();
            int topPos = getFirstVisiblePosition() + index;
            View topChild = getChildAt(index);
            if(topChild == null){
                return;
            }
            // Offset the top element below the bottom edge.
            int offset = (getHeight() - getPaddingTop() - getPaddingBottom()) + topChild.getTop() - getPageOverlap();
            setSelectionFromTop(topPos, offset);
        }
    }

    public void setDividerColor(int color, int dividerHeight){
        setDividerDrawable(new ColorDrawable(color), dividerHeight);
    }

    public void setDividerDrawable(Drawable divider, int dividerHeight){
        setDivider(divider);
        setDividerHeight(dividerHeight);
    }

    public void setOnFlickListener(ToggleListener flickListener){
        this.flickListener = flickListener;
    }

    public void setOnScrollStateIdleListener(ScrollStateIdleListener scrollIdleListener){
        this.scrollIdleListener = scrollIdleListener;
    }

    @Override
    public void setSelection(int position){
        super.setSelection(position);
        // Make the scroll bars visible if they are enabled.
        if(!isFastScrollEnabled() && isScrollbarFadingEnabled()){
            ViewHelper.awakenScrollBars(this);
        }
    }

    @Override
    public void setSelectionFromTop(int position, int offset){
        super.setSelectionFromTop(position, offset);
        // Make the scroll bars visible.
        if(!isFastScrollEnabled() && isScrollbarFadingEnabled()){
            ViewHelper.awakenScrollBars(this);
        }
    }

}
