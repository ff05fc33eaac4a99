/*
 * Holds the attached activity and a lazily built loading dialog for subclasses. attach stores the
 * activity and detach clears it, so members that use activity work only between those two calls.
 * The lifecycle hooks do nothing unless a subclass overrides them.
 */
package com.obnovan.danmeng.presenter.impl;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obnovan.danmeng.activity.BaseActivity;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.util.AppUtils;

/**
 * Presenter基类
 *
 * 1. 控制每个Presenter的生命周期
 *
 */
public abstract class BasePresenterImpl<T extends BaseActivity> implements BasePresenter<T> {

    protected T activity;
    private MaterialDialog dialog;

    @Override
    public void attach(T instance) {
        activity = instance;
    }

    @Override
    public void onResume(T instance) {

    }

    @Override
    public void onPause(T instance) {

    }

    @Override
    public void onStop(T instance) {

    }

    @Override
    public void onDestroy(T instance) {

    }

    @Override
    public void detach() {
        activity = null;
    }

    @Override
    public boolean isLoading() {
        // True only while a dialog exists and is showing; before the first showLoading it is
        // false.
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void showLoading(int msgId) {
        // The dialog is built once, with the first message id. Later calls show that same dialog
        // again and ignore msgId.
        if (dialog == null) {
            dialog = AppUtils.createLoadingDialog(activity, msgId);
        } else {
            dialog.show();
        }
    }

    @Override
    public void dismissLoading() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void finishActivity() {
        // Does nothing when called before attach or after detach.
        if (activity != null) {
            activity.finish();
        }
    }
}
