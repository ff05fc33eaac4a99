/*
 * Shows a paged list of users fetched through the AttentionListPresenter in a pull-to-refresh list
 * with a header, and opens a video player when a row is tapped. requestPage sends the page counter
 * to the presenter, and each UserInfoPage event either fills the shared users list or, when users
 * is null, shows the empty, error or no-more state. The refreshing flag decides whether a reply
 * replaces or extends users, while atBottom, set by scrolling near the end, triggers the next
 * request once scrolling stops. The root view and adapter are kept across view rebuilds. A
 * CurrentUserHolder event stores the user and opens UserPageActivity.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.UserPageActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.adapter.UserAttentionAdapter;
import com.obnovan.danmeng.bean.UserInfo;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.AttentionListPresenter;
import com.obnovan.danmeng.presenter.impl.AttentionListPresenterImpl;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ErrorHandler;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AttentionFragment extends BaseFragment
        implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {

    private View rootView;
    private PullToRefreshListView listView;
    private LinearLayout errorLayout;
    private LinearLayout emptyLayout;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;
    /**
     * Set when the list is scrolled to within a row of its end; cleared when a page of users
     * arrives, or when a 520 reply comes while rows are already listed.
     */
    private boolean atBottom = false;
    /**
     * True for the first load, pull-to-refresh and the error retry, so the reply replaces users;
     * load-more sets it false so the reply is appended. It starts true for the request made in
     * onCreate.
     */
    private boolean refreshing = true;
    /**
     * Index of the next page to request; requestPage sets it back to 0 on a reset and advances it
     * after every call.
     */
    private int page;
    /**
     * Rows gathered across pages; the adapter is refilled from this whole list on every page.
     */
    private List<UserInfo> users;
    private UserAttentionAdapter adapter;
    private MaterialDialog progressDialog;

    @Override
    protected BasePresenter createPresenter() {
        return createAttentionPresenter();
    }

    protected AttentionListPresenter createAttentionPresenter() {
        return new AttentionListPresenterImpl();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        users = new ArrayList<>();
        // Requests page 0 before any view exists; refreshing starts true, so that reply replaces
        // the list.
        requestPage(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused; if it still sits in an old parent it is
        // detached first, since a view can have only one parent.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.frag_attention, null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.lv_follow);
        errorLayout = view.findViewById(R.id.lyt_error);
        loadingImage = view.findViewById(R.id.img_loading);

        // A reused root view keeps its header and adapter, so they are added only once.
        if (adapter == null) {
            View headerView = View.inflate(getContext(), R.layout.fragment_follow_list_header, null);
            // emptyLayout lives in the header, so it is looked up only when the header is first
            // built and kept in the field afterwards.
            emptyLayout = headerView.findViewById(R.id.lyt_empty);

            listView.getRefreshableView().addHeaderView(headerView);
        }

        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(this);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        errorLayout.setOnClickListener(this);

        // Reused across view rebuilds so the rows survive; setAdapter is still called because
        // listView is found again in the new pass.
        if (adapter == null) adapter = new UserAttentionAdapter(getActivity());
        listView.setAdapter(adapter);

        // Relies on the loading image's drawable being an AnimationDrawable; any other drawable
        // makes this cast throw.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
    }

    @Override public void onResume() {
        super.onResume();
        // Closes the progress dialog shown on a row tap once the fragment is back in front.
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the first two rows are the list's own headers
        if (position > 1) {
            // Example: a tap at position 2 reads adapter item 0; positions 0 and 1 are skipped.
            UserInfo userInfo = adapter.getItem(position - 2);
            // A row without an origin URL shows the no-data toast instead of opening the player.
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getOriginUrl())) {
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                // A getLiveOrRecording value of "1" selects the HLS playback URL and type
                // "playback"; any other value sends the origin URL with type "live".
                if (userInfo.getLiveOrRecording().equals("1")) {
                    intent.putExtra("videoPath", userInfo.getHLSPlaybackURLs());
                } else {
                    intent.putExtra("videoPath", userInfo.getOriginUrl());
                }
                intent.putExtra("userid", userInfo.getUserId());
                intent.putExtra("usericon", userInfo.getIconUrl());
                intent.putExtra("userNickName", userInfo.getNickName());
                intent.putExtra("videoid", userInfo.getVideoId());
                intent.putExtra("type", userInfo.getLiveOrRecording().equals("1") ? "playback" : "live");
                intent.putExtra("ad_bg", userInfo.getAdBG());
                intent.putExtra("ad_click", userInfo.getAdRelationUrl());
                intent.putExtra("summary", userInfo.getNoticeWord());
                // The counts and the level are passed as strings, not numbers.
                intent.putExtra("fanNum", String.valueOf(userInfo.getFansNum()));
                intent.putExtra("followNus", String.valueOf(userInfo.getFocusNum()));
                intent.putExtra("sendNum", String.valueOf(userInfo.getSendDiamondsNum()));
                intent.putExtra("xiubiNum", String.valueOf(userInfo.getTotalShowBinNum()));
                intent.putExtra("video_thumb", userInfo.getSnapShotTargetUrl());
                intent.putExtra("sex", userInfo.getSex());
                intent.putExtra("enters", userInfo.getEnterManTime());
                intent.putExtra("attention", userInfo.getAttention());
                intent.putExtra("level", String.valueOf(userInfo.getUserLevel()));
                intent.putExtra("videoCnname", userInfo.getVideoCnname());
                AppUtils.startActivity(getActivity(), intent);
                // The dialog is built once and shown again on later taps; onResume and a
                // CurrentUserHolder event dismiss it.
                if (progressDialog == null) {
                    progressDialog = AppUtils.showProgressDialog(getActivity(), R.string.loading);
                } else {
                    progressDialog.show();
                }
            } else {
                AppUtils.showToast(XApplication.getAppContext(), getString(R.string.no_data));
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only once scrolling settles at the bottom, and sets refreshing to
        // false so that reply is appended.
        if (scrollState == SCROLL_STATE_IDLE && atBottom) {
            refreshing = false;
            requestPage(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The check fires within one row of the end, and totalItemCount includes the header rows.
        // Example: 20 rows with 8 visible from row 11 gives 11 + 8 = 19 >= 19. A page of users, or
        // a 520 response with rows already listed, clears atBottom again.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) atBottom = true;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        refreshing = true;
        requestPage(true);
    }

    @Override
    public void onClick(View v) {
        refreshing = true;
        requestPage(true);
        loadingAnimation.start();
        loadingImage.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void requestPage(boolean reset) {
        // Example: after two load-mores page is 3; a reset then requests page 0 and leaves page at
        // 1.
        if (reset) page = 0;
        ((AttentionListPresenter) presenter).getAttentionList(page, 10);
        page++;
    }

    public void onEventMainThread(ApiResponses.UserInfoPage response) {
        // A null users list marks a reply without data, and the code chooses which state is shown.
        if (response.users == null) {
            // For code 520, when rows are listed and the list is at the bottom, the empty header
            // is hidden and a message shown; in every other 520 case the empty header is shown.
            if (response.code == 520) {
                if (!users.isEmpty() && atBottom) {
                    emptyLayout.setVisibility(View.GONE);
                    ErrorHandler.showMessage("没有更多的直播了~~~", true);
                    atBottom = false;
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                errorLayout.setVisibility(View.GONE);
                loadingImage.setVisibility(View.GONE);
                loadingAnimation.stop();
            } else {
                // Other failures show the full error layout only while nothing is listed; with
                // rows present only a message appears and the rows stay.
                if(users.isEmpty()) {
                    errorLayout.setVisibility(View.VISIBLE);
                    loadingImage.setVisibility(View.GONE);
                    loadingAnimation.stop();
                } else {
                    ErrorHandler.showMessage("网络异常", true);
                }
            }
        } else {
            // Example: with 10 rows and refreshing false, a 10-user reply hands 20 rows to the
            // adapter; with refreshing true it hands 10.
            if (refreshing) users.clear();
            users.addAll(response.users);
            adapter.replaceAll(users, true);
            atBottom = false;
            errorLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            loadingImage.setVisibility(View.GONE);
            loadingAnimation.stop();
        }
        // Ends the pull-to-refresh indicator after every reply, with or without data.
        listView.onRefreshComplete();
    }

    public void onEventMainThread(ApiResponses.CurrentUserHolder response) {
        if (progressDialog != null) progressDialog.dismiss();
        Intent intent = new Intent(getActivity(), UserPageActivity.class);
        // The received user is stored in UserManager before UserPageActivity starts.
        UserManager.currentUser = response.user;
        AppUtils.startActivity(getActivity(), intent);
    }
}
