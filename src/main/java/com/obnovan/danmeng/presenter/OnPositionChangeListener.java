package com.obnovan.danmeng.presenter;

public interface OnPositionChangeListener {
    /**
     * Gives the tab to show and the page to select within it.
     */
    void onSwitchTab(int tab, int page);
}
