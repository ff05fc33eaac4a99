/*
 * ButterKnife entry point: bind returns a LoginEntranceActivity_ViewBinding that wires the
 * target's annotated view and click handlers.
 */
package com.obnovan.danmeng.activity;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class LoginEntranceActivity_ViewBinder implements ViewBinder<LoginEntranceActivity> {
  @Override public Unbinder bind(Finder finder, LoginEntranceActivity target, Object source) {
    return new LoginEntranceActivity_ViewBinding<>(target, finder, source);
  }
}
