/*
 * Binds each TradingRequest in the list given to the constructor to a two-line platform row.
 * getView reuses the row when it can. It fills the first line from describe and the second with
 * createDate as yyyy-MM-dd HH:mm. describe picks a string resource by the record's source and
 * fills it with the matching amounts.
 */
package com.obnovan.danmeng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.bean.TradingRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the recharge records (MePayRecordsActivity): what the trade was, by its source, with
 * its diamonds, show coins or money, and the date.
 */
public class PayRecordAdapter extends BaseListAdapter<TradingRequest> {

    private final Context context;
    private final LayoutInflater inflater;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public PayRecordAdapter(Context context, List<TradingRequest> records) {
        super(records);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        TradingRequest record = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(describe(record));
        ((TextView) convertView.findViewById(android.R.id.text2))
                .setText(dateFormat.format(new Date(record.getCreateDate())));
        return convertView;
    }

    private String describe(TradingRequest record) {
        // Source 1 fills pay_record_recharge with diamonds and payNum. Source 2 fills
        // pay_record_exchange with diamonds and showBin, and source 3 fills pay_record_withdraw
        // with showBin and payNum. Any other source shows only the diamonds, so a source 3 record
        // of 100 show coins and 1.0 paid formats pay_record_withdraw with 100 and 1.0.
        switch (record.getSource()) {
            case 1:
                return context.getString(R.string.pay_record_recharge, record.getDiamondsNum(), record.getPayNum());
            case 2:
                return context.getString(R.string.pay_record_exchange, record.getDiamondsNum(), record.getShowBinNum());
            case 3:
                return context.getString(R.string.pay_record_withdraw, record.getShowBinNum(), record.getPayNum());
            default:
                return context.getString(R.string.pay_record_code, record.getDiamondsNum());
        }
    }
}
