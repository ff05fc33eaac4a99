/*
 * Hot live-room list with an auto-cycling banner in its header. onCreate registers for EventBus
 * and asks the LiveHallPresenter for announcements and the first page of rooms. Replies arrive as
 * onEventMainThread events that fill the static liveHalls list and the banner lists, or show the
 * empty or error views. loadPage sends the current page and then advances it. Pull-to-refresh and
 * the error view restart at page 0, while stopping a scroll at the list end loads the next page.
 * The refreshing flag tells the handlers whether to replace or append.
 */
package com.obnovan.danmeng.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.activity.AdvertisementActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.adapter.HotHallAdapter;
import com.obnovan.danmeng.bean.Announce;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.LiveHallPresenter;
import com.obnovan.danmeng.presenter.impl.ListPresenter;
import com.obnovan.danmeng.util.ErrorHandler;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.view.ImageViewFactory;
import com.obnovan.danmeng.viewpager.CycleViewPager;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 热门直播页面
 */
public class HollFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, CycleViewPager.OnPageClickListener {

    private PullToRefreshListView listView;

    private FrameLayout bannerContainer;
    private LinearLayout emptyView;
    private LinearLayout errorView;
    private View headerView;
    private ImageView loadingImage;
    private View rootView;

    private MaterialDialog dialog;
    private AnimationDrawable loadingAnimation;

    private CycleViewPager cycleViewPager;
    private HotHallAdapter hallAdapter;

    /**
     * Static, so all instances share it; onCreate replaces it with a new empty list.
     */
    public static ArrayList<LiveHallListVo> liveHalls;
    /**
     * Next page to request; loadPage sends it and then adds one.
     */
    private int page;

    private List<ImageView> bannerViews = new ArrayList<>();
    private List<Announce> announces = new ArrayList<>();
    /**
     * actionUrls, titles and picUrls are kept in the same order as the announcements, so one index
     * reads all three.
     */
    private ArrayList<String> actionUrls = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> picUrls = new ArrayList<>();

    /**
     * 是否刷新
     */
    private boolean refreshing = true;

    /**
     * 列表是否已滚动到底部
     */
    private boolean scrolledToEnd = false;

    @Override
    protected BasePresenter createPresenter() {
        return newPresenter();
    }

    protected LiveHallPresenter newPresenter() {
        return new ListPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        liveHalls = new ArrayList<>();
        ((LiveHallPresenter) presenter).getAnnouncements(0, 10);
        // Data is requested once per fragment instance here, not each time the view is rebuilt.
        loadPage(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView and headerView are kept for the fragment's life. A reused root is detached from
        // its old parent first, because a View can belong to only one parent at a time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_holl, null);
            if (headerView == null) {
                headerView = inflater.inflate(R.layout.frag_holl_header, null);
            }
        } else if (rootView.getParent() != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The banner pager is a child fragment declared in the layout and found by its id.
        cycleViewPager = (CycleViewPager) getChildFragmentManager()
                .findFragmentById(R.id.fragment_cycle_viewpager_content);
        listView = view.findViewById(R.id.view_main_list);
        // The banner and the empty view live in the list header, while the error view and loading
        // image live in the main layout.
        bannerContainer = headerView.findViewById(R.id.lyt_banner);
        emptyView = headerView.findViewById(R.id.lyt_empty);
        errorView = view.findViewById(R.id.lyt_error);
        loadingImage = view.findViewById(R.id.img_loading);

        // A reused root view keeps its header and adapter, so they are added only once.
        if (hallAdapter == null) {
            hallAdapter = new HotHallAdapter(getActivity());
            listView.getRefreshableView().addHeaderView(headerView);
        }
        listView.setAdapter(hallAdapter);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        listView.setOnRefreshListener(this);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        errorView.setOnClickListener(this);

        // The loading image's drawable must be an AnimationDrawable; onClick starts it and the
        // event handlers stop it.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LiveHallListVo room = (LiveHallListVo) parent.getAdapter().getItem(position);
        // A row with no origin URL only shows a toast and opens nothing.
        if (room == null || TextUtils.isEmpty(room.getOriginUrl())) {
            AppUtils.showToast(XApplication.getAppContext(), getString(R.string.no_data));
            return;
        }

        // getLiveOrRecording() 直播还是回播的标志位 直播=0 回放=1
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        if (room.getLiveOrRecording().equals("1")) {
            intent.putExtra("videoPath", room.getHLSPlaybackURLs());
        } else {
            intent.putExtra("videoPath", room.getOriginUrl());
        }
        intent.putExtra("userid", room.getUserId());
        intent.putExtra("usericon", room.getIconUrl());
        intent.putExtra("userNickName", room.getNickName());
        // Seconds since the live began: a 90000 ms gap between now and getLiveBeginTime gives 90.
        intent.putExtra("timestart", (System.currentTimeMillis() - room.getLiveBeginTime()) / 1000);
        intent.putExtra("videoid", room.getVideoId());
        intent.putExtra("type", room.getLiveOrRecording().equals("1") ? "playback" : "live");
        intent.putExtra("ad_click", room.getAdRelationUrl());//广告点击
        intent.putExtra("video_thumb", room.getSnapShotTargetUrl());//视频的快照
        intent.putExtra("summary", room.getNoticeWord());
        intent.putExtra("fanNum", String.valueOf(room.getFansNum()));//粉丝数量
        intent.putExtra("followNus", String.valueOf(room.getFocusNum()));//关注量
        intent.putExtra("sendNum", String.valueOf(room.getSendDiamondsNum()));//送出钻石
        intent.putExtra("xiubiNum", String.valueOf(room.getTotalShowBinNum()));//秀币总数
        intent.putExtra("sex", room.getSex());//性别
        intent.putExtra("enters", room.getEnterManTime());//进入直播间次数
        intent.putExtra("attention", room.getAttention());//是否关注过
        intent.putExtra("position", position - 1);//传递当前直播房的索引
        intent.putExtra("level", String.valueOf(room.getUserLevel()));//等级
        intent.putExtra("videoCnname", room.getVideoCnname());
        AppUtils.startActivity(getActivity(), intent);
        // The loading dialog is built once and reused; onResume dismisses it when the user comes
        // back.
        if (dialog == null) {
            dialog = AppUtils.showLoadingDialog(getActivity(), R.string.loading);
        } else {
            dialog.show();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page is loaded only once scrolling stops. scrolledToEnd is set by onScroll when the
        // end is reached and cleared by the next page of rooms or by a 520 reply.
        if (scrollState == SCROLL_STATE_IDLE) {
            if (scrolledToEnd) {
                refreshing = false;
                // Clearing refreshing makes the room handler append the next page instead of
                // replacing the list.
                loadPage(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Set once the last item is visible, for example 8 + 5 >= 13; this method never clears it.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            scrolledToEnd = true;
        }
    }

    @Override
    public void onPageClick(Announce announce, int position, View view) {
        if (cycleViewPager.isCycle()) {
            // Only a cycling pager maps a click to the lists, using the position minus one.
            int index = position - 1;
            String actionUrl = actionUrls.get(index);
            Intent intent = new Intent(XApplication.getAppContext(), AdvertisementActivity.class);
            intent.putExtra("content_url", actionUrl);
            intent.putExtra("title", titles.get(index));
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Sets refreshing so the room and announcement handlers clear their old data before
        // adding.
        refreshing = true;
        loadPage(true);
        ((LiveHallPresenter) presenter).getAnnouncements(0, 3);
    }

    @Override
    public void onClick(View view) {
        // Any click retries a full load: it shows the spinner, hides the error view and asks for
        // announcements and page 0.
        switch (view.getId()) {
            default:
                loadingAnimation.start();
                loadingImage.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                ((LiveHallPresenter) presenter).getAnnouncements(0, 10);
                loadPage(true);
                break;
        }
    }

    public void onEventMainThread(ApiResponses.LiveHallPage response) {
        // No rooms means either code 520 or a failure. With rooms already shown, 520 shows a
        // message and clears scrolledToEnd, which stops further end-of-list loads; with none it
        // shows the empty view. Other codes show the error view only when nothing is loaded yet.
        if (response.rooms == null) {
            if (response.code == 520) {
                if (!liveHalls.isEmpty()) {
                    ErrorHandler.showMessage("没有更多的直播了~~~", true);
                    scrolledToEnd = false;
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                }
            } else {
                if (liveHalls.isEmpty()) {
                    bannerContainer.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
            loadingAnimation.stop();
            loadingImage.setVisibility(View.GONE);
        } else {
            // A refresh replaces the rooms and a later page is appended, and the adapter always
            // receives the whole list.
            if (refreshing) liveHalls.clear();
            liveHalls.addAll(response.rooms);
            hallAdapter.replaceAll(liveHalls, true);
            scrolledToEnd = false;
            loadingAnimation.stop();
            loadingImage.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        // Every reply ends the pull-to-refresh state, whether or not it carried rooms.
        listView.onRefreshComplete();
    }

    public void onEventMainThread(ApiResponses.AnnounceListResponse response) {
        // Same split as for rooms: code 520 with banners already shown only clears scrolledToEnd,
        // and any other failure hides the banner and shows the error view.
        if (response.announces == null) {
            if (response.code == 520) {
                if (!actionUrls.isEmpty()) {
                    scrolledToEnd = false;
                } else {
                    bannerContainer.setVisibility(View.GONE);
                }
            } else {
                bannerContainer.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            loadingAnimation.stop();
            loadingImage.setVisibility(View.GONE);
        } else {
            // Uses the same refreshing flag as the room loading, so it follows whichever load set
            // it last.
            if (refreshing) {
                actionUrls.clear();
                picUrls.clear();
                titles.clear();
                announces.clear();
                bannerViews.clear();
            }

            for (int i = 0; i < response.announces.size(); i++) {
                String picUrl = response.announces.get(i).getAnnouncePicUrl();
                String actionUrl = response.announces.get(i).getActionUrl();
                String adTitle = response.announces.get(i).getTitle();
                actionUrls.add(actionUrl);
                picUrls.add(picUrl);
                titles.add(adTitle);
            }

            // Builds one Announce for each stored picture URL, holding only that URL.
            for (int i = 0; i < picUrls.size(); i++) {
                Announce announce = new Announce();
                announce.setAnnouncePicUrl(picUrls.get(i));
                announces.add(announce);
            }

            // Adds the last image, then every image, then the first: for announcements A, B, C the
            // views are C, A, B, C, A.
            if (announces.size() > 0) {
                //将大图放入到view中
                bannerViews.add(ImageViewFactory.create(getActivity(), announces.get(announces.size() - 1)
                        .getAnnouncePicUrl()));
                for (int i = 0; i < announces.size(); i++) {
                    bannerViews.add(ImageViewFactory
                            .create(getActivity(), announces.get(i).getAnnouncePicUrl()));
                }
                bannerViews.add(ImageViewFactory.create(getActivity(), announces.get(0)
                        .getAnnouncePicUrl()));
            }

            // The pager gets the views, the announcements and this fragment as its click listener,
            // then starts cycling every 2000.
            cycleViewPager.setCycle(true);
            cycleViewPager.setData(bannerViews, announces, this);
            cycleViewPager.setAutoScroll(true);
            cycleViewPager.setInterval(2000);
            cycleViewPager.start();
            bannerContainer.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            loadingImage.setVisibility(View.GONE);
            loadingAnimation.stop();
        }
    }

    private void loadPage(boolean refresh) {
        // A refresh restarts at 0: it sends page 0 and leaves page at 1, so the next end-of-list
        // load sends 1.
        if (refresh) page = 0;
        ((LiveHallPresenter) presenter).getLiveHallList(page, 3);
        page++;
    }
}
