/*
 * Loads and shows list type 1 for the user page, page by page, with pull-to-refresh and a
 * tap-to-load-more footer. An AccountPresenter does the fetching, and its results arrive as
 * EventBus events handled on the main thread, which fill a UserPageListAdapter. onCreate must
 * build the adapter and inflater before onCreateView uses them. onCreateView registers for events,
 * starts the first page and count fetches, and creates the footer. A ListFollowChanged event
 * resets the adapter and fetches page 1 again.
 */
package com.obnovan.danmeng.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.activity.UserPageActivity;
import com.obnovan.danmeng.adapter.UserPageListAdapter;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.impl.AccountPresenter;
import com.obnovan.danmeng.view.AmayaLoadingView;

import io.rong.eventbus.EventBus;

/**
 * 用户个人中心的关注列表
 */
public class FocusFragment extends BaseFragment {

    private ListView listView;
    private SwipeRefreshLayout refreshLayout;

    private Context context;
    private LayoutInflater inflater;
    private UserPageListAdapter adapter;
    private AmayaLoadingView loadingView;

    @Override
    protected BasePresenter createPresenter() {
        return newPresenter();
    }

    protected AccountPresenter newPresenter() {
        return new AccountPresenter();
    }

    public static FocusFragment newInstance() {
        return new FocusFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("tag", "onCreate");
        context = getActivity();
        // Built in onCreate rather than with the view, so the adapter and its page counter are
        // ready for onCreateView and the event handlers.
        adapter = new UserPageListAdapter(context, 1);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("tag", "onCreateView");
        // Uses the inflater saved in onCreate, not the parameter, and passes no parent, so the
        // layout root's own layout params are not resolved against a container.
        View view = this.inflater.inflate(R.layout.fragment_focus, null);
        // The check keeps a recreated view from registering the fragment twice, since registration
        // lasts until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        refreshLayout = view.findViewById(R.id.me_focus_pull);
        // Posted so the spinner is switched on after the view is attached; it stays on until the
        // first list event turns it off.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((AccountPresenter) presenter).fetchListByType(1, 1);
            }
        });

        listView = view.findViewById(R.id.me_focus_list);
        listView.setAdapter(adapter);

        ((AccountPresenter) presenter).fetchListByType(1, 1);
        ((AccountPresenter) presenter).fetchMainPageNums();


        loadingView = new AmayaLoadingView(context);
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("adapter", "on click pull more");
                Log.i("adapter", listView.getAdapter().toString());
                // Asks for the page after adapter.page, the last page the list handler stored;
                // after page 2 a click fetches page 3.
                loadingView.setStatusText(R.string.loading);
                ((AccountPresenter) presenter).fetchListByType(1, adapter.page + 1);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("tag", "onResume");
        // Marks this fragment as the activity's current one each time it resumes.
        UserPageActivity.getInstance().currentFragment = this;
    }

    public void onEventMainThread(ApiResponses.RawListHolder event) {
        Log.i("SelfFragment", "onEventMainThread(AmayaEvent.MeObject");

        // Every list event ends the pull spinner and resets the footer text, whatever its
        // listType.
        refreshLayout.setRefreshing(false);
        loadingView.setStatusText(R.string.click_load_more);

        // Only listType == 1 changes the list. Other values leave the items as they are, but the
        // footer is still refreshed.
        switch (event.listType) {
            case 1:
                // Page 1 is a fresh load, so old rows are dropped first; any later page is
                // appended after the rows already held.
                if (event.page == 1) {
                    adapter.clear();
                }
                adapter.addPage(event.items);
                adapter.page = event.page;
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

        updateFooter();
    }

    private void updateFooter() {
        boolean hasMore = adapter.hasMore;
        // Removing first means the footer is never added twice; it comes back only while the
        // adapter reports more pages.
        listView.removeFooterView(loadingView);
        if (hasMore) {
            listView.addFooterView(loadingView);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    public void onEventMainThread(ApiResponses.ListFollowChanged event) {
        adapter.clear();
        // Clears the rows and resets the page to 0, then reloads page 1, which the list handler
        // treats as a fresh load.
        adapter.page = 0;
        adapter.clear();
        ((AccountPresenter) presenter).fetchListByType(1, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreateView.
        EventBus.getDefault().unregister(this);
    }
}
