/*
 * Connects ButterKnife to UserListActivity: bind casts the target and returns a
 * UserListActivityBinding, built from target, finder and source, as the Unbinder.
 */
package com.obnovan.danmeng.activity;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UserListActivity_ViewBinder implements ViewBinder {
  @Override
  public Unbinder bind(Finder finder, Object target, Object source) {
    return createUnbinder(finder, (UserListActivity) target, source);
  }

  public Unbinder createUnbinder(final Finder finder,
      final UserListActivity target, Object source) {
    return new UserListActivityBinding<UserListActivity>(target, finder, source);
  }
}
