/*
 * Lets ButterKnife bind CameraPreviewFragment's views: bind delegates to bindFragment, which
 * returns a new CameraPreviewBinding for the target, finder and source as the Unbinder.
 */
package com.obnovan.danmeng.fragment;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class CameraPreviewFragment_ViewBinder implements ViewBinder<CameraPreviewFragment> {
  @Override
  public Unbinder bind(Finder finder, CameraPreviewFragment target, Object source) {
    return bindFragment(finder, target, source);
  }
  
  public Unbinder bindFragment(Finder finder, CameraPreviewFragment target, Object source) {
    return new CameraPreviewBinding<>(target, finder, source);
  }
}
