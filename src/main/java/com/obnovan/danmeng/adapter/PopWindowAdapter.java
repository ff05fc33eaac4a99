/*
 * Supplies rows for a ListView from the caller's list of PopBean items, which is held by reference
 * rather than copied. getView shows each item's voice name in a TextView. It inflates
 * listview_popwindow_item only when the ListView offers no recycled view, keeps the found TextView
 * in a ViewHolder stored as the view's tag, and reuses that holder for recycled views, so the
 * lookup runs once per row view.
 */
package com.obnovan.danmeng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.bean.PopBean;

import java.util.List;

/**
 * 播放语音的ListView的Adapter
 */
public class PopWindowAdapter extends BaseAdapter {

    private Context context;
    private List<PopBean> items;
    private LayoutInflater inflater;
    private boolean checkable = false;

    public PopWindowAdapter(Context context, List<PopBean> items, boolean checkable) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.checkable = checkable;
    }

    @Override
    public int getCount() {
        if (items.size() == 0) {
            return 0;
        } else {
            return items.size();
        }

    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_popwindow_item, null);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.tv_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Indexes the list directly, so position must lie within getCount.
        PopBean info = items.get(position);
        holder.titleView.setText(info.getVoiceName());

        return convertView;
    }

    private class ViewHolder {
        TextView titleView;
    }

}
