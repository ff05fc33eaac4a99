/*
 * Connects LoginEntranceActivity to its layout by looking up five views in source and storing the
 * agreement tip in the activity's tipView field. All five views get a debounced click listener
 * that calls target.onClick with the clicked view, so onClick tells them apart by id. The binding
 * keeps its own references to the views only so unbind can detach the listeners and drop target.
 */
package com.obnovan.danmeng.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;

/**
 * Binds LoginEntranceActivity's agreement tip and sends clicks on the tip, the three third-party
 * sign-in buttons and the phone sign-up button to target.onClick. unbind() undoes this once.
 */
public class LoginEntranceActivity_ViewBinding<T extends LoginEntranceActivity> implements Unbinder {
  protected T target;

  /**
   * Kept for unbind; the other four views are bound for clicks only and have no field on the
   * target.
   */
  private View tipView;

  private View weixinView;

  private View weiboView;

  private View qqView;

  private View phoneView;

  public LoginEntranceActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is absent from source, and the text names the field and
    // method in that failure; castView fails if the view is not a TextView.
    view = finder.findRequiredView(source, R.id.sign_in_agree_tip, "field 'tipView' and method 'onClick'");
    target.tipView = finder.castView(view, R.id.sign_in_agree_tip, "field 'tipView'", TextView.class);
    tipView = view;
    // DebouncingOnClickListener drops a click that arrives while another is still being handled,
    // so a quick double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.sign_in_weixin, "method 'onClick'");
    weixinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.sign_in_weibo, "method 'onClick'");
    weiboView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.sign_in_qq, "method 'onClick'");
    qqView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.sign_up_phone, "method 'onClick'");
    phoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.tipView = null;

    // Removing the listeners stops the views from holding on to target, which the anonymous
    // listeners capture.
    tipView.setOnClickListener(null);
    tipView = null;
    weixinView.setOnClickListener(null);
    weixinView = null;
    weiboView.setOnClickListener(null);
    weiboView = null;
    qqView.setOnClickListener(null);
    qqView = null;
    phoneView.setOnClickListener(null);
    phoneView = null;

    this.target = null;
  }
}
