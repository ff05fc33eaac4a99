/*
 * Scroller whose scrolls always last mScrollDuration milliseconds, whatever duration the caller
 * asks for; distance and interpolation are left to Scroller.
 */
package com.obnovan.danmeng.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

//滚动的距离不变 只是改变滚动的时间
public class ScrollDurationScroller extends Scroller {
    boolean durationOverridden = false;
    /**
     * The default is 1000 ms. A change applies to scrolls started afterwards; a scroll already
     * running keeps the duration it began with.
     */
    private int mScrollDuration = 1000;

    public ScrollDurationScroller(Context context) {
        super(context);
    }

    public ScrollDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public ScrollDurationScroller(Context context, Interpolator interpolator,
                                  boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    /**
     * Sets the same duration as setScrollDuration and also raises durationOverridden.
     */
    public void setFixedDuration(int duration) {
        durationOverridden = true;//表示移动的时间由自己设定
        mScrollDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);//忽略传入的时间，使用固定时间
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);//使用固定时间
    }

    /**
     * Changes the duration without touching durationOverridden.
     */
    public void setScrollDuration(int duration) {
        mScrollDuration = duration;
    }
}
