// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming.widget), written
// from the app's calls: the frame around the camera preview, which lays its children out at the
// preview's aspect ratio (set by the streaming manager once the camera is open).
package com.qiniu.pili.droid.streaming.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AspectFrameLayout extends FrameLayout {

    public enum SHOW_MODE {
        /** the whole preview is shown inside the frame, which shrinks to the ratio */
        REAL,
        /** the preview covers the whole frame, centred, its overflow cut off */
        FULL
    }

    private double aspectRatio = -1;
    private SHOW_MODE showMode = SHOW_MODE.REAL;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowMode(SHOW_MODE mode) {
        if (mode != showMode) {
            showMode = mode;
            requestLayout();
        }
    }

    /** width / height of the content */
    public void setAspectRatio(double ratio) {
        if (ratio <= 0) {
            throw new IllegalArgumentException("aspect ratio must be positive: " + ratio);
        }
        if (ratio != aspectRatio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int padW = getPaddingLeft() + getPaddingRight();
        int padH = getPaddingTop() + getPaddingBottom();
        int innerW = width - padW;
        int innerH = height - padH;
        if (aspectRatio <= 0 || innerW <= 0 || innerH <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        boolean contentWider = aspectRatio > (double) innerW / innerH;
        // REAL keeps the whole content inside (the limiting side stays), FULL covers the frame
        // (the other side grows past it).
        if (contentWider == (showMode == SHOW_MODE.REAL)) {
            innerH = (int) Math.round(innerW / aspectRatio);
        } else {
            innerW = (int) Math.round(innerH * aspectRatio);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(innerW + padW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(innerH + padH, MeasureSpec.EXACTLY));
        if (showMode == SHOW_MODE.FULL) {
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (showMode != SHOW_MODE.FULL || aspectRatio <= 0) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        int w = right - left;
        int h = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            int l = (w - cw) / 2;
            int t = (h - ch) / 2;
            child.layout(l, t, l + cw, t + ch);
        }
    }
}
