/*
 * Shows recommended live rooms in a grid with pull-to-refresh and load-more. loadLives asks
 * HotUserManager for rooms with the arguments pageIndex, 18 and 2, then advances pageIndex. Rooms
 * come back as a LiveHallListResponse on the main thread. The refreshing flag decides whether a
 * reply replaces or extends liveList. A pull from the top sets the flag and restarts at page 0,
 * while scrolling to rest near the end clears it and asks for the next page. liveList is the
 * adapter's own list, so notifyDataSetChanged makes changes visible.
 */
package com.obnovan.danmeng.activity;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses.LiveHallListResponse;
import com.obnovan.danmeng.network.HotUserManager;
import com.obnovan.danmeng.adapter.LiveHallAdapter;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.presenter.BasePresenter;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

//更多直播
public class ShowAllLiveActivity extends BaseActivity
        implements AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener<GridView> {

    private PullToRefreshGridView pullToRefreshGrid;

    private LiveHallAdapter liveAdapter;
    private List<LiveHallListVo> liveList;
    /**
     * Index of the next page to request; reset to 0 by a refresh and incremented after every
     * request.
     */
    private int pageIndex;
    /**
     * Recomputed by each onScroll call and read when scrolling comes to rest.
     */
    private boolean nearEnd = false;
    /**
     * Starts true so the first reply clears the list rather than appending to it.
     */
    private boolean refreshing = true;

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Created before the adapter, because the adapter is given this same list instance.
        liveList = new ArrayList<>();
        setContentView(R.layout.activity_show_all_live);
        pullToRefreshGrid = findViewById(R.id.show_all_list);
        pullToRefreshGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshGrid.setOnRefreshListener(this);
        liveAdapter = new LiveHallAdapter(this, liveList);
        pullToRefreshGrid.setAdapter(liveAdapter);
        pullToRefreshGrid.setOnScrollListener(this);
        loadLives(true);

    }


    @Override
    protected void onStart() {
        setTitleText(getString(R.string.live_recommend));
        initDefaultBackButton();
        super.onStart();
    }



    private void loadLives(boolean refresh) {
        if (refresh) {
            pageIndex = 0;
        }
        HotUserManager.getInstance().getRecommendHotStarVideos(pageIndex,18, 2);
        // pageIndex advances when a request is sent, not when it is answered. Example:
        // loadLives(true) then loadLives(false) request pages 0 and 1 and leave pageIndex at 2.
        pageIndex++;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(LiveHallListResponse response) {
        // A null rooms list leaves liveList untouched.
        if (response.rooms != null) {
            if (refreshing) {
                liveList.clear();
            }
            liveList.addAll(response.rooms);
            liveAdapter.notifyDataSetChanged();
        } else if (response.code == 520) {

        }
        // Runs for every response, so the pull-to-refresh indicator stops even when no rooms came
        // back.
        pullToRefreshGrid.onRefreshComplete();
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        refreshing = true;
        loadLives(true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Each idle state while still near the end sends another load-more request.
            if (nearEnd) {
                refreshing = false;
                loadLives(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible item is within three of the end. Example: first 10, visible
        // 6, total 20 gives 16 >= 17, false; first 11 gives 17 >= 17, true.
        nearEnd = firstVisibleItem + visibleItemCount >= totalItemCount - 3;
    }

}
