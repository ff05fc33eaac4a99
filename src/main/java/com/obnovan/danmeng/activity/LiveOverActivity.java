/*
 * Summarises a broadcast that has just ended, showing viewer count, coins earned and duration
 * taken from the launching intent. It offers sharing, deleting the recording, or going home.
 * Deletion goes through UserManager.showDeleteVideoDialogById, and its outcome returns as a
 * VideoDeleted or BasicApiError event. deleteAsked ties an error event to that request. Every exit
 * goes through backToMain, which opens MainActivity and closes this screen.
 */
package com.obnovan.danmeng.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.network.ApiResponses.BasicApiError;
import com.obnovan.danmeng.network.ApiResponses.VideoDeleted;
import com.obnovan.danmeng.pay.Base64Util;
import com.obnovan.danmeng.util.ShareHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import io.rong.eventbus.EventBus;

public class LiveOverActivity extends Activity implements View.OnClickListener {

    private String shareUrl, videoTitle;
    private String shareText = "你想知道的，都在星果直播！";
    private String homeUrl = "http://applive.example";
    private String appName = "星果手机直播";
    private String videoId;
    private boolean deleteAsked;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_over);
        EventBus.getDefault().register(this);
        int watchPeoplenum = getIntent().getIntExtra("totalPeople", 0);
        int showBinNum = getIntent().getIntExtra("getShowBin", 0);
        // Defaults to empty, so the contains and replace calls in onClick never receive null.
        shareUrl = getIntent().hasExtra("shareUrl") ? getIntent().getStringExtra("shareUrl") : "";
        videoId = getIntent().getStringExtra("videoId");
        String timeStr = getIntent().getStringExtra("liveTime");
        videoTitle = getIntent().getStringExtra("videoTitle");
        TextView tvWatchPeopleNum = (TextView) findViewById(R.id.tvWatchNum);
        TextView tvShowBinNum = (TextView) findViewById(R.id.tvShowBinNum);
        TextView tvTime = (TextView) findViewById(R.id.tvLiveTime);
        findViewById(R.id.live_over_delete).setOnClickListener(this);
        tvWatchPeopleNum.setText(watchPeoplenum + "");
        tvShowBinNum.setText(showBinNum + "");
        // The duration string is appended as given to the localized label.
        tvTime.setText(getString(R.string.time_size)+timeStr);
        findViewById(R.id.btnBackHome).setOnClickListener(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);//此处一定要调用父类的方法
    }

    @Override
    public void onClick(View v) {
        if (shareUrl.contains(".m3u8")){
            shareUrl = shareUrl;
        }else {
            shareUrl = shareUrl
                    .replace("player","hls").replace("-rtmp", "-hls").replace("rtmp", "http");
            shareUrl = shareUrl+".m3u8";
        }
        // Base64-encoding lets the full stream address travel as the single liveid query value.
        String base64Url = Base64Util.encode(shareUrl.getBytes());
        String url = "http://clientsharing.livestream.example/liveService/user/downloadapp?liveid="+base64Url;
        String shareTitle;
        // With a title the share text quotes it; without one a generic invitation naming the user
        // is used.
        if (!TextUtils.isEmpty(videoTitle)) {
            shareTitle = XApplication.currentUser.getNickName() + "正在星果直播\"" + videoTitle + "\", 快来看看吧";
        } else {
            shareTitle = XApplication.currentUser.getNickName()
                    + "在星果直播@了你,快来看看吧";
        }
        switch (v.getId()) {
            case R.id.btn_weixin:
            case R.id.btn_weibo:
            case R.id.btn_qq:
            case R.id.btn_qzone:
            case R.id.btn_pyq:
                // The button's tag, trimmed and upper-cased, must match a SHARE_MEDIA constant
                // name, otherwise valueOf throws IllegalArgumentException.
                SHARE_MEDIA share_media = SHARE_MEDIA.valueOf(v.getTag().toString().trim().toUpperCase());
                ShareHelper.getInstance().share(LiveOverActivity.this,
                        share_media
                        , shareText, shareTitle, url, new UMImage(LiveOverActivity.this, XApplication.currentUser.getIconUrl()), null);
                break;
            case R.id.btnBackHome:
                backToMain();
                break;
            case R.id.live_over_delete:
                // Set before the dialog opens, so an error event from the deletion takes the user
                // home.
                deleteAsked = true;
                UserManager.getInstance().showDeleteVideoDialogById(this,videoId);
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share SDK receives the result here to complete its callback.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    public void onEventMainThread(VideoDeleted h){
        // A successful deletion leaves nothing to show, so the screen closes to the main page.
        backToMain();
    }

    // only the delete's failure leads home, not another request's error
    public void onEventMainThread(BasicApiError h){
        if (deleteAsked) {
            backToMain();
        }
    }

    private void backToMain(){
        Intent intent = new Intent(this, MainActivity.class);
        // Passes tab index 1 under to_tab with the MainActivity intent.
        intent.putExtra("to_tab", 1);
        startActivity(intent);
        finish();
    }
}
