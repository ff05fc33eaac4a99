/*
 * Runs a fragment whose pull-to-refresh list pages through notices, with a header row of
 * recommended rooms. Requests go out through a RecommendPresenter, and replies come back as
 * EventBus events handled on the main thread. Those handlers update the lists and switch between
 * the loading, error and content views. pageIndex, refreshing and scrolledToEnd are shared by the
 * scroll, refresh and reply handlers to decide which page to ask for and whether a reply replaces
 * or extends noticeList. Tapping a room opens the player and shows a loading dialog, which
 * onResume or a current-user reply dismisses.
 */
package com.obnovan.danmeng.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.activity.ShowAllLiveActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.adapter.HotWillAdapter;
import com.obnovan.danmeng.adapter.WillRecommendAdapter;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.bean.UserFwContent;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.RecommendPresenter;
import com.obnovan.danmeng.presenter.impl.RecommendPresenterImpl;
import com.obnovan.danmeng.util.ErrorHandler;
import com.obnovan.danmeng.util.AppUtils;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows two feeds fed by EventBus replies. liveList drives the horizontal recommend row in the
 * list header, and noticeList drives the main list through hotAdapter. Both lists outlive the view.
 */
public class WillFragment extends BaseFragment
        implements View.OnClickListener, AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener,WillRecommendAdapter.OnItemClickListener{

     /**
      * Next notice page to request; requestData sends the current value and then adds one, so it
      * is 1 right after a reset.
      */
     private int pageIndex;
     /**
      * Set by onScroll once the last row shows, and cleared when a notice page arrives or when a
      * 520 reply comes for a non-empty list.
      */
     private boolean scrolledToEnd = false;
     /**
      * Starts true so the first notice page replaces the empty list; only onScrollStateChanged
      * sets it to false.
      */
     private boolean refreshing = true;
     private PullToRefreshListView trailerList;
     private ListView listView;
     private View contentView;
     private View headerView;
     private LinearLayout errorLayout,headerLayout,emptyLayout;
     private HotWillAdapter hotAdapter = null;
     private ImageView loadingImage;
     private AnimationDrawable loadingAnimation;
     private LinearLayout recommendLayout;
     private RecyclerView recommendRecycler;
     private WillRecommendAdapter recommendAdapter;
     private List<LiveHallListVo>liveList;
     private List<UserFwContent>noticeList;
     private MaterialDialog loadingDialog;

    @Override
    protected BasePresenter createPresenter() {
        return newPresenter();
    }

    /**
     * Subclasses can override this to supply a different RecommendPresenter.
     */
    protected RecommendPresenter newPresenter() {
        return new RecommendPresenterImpl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the first requests go out so that their replies reach the
        // onEventMainThread handlers; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // Both lists are created once here and outlive view recreation; the data requests below
        // are sent before any view exists.
        liveList = new ArrayList<>();
        noticeList = new ArrayList<>();
        ((RecommendPresenter) presenter).getRecommendHotStarVideos(0, 10,1);
        // Sends notice page 0 and leaves pageIndex at 1.
        requestData(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            // Inflated once with no parent and kept, so a later onCreateView returns the same view
            // with its list and header.
            contentView = inflater.inflate(R.layout.frag_will, null);
            if (headerView == null) {
                // The list header is inflated alongside it and reused the same way; onViewCreated
                // looks up the header's views.
                headerView = inflater.inflate(R.layout.will_headview, null);
            }
        } else if (contentView.getParent() != null) {
            // A reused view that still has its old parent must be detached first, or the
            // container's addView throws IllegalStateException.
            ViewGroup parent = (ViewGroup) contentView.getParent();
            parent.removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        trailerList = view.findViewById(R.id.lv_trailer);
        listView = trailerList.getRefreshableView();
        errorLayout = view.findViewById(R.id.lyt_error);
        loadingImage = view.findViewById(R.id.img_loading);
        recommendLayout = headerView.findViewById(R.id.lyt_recommend);
        recommendRecycler = headerView.findViewById(R.id.ryc_recommend);
        headerLayout = headerView.findViewById(R.id.lyt_header);
        emptyLayout = headerView.findViewById(R.id.lyt_empty);
        LinearLayoutManager manager=new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recommendRecycler.setLayoutManager(manager);

        // Only a pull down from the top triggers onRefresh; later pages come from the scroll
        // listener instead.
        trailerList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        trailerList.setOnRefreshListener(this);
        listView.setOnScrollListener(this);
        errorLayout.setOnClickListener(this);
        recommendLayout.setOnClickListener(this);
        // A reused content view keeps its header and adapter, so they are added only once.
        if (hotAdapter == null) {
            hotAdapter = new HotWillAdapter(getActivity());
            // addHeaderView comes before setAdapter, which ListView requires on versions before
            // API 19.
            listView.addHeaderView(headerView);
        }
        listView.setAdapter(hotAdapter);
        // The adapter holds the liveList object itself. Handlers change that list in place and
        // call notifyDataSetChanged(), so liveList must never be reassigned.
        recommendAdapter=new WillRecommendAdapter(getActivity(),liveList);
        recommendAdapter.setListener(this);
        recommendRecycler.setAdapter(recommendAdapter);
        // The image's drawable must be an AnimationDrawable or this cast throws; hideLoading later
        // stops it.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the player activity resumes this fragment and closes the loading dialog
        // opened on a room click.
        if(loadingDialog!=null) loadingDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A current-user reply also closes that dialog; the reply's content is not read.
     */
    public void onEventMainThread(ApiResponses.CurrentUserHolder response){
        if(loadingDialog!=null) loadingDialog.dismiss();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only after scrolling stops with the last row reached since the last
        // page arrived. With refreshing set to false, the reply is appended to noticeList.
        if (scrollState == SCROLL_STATE_IDLE && this.scrolledToEnd) {
            refreshing = false;
            requestData(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount counts the header row too. Example: first 8, visible 5 and total 13 give
        // 13 >= 13, so the flag is set; it is never cleared here.
        if (firstVisibleItem + visibleItemCount >= totalItemCount)
            this.scrolledToEnd = true;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Resets paging to page 0 and reissues both requests. With refreshing set to true, the
        // next page reply replaces noticeList.
        refreshing = true;
        requestData(true);
        ((RecommendPresenter) presenter).getRecommendHotStarVideos(0, 10,1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_error:
                // Retry from the error view: shows the loading animation again and reissues both
                // requests from page 0.
                errorLayout.setVisibility(View.GONE);
                loadingImage.setVisibility(View.VISIBLE);
                loadingAnimation.start();
                requestData(true);
                ((RecommendPresenter) presenter).getRecommendHotStarVideos(0, 10,1);
                break;
            case R.id.lyt_recommend:
                startActivity(new Intent(getActivity(), ShowAllLiveActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes liveList directly, which works because the recommend adapter displays
        // that same list object.
        LiveHallListVo roomItem = this.liveList.get(position);
        Intent intent=new Intent(getActivity(), VideoPlayerActivity.class);
        // A value of "1" picks the HLS playback URL and type "playback"; any other value picks the
        // origin URL and type "live".
        if(roomItem.getLiveOrRecording().equals("1")) {
            intent.putExtra("videoPath",roomItem.getHLSPlaybackURLs());
        }else{
            intent.putExtra("videoPath",roomItem.getOriginUrl());
        }
        intent.putExtra("userid",roomItem.getUserId());
        intent.putExtra("usericon",roomItem.getIconUrl());
        intent.putExtra("userNickName",roomItem.getNickName());
        // Whole seconds since getLiveBeginTime, read in milliseconds like currentTimeMillis: a
        // start 90500 ms ago gives 90.
        intent.putExtra("timestart",(System.currentTimeMillis()-roomItem.getLiveBeginTime())/1000);
        intent.putExtra("videoid",roomItem.getVideoId());
        intent.putExtra("type",roomItem.getLiveOrRecording().equals("1")?"playback":"live");
        intent.putExtra("ad_bg",roomItem.getAdBG());
        intent.putExtra("ad_click",roomItem.getAdRelationUrl());
        intent.putExtra("video_thumb",roomItem.getSnapShotTargetUrl());
        intent.putExtra("summary",roomItem.getNoticeWord());
        // Counts and level are sent as strings, while sex, enters and attention keep their getter
        // types.
        intent.putExtra("fanNum",String.valueOf(roomItem.getFansNum()));
        intent.putExtra("followNus",String.valueOf(roomItem.getFocusNum()));
        intent.putExtra("sendNum",String.valueOf(roomItem.getSendDiamondsNum()));
        intent.putExtra("xiubiNum",String.valueOf(roomItem.getTotalShowBinNum()));
        intent.putExtra("sex",roomItem.getSex());
        intent.putExtra("enters",roomItem.getEnterManTime());
        intent.putExtra("attention",roomItem.getAttention());
        intent.putExtra("level",String.valueOf(roomItem.getUserLevel()));
        intent.putExtra("videoCnname",roomItem.getVideoCnname());
        AppUtils.openIntent(getActivity(),intent);
        // The dialog is made on the first click and reused after that; it stays up until onResume
        // or a current-user reply dismisses it.
        if (loadingDialog == null) {
            loadingDialog = AppUtils.showLoadingDialog(getActivity(), R.string.loading);
        } else {
            loadingDialog.show();
        }
    }

    /**
     * Each call asks for the current pageIndex and then advances it: a reset sends page 0 and
     * leaves 1, and the next scroll load sends page 1 and leaves 2.
     */
    private void requestData(boolean reset) {
        if (reset)
            this.pageIndex = 0;
        ((RecommendPresenter) presenter).getRecommendNotices(pageIndex, 10);
        this.pageIndex =pageIndex+1;
    }

    /**
     * Hides the whole list, header included, behind the error layout that onClick uses for retry;
     * the loading image is left as it is.
     */
    private void showErrorView() {
        errorLayout.setVisibility(View.VISIBLE);
        trailerList.setVisibility(View.GONE);
    }

    private void hideLoading() {
        loadingAnimation.stop();
        loadingImage.setVisibility(View.GONE);
    }

    /**
     * Stops the loading animation and brings the list back from the error state.
     */
    private void showContent() {
        hideLoading();
        errorLayout.setVisibility(View.GONE);
        trailerList.setVisibility(View.VISIBLE);
    }

    /**
     * Handles a recommended-room reply. When rooms is null with code 520, the current row stays; a
     * message and the header show if rooms were already loaded, and the header is hidden if there
     * are none.
     */
    public void onEventMainThread(ApiResponses.LiveHallResponse response) {
        if (response.rooms == null) {
            if (response.code == 520) {
                if (!liveList.isEmpty()) {
                    ErrorHandler.showMessage("没有更多的推荐了~~~",true);
                    scrolledToEnd = false;
                    headerLayout.setVisibility(View.VISIBLE);
                }else{
                    headerLayout.setVisibility(View.GONE);
                }
            } else {
                // Other failures show the error view only when both lists are empty, so loaded
                // content stays on screen.
                if (liveList.isEmpty() && noticeList.isEmpty()) showErrorView();
            }
        } else {
            // Filled in place rather than reassigned, since recommendAdapter holds this list
            // object; a success also leaves any error view.
            liveList.clear();
            liveList.addAll(response.rooms);
            recommendAdapter.notifyDataSetChanged();
            showContent();
        }
    }

    /**
     * Handles a notice page reply. Null contents with code 520 means no more pages when notices
     * already exist; when there are none, the header's empty layout shows instead.
     */
    public void onEventMainThread(ApiResponses.UserFwPage response) {
        if (response.contents == null) {
            if(response.code == 520){
                if(!noticeList.isEmpty()) {
                    ErrorHandler.showMessage("没有更多的预告了~~~",true);
                    // Clearing the flag stops the idle scroll handler from asking again until
                    // onScroll sees the last row once more.
                    scrolledToEnd = false;
                    emptyLayout.setVisibility(View.GONE);
                }else{
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }else{
                if (liveList.isEmpty() && noticeList.isEmpty()) showErrorView();
            }
        } else {
            // noticeList is cleared first only while refreshing is true; otherwise the page is
            // appended.
            if (refreshing) {
                noticeList.clear();
            }
            noticeList.addAll(response.contents);
            // The whole accumulated list is passed to the adapter on every page, not just the new
            // rows.
            hotAdapter.replaceAll(noticeList, true);
            // Cleared so that the next page is requested only after the user reaches the new end.
            scrolledToEnd = false;
            showContent();
        }
        // Runs after every notice reply, failed or not, so the pull-to-refresh indicator always
        // stops.
        trailerList.onRefreshComplete();
    }
}
