/*
 * User search screen. Each keystroke or submit clears the list and requests page 0 for the typed
 * keyword: all-digit keywords use one search call and others a second, each with page size 10.
 * Results arrive as EventBus main-thread events, and answers tagged with a keyword other than the
 * current one are dropped. Stopping a scroll near the list end requests the next page. Tapping a
 * row fetches that user's details behind a loading dialog. The dialog is closed by a user-holder
 * event, an API error or a list answer.
 */
package com.obnovan.danmeng.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.HotUserManager;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.adapter.UserListAdapter;
import com.obnovan.danmeng.bean.UserInfo;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.util.AppUtils;

import io.rong.eventbus.EventBus;

import java.util.regex.Pattern;

public class UserListActivity extends BaseActivity<BasePresenter> implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    PullToRefreshListView listView;
    UserListAdapter adapter;
    @BindView(R.id.et_search)
    SearchView search;
    @BindView(R.id.tv_cancel)
    TextView cancel;
    private MaterialDialog loadingDialog;
    private int pageSize;
    /**
     * Next page to request; reset to 0 on a refresh and incremented after each request that is
     * sent.
     */
    private int pageIndex;
    private boolean refreshing;
    private String searchKeyword = null;
    /**
     * Set by onScroll when the end is almost visible. It makes an idle scroll load the next page,
     * and a code-520 answer clears it.
     */
    private boolean nearEnd = false;

    @Override
    protected BasePresenter createPresenter() {
        // No presenter is used on this screen.
        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_user_list, true);
        // Bound after the content layout is set, so the annotated views can be found in it.
        ButterKnife.bind(this);

        listView = findViewById(R.id.user_list_view);
        adapter = new UserListAdapter(this);
        listView.setAdapter(adapter);
        // Only pull-down is enabled. Paging is driven by the scroll listener, so the pull-up
        // callback is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (adapter != null) {
                    adapter.clear();
                }
                // A pull-down clears the rows and reloads page 0 for the current keyword.
                loadUsers(searchKeyword, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

        // Registration is what delivers the onEventMainThread methods, and onDestroy undoes it.
        EventBus.getDefault().register(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        search.setQueryHint(getString(R.string.search_name_or_id));
        search.setSubmitButtonEnabled(false);
        search.setOnQueryTextListener(this);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        search.onActionViewExpanded();
        // Finds the platform's internal query text view by resource name, to set its text size and
        // gravity.
        AutoCompleteTextView autoCompleteTextView = search.findViewById(search.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        autoCompleteTextView.setTextSize(15);
        autoCompleteTextView.setGravity(Gravity.BOTTOM);

        /*去除下划线*/
        int searchPlateId = search.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = search.findViewById(searchPlateId);
        // Checked because the platform view may not exist under that name.
        if (searchPlateView != null) {
            searchPlateView.setBackgroundResource(R.color.white);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * message.position is used as an adapter index and message.userId as a user id. If the row at that
     * index now holds another user, the matching user is toggled by id and the passed view is not
     * restyled. An index past the end does nothing.
     */
    public void onEventMainThread(ApiResponses.ViewActionResponse message) {
        if (message.success) {
            if (message.position < adapter.getCount()) {

                UserInfo item = adapter.getItem(message.position);
                if (!item.getUserId().equals(message.userId)) {
                    //listView滚动加载后用户有变化
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.getItem(i).getUserId().equals(message.userId)) {
                            adapter.getItem(i).setAttention(!adapter.getItem(i).getAttention());
                            // Only the first row with that id is toggled, and the whole list is
                            // redrawn because no view is known for it.
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    return;
                }
                // The flag flips first, then the passed view, which is treated as a TextView, is
                // restyled to the new state.
                item.setAttention(!item.getAttention());
                if (item.getAttention()) {
                    message.view.setBackgroundResource(R.drawable.yiguanzhu_shape);
                    ((TextView) message.view).setText(R.string.attention_yes);
                    ((TextView) message.view).setTextColor(getResources().getColor(R.color.white));
                } else {
                    message.view.setBackgroundResource(R.drawable.guanzhu_shape);
                    ((TextView) message.view).setText(R.string.attention_no);
                    ((TextView) message.view).setTextColor(Color.parseColor("#9f4c1d"));
                }

            }
        } else {
            // A failed action shows the server's message and leaves the row unchanged.
            AppUtils.showMessage(getApplicationContext(), message.message);
        }
    }

    public void onEventMainThread(ApiResponses.BasicApiError message) {
        // On any API error the loading dialog closes and the list is left as it was.
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    public void onEventMainThread(ApiResponses.UserInfoListResponse message) {
        if (loadingDialog != null) loadingDialog.dismiss();
        // An answer for a keyword that has since been typed over is dropped.
        if (!TextUtils.equals(message.keyword, searchKeyword)) return;

        if (message.users == null) {
            // With no users, code 520 shows the no-more message only once per reach of the list
            // end, since nearEnd is reset here. Code 300 shows the keyword-too-long message.
            if (message.code == 520) {
                if (nearEnd) {
                    nearEnd = false;
                    AppUtils.showMessage(UserListActivity.this, getString(R.string.no_more_anchor));
                }
            } else if (message.code == 300) {
                AppUtils.showMessage(UserListActivity.this, getString(R.string.search_keyword_too_long));
            }
        } else {
            // The adapter gets the page together with the current refreshing flag.
            adapter.replaceAll(message.users, refreshing);
        }

        // Every answer for the current keyword ends the refresh indicator, empty answers included.
        listView.onRefreshComplete();
        refreshing = false;
    }

    /**
     * For a non-empty keyword, sends one request of 10 users for pageIndex, then advances
     * pageIndex. For example "123" calls searchHotUserShows(0, 10, "123") and "abc" calls
     * searchHotUsers(0, 10, "abc"). A null or empty keyword sends nothing. Results come back as a
     * UserInfoListResponse event.
     */
    public void loadUsers(String searchKeyword, boolean isRefresh) {
        if (isRefresh) {
            pageIndex = 0;
        }

        if (searchKeyword != null && searchKeyword.length() != 0) {
            if (isNumeric(searchKeyword)) {
                HotUserManager.getInstance().searchHotUserShows(pageIndex, 10, searchKeyword);
            } else {
                HotUserManager.getInstance().searchHotUsers(pageIndex, 10, searchKeyword);
            }
            pageIndex++;
        }
    }

    public boolean isNumeric(String str) {
        // "[0-9]*" with matches() requires the whole string to be digits. It matches an empty
        // string too, but loadUsers never passes one.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is shifted down by one before indexing the adapter, so row 1 maps
        // to adapter item 0.
        UserInfo item = adapter.getItem(position - 1);
        UserManager.getInstance().fetchUserDetail(item.getUserId());
        showLoading();
    }

    private void showLoading() {
        if (loadingDialog == null)
            loadingDialog = AppUtils.createDialog(UserListActivity.this, R.string.loading);
        loadingDialog.show();
    }

    public void onEventMainThread(ApiResponses.CurrentUserHolder message) {
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit and text change both restart the search at page 0. Submit returns false so the
        // search view still does its default handling.
        adapter.clear();
        this.searchKeyword = query;
        loadUsers(query, true);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.clear();
        this.searchKeyword = newText;
        loadUsers(this.searchKeyword, true);
        // Every keystroke sends a request, and answers for earlier text are dropped by the keyword
        // check.
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // True when the last visible row is within one of the total. For example, first 5, visible
        // 4 and total 10 gives 9 >= 9.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
            nearEnd = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page is requested only when scrolling comes to rest near the end.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && nearEnd) {
            loadUsers(searchKeyword, false);
        }
    }
}
