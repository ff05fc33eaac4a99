/*
 * Runs the settings screen. Each row's click listener is this activity, and onClick opens another
 * screen, shows a share popup, clears the cache, checks for updates or asks to log out. The cache
 * size read in onCreate is kept in cacheSize and shown in tvCache, and the clear-cache row uses it
 * to decide whether there is anything to clear. The activity stays registered on EventBus from
 * onCreate to onDestroy, so an update-info event opens the update dialog. Activity results are
 * passed on to the share library.
 */
package com.obnovan.danmeng.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses.UserAppInfoHolder;
import com.obnovan.danmeng.network.UpdateModel;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.RetryPresenter;
import com.obnovan.danmeng.presenter.impl.NoopPresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.CacheUtils;
import com.obnovan.danmeng.util.ShareHelper;
import com.obnovan.danmeng.util.UserPrefs;
import com.obnovan.danmeng.view.SharePopupWindow;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import io.rong.eventbus.EventBus;

/**
 * 设置
 */
public class MySettingActivity extends BaseActivity implements View.OnClickListener {

    private View mainView;

    private TextView cacheSizeView;
    /**
     * Cache size text read in onCreate, or "0KB" after a clear; it stays null if reading failed.
     */
    private String cacheSize;
    private boolean loggingOut;


    /**
     * Link, body text and title passed to ShareHelper, together with the app share icon, when a
     * platform is picked in the share popup.
     */
    private String shareUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.obnovan.danmeng";
    private final String shareContent = "我在单檬直播中@了你，快来看看吧";
    private final String shareTitle = "单檬直播，一个专注于内容的直播平台";

    @Override
    protected BasePresenter createPresenter() {
        return createSettingPresenter();
    }

    protected RetryPresenter createSettingPresenter() {
        return new NoopPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_setting);
        EventBus.getDefault().register(this);

        mainView = getLayoutInflater().inflate(R.layout.activity_my_setting, null);
        mainView = mainView.findViewById(R.id.main);

        initDefaultBackButton();
        setTitleText(getString(R.string.setting));
        // Each registered row and the exit button route clicks to onClick, so a new row needs both
        // a line here and a case there.
        findViewById(R.id.layout_push).setOnClickListener(this);
        findViewById(R.id.layout_suggest).setOnClickListener(this);
        findViewById(R.id.layout_versionUpdata).setOnClickListener(this);
        findViewById(R.id.layout_share).setOnClickListener(this);
        findViewById(R.id.layout_blacklist).setOnClickListener(this);
        findViewById(R.id.layout_helpcenter).setOnClickListener(this);
        findViewById(R.id.layout_about_us).setOnClickListener(this);
        findViewById(R.id.layout_cacheclean).setOnClickListener(this);
        findViewById(R.id.setting_exit).setOnClickListener(this);

        cacheSizeView = findViewById(R.id.tvCache);
        // If reading the size throws, the stack trace is printed, tvCache keeps its layout text
        // and cacheSize stays null, so a later clear-cache click still clears.
        try {
            cacheSize = CacheUtils.getCacheSize(XApplication.getAppContext());
            cacheSizeView.setText(cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins version name and code with a dot: name "1.4" and code 12 give "1.4.12". Returns null
     * if the package lookup fails.
     */
    private String getVersionInfo() {// 获得版本号
        String verName = null;
        try {
            String pkName = this.getPackageName();
            String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
            int versionCode = this.getPackageManager().getPackageInfo(pkName, 0).versionCode;
            verName = versionName + "." + versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verName;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // The push, blacklist and suggestion screens open through AppUtils.openActivity, while
            // about-us and help center below use startActivity directly.
            case R.id.layout_push:
                intent = new Intent(this, PushManagerActivity.class);
                AppUtils.openActivity(this, intent);
                break;

            case R.id.layout_blacklist:
                intent = new Intent(this, BlackListActivity.class);
                AppUtils.openActivity(this, intent);
                break;

            case R.id.layout_suggest:
                intent = new Intent(this, ProposeActivity.class);
                AppUtils.openActivity(this, intent);
                break;

            case R.id.layout_share:
                // The listener is set before the popup is shown. Picking a platform shares the
                // fields above, and cancelling does nothing.
                SharePopupWindow sharePopupWindow = SharePopupWindow.getInstance(MySettingActivity.this);
                sharePopupWindow.setListener(new SharePopupWindow.ShareActionListener() {
                    @Override
                    public void onShare(SHARE_MEDIA targetMedia) {
                        ShareHelper.getInstance().share(MySettingActivity.this, targetMedia, shareTitle, shareContent,
                                shareUrl, new UMImage(MySettingActivity.this, R.drawable.icon_share_app), null);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                sharePopupWindow.show(getWindow().getDecorView());
                break;

            case R.id.layout_about_us:
                intent = new Intent(this, AboutUsActivity.class);
                startActivity(intent);
                break;

            case R.id.layout_helpcenter:
                // The help page address is filled with XApplication.currentUser's id (%1$s) and
                // access token (%2$s), so this row needs a logged-in user. The address and a title
                // go to AdvertisementActivity as extras.
                intent = new Intent(XApplication.getAppContext(),
                        AdvertisementActivity.class);
                intent.putExtra("content_url", String.format(
                        "https://api.liveapp.example/appService/app/h5Request/HelpCenter?"
                                + "userId=%1$s&" + "accessToken=%2$s"
                                + "&vc=2.3.2&ai=Android", XApplication.currentUser.getUserId(),
                                XApplication.currentUser.getAccessToken()));

                intent.putExtra("title", getString(R.string.help_center));
                startActivity(intent);

                break;
            case R.id.layout_cacheclean:
                // The stored text decides, not a fresh reading. With cacheSize "3.5MB", the dirs
                // are cleared, the toast names 3.5MB and cacheSize becomes "0KB"; a second click
                // then only shows the already-clean toast.
                if ("0KB".equals(cacheSize)) {
                    AppUtils.showToast(XApplication.getAppContext(),
                            getString(R.string.your_app_is_clean));
                } else {
                    CacheUtils.clearCacheDirs(XApplication.getAppContext());
                    AppUtils.showToast(
                            XApplication.getAppContext(),
                            getString(R.string.hlep_you_clean) + cacheSize
                                    + getString(R.string.cache));
                    cacheSize = "0KB";
                    try {
                        // tvCache is re-read from disk after clearing, while cacheSize is simply
                        // set to "0KB" whatever that reading is.
                        cacheSizeView.setText(CacheUtils
                                .getCacheSize(XApplication.getAppContext()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // 版本号
            case R.id.layout_versionUpdata:
                // Passes true to checkUpdate; update info that arrives as a UserAppInfoHolder
                // event is shown by onEventMainThread below.
                UpdateModel.getInstance().checkUpdate(true);

                break;
            case R.id.setting_exit:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.prompt))
                        .setMessage(getString(R.string.confirm_to_exit))
                        .setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Confirming clears UserManager.currentUser, finishes this
                                        // screen, opens the main screen with "type" set to
                                        // "logout" and clears the saved user in UserPrefs.
                                        UserManager.currentUser = null;
                                        loggingOut = true;
                                        finish();
                                        Intent intent = new Intent(MySettingActivity.this, MainActivity.class);
                                        intent.putExtra("type","logout");
                                        AppUtils.openActivity(MySettingActivity.this, intent);
                                        UserPrefs.clearUser();

                                    }
                                }
                        )
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // 不做操作
                                    }
                                }
                        ).show();

            default:
                break;
        }
    }

    public void onEventMainThread(UserAppInfoHolder appInfoHolder) {
        // Hands the received app info and this activity to UpdateModel, which shows its update
        // dialog.
        UpdateModel.getInstance().showUpdateDialog(this, appInfoHolder);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from apps launched for sharing are forwarded to UMShareAPI, so it can finish the
        // share callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
