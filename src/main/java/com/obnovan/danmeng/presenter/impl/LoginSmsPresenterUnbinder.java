/*
 * Assigns LoginSMSPresenter's seven view fields from a source and clears them again. The
 * constructor does all the lookups, so a missing view, or one of the wrong type, fails at bind
 * time. unbind nulls the fields and drops the presenter reference, after which a second unbind
 * throws.
 */
package com.obnovan.danmeng.presenter.impl;

import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.view.cpb.CircularProgressButton;
import com.obnovan.danmeng.view.cpb.CountDownButton;

public class LoginSmsPresenterUnbinder<T extends LoginSMSPresenter> implements Unbinder {
    protected T presenter;

    public LoginSmsPresenterUnbinder(T presenter, Finder finder, Object source) {
        this.presenter = presenter;
        // The quoted field names appear only in the error raised when a lookup fails.
        presenter.nickNameView = finder.findRequiredViewAsType(source, R.id.login_up_nick, "field 'nickNameView'", EditText.class);
        presenter.phoneNumberView = finder.findRequiredViewAsType(source, R.id.login_up_phone, "field 'phoneNumberView'", EditText.class);
        presenter.codeView = finder.findRequiredViewAsType(source, R.id.login_up_code, "field 'codeView'", EditText.class);
        presenter.pwdView = finder.findRequiredViewAsType(source, R.id.login_up_pwd1, "field 'pwdView'", EditText.class);
        presenter.pwdView2 = finder.findRequiredViewAsType(source, R.id.login_up_pwd2, "field 'pwdView2'", EditText.class);
        presenter.nextStep = finder.findRequiredViewAsType(source, R.id.login_up_submit, "field 'nextStep'", CircularProgressButton.class);
        presenter.countingBtn = finder.findRequiredViewAsType(source, R.id.login_up_get_smscode, "field 'countingBtn'", CountDownButton.class);
    }

    @Override
    public void unbind() {
        T target = this.presenter;
        // A null reference means unbind has already run.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            target.nickNameView = null;
            target.phoneNumberView = null;
            target.codeView = null;
            target.pwdView = null;
            target.pwdView2 = null;
            target.nextStep = null;
            target.countingBtn = null;
            this.presenter = null;
        }
    }
}
