/*
 * Runs the launch splash with an optional ad, leaving for the next screen after 3 seconds unless
 * the user acts first. onCreate requests a skip action from UserManager and starts chatClient
 * init. It then schedules MSG_JUMP, which SplashHandler turns into jumpToMain. A JumpActionHolder
 * event fills the ad fields and picks the ad image. Tapping the ad either opens
 * AdvertisementActivity over the launch screen (type "0") or requests a user's details (type "1").
 * That details reply opens UserPageActivity over MainActivity.
 */
package com.obnovan.danmeng.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses.CurrentUserHolder;
import com.obnovan.danmeng.network.ApiResponses.JumpActionHolder;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.bean.JumpActionBean;
import com.obnovan.danmeng.util.ScreenUtils;
import com.obnovan.danmeng.util.AppUtils;
import com.umeng.socialize.UMShareAPI;

import io.rong.eventbus.EventBus;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity implements View.OnClickListener {

    /**
     * Message what value for the delayed jump; the same value is removed when the user leaves
     * early.
     */
    public static final int MSG_JUMP = 0;
    private SimpleDraweeView adView;
    private ImageView jumpButton;
    /**
     * All three are filled only by the JumpActionHolder handler and stay null until it runs.
     */
    private String previewUrl, actionUrl, type;
    /**
     * A non-null value shows ad data has arrived; until then a tap on the ad does nothing.
     */
    private JumpActionBean jumpAction;

    private SplashHandler handler = new SplashHandler(this);

    /**
     * Static with a WeakReference, so a pending delayed message does not keep the activity
     * reachable. If the activity has been collected, the message is ignored.
     */
    private static class SplashHandler extends Handler {
        private WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity != null) {
                activity.jumpToMain(msg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        ScreenUtils.setFullScreen(this);
        UserManager.getInstance().fetchSkipAction();
        XApplication.chatClient.init();
        setContentView(R.layout.acitivity_splash);
        initViews();

        if (handler != null) {
            // Schedules the automatic jump 3000 ms from now.
            handler.sendEmptyMessageDelayed(MSG_JUMP, 3000);
        }
    }

    private void initViews() {
        View rootView = ButterKnife.findById(this, R.id.rl_splash);
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        jumpButton = findViewById(R.id.iv_jump_to_main);
        adView = findViewById(R.id.draweeView);
        jumpButton.setOnClickListener(this);
        adView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_jump_to_main:
                // Removes the pending MSG_JUMP so the timer cannot open the launch screen a second
                // time.
                handler.removeMessages(MSG_JUMP);
                startActivity(getLaunchIntent());
                finish();
                break;
            case R.id.draweeView:
                if (jumpAction != null) {
                    handler.removeMessages(MSG_JUMP);
                    Intent intent = new Intent(XApplication.getAppContext(), AdvertisementActivity.class);
                    intent.putExtra("content_url", actionUrl);
                    intent.putExtra("title", getString(R.string.app_name));
                    // startActivities stacks the intents with the last one on top, so the ad page
                    // shows first and Back returns to the main or login screen.
                    if (type.equals("0")) {
                        startActivities(new Intent[]{getLaunchIntent(), intent});
                        finish();
                    } else if (type.equals("1")) {
                        // actionUrl is passed as the argument to fetchUserDetail, and the splash
                        // stays until the CurrentUserHolder reply arrives.
                        UserManager.getInstance().fetchUserDetail(actionUrl);
                    }
                }
                break;
        }
    }

    private void jumpToMain(Message msg) {
        startActivity(getLaunchIntent());
        finish();
    }

    public Intent getLaunchIntent() {
        // Not logged in leads to LoginEntranceActivity; otherwise MainActivity.
        if (!AppUtils.isLogin()) {
            return new Intent(this, LoginEntranceActivity.class);
        }
        return new Intent(this, MainActivity.class);
    }

    /**
     * Handles every CurrentUserHolder posted while registered, not only replies to an ad tap. It
     * stores the user in UserManager.currentUser before opening UserPageActivity over
     * MainActivity.
     */
    public void onEventMainThread(CurrentUserHolder userHolder) {
        Intent userPageIntent = new Intent(this, UserPageActivity.class);
        Intent mainIntent = new Intent(this, MainActivity.class);
        UserManager.currentUser = userHolder.user;
        startActivities(new Intent[]{mainIntent, userPageIntent});
        finish();
    }

    public void onEventMainThread(JumpActionHolder actionHolder) {
        jumpAction = actionHolder.jumpAction;
        previewUrl = actionHolder.jumpAction.getPreviewUrl();
        actionUrl = actionHolder.jumpAction.getActionUrl();
        type = actionHolder.jumpAction.getType();
        if (previewUrl == null || !TextUtils.equals(actionHolder.jumpAction.getStatus(), "1")) {
            Uri uri = Uri.parse("res://com.obnovan.danmeng/2130838229");
            adView.setImageURI(uri);
        } else {
            Uri uri = Uri.parse(previewUrl);
            adView.setImageURI(uri);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (handler != null) {
            // Passing null clears every pending message, so the delayed jump cannot fire after the
            // activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the share SDK, as in the other screens that use UMShareAPI.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
