/*
 * Shows one still bitmap in the zoomable view, drawn into the scaled rectangle the base class
 * computes. The displayed bitmap and the reported original size are kept apart, so the base class
 * reads them through separate methods.
 */
package com.gmail.aosoan.ciisaa.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;

public class MyImageView extends ZoomImageView {
	private Bitmap bitmap;
	private Rect bitmapRect;
	private Point originalSize;

	public MyImageView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected boolean hasBitmap () {
		return (this.bitmap != null);
	}
	void reset () {
		if (this.bitmap != null) {
			// The view recycles the bitmap it was given, so the caller must not use it after
			// reset.
			this.bitmap.recycle();
			this.bitmap = null;
		}
		// originalSize is left set, so the original-size getters still report the old image until
		// the next setBitmap.
		this.bitmapRect = null;
		this.scale = 1F;
		this.prevScaledRect = null;
		this.pendingCenter = null;
		this.visibleWidth = 0;
		this.visibleHeight = 0;
		invalidate();
	}
	void setBitmap (Bitmap bmp, Point originalSize, float scale, Point pendingCenter) {
		this.bitmap = bmp;
		this.bitmapRect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
		this.originalSize = originalSize;
		this.scale = scale;

		this.prevScaledRect = null;
		if (pendingCenter != null) {
			this.pendingCenter = pendingCenter;
		}
		else {
			// The default center comes from originalSize, not the bitmap: an original of 2000 by
			// 1000 gives (1000, 500). originalSize must be non-null when no center is passed.
			this.pendingCenter = new Point(originalSize.x / 2, originalSize.y / 2);
		}
		invalidate();
	}
	@Override
	protected int getBitmapHeight () {
		return ((bitmap == null) ? 0 : bitmap.getHeight());
	}
	@Override
	protected int getBitmapWidth () {
		return ((bitmap == null) ? 0 : bitmap.getWidth());
	}
	@Override
	protected int getOriginalBitmapHeight () {
		return ((originalSize == null) ? 0 : originalSize.y);
	}
	@Override
	protected int getOriginalBitmapWidth () {
		return ((originalSize == null) ? 0 : originalSize.x);
	}
	@Override
	protected void onDraw (Canvas canvas) {
		canvas.drawPaint(paint);
		if (bitmap == null) return;
		Rect scaledRect = getScaledRect();
		canvas.drawBitmap(bitmap, bitmapRect, scaledRect, null);
	}
}
