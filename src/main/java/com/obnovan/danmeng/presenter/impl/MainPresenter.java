/*
 * Drives the home screen. On attach it registers for event-bus events, initializes the chat client
 * and starts loading gifts, update info and system parameters. detach disconnects chat and
 * unregisters. While registered, bus events arrive on the main thread: update info may show a
 * dialog, a token error returns to login, and a gift list starts downloads of each gift's files.
 * New intents can log out and switch tabs, and the back key needs two presses within the reset
 * window to move the task to the background. attach must run before onKeyDown, because the press
 * counter is created there.
 */
package com.obnovan.danmeng.presenter.impl;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.DiamondModel;
import com.obnovan.danmeng.network.HomeModel;
import com.obnovan.danmeng.network.UpdateModel;
import com.obnovan.danmeng.network.ApiResponses.GiftList;
import com.obnovan.danmeng.network.ApiResponses.TokenInvalidError;
import com.obnovan.danmeng.network.ApiResponses.UserAppInfoHolder;
import com.obnovan.danmeng.activity.BaseActivity;
import com.obnovan.danmeng.activity.LoginEntranceActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.presenter.OnPositionChangeListener;
import com.obnovan.danmeng.bean.Diamond;
import com.obnovan.danmeng.presenter.KeyIntentPresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.DownLoadService;
import com.obnovan.danmeng.util.UserPrefs;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 首页的Presenter
 */
public class MainPresenter extends BasePresenterImpl implements KeyIntentPresenter {
    /**
     * Receives the tab and pager switch requests made in onNewIntent.
     */
    private OnPositionChangeListener mainView;
    private HomeModel dataManager;
    private AtomicInteger backPressCount;

    public MainPresenter(OnPositionChangeListener mainView) {
        this.mainView = mainView;
    }

    @Override
    public void attach(BaseActivity activity) {
        super.attach(activity);
        dataManager = HomeModel.getInstance();
        backPressCount = new AtomicInteger(0);
        // Registering enables the onEventMainThread handlers below, which all use activity.
        EventBus.getDefault().register(this);
        XApplication.chatClient.init();

        DiamondModel.getInstance().loadGiftList();
        UpdateModel.getInstance().checkUpdate(false);
        dataManager.loadSystemParams();
    }

    @Override
    public void detach() {
        activity = null;
        RongIM.getInstance().disconnect();
        // Stops bus delivery so the handlers no longer run after the activity reference is dropped
        // above.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getStringExtra("type");
        //"action:type"响应该action,退出登录,重新进入登录注册页面
        if (action != null && action.equals("logout")) {
            Intent i = new Intent(activity, LoginEntranceActivity.class);
            activity.startActivity(i);
            finishActivity();
            XApplication.chatClient.logout();
        }
        // Runs for every new intent, logout or not; missing extras default to tab 1 and pager 1.
        mainView.onSwitchTab(intent.getIntExtra("to_tab", 1), intent.getIntExtra(
                "to_pager", 1));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key that reaches here counts. Example: presses at 0 s and 1.5 s give counts 1 then
        // 2, so the second press moves the task back. Presses at 0 s and 2.5 s do not, since the
        // first press's reset at 2 s zeroes the counter.
        backPressCount.incrementAndGet();
        if (backPressCount.get() >= 2) {
            activity.moveTaskToBack(true);
        } else {
            AppUtils.showToast(activity, XApplication.getAppContext().getResources().getString(R.string.exit_tip));
        }

        // Each press schedules its own reset 2000 ms later on the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressCount.set(0);
            }
        }, 2000);
        // Always reports the key as handled, whether it showed the toast or moved the task back.
        return true;
    }

    public void onEventMainThread(UserAppInfoHolder infoHolder) {
        if (!infoHolder.userInitiated) {
            UpdateModel.getInstance().showUpdateDialog(activity, infoHolder);
        }
    }

    /**
     * Any TokenInvalidError event clears the stored user and returns to login.
     */
    public void onEventMainThread(TokenInvalidError error) {
        //清除用户信息并跳转到登录界面
        UserPrefs.clearUser();
        Intent i = new Intent(activity, LoginEntranceActivity.class);
        activity.startActivity(i);
        finishActivity();
    }

    public void onEventMainThread(GiftList result) {
        List<Diamond> list = result.diamonds;
        // One intent is reused. Each putExtra overwrites the same path key before the next
        // startService, so every call carries the path just set.
        Intent intent = new Intent(activity, DownLoadService.class);
        for (int i = 0; i < list.size(); i++) {
            //下载礼物
            intent.putExtra(DownLoadService.EXTRA_PATH, list.get(i).getUrl());
            activity.startService(intent);

            //下载礼物动画
            intent.putExtra(DownLoadService.EXTRA_PATH, list.get(i).getAnimation());
            activity.startService(intent);

            //下载礼物音效
            if (list.get(i).getSound() != null && list.get(i).getSound().length() != 0) {
                intent.putExtra(DownLoadService.EXTRA_PATH, list.get(i).getSound());
                activity.startService(intent);
            }
        }
    }


}
