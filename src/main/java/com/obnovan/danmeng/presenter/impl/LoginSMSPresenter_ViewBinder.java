/*
 * ButterKnife binder for LoginSMSPresenter. It casts the target and returns an unbinder whose
 * constructor assigns the form views found in source.
 */
package com.obnovan.danmeng.presenter.impl;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class LoginSMSPresenter_ViewBinder implements ViewBinder {
    @Override
    public Unbinder bind(Finder finder, Object target, Object source) {
        return bindPresenter(finder, (LoginSMSPresenter) target, source);
    }

    public Unbinder bindPresenter(Finder finder, LoginSMSPresenter target, Object source) {
        return new LoginSmsPresenterUnbinder<>(target, finder, source);
    }
}
