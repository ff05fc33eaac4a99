package com.obnovan.danmeng.presenter;

import android.view.View;

/**
 * Contract for the phone, SMS code and password form; setRegisterMode chooses which server call
 * register makes.
 */
public interface SmsLoginPresenter extends BasePresenter {

    void onClick(View view);

    void showPhoneError(String error);

    void register(String phoneNumber, String pwd);

    void setLoading(boolean b);

    void setCountingDone(boolean done);

    void setRandomKey(String key);

    void setRegisterMode(boolean b);
}
