package com.obnovan.danmeng.presenter;

/**
 * Presenter driven by a single call that carries two int values.
 */
public interface IntPairPresenter extends BasePresenter {

    void onIntPair(int key1, int key2);
}
