/*
 * Connects LoginSMSActivity to its layout. Four EditText fields are found and type-checked in one
 * step. The code button and submit button are also given debounced click listeners that pass the
 * view to target.onClick. unbind nulls all six target fields and removes both listeners.
 */
package com.obnovan.danmeng.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.view.cpb.CircularProgressButton;
import com.obnovan.danmeng.view.cpb.CountDownButton;

/**
 * Binds LoginSMSActivity's form fields and sends clicks on the code button and the submit button
 * to target.onClick. unbind() undoes this once.
 */
public class LoginSMSActivity_ViewBinding<T extends LoginSMSActivity> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can remove the click listeners; the EditTexts need no such reference.
   */
  private View countingView;

  private View nextStepView;

  public LoginSMSActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // findRequiredViewAsType finds and casts in one call, and fails if the id is missing or the
    // view has another type.
    target.phoneNumberView = finder.findRequiredViewAsType(source, R.id.login_up_phone, "field 'phoneNumberView'", EditText.class);
    target.pwdView = finder.findRequiredViewAsType(source, R.id.login_up_pwd1, "field 'pwdView'", EditText.class);
    target.pwdView2 = finder.findRequiredViewAsType(source, R.id.login_up_pwd2, "field 'pwdView2'", EditText.class);
    // This view is needed twice, as the countingBtn field and as a click source, so it is found
    // once and then cast.
    view = finder.findRequiredView(source, R.id.login_up_get_smscode, "field 'countingBtn' and method 'onClick'");
    target.countingBtn = finder.castView(view, R.id.login_up_get_smscode, "field 'countingBtn'", CountDownButton.class);
    countingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.login_up_submit, "field 'nextStep' and method 'onClick'");
    target.nextStep = finder.castView(view, R.id.login_up_submit, "field 'nextStep'", CircularProgressButton.class);
    nextStepView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Bound last, after the click views; every field is set before the constructor returns, so the
    // order has no effect on the target.
    target.codeView = finder.findRequiredViewAsType(source, R.id.login_up_code, "field 'codeView'", EditText.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is null only after an earlier unbind, so this guard makes unbind single-use.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.phoneNumberView = null;
    target.pwdView = null;
    target.pwdView2 = null;
    target.countingBtn = null;
    target.nextStep = null;
    target.codeView = null;

    countingView.setOnClickListener(null);
    countingView = null;
    nextStepView.setOnClickListener(null);
    nextStepView = null;

    this.target = null;
  }
}
