/*
 * Binds the sign-in layout's views onto a SignInPresenter target and routes clicks on the submit,
 * forgot-password and jump-up views to target.onClick. The constructor looks up each view by id
 * through the Finder. It stores the submit button as cpb and the two text fields on the target,
 * and keeps the three clickable views so unbind can later remove their listeners. unbind clears
 * the target's view fields and the listeners, then drops the target, so a second unbind throws.
 */
package com.obnovan.danmeng.presenter.impl;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.view.cpb.CircularProgressButton;

public class SignInViewBinder<T extends SignInPresenter> implements Unbinder {
  protected T target;

  private View submitView;

  private View forgotPwdView;

  private View jumpUpView;

  public SignInViewBinder(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the source; the description string names
    // the field and method in that error.
    view = finder.findRequiredView(source, R.id.sign_in_submit_btn, "field 'cpb' and method 'onClick'");
    target.cpb = finder.castView(view, R.id.sign_in_submit_btn, "field 'cpb'", CircularProgressButton.class);
    submitView = view;
    // DebouncingOnClickListener drops clicks that arrive before it re-enables after the current
    // one, so a fast double tap calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.phoneView = finder.findRequiredViewAsType(source, R.id.edittext_phone_number, "field 'phoneView'", EditText.class);
    target.passwordView = finder.findRequiredViewAsType(source, R.id.edittext_password, "field 'passwordView'", EditText.class);
    view = finder.findRequiredView(source, R.id.sign_in_forgot_pwd, "method 'onClick'");
    forgotPwdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sign_in_jump_up, "method 'onClick'");
    jumpUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.cpb = null;
    target.phoneView = null;
    target.passwordView = null;

    submitView.setOnClickListener(null);
    submitView = null;
    forgotPwdView.setOnClickListener(null);
    forgotPwdView = null;
    jumpUpView.setOnClickListener(null);
    jumpUpView = null;

    this.target = null;
  }
}
