/*
 * Gives ButterKnife a binder for HotHallAdapter.ViewHolder: bind delegates to bindHolder, which
 * creates a HotHallViewHolderBinding for the target and source and returns it as the Unbinder.
 */
package com.obnovan.danmeng.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class HotHallAdapter$ViewHolder_ViewBinder implements ViewBinder<HotHallAdapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, HotHallAdapter.ViewHolder target, Object source) {
    return bindHolder(finder, target, source);
  }

  public Unbinder bindHolder(Finder finder, HotHallAdapter.ViewHolder target, Object source) {
    return new HotHallViewHolderBinding<>(target, finder, source);
  }
}
