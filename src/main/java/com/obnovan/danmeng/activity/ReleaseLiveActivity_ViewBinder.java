/*
 * Binds ReleaseLiveActivity's views for ButterKnife. bind only delegates to bindViews, which
 * returns a ReleaseLiveActivityBinding built from the target, finder and source; that object
 * serves as the Unbinder.
 */
package com.obnovan.danmeng.activity;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ReleaseLiveActivity_ViewBinder implements ViewBinder<ReleaseLiveActivity> {
  @Override public Unbinder bind(Finder finder, ReleaseLiveActivity target, Object source) {
    return bindViews(finder, target, source);
  }

  public Unbinder bindViews(Finder finder, ReleaseLiveActivity target, Object source) {
    return new ReleaseLiveActivityBinding<>(target, finder, source);
  }
}
