/*
 * Hosts floating hearts. Each constructor builds a BezierHeartAnimator from the view's HeartLayout
 * attributes. addHeart creates a HeartView and passes it to the animator, which adds it as a child
 * and removes it when its animation ends.
 */
package com.obnovan.danmeng.heartview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.obnovan.danmeng.R;

public class HeartLayout extends RelativeLayout {
    private HeartAnimator animator;

    public HeartLayout(Context context) {
        super(context);
        initAttrs(null, 0);
    }

    public HeartLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    public HeartLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs, defStyle);
    }

    /**
     * A null attribute set is allowed, and every value then falls back to its resource default.
     * The TypedArray is recycled once Config has copied the values.
     */
    private void initAttrs(AttributeSet attrs, int defStyle) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.HeartLayout, defStyle, 0);
        animator = new BezierHeartAnimator(HeartAnimator.Config.fromAttributes(ta));
        ta.recycle();
    }

    public HeartAnimator getAnimator() {
        return animator;
    }

    public void setAnimator(HeartAnimator animator) {
        // Running hearts are stopped and removed before the new animator takes over.
        clearAnimation();
        this.animator = animator;
    }

    @Override
    public void clearAnimation() {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.clearAnimation();
        }
        removeAllViews();
    }

    /**
     * Uses the default heart and border drawables, tinted with color.
     */
    public void addHeart(int color) {
        HeartView heart = new HeartView(getContext());
        heart.setColor(color);
        animator.animate(heart, this);
    }

    /**
     * Tints the given heart and border drawables instead; changing ids re-decodes the bitmaps that
     * all HeartViews share.
     */
    public void addHeart(int color, int heartId, int heartBorderId) {
        HeartView heart = new HeartView(getContext());
        heart.setResources(color, heartId, heartBorderId);

        animator.animate(heart, this);
    }
}
