/*
 * Runs sign-in through an ActivityResultPresenter backed by SignInPresenter and waits for the
 * result on EventBus. Activity results and new intents are forwarded to the presenter, and the
 * intent's "bind" extra (false when absent) is passed to setProgress. LoginError events trigger
 * retryLogin up to three times, after which the error goes to ErrorHandler. LoginSuccess resets
 * the submit button, opens MainActivity and closes this screen.
 */
package com.obnovan.danmeng.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses.LoginError;
import com.obnovan.danmeng.network.ApiResponses.LoginSuccess;
import com.obnovan.danmeng.presenter.ActivityResultPresenter;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.impl.SignInPresenter;
import com.obnovan.danmeng.util.ErrorHandler;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.view.cpb.CircularProgressButton;

import io.rong.eventbus.EventBus;

public class SignInActivity extends BaseActivity {
    private CircularProgressButton submitButton;
    /**
     * Counts LoginError events. Nothing in this class resets it.
     */
    private int retryCount;

    @Override
    protected BasePresenter createPresenter() {
        return createSignInPresenter();
    }
    protected ActivityResultPresenter createSignInPresenter() {
        return new SignInPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_sign_in, true);
        initDefaultBackButton();
        submitButton = findViewById(R.id.sign_in_submit_btn);
        Intent intent = getIntent();
        // Both branches set the same title; only when an intent exists is the bind flag passed to
        // the presenter.
        if (intent != null) {
            boolean bind = intent.getBooleanExtra("bind", false);
            setTitle(R.string.sign_in);
            ((ActivityResultPresenter) presenter).setProgress(bind);
        } else {
            setTitle(R.string.sign_in);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((ActivityResultPresenter) presenter).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first launched the activity.
        setIntent(intent);
        ((ActivityResultPresenter) presenter).onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(LoginError error) {
        // Post-increment compares the old count: errors one to three see 0, 1 and 2 and retry. The
        // fourth and each later error reports the message and resets the button's progress to 0.
        if (retryCount++ < 3)
            ((ActivityResultPresenter) presenter).retryLogin();
        else {
            ErrorHandler.handleError(error.message, false);
            submitButton.setProgress(0);
        }
    }

    public void onEventMainThread(LoginSuccess success) {
        submitButton.setProgress(0);
        AppUtils.startIntent(this, new Intent(this, MainActivity.class));
        // Finishing keeps the sign-in screen out of the back stack behind MainActivity.
        finish();
    }

}
