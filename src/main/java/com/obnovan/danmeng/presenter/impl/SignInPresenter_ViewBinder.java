/*
 * ButterKnife binder for SignInPresenter. It casts the target and returns the SignInViewBinder
 * built from target, finder and source.
 */
package com.obnovan.danmeng.presenter.impl;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SignInPresenter_ViewBinder implements ViewBinder {
    @Override
    public Unbinder bind(Finder finder, Object target, Object source) {
        return bindPresenter(finder, (SignInPresenter) target, source);
    }

    public Unbinder bindPresenter(Finder finder, SignInPresenter target, Object source) {
        return new SignInViewBinder<>(target, finder, source);
    }
}
