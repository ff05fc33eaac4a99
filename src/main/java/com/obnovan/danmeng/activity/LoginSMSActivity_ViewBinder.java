/*
 * Supplies ButterKnife's binding for LoginSMSActivity: bind passes straight to bindActivity, which
 * builds a LoginSMSActivity_ViewBinding from the target, finder and source and returns it as the
 * Unbinder.
 */
package com.obnovan.danmeng.activity;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class LoginSMSActivity_ViewBinder implements ViewBinder<LoginSMSActivity> {
  @Override
  public Unbinder bind(Finder finder, LoginSMSActivity target, Object source) {
    return bindActivity(finder, target, source);
  }

  public Unbinder bindActivity(Finder finder, LoginSMSActivity target, Object source) {
    return new LoginSMSActivity_ViewBinding<>(target, finder, source);
  }
}
