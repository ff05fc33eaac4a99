/*
 * Marker contract whose nested child contract receives a pair of integers.
 */
package com.obnovan.danmeng.presenter;

public interface ParentPresenter extends BasePresenter {

    public interface ChildPresenter extends BasePresenter {
        void onChildIntPair(int key1, int key2);
    }
}
