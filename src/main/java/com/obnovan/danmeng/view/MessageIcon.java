package com.obnovan.danmeng.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Entry icon for the private messages. Shows the image the layout gives it (android:src), or,
 * without one, an envelope drawn in the text colour of the home bar.
 */
public class MessageIcon extends ImageView {

    public MessageIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        if (getDrawable() == null) {
            float density = getResources().getDisplayMetrics().density;
            setImageDrawable(new EnvelopeDrawable((int) (24 * density), 2 * density));
            setScaleType(ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * An envelope outline: a rectangle and the flap's V from the top corners to the middle.
     */
    private static class EnvelopeDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int size;

        EnvelopeDrawable(int size, float stroke) {
            this.size = size;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(Color.parseColor("#9f4c1d"));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float inset = paint.getStrokeWidth();
            float left = b.left + inset;
            float right = b.right - inset;
            float top = b.top + b.height() * 0.2f;
            float bottom = b.bottom - b.height() * 0.2f;
            path.reset();
            path.addRect(left, top, right, bottom, Path.Direction.CW);
            path.moveTo(left, top);
            path.lineTo(b.exactCenterX(), top + (bottom - top) * 0.55f);
            path.lineTo(right, top);
            canvas.drawPath(path, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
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
            return PixelFormat.TRANSLUCENT;
        }
    }
}
