package com.obnovan.danmeng.presenter;

import android.view.View;

/**
 * Contract for the phone, SMS code and password form; setForgotPasswordMode chooses which server call
 * register makes.
 */
public interface SmsLoginPresenter extends BasePresenter {

    void onClick(View view);

    void sendSmsCode(String phoneNumber);

    void register(String phoneNumber, String smsCode);

    void setLoading(boolean b);

    void setCountingDone(boolean done);

    void setRandomKey(String key);

    void setForgotPasswordMode(boolean b);
}
