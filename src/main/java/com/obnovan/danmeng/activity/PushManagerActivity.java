/*
 * Shows one toggle for push notifications and keeps its state under "isOn" in the private
 * "pushToggleBtn" preferences file. The stored state is restored when the screen opens. Each flip
 * shows a toast, reports "1" or "0" through UserManager and writes the same boolean back, so the
 * stored flag and the last reported value match.
 */
package com.obnovan.danmeng.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.view.ToggleButton;

/**
 * 消息推送管理
 */
public class PushManagerActivity extends BaseActivity implements ToggleButton.OnToggleChangedListener{

    /**
     * Assigned in onCreate before the toggle listener is attached, so onToggleChanged always finds
     * it set.
     */
    SharedPreferences prefs;

    @Override
    protected BasePresenter createPresenter(){
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_manager);
        initDefaultBackButton();
        setTitleText(getString(R.string.push_manager));

        ToggleButton btn = findViewById(R.id.checkBox_push);
        prefs = getSharedPreferences("pushToggleBtn", MODE_PRIVATE);
        // The default of true means a user who has never touched the toggle sees push as on.
        if(prefs.getBoolean("isOn", true)){
            btn.turnOn();
        }else{
            btn.turnOff();
        }
        btn.setOnToggleChanged(this);
    }

    @Override
    public void onToggleChanged(boolean isOpen) {
        if(isOpen){
            AppUtils.showToast(this, getString(R.string.push_is_open));
            UserManager.getInstance().reportRecvNoticeTotal("1");
            // apply queues the write and does not block the UI thread, unlike commit.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isOn", true);
            editor.apply();
        }else{
            AppUtils.showToast(this, getString(R.string.push_is_close));
            UserManager.getInstance().reportRecvNoticeTotal("0");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isOn", false);
            editor.apply();
        }
    }

}
