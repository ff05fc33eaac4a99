/*
 * Entry screen offering third-party sign-in, phone sign-up and the user agreement. A social login
 * runs two chained asynchronous steps, doOauthVerify and then getPlatformInfo, before the profile
 * fields go to LoginManager.login. The outcome returns on EventBus as LoginSuccess or LoginError.
 * onCreate also starts an update check, whose UserAppInfoHolder reply may show an update dialog.
 */
package com.obnovan.danmeng.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.AssetConfigManager;
import com.obnovan.danmeng.network.LoginManager;
import com.obnovan.danmeng.network.UpdateModel;
import com.obnovan.danmeng.network.ApiResponses.LoginError;
import com.obnovan.danmeng.network.ApiResponses.UserAppInfoHolder;
import com.obnovan.danmeng.network.ApiResponses.LoginSuccess;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ErrorHandler;
import com.obnovan.danmeng.util.Logger;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.rong.eventbus.EventBus;

import java.util.Map;

public class LoginEntranceActivity extends Activity {

    private static final String TAG = LoginEntranceActivity.class.getSimpleName();
    private MaterialDialog loadingDialog;
    /**
     * Cached agreement text, read from assets on the first tap and reused afterwards.
     */
    private Spanned protocolText;
    private UMShareAPI shareApi;
    /**
     * Filled by ButterKnife.bind in onCreate; it is null before that call.
     */
    @BindView(R.id.sign_in_agree_tip) TextView tipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrance);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        // Starts an update check; its reply is handled by the UserAppInfoHolder handler below.
        UpdateModel.getInstance().checkUpdate(false);
        shareApi = UMShareAPI.get(this);
        // The tip string resource holds HTML markup, which is rendered as styled text.
        tipView.setText(Html.fromHtml(getString(R.string.sign_in_agree_tip)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no login event is delivered while the activity is being torn
        // down.
        EventBus.getDefault().unregister(this);
        loadingDialog = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the share SDK finish OAuth and call the listeners in
        // authorize.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @OnClick({R.id.sign_in_agree_tip, R.id.sign_in_weixin, R.id.sign_in_weibo, R.id.sign_in_qq, R.id.sign_up_phone})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_weixin:
            case R.id.sign_in_qq:
            case R.id.sign_in_weibo:
                // The button tag, trimmed and upper-cased, must name a SHARE_MEDIA constant,
                // otherwise valueOf throws.
                authorize(SHARE_MEDIA.valueOf(v.getTag().toString().trim().toUpperCase()));
                break;
            case R.id.sign_up_phone:
                AppUtils.startActivitySafely(this, new Intent(this, SignInActivity.class));
                break;
            case R.id.sign_in_agree_tip:
                // TextUtils.isEmpty also covers the null on first use, so the asset is read at
                // most once once it has content.
                if (TextUtils.isEmpty(protocolText)) {
                    protocolText = Html.fromHtml(AssetConfigManager.getInstance().readAsset("protocol.txt"));
                }
                new MaterialDialog.Builder(this).title(getString(R.string.setting_item1))
                        .content(protocolText).positiveText(R.string.ok).build().show();
                break;
        }
    }

    private void authorize(SHARE_MEDIA share_media) {
        shareApi.doOauthVerify(this, share_media, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                // An empty result map silently ends the flow with no message to the user.
                if (!map.isEmpty()) {
                    fetchPlatformInfo(share_media);
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                // Failures are only logged; the user stays on this screen.
                Logger.logError(TAG, "getPlatformInfo", throwable);
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });
    }

    private void fetchPlatformInfo(final SHARE_MEDIA share_media) {
        shareApi.getPlatformInfo(this, share_media, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, final Map<String, String> map) {
                if (!map.isEmpty()) {
                    String headUrl = map.get("profile_image_url");
                    String nickName = map.get("screen_name");
                    // WeChat accounts are keyed by unionid and other platforms by uid. A QQ login,
                    // for example, sends map's uid as bindId.
                    String bindId = share_media.equals(SHARE_MEDIA.WEIXIN) ? map.get("unionid") : map.get("uid");
                    String accessToken = map.get("access_token");
                    // 直接登录
                    LoginManager.getInstance().login(bindId, nickName, accessToken, headUrl, 1);
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                Logger.logError(TAG, "getPlatformInfo", throwable);
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });
    }

    private MaterialDialog createDialog(int msg) {
        return new MaterialDialog.Builder(this).content(msg).progress(true, 0).cancelable(false).canceledOnTouchOutside(false).show();
    }

    public void onEventMainThread(LoginError error){
        // The server's message is shown through ErrorHandler, and the user stays here to retry.
        ErrorHandler.showError(error.message, false);
    }

    public void onEventMainThread(LoginSuccess r){
        // Finishing after the start keeps back navigation from returning to the login screen.
        AppUtils.startActivitySafely(this, new Intent(this, MainActivity.class));
        finish();
    }

    public void onEventMainThread(UserAppInfoHolder h){
        // Update checks the user did not start open their dialog from here.
        if(!h.userInitiated){
            UpdateModel.getInstance().showUpdateDialog(this, h);
        }
    }
}
