package com.obnovan.danmeng.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView whose text is drawn with an outline: the text layout is first stroked in the outline
 * colour, then the normal text is drawn over it.
 */
public class StrokeTextView extends TextView {

    private int strokeColor = Color.BLACK;
    private float strokeWidth;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        strokeWidth = 2 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            TextPaint paint = getPaint();
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            float width = paint.getStrokeWidth();
            Paint.Join join = paint.getStrokeJoin();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(strokeColor);
            canvas.save();
            canvas.translate(getCompoundPaddingLeft() - getScrollX(), getExtendedPaddingTop() + verticalOffset(layout));
            layout.draw(canvas);
            canvas.restore();
            paint.setStyle(style);
            paint.setStrokeWidth(width);
            paint.setStrokeJoin(join);
            paint.setColor(color);
        }
        super.onDraw(canvas);
    }

    /**
     * Where the text starts below the top padding for the view's vertical gravity, as TextView
     * places it.
     */
    private int verticalOffset(Layout layout) {
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int box = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int text = layout.getHeight();
        if (gravity == Gravity.TOP || text >= box) {
            return 0;
        }
        return gravity == Gravity.BOTTOM ? box - text : (box - text) / 2;
    }
}
