/*
 * Plays an animated GIF inside the zoomable view. setDecoder shows the first frame and stores the
 * zoom and center, start and stop toggle playback, and onDraw advances frames: each draw after the
 * current frame's delay has passed moves to the next frame, preloads the one after it and
 * schedules the next redraw.
 */
package com.gmail.aosoan.ciisaa.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;

public class GifView extends ZoomImageView {
	private GifDecoder gifDecoder;
	private int frameIndex;
	private long lastFrameTime;
	private boolean playing;
	private Bitmap frame;
	/**
	 * Source rectangle sized from the first frame and used for every frame drawn.
	 */
	private Rect frameRect;

	public GifView (Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	private void drawFrame (Canvas canvas, GifDecoder.GifFrame frame) {
		Bitmap bitmap = frame.getBitmap();
		if (bitmap == null) return;
		canvas.drawBitmap(bitmap, frameRect, getScaledRect(), null);
	}

	@Override
	protected boolean hasBitmap () {
		return (frame != null);
	}
	void reset () {
		if (gifDecoder != null) {
			gifDecoder.clear();
			gifDecoder = null;
		}
		frame = null;
		frameRect = null;
		scale = 1F;
		prevScaledRect = null;
		pendingCenter = null;
		visibleWidth = 0;
		visibleHeight = 0;
		playing = false;
		frameIndex = 0;
		lastFrameTime = 0;
	}

	@Override
	protected int getBitmapHeight () {
		return ((frame == null) ? 0 : frame.getHeight());
	}
	@Override
	protected int getBitmapWidth () {
		return ((frame == null) ? 0 : frame.getWidth());
	}
	@Override
	protected int getOriginalBitmapHeight () {
		return getBitmapHeight();
	}
	@Override
	protected int getOriginalBitmapWidth () {
		return getBitmapWidth();
	}
	/**
	 * Needs setDecoder first, since the playing branch of onDraw reads the decoder without a null
	 * check.
	 */
	void start () {
		if (playing) return;

		playing = true;
		frameIndex = 0;
		lastFrameTime = 0;

		invalidate();
	}
	void setDecoder (GifDecoder decoder, float scale, Point pendingCenter) {
		this.gifDecoder = decoder;
		this.frame = decoder.getFrame(0).getBitmap();
		this.frameRect = new Rect(0, 0, this.frame.getWidth(), this.frame.getHeight());
		this.scale = scale;

		this.prevScaledRect = null;
		if (pendingCenter != null) {
			this.pendingCenter = pendingCenter;
		}
		else {
			// 先頭フレームの中央に設定
			this.pendingCenter = new Point(frame.getWidth() / 2, frame.getHeight() / 2);
		}

		this.playing = false;

		invalidate();
	}
	void stop () {
		if (!playing) return;

		playing = false;
		frameIndex = 0;
		lastFrameTime = 0;

		invalidate();
	}
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);

		GifDecoder decoder = gifDecoder;
		if (!playing) {
			canvas.drawPaint(paint);
			if (decoder != null) {
				drawFrame(canvas, decoder.getFrame(frameIndex));
			}
			return;
		}

		GifDecoder.GifFrame frame = decoder.getFrame(frameIndex);
		// A delay of zero or less is treated as 100 ms.
		int delay = ((frame.delay <= 0) ? 100 : frame.delay);

		long nowTime = SystemClock.uptimeMillis();
		if (nowTime - lastFrameTime < delay) {
			drawFrame(canvas, frame);
			return;
		}

		// The index wraps to 0 after the last frame. Because start resets lastFrameTime to 0, the
		// first draw after it compares against the full uptime and normally advances at once.
		if (++frameIndex >= decoder.getFrameCount()) frameIndex = 0;
		frame = decoder.getFrame(frameIndex);
		drawFrame(canvas, frame);

		lastFrameTime = nowTime;
		frame.release();
		delay = (frame.delay <= 0) ? 100 : frame.delay;

		// 次のフレームのデコードを行う
		int next = frameIndex + 1;
		GifDecoder.GifFrame nextFrame = decoder.getFrame(next >= decoder.getFrameCount() ? 0 : next);
		long start = SystemClock.uptimeMillis();
		nextFrame.load();
		// The wait is the new frame's delay minus the time spent loading the next one, clamped at
		// zero: an 80 ms delay with a 30 ms load posts the redraw after 50 ms.
		int sleep = delay - (int)(SystemClock.uptimeMillis() - start);
		postInvalidateDelayed((sleep >= 0) ? sleep : 0);
	}
}
