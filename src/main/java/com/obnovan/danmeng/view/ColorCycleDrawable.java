/*
 * Draws one color that fades linearly through a list of colors, one step per period, timed from
 * construction plus an offset. Each draw works out the color again from the uptime clock and sizes
 * the target rect to the canvas, keeping the bitmap's aspect ratio when there is a bitmap. It then
 * paints in one of three modes: the bitmap alone, the color over the bitmap's pixels, or the color
 * masked by the bitmap. Until a positive period and at least one color are set, the color stays 0,
 * which is fully transparent.
 */
package com.obnovan.danmeng.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class ColorCycleDrawable extends Drawable {

    /**
     * Colors are cycled in list order and wrap around; once the list is filled, setColors never
     * empties it, because empty input is ignored.
     */
    private List<Integer> colors = new ArrayList();
    private long startTime;
    /**
     * Milliseconds added to the elapsed time to shift the phase; an offset equal to one period
     * starts one color further on.
     */
    private long offset = 0;
    private long lastUpdateTime;
    private int period;
    private int currentColor;
    private Paint paint;
    private Rect drawRect;
    private PorterDuffXfermode dstInMode = new PorterDuffXfermode(
            PorterDuff.Mode.DST_IN);
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(
            PorterDuff.Mode.CLEAR);
    private PorterDuffXfermode srcInMode = new PorterDuffXfermode(
            PorterDuff.Mode.SRC_IN);
    private Bitmap bitmap;
    private ColorFilter colorFilter;
    private int alpha;
    /**
     * Source rect covering the whole bitmap copy; it is null when there is no bitmap, and
     * updateBounds then fills the whole canvas.
     */
    private Rect bitmapRect;
    private boolean bitmapOnly = false;
    private boolean srcInEnabled = false;

    /**
     * The construction time is the phase origin for every later updateColor.
     */
    public ColorCycleDrawable(long offset) {
        startTime = SystemClock.uptimeMillis();
        drawRect = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.offset = offset;
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != this.alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (colorFilter != this.colorFilter) {
            this.colorFilter = colorFilter;
            invalidateSelf();
        }
    }

    /**
     * Reports OPAQUE only after setAlpha(255); alpha starts at 0, so a new drawable reports
     * TRANSLUCENT.
     */
    @Override
    public int getOpacity() {
        return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setColors(List<Integer> values) {
        // Null or empty input keeps the previous colors.
        if (values == null || (values != null && values.size() == 0)) {
            return;
        }

        colors.clear();
        colors.addAll(values);
    }

    public int[] getColors() {
        // Returns null rather than an empty array when no colors are set.
        if (colors == null || (colors != null && colors.size() == 0)) {
            return null;
        }

        int[] value = new int[colors.size()];
        for (int index = 0; index < colors.size(); ++index) {
            value[index] = colors.get(index);
        }
        return value;
    }

    public void setColors(int[] values) {
        if (values == null || (values != null && values.length == 0)) {
            return;
        }
        colors.clear();
        for (int value : values) {
            colors.add(value);
        }
    }

    /**
     * Example: period 1000, colors [A, B], elapsed 2500. curLoopCount is 2, preIndex is 0, index
     * is 1 and percent is 0.5, so each ARGB channel sits halfway between A and B.
     */
    private void updateColor() {
        if (period <= 0 || colors.size() <= 0) {
            return;
        }

        lastUpdateTime = SystemClock.uptimeMillis();
        long usedTime = (lastUpdateTime - startTime);
        usedTime += offset;
        int curLoopCount = (int) (usedTime / period);
        // The color that follows preIndex, wrapping at the end of the list, so the last color
        // fades back into the first.
        int index = (curLoopCount + 1) % colors.size();
        int preIndex = curLoopCount % colors.size();
        int startColor = colors.get(preIndex);
        int endColor = colors.get(index);
        // The fraction of the current period that has passed, from 0 up to just under 1, used as
        // the blend weight for endColor.
        float percent = (float) (usedTime % period) / period;
        int alpha = (int) (Color.alpha(startColor) * (1 - percent) + Color
                .alpha(endColor) * percent);
        int r = (int) (Color.red(startColor) * (1 - percent) + Color
                .red(endColor) * percent);
        int g = (int) (Color.green(startColor) * (1 - percent) + Color
                .green(endColor) * percent);
        int b = (int) (Color.blue(startColor) * (1 - percent) + Color
                .blue(endColor) * percent);
        currentColor = Color.argb(alpha, r, g, b);
        // Called from draw, this asks for another frame, so the color keeps moving for as long as
        // a callback is attached.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The color and the rect must be current before any paint call below uses them.
        updateColor();
        updateBounds(canvas.getWidth(), canvas.getHeight());
        paint.setColor(currentColor);
        // The xfermode is saved so that each branch that changes it can put it back before the
        // next draw.
        Xfermode originalXfermode = paint.getXfermode();
        // This mode draws the bitmap scaled into drawRect and skips the color fill.
        if (bitmapOnly) {
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, bitmapRect, drawRect, paint);
            }
            return;
        }
        // This mode draws the bitmap first; SRC_IN then paints the color only where the canvas
        // already has alpha, which tints the bitmap's shape.
        if (srcInEnabled) {
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, bitmapRect, drawRect, paint);
            }
            paint.setXfermode(srcInMode);
            canvas.drawRect(drawRect, paint);
            paint.setXfermode(originalXfermode);
            return;
        }
        // This is the default mode: fill with the color, then DST_IN with the bitmap keeps the
        // fill only where the bitmap is opaque, scaled by its alpha.
        canvas.drawRect(drawRect, paint);
        if (bitmap == null || (bitmap != null && bitmap.isRecycled())) {
            return;
        }
        paint.setXfermode(dstInMode);
        canvas.drawBitmap(bitmap, bitmapRect, drawRect, paint);
        paint.setXfermode(originalXfermode);
    }

    public void setBitmapOnly(boolean bitmapOnly) {
        this.bitmapOnly = bitmapOnly;
    }

    public void setSrcInEnabled(boolean srcInEnabled) {
        this.srcInEnabled = srcInEnabled;
    }

    /**
     * Example: bitmap 200x100 on a 300x50 canvas. scaledWidth is 200*50/100 = 100, so drawRect is
     * (100, 0, 200, 50), full height and centered.
     */
    private void updateBounds(int width, int height) {
        if (width <= 0 || height <= 0 || bitmapRect == null
                || (bitmapRect != null && bitmapRect.width() <= 0)
                || (bitmapRect != null && bitmapRect.height() <= 0)) {
            drawRect.set(0, 0, width, height);
            return;
        }
        // 按位图宽高比缩放后水平居中
        int scaledWidth = bitmapRect.width() * height / bitmapRect.height();
        drawRect.set((width - scaledWidth) / 2, 0, scaledWidth + (width - scaledWidth) / 2,
                height);
    }

    /**
     * Keeps an immutable copy, so later changes to the caller's bitmap do not show; null clears
     * both the bitmap and its rect.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            this.bitmap = bitmap.copy(bitmap.getConfig(), false);
            bitmapRect = new Rect(0, 0, this.bitmap.getWidth(),
                    this.bitmap.getHeight());
        } else {
            this.bitmap = null;
            bitmapRect = null;
        }
    }

}
