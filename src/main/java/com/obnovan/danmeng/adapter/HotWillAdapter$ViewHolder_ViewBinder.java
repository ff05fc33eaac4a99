/*
 * Gives ButterKnife a binder for HotWillAdapter.ViewHolder: bind delegates to bindHolder, which
 * creates a HotWillViewHolderBinding for the target and source and returns it as the Unbinder.
 */
package com.obnovan.danmeng.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class HotWillAdapter$ViewHolder_ViewBinder implements ViewBinder<HotWillAdapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, HotWillAdapter.ViewHolder target, Object source) {
    return bindHolder(finder, target, source);
  }

  public Unbinder bindHolder(Finder finder, HotWillAdapter.ViewHolder target, Object source) {
    return new HotWillViewHolderBinding<>(target, finder, source);
  }
}
