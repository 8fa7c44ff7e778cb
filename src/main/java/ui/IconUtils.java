/*
 * Draws the vertical ellipsis glyph as a Drawable with a fixed intrinsic size, centred on its
 * bounds with a paint set up once in the constructor. setOffset, setAlpha and setColorFilter
 * change the position or paint, then invalidate so the host redraws. The ColorDialog only carries
 * the description returned by getDescription.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A drawable of a fixed size that draws the overflow glyph (a vertical ellipsis) from a typeface,
 * centred and moved by the offset.
 */
public class IconUtils extends Drawable {
    private static final String GLYPH = "\u22EE";

    private final int width;
    private final int height;
    private final ColorDialog description;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float offsetX;
    private float offsetY;

    /**
     * A null typeface keeps the paint's default; textSize is in pixels, as Paint takes it.
     */
    public IconUtils(int width, int height, Typeface typeface, ColorDialog description, int textSize, int color) {
        this.width = width;
        this.height = height;
        this.description = description;
        if (typeface != null)
            paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
        invalidateSelf();
    }

    public ColorDialog getDescription() {
        return description;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float x = b.exactCenterX() + offsetX;
        // ascent is negative and descent positive, so subtracting their half-sum moves the
        // baseline down to centre the glyph; e.g. ascent -30 and descent 10 put the baseline 10
        // below the centre.
        float y = b.exactCenterY() - (fm.ascent + fm.descent) / 2 + offsetY;
        canvas.drawText(GLYPH, x, y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because only the glyph's pixels are painted and the rest stays clear.
        return PixelFormat.TRANSLUCENT;
    }
}
