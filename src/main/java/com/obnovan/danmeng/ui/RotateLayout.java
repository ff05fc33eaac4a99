/*
 * Keeps the display rotation in orientation, read in the constructor and again on each
 * configuration change, which requests a new layout when it differs. onMeasure and onLayout use
 * it: for 90 or 270 degrees the child gets swapped measure specs and a swapped box centered in
 * this view. The child is then rotated about its center by minus the angle, so after turning it
 * fills this view upright. Only the first child is measured and laid out.
 */
package com.obnovan.danmeng.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Holder of one child (the focus indicator) that keeps the child upright against the display
 * rotation: the child is turned by the opposite of the display's rotation, and for a quarter turn
 * it is measured with width and height swapped.
 */
public class RotateLayout extends ViewGroup {

    private int orientation;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        orientation = displayRotation();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int rotation = displayRotation();
        if (rotation != orientation) {
            orientation = rotation;
            requestLayout();
        }
    }

    /**
     * Maps the Surface constants to degrees; any other value counts as 0.
     */
    private int displayRotation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private boolean quarterTurn() {
        return orientation == 90 || orientation == 270;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (getChildCount() == 0) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        View child = getChildAt(0);
        if (quarterTurn()) {
            measureChild(child, heightSpec, widthSpec);
            setMeasuredDimension(child.getMeasuredHeight(), child.getMeasuredWidth());
        } else {
            measureChild(child, widthSpec, heightSpec);
            setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        int width = r - l;
        int height = b - t;
        int childWidth = quarterTurn() ? height : width;
        int childHeight = quarterTurn() ? width : height;
        int left = (width - childWidth) / 2;
        int top = (height - childHeight) / 2;
        // Example at 90 degrees in a 200 by 80 view: the child box is 80 by 200 at (60, -60, 140,
        // 140), and its pivot (40, 100) is the view's center, so turning it -90 degrees covers
        // exactly 200 by 80.
        child.layout(left, top, left + childWidth, top + childHeight);
        child.setPivotX(childWidth / 2f);
        child.setPivotY(childHeight / 2f);
        child.setRotation(-orientation);
    }
}
