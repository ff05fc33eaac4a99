/*
 * Shows the logged-in user's own live history through AccountPresenter.fetchListByType with list
 * type 0; answers arrive as RawListHolder events on the main thread. The adapter holds the rows,
 * the last page number and whether more exist. The activity reads those values to decide the next
 * page and whether to show the footer. Pull-to-refresh and the first load both ask for page 1,
 * which replaces the rows; the footer asks for page + 1, which appends.
 */
package com.obnovan.danmeng.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.adapter.UserPageListAdapter;
import com.obnovan.danmeng.network.ApiResponses.RawListHolder;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.impl.AccountPresenter;
import com.obnovan.danmeng.view.AmayaLoadingView;

import io.rong.eventbus.EventBus;

/**
 * The logged-in user's own replays (live history, list type 0), paged, with pull-to-refresh and a
 * click-to-load-more footer. Each row plays, shares or deletes its video (UserPageListAdapter type 0).
 */
public class VideoActivity extends BaseActivity {

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView emptyView;
    private AmayaLoadingView loadMoreView;

    /**
     * Built as the activity object is constructed, before onCreate runs.
     */
    UserPageListAdapter videoAdapter = new UserPageListAdapter(this, 0);

    /**
     * Kept apart from createPresenter so a subclass can return its own AccountPresenter.
     */
    protected AccountPresenter newPresenter() {
        return new AccountPresenter();
    }

    @Override
    protected BasePresenter createPresenter() {
        return this.newPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // The history request lists the videos of UserManager.currentUser: here the user
        // logged in.
        UserManager.currentUser = XApplication.currentUser;
        // Registered before the first fetch below, so its answer is not missed.
        EventBus.getDefault().register(this);
        setTitleText("我的直播");
        initDefaultBackButton();

        refreshLayout = findViewById(R.id.video_pull);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((AccountPresenter) presenter).fetchListByType(0, 1);
            }
        });
        listView = findViewById(R.id.video_list);
        emptyView = findViewById(R.id.video_empty);
        listView.setAdapter(videoAdapter);

        loadMoreView = new AmayaLoadingView(this);
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMoreView.setStatusText(R.string.loading);
                ((AccountPresenter) presenter).fetchListByType(0, videoAdapter.page + 1);
            }
        });

        // Reset to 0 before the first request; the event then sets it to the page actually
        // received.
        videoAdapter.page = 0;
        ((AccountPresenter) presenter).fetchListByType(0, 1);
    }

    /**
     * Only list type 0 (live history) is taken; page 1 replaces the rows, later pages append.
     */
    public void onEventMainThread(RawListHolder event) {
        // The spinner and footer text are reset for every event, even one for another list type
        // that is then ignored.
        refreshLayout.setRefreshing(false);
        loadMoreView.setStatusText(R.string.click_load_more);
        if (event.listType != 0) {
            return;
        }
        if (event.page == 1) {
            videoAdapter.clear();
        }
        // The footer decision below reads videoAdapter.hasMore after addPage has run.
        videoAdapter.addPage(event.items);
        videoAdapter.page = event.page;
        videoAdapter.notifyDataSetChanged();
        emptyView.setVisibility(videoAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        // Removing first means at most one footer is attached, whatever the previous state was.
        listView.removeFooterView(loadMoreView);
        if (videoAdapter.hasMore) {
            listView.addFooterView(loadMoreView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
