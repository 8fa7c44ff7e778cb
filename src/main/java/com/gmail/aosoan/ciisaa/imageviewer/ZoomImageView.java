/*
 * Abstract view that fits a bitmap to its bounds, lets the user zoom it from 1x to 8x and scroll
 * it, with subclasses supplying the bitmap sizes. getScale1Dim gives the fitted size and
 * getScaledRect multiplies it by scale, caches the result in prevScaledRect, centres it when it is
 * smaller than the view and updates visibleWidth and visibleHeight. The scroll-range overrides,
 * onScroll2, setScaleAt and getCenterPoint all read that cached rectangle. setScaleAt clears the
 * cache before it measures the new size. computeScroll moves the view to centre on pendingCenter
 * when that point is set.
 */
package com.gmail.aosoan.ciisaa.imageviewer;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.gmail.aosoan.util.AoLog;

abstract class ZoomImageView extends View {
    /**
     * Passes double taps and drags to onDoubleTap2 and onScroll2, so subclasses can override those
     * two methods.
     */
    private GestureDetector gestureDetector;

    /**
     * Set up in initialize with CLEAR transfer mode, so anything drawn with it erases pixels
     * rather than painting them.
     */
    protected Paint paint;
    /**
     * Smallest per-event drag distance, in pixels, that onScroll2 acts on; it equals 2dp, so at
     * density 3 it is 6px.
     */
    protected float scrollThreshold;
    protected float scale = 1;
    /**
     * Cache of the scaled image bounds in view coordinates; null means getScaledRect must
     * recompute it, and recomputing also refreshes visibleWidth and visibleHeight.
     */
    protected Rect prevScaledRect;
    /**
     * Point computeScroll centres on, in original-bitmap pixels, then clears; it is ignored while
     * scale is 1 or lower.
     */
    protected Point pendingCenter;
    /**
     * Content area size after padding and any non-fading scrollbars, valid only after
     * getScaledRect has run.
     */
    protected int visibleWidth;
    protected int visibleHeight;

    interface OnScaleChangedListener {
        void onScaleChanged();
    }

    protected OnScaleChangedListener scaleListener;

    ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {

        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        scrollThreshold = context.getResources().getDisplayMetrics().density * 2;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return onDoubleTap2(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return onScroll2(e1, e2, distanceX, distanceY);
            }
        });
    }

    /**
     * Doubles the zoom about the tapped point; at 8x the clamp in setScaleAt keeps the scale
     * equal, so nothing changes.
     */
    protected boolean onDoubleTap2(MotionEvent e) {
        int x = Math.round(e.getX());
        int y = Math.round(e.getY());
        Point p = new Point(x, y);
        setScaleAt((float)(scale * 2.0), p);
        return true;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return visibleWidth;
    }

    @Override
    public void computeScroll(){
        // With no bitmap the scroll position is reset and any pending centre is kept for later.
        if (!hasBitmap()) {
            scrollTo(0, 0);
            return;
        }

        if (pendingCenter == null) {
            return;
        }

        if (scale <= 1) {
            scrollTo(0, 0);
            pendingCenter = null;
            return;
        }

        // 必ずgetScaledRect()で幅を取得する。
        Rect sr = getScaledRect();
        int scaledWidth = sr.width();
        int scaledHeight = sr.height();

        int originalWidth = getOriginalBitmapWidth();
        int originalHeight = getOriginalBitmapHeight();
        // Maps the pending point from original-bitmap pixels to scaled view pixels; with original
        // width 1000, scaled width 2000 and left 0, x=300 becomes 600.
        int x = Math.round((float)(pendingCenter.x * scaledWidth) / (float)originalWidth) + sr.left;
        int y = Math.round((float)(pendingCenter.y * scaledHeight) / (float)originalHeight) + sr.top;
        int scrollToX = 0;
        if (scaledWidth > visibleWidth) {
            // Puts that point in the middle of the view and clamps it to
            // 0..scaledWidth-visibleWidth; with x=600 and visibleWidth 800 this gives 200.
            scrollToX = x - visibleWidth / 2;
            if (scrollToX < 0) {
                scrollToX = 0;
            }
            else {
                int max = scaledWidth - visibleWidth;
                if (scrollToX > max) {
                    scrollToX = max;
                }
            }
        }

        int scrollToY = 0;
        if (scaledHeight > visibleHeight) {
            scrollToY = y - visibleHeight / 2;
            if (scrollToY < 0) {
                scrollToY = 0;
            }
            else {
                int max = scaledHeight - visibleHeight;
                if (scrollToY > max) {
                    scrollToY = max;
                }
            }
        }

        scrollTo(scrollToX, scrollToY);
        pendingCenter = null;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return visibleHeight;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        if (!hasBitmap()) {
            return 0;
        }
        return getScaledRect().width();
    }

    @Override
    protected int computeVerticalScrollRange() {
        if (!hasBitmap()) {
            return 0;
        }
        return getScaledRect().height();
    }

    /**
     * distanceX and distanceY follow GestureDetector's convention (last position minus current
     * position), so a positive value scrolls the content toward larger scroll offsets.
     */
    protected boolean onScroll2(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Cancels any pending long press, so a drag is never also taken as a long press.
        cancelLongPress();

        if (!hasBitmap()) {
            return true;
        }

        int x = 0;
        int maxV = computeHorizontalScrollRange();
        int size = computeHorizontalScrollExtent();
        // Scrolls only when the content is wider than the view, and only for moves past
        // scrollThreshold, which filters out jitter.
        if (maxV > size) {
            int currentV = getScrollX();
            if (distanceX < -scrollThreshold) {
                if (currentV > 0) {
                    x = Math.round(distanceX);
                    if (currentV + x < 0) {
                        x = -currentV;
                    }
                }
            }
            else if (distanceX > scrollThreshold) {
                // maxV becomes the largest valid scroll offset; with range 2000, extent 800 and
                // scrollX 1150, a distance of 100 is cut to 50.
                maxV -= size;
                if (currentV < maxV) {
                    x = Math.round(distanceX);
                    if (currentV + x > maxV) {
                        x = maxV - currentV;
                    }
                }
            }
        }
        int y = 0;
        maxV = computeVerticalScrollRange();
        size = computeVerticalScrollExtent();
        if (maxV > size) {
            int currentV = getScrollY();
            if (distanceY < -scrollThreshold) {
                if (currentV > 0) {
                    y = Math.round(distanceY);
                    if (currentV + y < 0) {
                        y = -currentV;
                    }
                }
            }
            else if (distanceY > scrollThreshold) {
                maxV -= size;
                if (currentV < maxV) {
                    y = Math.round(distanceY);
                    if (currentV + y > maxV) {
                        y = maxV - currentV;
                    }
                }
            }
        }
        if (x != 0 || y != 0) {
            scrollBy(x, y);
        }
        return true;
    }

    /**
     * Changes the zoom while keeping the image point under zoomCenterPos (view coordinates, or the
     * view centre when null) fixed on screen when possible.
     */
    void setScaleAt(float zoomScale, Point zoomCenterPos) {

        if (!hasBitmap()) {
            return;
        }

        // Clamps the scale to 1..8; asking for the current scale does nothing and does not notify
        // the listener.
        if (zoomScale < 1) {
            zoomScale = 1;
        }
        else if (zoomScale > 8) {
            zoomScale = 8;
        }

        if (zoomScale == scale) {
            return;
        }

        float previousScale = scale;

        scale = zoomScale;

        // Before the first layout there is no cached rectangle, so only the scale is stored, with
        // no scroll sync and no listener call.
        if (prevScaledRect == null) {
            AoLog.logDebug("prevScaledRect == null");
            return;
        }

        // pw and ph hold the visible size from before the change, because getScaledRect below may
        // shrink visibleWidth and visibleHeight for newly shown scrollbars.
        int pw = visibleWidth;
        int ph = visibleHeight;

        // 変更前のサイズを保存
        Rect src = prevScaledRect;
        prevScaledRect = null;

        // 変更後のサイズを取得
        Rect dst = getScaledRect();

        int scaleToX;
        int scaleToY;

        if (zoomCenterPos == null) {
            scaleToX = pw / 2;
            scaleToY = ph / 2;
        }
        else {
            scaleToX = zoomCenterPos.x;
            scaleToY = zoomCenterPos.y;
        }
        int newW = dst.width();
        int oldW = src.width();

        int syncX;

        // Before the zoom the image fitted the width and was centred, so the offset is measured
        // from src.left; with left 100, tap 300, scale 1 to 2, (300-100)*2-300 gives scrollX 100.
        if (oldW <= pw) {
            // 変更前に幅スクロールバーが表示されていなかった場合
            if (newW > visibleWidth) {
                // 変更で幅スクロールバーが表示された場合
                syncX = Math.round(zoomScaleX(scaleToX, src.left, zoomScale, previousScale)) - scaleToX;
                syncX = Math.max(0, Math.min(syncX, newW - visibleWidth));
            }
            else {
                // 変更後も幅スクロールバーが表示されない場合は何もしない
                syncX = 0;
            }
        }
        else if (newW > visibleWidth) {
            // 変更前から幅スクロールバーが表示されていた場合
            syncX = Math.round(zoomScaleX(scaleToX + getScrollX(), 0, zoomScale, previousScale)) - scaleToX;
            if (syncX < 0) {
                syncX = 0;
            }
            else {
                int maxValue = newW - visibleWidth;
                if (syncX > maxValue) {
                    syncX = maxValue;
                }
            }
        }
        else {
            // 変更前から幅スクロールバーが表示されていたが、変更後は表示されなくなった場合は何もしない。
            syncX = 0;
        }

        int oldH = src.height();

        int syncY = 0;
        int newH = dst.height();
        if (oldH <= ph) {
            if (newH > visibleHeight) {
                syncY = Math.round(zoomScaleX(scaleToY, src.top, zoomScale, previousScale)) - scaleToY;
                syncY = Math.max(0, Math.min(syncY, newH - visibleHeight));
            }
        }
        else if (newH > visibleHeight) {
            syncY = Math.round(zoomScaleX(scaleToY + getScrollY(), 0, zoomScale, previousScale)) - scaleToY;
            if (syncY < 0) {
                syncY = 0;
            }
            else {
                int max = newH - visibleHeight;
                if (syncY > max) {
                    syncY = max;
                }
            }
        }

        // スクロールバーの移動を同期する。
        if (syncX != getScrollX() || syncY != getScrollY()) {
            scrollTo(syncX, syncY);
        }
        else {
            // スクロールしない場合でも画像のサイズは変更する。
            invalidate();
        }

        if (scaleListener != null) {
            scaleListener.onScaleChanged();
        }
    }

    /**
     * Scales the distance from leftX by scaleAfter/scaleBefore; it is used for both axes.
     */
    static float zoomScaleX(int x, int leftX, float scaleAfter, float scaleBefore) {
        return (float)(x - leftX) * scaleAfter / scaleBefore;
    }

    /**
     * Returns the point at the middle of the view in bitmap pixels (getBitmapWidth/Height units),
     * or null when there is no bitmap, so it can be kept across a zoom or a rebuild.
     */
    Point getCenterPoint() {

        // scaledRectを使うことで、余白による影響をなくす。
        Rect sr = getScaledRect();
        if (sr == null) {
            return null;
        }
        Point p = new Point();
        int currentW = sr.width();
        // When the image fits the view, the image's own centre is used, so the centring margin and
        // a stale scroll do not shift the point.
        if (currentW <= visibleWidth) {
            // 余白によってスクロール位置が無効にならないようにする。
            p.x = currentW / 2;
        }
        else {
            p.x = getScrollX() + visibleWidth / 2;
        }
        int currentH = sr.height();
        if (currentH <= visibleHeight) {
            p.y = currentH / 2;
        }
        else {
            p.y = getScrollY() + visibleHeight / 2;
        }

        int bw = getBitmapWidth();
        int bh = getBitmapHeight();
        // Converts scaled pixels to bitmap pixels; with currentW 2000, scrollX 600, visibleWidth
        // 800 and bitmap width 1000, p.x is 1000, which becomes 500.
        p.x = Math.round((float)(p.x * bw) / (float)currentW);
        p.y = Math.round((float)(p.y * bh) / (float)currentH);
        return p;
    }

    /**
     * Returns the cached rectangle if there is one; otherwise it rebuilds it and the visible area,
     * or returns null when there is no bitmap.
     */
    protected Rect getScaledRect() {

        Rect r = prevScaledRect;
        if (r != null) {
            return r;
        }

        // 1倍のサイズを取得
        PointF singleSize = getScale1Dim();
        if (singleSize == null) {
            return null;
        }

        int w = Math.round(singleSize.x * scale);
        int h = Math.round(singleSize.y * scale);

        prevScaledRect = new Rect(0, 0, w, h);
        visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // スクロールバーが表示されている時、スクロールすべき領域も変化する。
        if (!isScrollbarFadingEnabled()) {
            boolean horizontal = false;
            boolean vertical = false;
            if (w > visibleWidth) {
                visibleHeight -= getHorizontalScrollbarHeight();
                horizontal = true;
            }
            if (h > visibleHeight) {
                visibleWidth -= getVerticalScrollbarWidth();
                vertical = true;
            }
            if (horizontal && !vertical) {
                // 横スクロールバーが表示されたため、再計算
                if (h > visibleHeight) {
                    visibleWidth -= getVerticalScrollbarWidth();
                }
            }
            else if (vertical && !horizontal) {
                // 縦スクロールバーが表示されたため、再計算
                if (w > visibleWidth) {
                    visibleHeight -= getHorizontalScrollbarHeight();
                }
            }
        }

        // Centres a narrower image; with visibleWidth 800 and w 600, the rectangle moves 100 to
        // the right.
        if (w <= visibleWidth) {
            // 画像が表示領域の幅に収まっている場合
            // 余白
            int sx = (visibleWidth - w) / 2;
            prevScaledRect.offset(sx, 0);
        }

        if (h <= visibleHeight) {
            // 画像が表示領域の高さに収まっている場合
            // 余白
            int sy = (visibleHeight - h) / 2;
            prevScaledRect.offset(0, sy);
        }
        return prevScaledRect;
    }

    /**
     * Gives the size at scale 1: the bitmap shrunk to fit the whole view (padding not removed), or
     * its own size if it already fits; it is never enlarged.
     */
    protected PointF getScale1Dim() {
        if (!hasBitmap()) {
            return null;
        }

        // 表示領域の幅、高さを取得
        int vw = getWidth();
        int vh = getHeight();

        int bw = getBitmapWidth();
        int bh = getBitmapHeight();

        PointF r = new PointF(bw, bh);

        float ratioVW = bw / (float)vw;
        float ratioVH = bh / (float)vh;
        // Shrinks along the axis that overflows more; a 2000x1000 bitmap in a 1000x1000 view has
        // ratios 2 and 1 and becomes 1000x500.
        if (ratioVW > ratioVH) {
            // 'bw'-'vw'でずれが大きい場合
            if (ratioVW > 1) {
                // 画像の幅が表示幅より大きい場合
                // 画像の幅が表示幅と等しくなるように縮小する。
                r.x = vw;
                r.y = bh * vw / (float)bw;
            }
        }
        else {
            if (ratioVH > 1) {
                r.x = bw * vh / (float)bh;
                r.y = vh;
            }
        }
        return r;
    }

    /**
     * Bitmap dimensions used for fitting and for getCenterPoint; the original dimensions are used
     * only by computeScroll to read pendingCenter.
     */
    abstract protected int getBitmapHeight();
    abstract protected int getBitmapWidth();
    abstract protected int getOriginalBitmapHeight();
    abstract protected int getOriginalBitmapWidth();
    abstract protected boolean hasBitmap();

    float getScale() {
        return scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector handles the gesture first; events it does not consume fall through to the
        // default View handling.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    void setOnScaleChangedListener(OnScaleChangedListener l) {
        scaleListener = l;
    }

    void setScale(float scale) {
        setScaleAt(scale, null);
    }
}
