/*
 * Binds a phone number using an SMS code. Send validates the number and asks LoginManager for a
 * code; the resulting SmsCodeResult event supplies a token that Submit later passes, with a
 * six-character code, to UserManager.keepPhoneNum. A successful send starts a CountdownTask on a
 * Timer, which ticks once a second on the timer's thread and posts messages to countdownHandler so
 * the button changes on the main thread. Events are received from onCreate until onDestroy; a
 * BindPhoneResult shows its message and closes the page whatever it says.
 */
package com.obnovan.danmeng.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.LoginManager;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.network.ApiResponses.SmsCodeResult;
import com.obnovan.danmeng.network.ApiResponses.BindPhoneResult;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.UserInfoPresenter;
import com.obnovan.danmeng.util.AppUtils;

import io.rong.eventbus.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 验证手机号页面
 */
public class VerifyPhoneActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEdit, codeEdit;
    private Button submitButton, sendButton;

    private Timer countdownTimer;
    /**
     * phone and code are re-read from the inputs on each click. token holds the smsId from the
     * latest send response and is null until the first one arrives.
     */
    String phone, code, token;

    /**
     * Codes 0 to 3 are handled by sendResultHandler and codes 4 and 5 by countdownHandler.
     */
    private static final int MSG_SEND_SUCCESS = 0;
    private static final int MSG_SEND_ERROR = 1;
    private static final int MSG_VERIFY_SUCCESS = 2;
    private static final int MSG_VERIFY_FAILED = 3;

    private static final int MSG_COUNTDOWN = 4;
    private static final int MSG_COUNTDOWN_END = 5;

    private Handler sendResultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SEND_ERROR:
                    AppUtils.showToast(VerifyPhoneActivity.this, getString(R.string.sms_code_get_error));
                    break;
                case MSG_SEND_SUCCESS:
                    AppUtils.showToast(VerifyPhoneActivity.this, getString(R.string.phone_number_send_success));
                    // Zero delay and a 1000 ms period, so the first tick shows "60s" at once.
                    countdownTimer.schedule(new CountdownTask(), 0, 1000);
                    break;
                case MSG_VERIFY_SUCCESS:
                    AppUtils.showToast(VerifyPhoneActivity.this, getString(R.string.verify_success));
                    break;
                case MSG_VERIFY_FAILED:
                    AppUtils.showToast(VerifyPhoneActivity.this, getString(R.string.verify_failed));
                    break;
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates it; this field is
     * initialized while the activity is constructed on the main thread, so the button updates run
     * there.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COUNTDOWN:
                    sendButton.setText((String) msg.obj);
                    // Not clickable during the countdown, which blocks a second send until
                    // MSG_COUNTDOWN_END re-enables it.
                    sendButton.setClickable(false);
                    break;
                case MSG_COUNTDOWN_END:
                    sendButton.setText((String) msg.obj);
                    sendButton.setClickable(true);
                    break;
            }
        }
    };

    /**
     * 重置发送验证码按钮为初始状态
     */
    private void resetSendButton() {
        Message msg = new Message();
        msg.what = MSG_COUNTDOWN_END;
        msg.obj = getString(R.string.get_verify_code);
        countdownHandler.sendMessage(msg);
    }

    /**
     * 刷新倒计时
     *
     * @param seconds 倒计时秒数
     */
    private void updateCountdown(int seconds) {
        Message msg = new Message();
        msg.what = MSG_COUNTDOWN;
        msg.obj = seconds + "s";
        countdownHandler.sendMessage(msg);
    }

    @Override
    protected BasePresenter createPresenter() {
        return createPresenterImpl();
    }

    protected UserInfoPresenter createPresenterImpl() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        EventBus.getDefault().register(this);

        initDefaultBackButton();
        setTitleText(getString(R.string.verify_mobilephone));

        // One Timer per activity, shared by every countdown scheduled on it and cancelled in
        // onDestroy.
        countdownTimer = new Timer();
        phoneEdit = findViewById(R.id.etPhone);
        codeEdit = findViewById(R.id.etCode);
        submitButton = findViewById(R.id.btSubmit);
        submitButton.setOnClickListener(this);
        sendButton = findViewById(R.id.btSend);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btSend:
                phone = phoneEdit.getText().toString();
                if (!AppUtils.validatePhone(phone, true)) {
                    return;
                }
                // Only sends the request; the result comes back through
                // onEventMainThread(SmsCodeResult).
                LoginManager.getInstance().sendSmsCode(phone,3);
                break;
            case R.id.btSubmit:
                // The code is not trimmed. It must be non-empty and exactly 6 characters of any
                // kind, checked below.
                code = codeEdit.getText().toString();
                phone = phoneEdit.getText().toString();
                if (!AppUtils.validatePhone(phone, true)) {
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    AppUtils.showToast(this, getString(R.string.please_enter_verify_code));
                    return;
                }
                if (code.length() != 6) {
                    AppUtils.showToast(this, getString(R.string.verify_code_iswrong));
                    return;
                }
                // Sends the token from the most recent send response, so a code must have been
                // sent successfully first; with no prior send, token is null.
                UserManager.getInstance().keepPhoneNum(token,code);
                break;
        }
    }


    /**
     * A send response carries the token in smsId. An empty token means the send failed and its
     * message is shown; otherwise the countdown starts.
     */
    public void onEventMainThread(SmsCodeResult smsResult){
        // Overwritten by every response, including failed ones with an empty smsId.
        token = smsResult.smsId;
        if (TextUtils.isEmpty(token)) {
            AppUtils.showToast(getApplicationContext(), smsResult.message);
        } else {
            sendResultHandler.sendEmptyMessage(MSG_SEND_SUCCESS);
        }
    }
    public void onEventMainThread(BindPhoneResult bean){
        AppUtils.showToast(getApplicationContext(), bean.message);
        // Finishes on any bind response, success or not, after showing its message.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancelling the timer discards scheduled countdown tasks, so no more ticks are posted
        // after destruction.
        countdownTimer.cancel();
    }

    /**
     * Runs on the Timer thread. remainingSeconds starts at 60 and the ticks show 60s, 59s, down to
     * 0s, which is 61 ticks. On the next run the value is -1, so the task restores the button text
     * and clickability and cancels itself, about 61 seconds after the send succeeded.
     */
    private class CountdownTask extends TimerTask {
        private int remainingSeconds = 60;

        @Override
        public void run() {
            if (remainingSeconds < 0) {
                resetSendButton();
                cancel();
            } else {
                updateCountdown(remainingSeconds);
                remainingSeconds--;
            }
        }
    }
}
