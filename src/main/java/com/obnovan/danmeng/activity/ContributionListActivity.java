/*
 * Requests pages through UserManager and receives them as ContributionPage events on the main
 * thread. It keeps the last page number received and whether that page came back full, and the
 * footer's click asks for the page after it. Page 1 empties the users list before the new rows go
 * to the adapter. The footer is removed and re-added on every answer, so at most one is attached.
 */
package com.obnovan.danmeng.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.adapter.ContributionAdapter;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.network.ApiResponses.ContributionPage;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.view.AmayaLoadingView;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Contribution ranking of the user given by the String extra "uid": the users who sent that user
 * the most, best first, a page of UserManager.pageSize at a time. The footer asks for the next
 * page while the last page came back full.
 */
public class ContributionListActivity extends BaseActivity {

    private String uid;
    /**
     * Last page received, 0 until the first answer; the footer asks for page + 1.
     */
    private int page;
    private boolean hasMore;
    private final List<User> users = new ArrayList<>();
    private ContributionAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private AmayaLoadingView loadMoreView;

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribution_list);
        initDefaultBackButton();
        setTitleText("贡献榜");
        uid = getIntent().getStringExtra("uid");

        listView = (ListView) findViewById(R.id.contribution_list);
        emptyView = (TextView) findViewById(R.id.contribution_empty);
        adapter = new ContributionAdapter(this, users);
        loadMoreView = new AmayaLoadingView(this);
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMoreView.setStatusText(R.string.loading);
                loadPage(page + 1);
            }
        });
        listView.setAdapter(adapter);

        // Registered before the first request so its answer cannot be missed.
        EventBus.getDefault().register(this);
        loadPage(1);
    }

    /**
     * The parameter shadows the field; the field changes only when the answer arrives.
     */
    private void loadPage(int page) {
        UserManager.getInstance().fetchContribution(uid, page, 2);
    }

    /**
     * Page 1 replaces the rows, later pages are appended.
     */
    public void onEventMainThread(ContributionPage result) {
        // A null item list counts as an empty page, which drops the footer and, on page 1, shows
        // the empty view.
        List<User> items = result.items;
        if (items == null) {
            items = new ArrayList<>();
        }
        if (result.page == 1) {
            users.clear();
        }
        page = result.page;
        // A page of exactly pageSize rows keeps the footer even if nothing follows; the next
        // request then comes back short and removes it.
        hasMore = items.size() == UserManager.pageSize;
        adapter.addUsers(items);
        // users is the list the adapter was built with, and emptyView is shown only when it holds
        // nothing.
        emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
        loadMoreView.setStatusText(R.string.click_load_more);
        listView.removeFooterView(loadMoreView);
        if (hasMore) {
            listView.addFooterView(loadMoreView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After unregistering, an answer that arrives once the screen is gone is not delivered
        // here.
        EventBus.getDefault().unregister(this);
    }
}
