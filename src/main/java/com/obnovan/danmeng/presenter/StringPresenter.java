package com.obnovan.danmeng.presenter;

public interface StringPresenter extends BasePresenter {

    void onIntPair(int count, int page);

    void onStart();

    void onThreeStrings(String a, String b, String c);

    void onFinish();

    void showMessage(String msg);

    /**
     * Takes no activity, unlike the inherited onStop(T) it overloads.
     */
    void onStop();
}
