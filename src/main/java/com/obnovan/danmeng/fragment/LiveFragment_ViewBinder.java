/*
 * Gives Butter Knife a binder for LiveFragment that wraps the target, finder and source in a
 * LiveFragmentBinding.
 */
package com.obnovan.danmeng.fragment;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

// Generated code from Butter Knife. Do not modify!
public final class LiveFragment_ViewBinder implements ViewBinder<LiveFragment> {
  @Override
  public Unbinder bind(Finder finder, LiveFragment target, Object source) {
    return new LiveFragmentBinding<>(target, finder, source);
  }
}
