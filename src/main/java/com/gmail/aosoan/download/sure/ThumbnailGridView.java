/*
 * Grid of thumbnail ImageViews for one ResView. setImages loads every URL through ImageCache and
 * adds one pooled ImageView per result, hiding those whose status is 0 or 1. Child index therefore
 * always matches the index into imageUrls, and clicks and context menus rely on that match.
 * onMeasure sizes the grid from the count of visible children, and onLayout places them left to
 * right, wrapping to new rows. setThumbnailImageViewPool must be called before setImages.
 */
package com.gmail.aosoan.download.sure;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import app.helpers.ThemeUtil;
import app.transfer.ImageCache;

public class ThumbnailGridView extends ViewGroup {
    interface ThumbnailClickListener {
        void onThumbnailClick(ThumbnailGridView view, int thumbnailIndex);
    }

    private ArrayList<String> imageUrls;
    private int cellSize;
    /**
     * Static, so the 4 dp spacing is computed from the first instance's context and shared by
     * every grid.
     */
    private static int spacingPx = -1;

    private List<ImageCache.LoadResult> thumbnails;
    private ThumbnailClickListener thumbnailClickListener;
    private ResView ownerResView;
    private ImagePool imageViewPool;
    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ThumbnailGridView.this.onThumbnailClicked(v);
        }
    };

    public ThumbnailGridView(Context context,
                             AttributeSet attrs) {
        super(context, attrs);
        if (spacingPx < 0)
            spacingPx = ThemeUtil.dpToPixelsRounded(context, 4);
    }

    static class ThumbnailContextInfo implements ContextMenu.ContextMenuInfo {
        final ResView owner;
        final String url;

        ThumbnailContextInfo(ResView owner, String url) {
            this.owner = owner;
            this.url = url;
        }
    }

    /**
     * Walks backwards so that removeViewAt does not shift the indices still to be visited. Views
     * go back to the pool when one is set.
     */
    private void clearViews() {
        if (imageViewPool == null) {
            removeAllViews();
            return;
        }
        for (int i = getChildCount() - 1; i >= 0; --i) {
            ImageView v = (ImageView) getChildAt(i);
            removeViewAt(i);
            if (v != null)
                imageViewPool.recycle(v);
        }
    }

    /**
     * Requires a pool; unlike clearViews, there is no fallback here.
     */
    private ImageView obtainImageView() {
        return imageViewPool.obtain();
    }

    private void onThumbnailClicked(View v) {
        if (thumbnailClickListener == null)
            return;

        // The child index equals the thumbnail's index in imageUrls.
        int index = indexOfChild(v);
        thumbnailClickListener.onThumbnailClick(this, index);
    }

    void clear() {
        clearViews();
        imageUrls = null;
        thumbnails = null;
    }

    void setImages(ArrayList<String> imageUrls, int cellSize) {
        this.imageUrls = imageUrls;
        this.cellSize = cellSize;

        clearViews();
        if (imageUrls == null || imageUrls.isEmpty())
            return;

        ImageCache c = ImageCache.getInstance();
        this.thumbnails = c.loadAll(imageUrls);
        List<ImageCache.LoadResult> thumbnails = this.thumbnails;
        for (int i = 0, count = thumbnails.size(); i < count; ++i) {
            ImageCache.LoadResult result = thumbnails.get(i);
            ImageView iv = obtainImageView();
            switch (result.status) {
            case 0:
            case 1:
                iv.setVisibility(View.GONE);
                break;
            default:
                iv.setVisibility(View.VISIBLE);
                iv.setOnClickListener(itemClickListener);
                iv.setLongClickable(true);
                iv.setImageBitmap(result.bitmap);
                break;
            }
            // Hidden views are still added, so child indices stay aligned with imageUrls and
            // thumbnails.
            addView(iv);
        }
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        String url = null;
        for (int i = 0, max = getChildCount(); i < max; ++i) {
            View v = getChildAt(i);
            if (v != null && v.isPressed()) {
                // Gets the URL of the first pressed child. It stays null when no child is pressed.
                url = imageUrls.get(i);
                break;
            }
        }
        return new ThumbnailContextInfo(ownerResView, url);
    }

    ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int maxX = width - getPaddingRight();
        int halfSpacing = spacingPx / 2;
        int itemLeftPadding = halfSpacing;
        int itemTopPadding = halfSpacing;
        int itemRightPadding = spacingPx - itemLeftPadding;
        // Odd spacing puts the extra pixel on the right and bottom. For example, spacing 5 gives 2
        // on the left and 3 on the right.
        int itemBottomPadding = spacingPx - itemTopPadding;
        int itemWidth = ((cellSize
                + itemLeftPadding)
                + itemRightPadding);
        int itemHeight = ((cellSize
                + itemTopPadding)
                + itemBottomPadding);
        int curX = getPaddingLeft();
        int curLeft = curX;
        int baseTop = getPaddingTop();
        int curTop = baseTop;
        for (int i = 0, max = getChildCount(); i < max; ++i) {
            View v = getChildAt(i);
            if (v == null)
                continue;
            if (v.getVisibility() == View.GONE)
                continue;

            int nextX = curX + itemWidth;
            int childLeft, childRight, childTop;
            // A cell stays on the current row if it fits, or if it is the first in that row, so a
            // cell wider than the grid is still placed. For example, with width 300, cellSize 96
            // and spacing 8, cells cover 0–104 and 104–208, and the third wraps because 312 > 300.
            if (nextX <= maxX || curLeft == curX) {
                childLeft = curX;
                childRight = nextX;
                curX = childRight;
                childTop = curTop;
            }
            else {
                childLeft = curLeft;
                childRight = childLeft + itemWidth;
                curX = childRight;
                curTop += itemHeight;
                childTop = curTop;
            }

            v.setPadding(itemLeftPadding, itemTopPadding, itemRightPadding,
                    itemBottomPadding);
            v.layout(childLeft, childTop, childRight, childTop + itemHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // With no width given, the parent's current width is used instead.
        if (widthMode == MeasureSpec.UNSPECIFIED)
            width = ((ViewGroup) getParent()).getWidth();

        int visibleChildCount = 0;
        for (int i = 0, max = getChildCount(); i < max; ++i) {
            View v = getChildAt(i);
            if (v != null && v.getVisibility() == View.VISIBLE)
                ++visibleChildCount;
        }

        int usableWidth = width
                - getPaddingLeft()
                - getPaddingRight();
        int dx = cellSize + spacingPx;
        // At least one column is always used, even when one cell is wider than the usable width.
        int columnCount = usableWidth / dx;
        if (columnCount == 0)
            columnCount = 1;

        // The row count is rounded up. For example, 5 visible cells in 2 columns gives 3 rows, so
        // the height is 3 × (cellSize + spacing) plus padding.
        int rowCount = (visibleChildCount + columnCount - 1) / columnCount;
        int height = dx * rowCount
                + getPaddingTop()
                + getPaddingBottom();

        setMeasuredDimension(width, height);
    }

    void setOwnerResView(ResView ownerResView) {
        this.ownerResView = ownerResView;
    }

    void setThumbnailClickListener(ThumbnailClickListener thumbnailClickListener) {
        this.thumbnailClickListener = thumbnailClickListener;
    }

    void setThumbnailImageViewPool(ImagePool imageViewPool) {
        this.imageViewPool = imageViewPool;
    }
}
