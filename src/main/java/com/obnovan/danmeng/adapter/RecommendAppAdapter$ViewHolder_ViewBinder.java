/*
 * Provides the ViewBinder for RecommendAppAdapter.ViewHolder: bind passes its arguments to
 * createBinding, which returns a new RecommendAppViewHolderBinding for the target as the Unbinder.
 */
package com.obnovan.danmeng.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class RecommendAppAdapter$ViewHolder_ViewBinder
    implements ViewBinder<RecommendAppAdapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, RecommendAppAdapter.ViewHolder target, Object source) {
    return createBinding(finder, target, source);
  }

  public Unbinder createBinding(final Finder finder, final RecommendAppAdapter.ViewHolder target,
      Object source) {
    return new RecommendAppViewHolderBinding<>(target, finder, source);
  }
}
