/*
 * Drives a phone sign-up or password-reset form. It validates the fields, requests an SMS code and
 * submits the form through LoginManager. attach must run first, because it binds the form's views
 * into the @BindView fields. The number captured when a code is requested is kept in phone, and
 * submit rejects a field value that differs from it. forgotPassword skips the nickname check and
 * routes both the SMS request and the submit to their reset variants.
 */
package com.obnovan.danmeng.presenter.impl;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.BaseActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.network.LoginManager;
import com.obnovan.danmeng.presenter.SmsLoginPresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.Logger;
import com.obnovan.danmeng.util.NetworkUtils;
import com.obnovan.danmeng.view.cpb.CircularProgressButton;
import com.obnovan.danmeng.view.cpb.CountDownButton;

public class LoginSMSPresenter extends BasePresenterImpl implements SmsLoginPresenter {

    private static final String TAG = LoginSMSPresenter.class.getSimpleName();

    @BindView(R.id.login_up_nick)
    EditText nickNameView;

    @BindView(R.id.login_up_phone)
    EditText phoneNumberView;

    @BindView(R.id.login_up_code)
    EditText codeView;

    @BindView(R.id.login_up_pwd1)
    EditText pwdView;

    @BindView(R.id.login_up_pwd2)
    EditText pwdView2;

    @BindView(R.id.login_up_submit)
    CircularProgressButton nextStep;

    @BindView(R.id.login_up_get_smscode)
    CountDownButton countingBtn;

    /**
     * The number the SMS code was requested for, or the one taken at submit if no code was
     * requested. Submit always sends this value, not the field.
     */
    private String phone;
    /**
     * Set only by checkPassword, and only on success.
     */
    private String password;
    /**
     * Set only by checkNickName when the field is non-empty. In reset mode it is whatever that
     * check last stored, or null if it never ran.
     */
    private String nickName;
    /**
     * Passed unchanged to both register and findBackPassword. Only setRandomKey sets it.
     */
    private String randomKey;
    private boolean forgotPassword;

    @Override
    public void attach(BaseActivity activity1) {
        super.attach(activity1);
        // Fills the @BindView fields from the activity's views. Every onClick path relies on them
        // being set.
        ButterKnife.bind(this, activity1);
    }

    @Override
    public void setLoading(boolean b) {

    }

    @Override
    public void setCountingDone(boolean done) {

        // Only false resets the submit button's progress to idle (0); true leaves it as it is.
        if (!done) {
            nextStep.setProgress(0);
        }
    }

    @Override
    public void setRandomKey(String key) {

        randomKey = key;
    }

    @Override
    public void setForgotPasswordMode(boolean b) {

        forgotPassword = b;
    }

    @Override
    public void sendSmsCode(String phoneNumber) {

        // Requests the SMS code with type 2 in forgot-password mode and type 1 otherwise.
        LoginManager.getInstance().sendSmsCode(phoneNumber, forgotPassword ? 2 : 1);
    }

    @Override
    public void register(String phoneNumber, String smsCode) {

        Logger.logError(TAG, "rigisterPhoneNumber()...phoneNumber=" + phoneNumber);

        // Both calls take the same arguments, so the mode alone picks the server operation.
        if (forgotPassword) {

            LoginManager.getInstance().findBackPassword(nickName, phoneNumber, password, randomKey, smsCode, 4);

        } else {

            LoginManager.getInstance().register(nickName, phoneNumber, password, randomKey, smsCode, 4);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_up_get_smscode: // 获取验证码

                // A running countdown blocks a new code request, so repeated taps send nothing.
                if (!countingBtn.isCounting()) {
                    if (NetworkUtils.isAnyConnected()) {

                        // Stored before validation, so even a rejected number replaces the one
                        // kept for submit.
                        phone = phoneNumberView.getText().toString().trim();

                        // checkPhoneFormat returns true when invalid. The code is therefore sent
                        // only for an 11-character number that AppUtils.isValidPhone also accepts.
                        // For example, a 10-digit entry shows the length toast and sends nothing.
                        if (!checkPhoneFormat()) {
                            if (AppUtils.isValidPhone(phone, true)) {
                                sendSmsCode(phone);
                                codeView.requestFocus();
                            }
                        }

                    } else {
                        AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.network_error));
                    }
                }

                break;

            case R.id.login_up_submit:

                // Every check returns true on failure except checkPassword, which returns true on
                // success. The nickname is checked only when forgotPassword is false.
                if ((!forgotPassword && checkNickName()) || checkPhone() || !checkPassword()) {
                    // The conditions short-circuit left to right, so only the first failing check
                    // shows its toast. With a blank nickname, the phone and password are not
                    // checked at all.
                    return;
                }

                // Skips the request while the button reports it is progressing, so a second tap
                // does not submit twice.
                if (!nextStep.isProgressing()) {

                    String smsCode = codeView.getText().toString().trim();

                    register(phone, smsCode);

                    // Set after the call to mark the request as in flight. setCountingDone(false)
                    // is the call here that sets it back to 0.
                    nextStep.setProgress(50);
                }

                break;
        }
    }

    /**
     * Returns true when invalid, and stores the trimmed nickname only on success.
     */
    private boolean checkNickName() {


        boolean inValid = false;
        String nick = nickNameView.getText().toString().trim();

        if (TextUtils.isEmpty(nick)) {
            inValid = true;
            AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.nick_name_empty));

        } else {
            nickName = nick;
        }

        return inValid;
    }

    /**
     * Returns true when invalid. With no stored number, it adopts the field's value. Otherwise the
     * field must equal the number the code was sent to: a code sent to 13900000000 with the field
     * edited to 13900000001 fails with the mismatch toast. Either way, the stored number must then
     * pass checkPhoneFormat.
     */
    private boolean checkPhone() {

        boolean inValid = false;

        String tempPhone = phoneNumberView.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {

            phone = tempPhone;

        } else if (!phone.equals(tempPhone)) {
            inValid = true;
            AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.sign_up_phone_error));
            return inValid;
        }

        if (checkPhoneFormat()) {
            inValid = true;
        }

        return inValid;
    }

    /**
     * Returns true when invalid, meaning empty or not exactly 11 characters. It reads the phone
     * field, not the view, so callers must set phone first.
     */
    private boolean checkPhoneFormat() {

        boolean inValid = false;

        if (TextUtils.isEmpty(phone)) {
            inValid = true;
            AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.phone_number_empty));

        } else if (phone.length() != 11) {
            inValid = true;
            AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.phone_number_length_error));

        }

        return inValid;

    }

    /**
     * Unlike the other checks, this returns true when valid. Both inputs are trimmed, so
     * surrounding spaces neither count toward the 6-character minimum nor break the match. Only
     * the first input's length is checked; the equality test covers the second.
     */
    private boolean checkPassword() {

        boolean valid = false;

        String pwd1 = pwdView.getText().toString().trim();
        String pwd2 = pwdView2.getText().toString().trim();

        if (TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2)) {
            AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.pwd_empty));

        } else if (pwd1.length() < 6) {

            AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.pwd_not_long));

        } else if (!pwd1.equals(pwd2)) {
            AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.pwd_not_equals));

        } else {

            password = pwd1;
            valid = true;
        }

        return valid;
    }
}
