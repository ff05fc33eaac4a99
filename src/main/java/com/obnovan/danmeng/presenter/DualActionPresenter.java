package com.obnovan.danmeng.presenter;

/**
 * Two actions that each take an age and a gender value.
 */
public interface DualActionPresenter extends BasePresenter {

    void onFirstPair(int age, int gender);

    void onSecondPair(int age, int gender);
}
