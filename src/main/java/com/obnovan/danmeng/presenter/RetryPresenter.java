/*
 * Presenter contract with a single retry action beyond the base lifecycle.
 */
package com.obnovan.danmeng.presenter;

public interface RetryPresenter extends BasePresenter {

    void retry();
}
