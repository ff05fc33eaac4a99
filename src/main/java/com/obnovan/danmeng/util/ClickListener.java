/*
 * Passes a click on to onSingleClick only when at least MIN_CLICK_INTERVAL ms of elapsed real time
 * have gone by since the last click that passed; ignored clicks do not restart the wait.
 */
package com.obnovan.danmeng.util;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets through one click and ignores the clicks that follow it within
 * MIN_CLICK_INTERVAL ms (a double tap sends one request, closes once).
 */
public abstract class ClickListener implements View.OnClickListener {

    public static final long MIN_CLICK_INTERVAL = 1000;

    /**
     * Starting one interval in the past lets the very first click through, even when
     * elapsedRealtime is still small.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            onSingleClick(v);
        }
    }

    public abstract void onSingleClick(View v);
}
