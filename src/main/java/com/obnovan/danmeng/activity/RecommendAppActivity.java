/*
 * Shows recommended apps in a grid fed by an event-bus reply. onCreate registers with EventBus and
 * asks UserManager for recommended downloads with the arguments 0 and 10. The answer arrives as an
 * AppDownloadListResponse in onEventMainThread, which replaces the adapter's contents. onDestroy
 * unregisters, so replies stop once the screen is gone.
 */
package com.obnovan.danmeng.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.GridView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses.AppDownloadListResponse;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.adapter.RecommendAppAdapter;
import com.obnovan.danmeng.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import io.rong.eventbus.EventBus;

public class RecommendAppActivity extends BaseTitleActivity {
    private GridView gridView;
    private RecommendAppAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendapp);
        EventBus.getDefault().register(this);
        setTitleText(getString(R.string.xiubo_recommend));
        loadRecommendApps();
        gridView=findViewById(R.id.gv_appRecommend);
        adapter=new RecommendAppAdapter(this);
        gridView.setAdapter(adapter);
    }


    private void loadRecommendApps() {
        UserManager.getInstance().fetchRecommendAppDownloads(0, 10);
    }


    /**
     * EventBus calls this on the main thread for every AppDownloadListResponse posted while the
     * activity is registered. A null or empty list keeps whatever the grid already shows and only
     * toasts.
     */
    public void onEventMainThread(AppDownloadListResponse response) {
        if (response.downloads==null||response.downloads.size()==0){
            AppUtils.showToast(this, getString(R.string.no_app_recommend));
            return;
        }
        adapter.replaceAll(response.downloads,true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 手动处理页面统计
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so no further responses reach the destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

}
