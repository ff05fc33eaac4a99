/*
 * A pair of callbacks, one for becoming shown and one for becoming hidden; neither takes
 * arguments.
 */
package com.obnovan.danmeng.presenter;

public interface OnVisibilityListener {
    void onShow();
    void onHide();
}
