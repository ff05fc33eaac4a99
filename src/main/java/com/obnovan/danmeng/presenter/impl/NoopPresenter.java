/*
 * Satisfies RetryPresenter with a retry that does nothing, so callers can invoke it freely.
 */
package com.obnovan.danmeng.presenter.impl;

import com.obnovan.danmeng.presenter.RetryPresenter;

/**
 * 空的{@link RetryPresenter}实现类
 */
public class NoopPresenter extends BasePresenterImpl implements RetryPresenter {
    @Override
    public void retry() {
        //do nothing
    }
}
