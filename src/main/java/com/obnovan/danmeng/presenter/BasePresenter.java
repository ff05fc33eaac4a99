/*
 * Lifecycle contract that ties a presenter to one activity type: attach and detach bracket its
 * use, with resume, pause, stop and destroy hooks and loading-dialog control.
 */
package com.obnovan.danmeng.presenter;

import com.obnovan.danmeng.activity.BaseActivity;

public interface BasePresenter<T extends BaseActivity> {

    void attach(T activity);

    void onResume(T activity);

    void onPause(T activity);

    void onStop(T activity);

    void onDestroy(T activity);

    void showLoading(int resId);

    void dismissLoading();

    boolean isLoading();

    void detach();
}
