/*
 * Runs the phone sign-up screen, which switches to password reset when the starting intent's
 * "forgot" extra is true. Button clicks go straight to an SmsLoginPresenter that onCreate tells
 * about the mode. Server replies come back as EventBus events, handled on the main thread by the
 * onEventMainThread overloads. The SMS reply drives the countdown button and gives its id to the
 * presenter as the random key. Register and reset replies set the presenter's counting flag and
 * show toasts.
 */
package com.obnovan.danmeng.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiRequest;
import com.obnovan.danmeng.network.ApiResponses.PasswordResetResult;
import com.obnovan.danmeng.network.ApiResponses.RegisterError;
import com.obnovan.danmeng.network.ApiResponses.SmsCodeResult;
import com.obnovan.danmeng.network.ApiResponses.RegisterSuccess;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.SmsLoginPresenter;
import com.obnovan.danmeng.presenter.impl.LoginSMSPresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.view.cpb.CircularProgressButton;
import com.obnovan.danmeng.view.cpb.CountDownButton;

import io.rong.eventbus.EventBus;

/**
 * 注册界面
 */

public class LoginSMSActivity extends BaseActivity {
    private static final String TAG = LoginSMSActivity.class.getSimpleName();

    @BindView(R.id.login_up_phone)
    EditText phoneNumberView;
    @BindView(R.id.login_up_pwd1)
    EditText pwdView;
    @BindView(R.id.login_up_pwd2)
    EditText pwdView2;
    @BindView(R.id.login_up_get_smscode)
    CountDownButton countingBtn;
    @BindView(R.id.login_up_submit)
    CircularProgressButton nextStep;
    @BindView(R.id.login_up_code)
    EditText codeView;

    private static final String RESERVED_KEY = "42";

    private static final int MSG_CODE_SENT = 0;

    private static final int MSG_CODE_ERROR = 1;

    private static final int MSG_VERIFY_OK = 2;

    private static final int MSG_VERIFY_FAILED = 3;

    //是忘记密码的重置密码操作
    private boolean forgotPassword;

    /**
     * Bound to the main looper, so its toasts and view changes run on the UI thread whichever
     * thread posts the message.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CODE_SENT:
                    // A sent code also sets the countdown button's idle text and moves focus to
                    // the code field, ready for the user to type it.
                    AppUtils.showToast(getApplicationContext(), getApplicationContext().getString(
                            R.string.phone_number_send_success));
                    countingBtn.setIdleText(getResources()
                            .getString(R.string.count_down_finished_str));
                    codeView.requestFocus();
                    break;

                case MSG_CODE_ERROR:
                    // A failed code request puts the get-code button's progress back to 0 before
                    // the error toast.
                    countingBtn.setProgress(0);
                    AppUtils.showToast(getApplicationContext(), getApplicationContext().getString(
                            R.string.sms_code_get_error));
                    break;

                case MSG_VERIFY_OK:
                    AppUtils.showToast(getApplicationContext(), getApplicationContext().getString(
                            R.string.verify_success));
                    break;

                case MSG_VERIFY_FAILED:
                    nextStep.setProgress(0);
                    AppUtils.showToast(getApplicationContext(), getApplicationContext().getString(
                            R.string.verify_failed));
                    break;
                // Code 5 opens the main screen and finishes this one, so Back does not return
                // here.
                case 5:
                    Intent intent = new Intent(LoginSMSActivity.this, MainActivity.class);
                    AppUtils.openActivity(LoginSMSActivity.this, intent);
                    finish();
                    break;
            }

        }
    };

    @Override
    protected BasePresenter createPresenter() {
        // Delegates to createLoginPresenter so the presenter is an SmsLoginPresenter, the type
        // that onCreate, the event handlers and onClick cast presenter to.
        return createLoginPresenter();
    }

    protected SmsLoginPresenter createLoginPresenter() {
        return new LoginSMSPresenter();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_sms, true);
        ButterKnife.bind(this);

        initDefaultBackButton();
        // A missing "forgot" extra means normal sign-up; the flag goes to the presenter and is
        // then used by applyForgotPasswordMode.
        forgotPassword = getIntent().getBooleanExtra("forgot", false);

        ((SmsLoginPresenter) presenter).setForgotPasswordMode(forgotPassword);

        // In reset mode applyForgotPasswordMode replaces this sign-up title, so it must run after
        // this call.
        setTitle(R.string.sign_up_title);
        countingBtn.setIndeterminateProgressMode(true);
        nextStep.setIndeterminateProgressMode(true);

        // Registering lets the onEventMainThread overloads receive replies; the matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this);
        applyForgotPasswordMode();

    }

    /**
     * In reset mode this hides the nickname field and relabels both password hints, the submit
     * button's text and idle text, and the title; in sign-up mode nothing changes.
     */
    private void applyForgotPasswordMode() {
        if (forgotPassword) {
            View nick = findViewById(R.id.login_up_nick);
            nick.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.login_up_pwd1)).setHint(R.string.hint_pwd_1_new);
            ((TextView) findViewById(R.id.login_up_pwd2)).setHint(R.string.hint_pwd_2_new);
            CircularProgressButton progressBtn = (CircularProgressButton) findViewById(R.id
                    .login_up_submit);
            progressBtn.setText(R.string.sign_in_reset);
            progressBtn.setIdleText(getString(R.string.sign_in_reset));
            setTitle(R.string.sign_in_reset);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    public void onEventMainThread(SmsCodeResult smsResult) {
        if(smsResult.code == ApiRequest.CODE_SUCCESS){
            // Only a success code starts the countdown from 60, independent of the smsId check
            // below.
            countingBtn.startCountDown(60);
        }
        // A null or empty smsId shows the server message and restores the idle text, and with a
        // success code the countdown still runs. A non-empty id becomes the presenter's random key
        // before the sent message is posted.
        if (TextUtils.isEmpty(smsResult.smsId)) {
            AppUtils.showToast(getApplicationContext(), smsResult.message);
            countingBtn.setIdleText(getResources().getString(R.string.count_down_finished_str));
        } else {
            ((SmsLoginPresenter) presenter).setRandomKey(smsResult.smsId);
            messageHandler.sendEmptyMessage(MSG_CODE_SENT);
        }
    }

    /**
     * Opens the sign-in screen without finishing this one, then marks counting done on the
     * presenter.
     */
    public void onEventMainThread(RegisterSuccess user) {
        AppUtils.showToast(XApplication.getAppContext(),getString(R.string.register_success));
        AppUtils.openActivity(this, new Intent( this,SignInActivity.class));
        ((SmsLoginPresenter) presenter).setCountingDone(true);
    }

    /**
     * A true success means the reset succeeded and the screen closes; in both cases counting is
     * marked not done.
     */
    public void onEventMainThread(PasswordResetResult resetResult) {
        if(resetResult.success){
            AppUtils.showToast(XApplication.getAppContext(),getString(R.string.sign_in_reset_success));
            finish();
        } else {
            // On failure the server's message is shown and the screen stays open for another try.
            AppUtils.showToast(XApplication.getAppContext(),resetResult.message);
        }
        ((SmsLoginPresenter) presenter).setCountingDone(false);
    }

    public void onEventMainThread(RegisterError registerError) {
        ((SmsLoginPresenter) presenter).setCountingDone(false);
        AppUtils.showToast(XApplication.getAppContext(),registerError.message);
    }

    /**
     * The presenter receives the clicked view and decides what each of the two buttons does.
     */
    @OnClick({R.id.login_up_submit, R.id.login_up_get_smscode})
    public void onClick(View view) {
        ((SmsLoginPresenter) presenter).onClick(view);
    }
}
