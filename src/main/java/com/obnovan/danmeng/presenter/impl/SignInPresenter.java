/*
 * Handles the password sign-in screen. It validates the password, sends the login through
 * LoginManager and reacts to LoginSuccess or LoginError events from the bus. attach must run
 * before any click, because it registers on the bus, binds the views and sets up the submit
 * button. The button's progress tracks the request: 50 while it runs and 0 after an error. A
 * Handler delays finishing the activity after some successes, and detach cancels that pending
 * finish.
 */
package com.obnovan.danmeng.presenter.impl;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.BaseActivity;
import com.obnovan.danmeng.activity.LoginSMSActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.network.LoginManager;
import com.obnovan.danmeng.network.ApiResponses.LoginError;
import com.obnovan.danmeng.network.ApiResponses.LoginSuccess;
import com.obnovan.danmeng.presenter.ActivityResultPresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ErrorHandler;
import com.obnovan.danmeng.util.Logger;
import com.obnovan.danmeng.util.NetworkUtils;
import com.obnovan.danmeng.view.cpb.CircularProgressButton;

import io.rong.eventbus.EventBus;

public class SignInPresenter extends BasePresenterImpl implements ActivityResultPresenter {

    private static final String TAG = SignInPresenter.class.getSimpleName();
    private static final int MSG_SHOW_LOADING = 0;
    private static final int MSG_DISMISS_LOADING = 1;
    private static final int MSG_FINISH = 2;


    @BindView(R.id.sign_in_submit_btn)
    CircularProgressButton cpb;
    /**
     * Built with no looper argument, so it runs on the thread that created the presenter. Each
     * message code maps to showing the loading dialog, dismissing it, or finishing the activity.
     */
    private Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case MSG_SHOW_LOADING:
                    showLoading(R.string.login_loading);
                    break;

                case MSG_DISMISS_LOADING:
                    dismissLoading();
                    break;

                case MSG_FINISH:

                    // Runs 800 ms after a success with an empty login name, unless detach removed
                    // the message first.
                    activity.finish();
                    break;
            }
        }
    };

    @BindView(R.id.edittext_phone_number)
    EditText phoneView;

    @BindView(R.id.edittext_password)
    EditText passwordView;



    /**
     * Kept from the last submit so retryLogin can resend them. Both are null until a submit gets
     * past the network check.
     */
    private String phone;
    private String password;

    @Override
    public void attach(BaseActivity activity1) {
        super.attach(activity1);
        EventBus.getDefault().register(this);
        ButterKnife.bind(this, activity1);

        // The button exists only after the bind above, so these calls must come after it.
        cpb.setIndeterminateProgressMode(true);
        cpb.setClickable(true);

    }

    @OnClick({R.id.sign_in_forgot_pwd, R.id.sign_in_submit_btn, R.id.sign_in_jump_up})
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.sign_in_forgot_pwd:
                Intent intent=new Intent(activity,LoginSMSActivity.class);
                // Opens the same screen as sign_in_jump_up, differing only by the extra
                // forgot=true.
                intent.putExtra("forgot",true);
                AppUtils.startActivity(activity,intent);
                break;

            case R.id.sign_in_submit_btn:
                // A request in flight leaves the button progressing, so repeated taps send only
                // one login.
                if (!cpb.isProgressing()) {

                    if (NetworkUtils.isAnyConnected()) {

                        phone = phoneView.getText().toString().trim();
                        password = passwordView.getText().toString().trim();

                        // Only the password is validated here; the phone is sent as typed. For
                        // example, a 5-character password shows pwd_not_long and sends nothing.
                        if (TextUtils.isEmpty(password)) {
                            AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.pwd_empty));
                            return;
                        }

                        if (password.length() < 6) {
                            AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.pwd_not_long));
                            return;
                        }

                        // 50 marks the request as in flight; a LoginError event resets it to 0.
                        cpb.setProgress(50);

                        LoginManager.getInstance().login(phone, null, password, null, 4);

                    } else {
                        // Offline taps return the button to idle (0).
                        cpb.setProgress(0);
                        AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.network_error));
                    }

                }

                break;

            case R.id.sign_in_jump_up:

                Intent intent1=new Intent(activity,LoginSMSActivity.class);
                AppUtils.startActivity(activity,intent1);

                break;
            default:
                break;
        }
    }




    @Override
    public void retryLogin() {
        // Resends the values stored at the last submit without running validation again.
        LoginManager.getInstance().login(phone, null, password, null, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger.logError(TAG, "onNewIntent()..." + intent);
        // Replaces the activity's intent so later getIntent calls see the new one.
        activity.setIntent(intent);
    }

    @Override
    public void setProgress(boolean b) {

    }

    public void onEventMainThread(LoginSuccess event) {
        dismissLoading();
        Logger.logError("lumo", "login success...token=" + event.user.toString());

        // An empty login name keeps the user on this screen briefly: the button shows the success
        // text at progress 0 and becomes unclickable, and the activity finishes after 800 ms.
        // Otherwise MainActivity opens and this activity finishes at once.
        if(TextUtils.isEmpty(event.user.getLoginName())){

            cpb.setClickable(false);
            cpb.setIdleText(activity.getString(R.string.login_success));

            cpb.setProgress(0);

            handler.sendEmptyMessageDelayed(MSG_FINISH, 800);

        }else{

            Intent intent=new Intent(activity,MainActivity.class);
            AppUtils.startActivity(activity,intent);

            activity.finish();
        }


    }

    public void onEventMainThread(LoginError event) {
        dismissLoading();
        // Returns the button to idle (0) before showing the server message.
        cpb.setProgress(0);
        ErrorHandler.showError(event.message, false);
    }

    @Override
    public void detach() {
        super.detach();
        EventBus.getDefault().unregister(this);

        // Removing all pending messages drops any delayed finish. The null check guards the
        // handler on a later detach.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
