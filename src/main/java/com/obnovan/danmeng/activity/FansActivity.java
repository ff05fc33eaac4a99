/*
 * Shows a paged user list with pull-to-refresh and a tap-to-load-more footer. Requests go through
 * AccountPresenter.fetchListByType(listType, page), and pages come back as RawListHolder events. A
 * page-1 response clears the adapter, later pages are appended, and the adapter's page field
 * records the last page loaded. The footer is attached only while the adapter reports more pages.
 * Every onStart and every ListFollowChanged event reload from page 1, and onStart writes this
 * screen's user back to UserManager.currentUser.
 */
package com.obnovan.danmeng.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.network.ApiResponses.ListFollowChanged;
import com.obnovan.danmeng.network.ApiResponses.CurrentUserHolder;
import com.obnovan.danmeng.network.ApiResponses.RawListHolder;
import com.obnovan.danmeng.network.ApiResponses.LoginSuccess;
import com.obnovan.danmeng.adapter.UserPageListAdapter;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.impl.AccountPresenter;
import com.obnovan.danmeng.view.AmayaLoadingView;

import io.rong.eventbus.EventBus;

public class FansActivity extends BaseActivity {

    boolean loaded;
    User currentUser;
    SwipeRefreshLayout refreshLayout;

    private MaterialDialog progressDialog;
    private AmayaLoadingView loadMoreView;
    private ListView listView;

    /**
     * List type 2 is used throughout this screen: in the adapter, in every fetchListByType request, and
     * as the only event.listType accepted.
     */
    UserPageListAdapter fansAdapter = new UserPageListAdapter(this, 2);

    protected AccountPresenter newPresenter() {
        return new AccountPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans);
        if (UserManager.currentUser == null) {
            UserManager.currentUser = XApplication.currentUser;
        }
        ((AccountPresenter) presenter).onStart();
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.me_fans_pull);
        EventBus.getDefault().register(this);

        initDefaultBackButton();
        setTitleText(getString(R.string.my_fans));

        // A pull asks for page 1 again. Its response clears the old rows, stops the spinner and
        // rebuilds the footer.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((AccountPresenter) presenter).fetchListByType(2, 1 );
            }
        });
        listView = (ListView) findViewById(R.id.me_fans_list);
        listView.setAdapter(fansAdapter);

        loadMoreView = new AmayaLoadingView(FansActivity.this);
        // The footer asks for the page after the last one loaded, e.g. page 4 after page 3. Its
        // text reads loading until the next RawListHolder resets it.
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("adapter", "on click pull more");
                Log.i("adapter", listView.getAdapter().toString());
                loadMoreView.setStatusText(R.string.loading);
                ((AccountPresenter) presenter).fetchListByType(2, fansAdapter.page + 1);
            }
        });
    }

    @Override
    protected BasePresenter createPresenter() {
        return this.newPresenter();
    }

    public void onEventMainThread(LoginSuccess event) {
    }

    public void onEventMainThread(User event) {
        setUser(event);
    }

    public void onEventMainThread(RawListHolder event) {
        Log.i("SelfFragment", "onEventMainThread(AmayaEvent.MeObject");
        // The spinner and the footer text are reset for every list event, including list types
        // this screen does not show.
        refreshLayout.setRefreshing(false);
        loadMoreView.setStatusText(R.string.click_load_more);
            switch (event.listType) {
                case 2:
                    // Because a page-1 response clears first, repeated page-1 responses replace
                    // the rows instead of doubling them.
                    if (event.page == 1) {
                        fansAdapter.clear();
                    }
                    fansAdapter.addPage(event.items);
                    fansAdapter.page = event.page;
                    fansAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            updateFooter();
    }

    private void updateFooter() {
        boolean hasMore = fansAdapter.hasMore;
        // Removing before adding keeps at most one footer attached. When no pages remain, the
        // footer is simply gone.
        listView.removeFooterView(loadMoreView);
        if (hasMore) {
            listView.addFooterView(loadMoreView);
        }
    }

    @Override
    public void onStart() {
        // The user is taken from UserManager only if none is set yet. It is written back to
        // UserManager.currentUser further down.
        if (currentUser == null) {
            setUser(UserManager.currentUser);
        }
        super.onStart();
        // The first start attaches the adapter and requests page 1 and the page counts. The steps
        // after this block run on every start.
        if (!loaded) {
            loaded = true;
            listView.setAdapter(fansAdapter);
            ((AccountPresenter) presenter).fetchListByType(2, 1);
            ((AccountPresenter) presenter).fetchMainPageNums();
        }
        UserManager.currentUser = currentUser;
        // With page reset to 0, page + 1 requests page 1. Each start therefore discards the shown
        // rows, reloads from the first page, requests the counts and clears followChanged.
        fansAdapter.clear();
        fansAdapter.notifyDataSetChanged();
        fansAdapter.page = 0;
        ((AccountPresenter) presenter).fetchListByType(2, fansAdapter.page + 1);
        fansAdapter.page = 0;
        fansAdapter.clear();
        ((AccountPresenter) presenter).fetchListByType(2, 1);
        ((AccountPresenter) presenter).fetchMainPageNums();
        UserManager.getInstance().followChanged = false;
    }

    public void setUser(User user) {
        this.currentUser = user;
    }

    public void onEventMainThread(ListFollowChanged event) {
        // A follow change resets paging and reloads from page 1.
        fansAdapter.clear();
        fansAdapter.page = 0;
        fansAdapter.clear();
        ((AccountPresenter) presenter).fetchListByType(2, 1);
    }

    public void onEventMainThread(CurrentUserHolder event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
