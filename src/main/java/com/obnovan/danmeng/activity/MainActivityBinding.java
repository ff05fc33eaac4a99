/*
 * Binds a MainActivity to its layout. The constructor uses the Finder to look up the content and
 * bottom-tab frames and the home, live and self images, stores each on the target's fields, and
 * routes clicks on the three images to the target's onClick. It keeps the three clickable views so
 * that unbind can detach their listeners. unbind then nulls every field it set and the target, and
 * throws if called twice.
 */
package com.obnovan.danmeng.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;

public class MainActivityBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  /**
   * The clickable views are kept here only so unbind can remove the listeners set on them.
   */
  private View homeView;

  private View liveView;

  private View selfView;

  public MainActivityBinding(final T target, Finder finder, Object source) {
    this.target = target;

    target.mLytContent = finder.findRequiredViewAsType(source, R.id.lyt_content, "field 'mLytContent'", FrameLayout.class);
    View view;
    view = finder.findRequiredView(source, R.id.img_home, "field 'mImgHome' and method 'onClick'");
    target.mImgHome = finder.castView(view, R.id.img_home, "field 'mImgHome'", ImageView.class);
    homeView = view;
    // The debouncing listener forwards to doClick, which hands the clicked view to the activity's
    // single onClick shared by all three images.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.img_live, "field 'mImgLive' and method 'onClick'");
    target.mImgLive = finder.castView(view, R.id.img_live, "field 'mImgLive'", ImageView.class);
    liveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.img_self, "field 'mImgSelf' and method 'onClick'");
    target.mImgSelf = finder.castView(view, R.id.img_self, "field 'mImgSelf'", ImageView.class);
    selfView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mLytBottomTab = finder.findRequiredViewAsType(source, R.id.lyt_bottom_tab, "field 'mLytBottomTab'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target marks bindings already cleared, so a second unbind fails fast instead of
    // touching null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.mLytContent = null;
    target.mImgHome = null;
    target.mImgLive = null;
    target.mImgSelf = null;
    target.mLytBottomTab = null;

    homeView.setOnClickListener(null);
    homeView = null;
    liveView.setOnClickListener(null);
    liveView = null;
    selfView.setOnClickListener(null);
    selfView = null;

    this.target = null;
  }
}
