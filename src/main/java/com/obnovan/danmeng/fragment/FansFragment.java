/*
 * Shows a paged, swipe-to-refresh user list for list type 2 inside UserPageActivity. onCreateView
 * registers on the EventBus, starts the spinner and requests page 1 and the main page counts. Each
 * RawListHolder reply stops the spinner, fills the adapter when its type is 2 and shows the
 * load-more footer while the adapter has more. The footer asks for adapter.page + 1, so paging
 * depends on each reply recording its page. Unlike AdvanceFragment, onStart makes no extra fetch.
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
import com.obnovan.danmeng.adapter.UserPageListAdapter;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.impl.AccountPresenter;
import com.obnovan.danmeng.view.AmayaLoadingView;

import io.rong.eventbus.EventBus;

/**
 * Same pattern as AdvanceFragment, for list type 2. Pages are requested through AccountPresenter
 * and return as RawListHolder events.
 */
public class FansFragment extends BaseFragment {

    /**
     * Taken from the activity in onCreate and used in onCreateView in place of the inflater
     * parameter.
     */
    private LayoutInflater inflater;
    private Context context;
    private SwipeRefreshLayout refreshLayout;
    private UserPageListAdapter adapter;
    private AmayaLoadingView loadingView;
    private ListView listView;

    @Override protected BasePresenter createPresenter() {
        return createFansPresenter();
    }

    protected AccountPresenter createFansPresenter() {
        return new AccountPresenter();
    }

    public static FansFragment newInstance() {
        return new FansFragment();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("tag", "onCreate");
        context = getActivity();
        // The 2 here must match the first argument of every fetchListByType call and the case in
        // onEventMainThread, or loaded pages are ignored.
        adapter = new UserPageListAdapter(context, 2);
        inflater = LayoutInflater.from(context);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i("tag", "onCreateView");
        View view = this.inflater.inflate(R.layout.fragment_fans, null);
        // The guard prevents a second registration when the view is rebuilt; unregistering happens
        // only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        refreshLayout = view.findViewById(R.id.me_fans_pull);
        // Posted so the spinner starts after layout; it stays on until the next RawListHolder.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                ((AccountPresenter) presenter).fetchListByType(2, 1);
            }
        });
        listView = view.findViewById(R.id.me_fans_list);
        listView.setAdapter(adapter);
        ((AccountPresenter) presenter).fetchListByType(2, 1);
        ((AccountPresenter) presenter).fetchMainPageNums();
        // Attached to the list only through updateFooter, while the adapter has more pages.
        loadingView = new AmayaLoadingView(context);
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Log.i("adapter", "on click pull more");
                Log.i("adapter", listView.getAdapter().toString());
                // The label resets on the next reply. Example: with page 2 recorded, a click asks
                // for page 3.
                loadingView.setStatusText(R.string.loading);
                ((AccountPresenter) presenter).fetchListByType(2, adapter.page + 1);
            }
        });
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        Log.i("tag", "onResume");
        // Marks this as the activity's current fragment each time it is resumed.
        UserPageActivity.getInstance().currentFragment = this;
    }

    /**
     * Every RawListHolder resets the spinner and footer text, but only listType 2 changes the list.
     * Page 1 replaces the rows; later pages append and set adapter.page.
     */
    public void onEventMainThread(ApiResponses.RawListHolder result) {
        Log.i("SelfFragment", "onEventMainThread(AmayaEvent.MeObject");
        refreshLayout.setRefreshing(false);
        loadingView.setStatusText(R.string.click_load_more);
        switch (result.listType) {
            case 2:
                if (result.page == 1) adapter.clear();
                adapter.addPage(result.items);
                // The footer click reads this, so it has to match the last page received.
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
        // Removing before adding keeps at most one footer on the list.
        listView.removeFooterView(loadingView);
        if (hasMore) listView.addFooterView(loadingView);
    }

    @Override public void onStart() {
        super.onStart();
    }

    /**
     * A ListFollowChanged event empties the list and reloads from page 1.
     */
    public void onEventMainThread(ApiResponses.ListFollowChanged holder) {
        adapter.clear();
        // With page at 0, a footer click made before the reload arrives requests page 1.
        adapter.page = 0;
        adapter.clear();
        ((AccountPresenter) presenter).fetchListByType(2, 1);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreateView.
        EventBus.getDefault().unregister(this);
    }
}
