/*
 * Shows a paged, swipe-to-refresh user list inside UserPageActivity. onCreateView registers on the
 * EventBus, starts the spinner and asks the AccountPresenter for page 1 and the main page counts.
 * Each RawListHolder reply stops the spinner, fills the adapter and decides whether the load-more
 * footer is shown. The footer click requests adapter.page + 1, so the page recorded on each reply
 * drives paging. onStart repeats the first fetch once per instance, guarded by loaded, and the
 * EventBus registration lasts until onDestroy.
 */
package com.obnovan.danmeng.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.UserPageActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.adapter.UserPageListAdapter;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.impl.AccountPresenter;
import com.obnovan.danmeng.view.AmayaLoadingView;

import io.rong.eventbus.EventBus;

/**
 * Lists users for list type 4 in a swipe-to-refresh list. Pages are requested through
 * AccountPresenter, and results arrive as RawListHolder events on the EventBus.
 */
public class AdvanceFragment extends BaseFragment implements View.OnClickListener {

    private LayoutInflater inflater;
    private Context context;
    private SwipeRefreshLayout refreshLayout;
    private UserPageListAdapter adapter;
    private AmayaLoadingView loadingView;
    private ListView listView;
    /**
     * Set by the first onStart so its fetch runs only once per fragment instance; later starts
     * skip it.
     */
    private boolean loaded;

    @Override protected BasePresenter createPresenter() {
        return createAdvancePresenter();
    }

    protected AccountPresenter createAdvancePresenter() {
        return new AccountPresenter();
    }

    public static AdvanceFragment newInstance() {
        return new AdvanceFragment();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("tag", "onCreate");
        context = getActivity();
        // The 4 here must match the first argument of every fetchListByType call below and the case in
        // onEventMainThread. Otherwise loaded pages are never applied to this list.
        adapter = new UserPageListAdapter(context, 4);
        // Kept from onCreate and used in onCreateView in place of the inflater parameter, so views
        // inflate from the activity context.
        inflater = LayoutInflater.from(context);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i("tag", "onCreateView");
        View view = this.inflater.inflate(R.layout.fragment_video, null);
        // Falls back to the application's stored user when UserManager has none yet.
        if (UserManager.currentUser == null) UserManager.currentUser = XApplication.currentUser;
        ((AccountPresenter) presenter).onStart();
        // The guard avoids a second registration when the view is rebuilt while the fragment lives
        // on, since unregistering happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        refreshLayout = view.findViewById(R.id.me_video_pull);
        // Posted so the spinner is switched on after the view is laid out; it stays on until the
        // next RawListHolder arrives.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                ((AccountPresenter) presenter).fetchListByType(4, 1);
            }
        });
        listView = view.findViewById(R.id.me_video_list);
        listView.setAdapter(adapter);
        ((AccountPresenter) presenter).fetchListByType(4, 1);
        ((AccountPresenter) presenter).fetchMainPageNums();
        // Created here but attached to the list only by updateFooter, and only while the adapter
        // reports more pages.
        loadingView = new AmayaLoadingView(context);
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Log.i("adapter", "on click pull more");
                Log.i("adapter", listView.getAdapter().toString());
                // The label stays on loading until the next RawListHolder resets it. Example:
                // after page 3 arrives adapter.page is 3, so a click requests page 4.
                loadingView.setStatusText(R.string.loading);
                ((AccountPresenter) presenter).fetchListByType(4, adapter.page + 1);
            }
        });
        return view;
    }

    @Override public void onClick(View v) {

    }

    @Override public void onResume() {
        super.onResume();
        Log.i("tag", "onResume");
        // Marks this fragment as the activity's current one each time it comes to the front.
        UserPageActivity.getInstance().currentFragment = this;
    }

    /**
     * Every RawListHolder reaches here, so the spinner and footer text reset on each one, but only
     * listType 4 changes the list. Page 1 replaces the rows; later pages append and record their page
     * for load-more.
     */
    public void onEventMainThread(ApiResponses.RawListHolder result) {
        Log.i("SelfFragment", "onEventMainThread(AmayaEvent.MeObject");
        refreshLayout.setRefreshing(false);
        loadingView.setStatusText(R.string.click_load_more);
        switch (result.listType) {
            case 4:
                if (result.page == 1) adapter.clear();
                adapter.addPage(result.items);
                // The footer click adds 1 to this value, so it has to hold the last page received.
                adapter.page = result.page;
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        updateFooter();
    }

    private void updateFooter() {
        boolean hasMore = adapter.hasMore;
        // Removing first keeps at most one footer on the list however many replies arrive; hasMore
        // is read after addPage has run.
        listView.removeFooterView(loadingView);
        if (hasMore) listView.addFooterView(loadingView);
    }

    @Override public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so listView exists here; only the first start sets the
        // adapter again and requests page 1 and the counts.
        if (!loaded) {
            loaded = true;
            listView.setAdapter(adapter);
            ((AccountPresenter) presenter).fetchListByType(4, 1);
            ((AccountPresenter) presenter).fetchMainPageNums();
        }
    }

    /**
     * A ListFollowChanged event empties the list and reloads from page 1.
     */
    public void onEventMainThread(ApiResponses.ListFollowChanged holder) {
        adapter.clear();
        // With page at 0, a footer click made before the reload arrives asks for page 1.
        adapter.page = 0;
        adapter.clear();
        ((AccountPresenter) presenter).fetchListByType(4, 1);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreateView.
        EventBus.getDefault().unregister(this);
    }
}
