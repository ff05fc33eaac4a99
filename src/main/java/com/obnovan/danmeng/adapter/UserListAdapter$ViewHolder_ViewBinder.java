/*
 * Provides the ViewBinder for UserListAdapter.ViewHolder: bind passes everything to createBinding,
 * which returns a new UserViewHolderBinding for the target as its Unbinder.
 */
package com.obnovan.danmeng.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UserListAdapter$ViewHolder_ViewBinder
    implements ViewBinder<UserListAdapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, UserListAdapter.ViewHolder target, Object source) {
    return createBinding(finder, target, source);
  }

  public Unbinder createBinding(final Finder finder, final UserListAdapter.ViewHolder target,
      Object source) {
    return new UserViewHolderBinding<>(target, finder, source);
  }
}
