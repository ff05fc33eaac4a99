package com.obnovan.danmeng.b;

public interface OnPositionChangeListener {
    /**
     * Gives a starting position and the number of items affected.
     */
    void onRangeChanged(int position, int count);
}
