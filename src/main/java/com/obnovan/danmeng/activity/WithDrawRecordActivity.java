/*
 * Lists withdrawals page by page. onCreate sets up the ListView with an adapter over the shared
 * records list, prepares a load-more footer and asks UserManager for page 0. Each
 * TradingRequestListHolder answer counts as the next page: it is appended, page is advanced, and
 * the empty text and footer are updated. A footer tap asks for page + 1, so page must match the
 * number of answers received minus one.
 */
package com.obnovan.danmeng.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.bean.TradingRequest;
import com.obnovan.danmeng.network.ApiResponses.TradingRequestListHolder;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.view.AmayaLoadingView;

import io.rong.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The user's withdrawal records (trade/payquery with the red-pack source), newest first as the
 * server gives them, RECORD_PAGE_SIZE a page; the footer asks for the next page while the last
 * one came back full. Each row shows the xiubi withdrawn, the money paid out and the date.
 */
public class WithDrawRecordActivity extends BaseActivity {

    /**
     * Record source of the withdrawals sent as WeChat red packs (trade/wxRed/sendRedPack).
     */
    private static final int SOURCE_RED_PACK = 3;

    /**
     * Page size fixed in the payquery request.
     */
    private static final int RECORD_PAGE_SIZE = 20;

    /**
     * Every page received so far, in arrival order. RecordAdapter reads this list directly, so
     * each change is followed by notifyDataSetChanged.
     */
    private final List<TradingRequest> records = new ArrayList<>();
    private RecordAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private AmayaLoadingView loadMoreView;
    /**
     * Index of the last page received; payquery counts pages from 0.
     */
    private int page = -1;

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_draw_record);
        initDefaultBackButton();
        setTitleText("提现记录");

        listView = findViewById(R.id.with_draw_record_list);
        emptyView = findViewById(R.id.with_draw_record_empty);
        adapter = new RecordAdapter(this);
        listView.setAdapter(adapter);
        // Created once, then added or removed as a footer. It is not in the list until a full page
        // arrives.
        loadMoreView = new AmayaLoadingView(this);
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the loading text until the answer handler resets it to the click text.
                loadMoreView.setStatusText(R.string.loading);
                UserManager.getInstance().fetchPayRecords(SOURCE_RED_PACK, page + 1);
            }
        });

        // Registered before the first request so its answer cannot be missed.
        EventBus.getDefault().register(this);
        // The first page is requested directly, and page stays -1 until its answer arrives.
        UserManager.getInstance().fetchPayRecords(SOURCE_RED_PACK, 0);
    }

    /**
     * Each answer is the next page and is appended.
     */
    public void onEventMainThread(TradingRequestListHolder holder) {
        // A null list counts as an empty page, so page still advances and the footer is dropped.
        List<TradingRequest> items = holder.records == null ? new ArrayList<TradingRequest>() : holder.records;
        page++;
        records.addAll(items);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        loadMoreView.setStatusText(R.string.click_load_more);
        // The footer is removed before the size check so it is never added twice. Removing a
        // footer that is not attached does nothing.
        listView.removeFooterView(loadMoreView);
        // A page of exactly RECORD_PAGE_SIZE (20) keeps the footer, and 19 means the end. A full
        // last page also keeps it; the next tap then gets an empty page, which removes the footer.
        if (items.size() == RECORD_PAGE_SIZE) {
            listView.addFooterView(loadMoreView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private class RecordAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        /**
         * Formats createDate, read as milliseconds since the epoch, in the device's default locale
         * and time zone.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // The platform's two-line row: text1 holds the amounts and text2 the date.
                view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            // Locale.US in the amount format keeps a dot as the decimal mark, so a payNum of 12.5
            // shows as 12.50 whatever the device language.
            TradingRequest record = records.get(position);
            ((TextView) view.findViewById(android.R.id.text1))
                    .setText("提现 " + record.getShowBinNum() + " 秀币（"
                            + String.format(Locale.US, "%.2f", record.getPayNum()) + " 元）");
            ((TextView) view.findViewById(android.R.id.text2))
                    .setText(dateFormat.format(new Date(record.getCreateDate())));
            return view;
        }
    }
}
