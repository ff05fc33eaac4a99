/*
 * Stands in for RongCloud IMKit's io.rong.imkit.widget.adapter.ConversationListAdapter: the rows
 * of the conversation list (portrait, title, latest message, unread count), one UIConversation
 * each. The views are built in code; the portrait carries the id named rc_left in the app's
 * resources when the app declares one.
 */
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.AsyncImageView;

public class ConversationListAdapter extends BaseAdapter {

    private final List<UIConversation> conversations = new ArrayList<UIConversation>();

    private OnPortraitItemClick onPortraitItemClick;

    public void setOnPortraitItemClick(OnPortraitItemClick onPortraitItemClick) {
        this.onPortraitItemClick = onPortraitItemClick;
        notifyDataSetChanged();
    }

    public void setConversations(List<UIConversation> rows) {
        conversations.clear();
        conversations.addAll(rows);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public UIConversation getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(parent.getContext());
            convertView = holder.row;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final UIConversation conversation = getItem(position);
        holder.portrait.setResource(conversation.getIconUrl() == null ? null : conversation.getIconUrl().toString(),
                android.R.drawable.sym_def_app_icon);
        holder.title.setText(conversation.getUIConversationTitle());
        holder.content.setText(conversation.getConversationContent());
        int unread = conversation.getUnReadMessageCount();
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(String.valueOf(unread));
        if (onPortraitItemClick != null) {
            holder.portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPortraitItemClick.onPortraitItemClick(v, conversation);
                }
            });
            holder.portrait.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onPortraitItemClick.onPortraitItemLongClick(v, conversation);
                }
            });
        } else {
            holder.portrait.setOnClickListener(null);
            holder.portrait.setOnLongClickListener(null);
            holder.portrait.setClickable(false);
            holder.portrait.setLongClickable(false);
        }
        return convertView;
    }

    private static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static class ViewHolder {
        final LinearLayout row;
        final AsyncImageView portrait;
        final TextView title;
        final TextView content;
        final TextView unread;

        ViewHolder(Context context) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = dp(context, 10);
            row.setPadding(padding, padding, padding, padding);

            portrait = new AsyncImageView(context);
            int portraitId = context.getResources().getIdentifier("rc_left", "id", context.getPackageName());
            portrait.setId(portraitId != 0 ? portraitId : View.generateViewId());
            portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int size = dp(context, 48);
            row.addView(portrait, new LinearLayout.LayoutParams(size, size));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, 0, padding, 0);
            title = new TextView(context);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            content = new TextView(context);
            content.setSingleLine(true);
            content.setEllipsize(TextUtils.TruncateAt.END);
            content.setTextColor(Color.GRAY);
            texts.addView(title);
            texts.addView(content);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            unread = new TextView(context);
            unread.setTextColor(Color.WHITE);
            unread.setBackgroundColor(Color.RED);
            unread.setGravity(Gravity.CENTER);
            unread.setPadding(padding / 2, 0, padding / 2, 0);
            row.addView(unread, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Told of taps on a row's portrait.
     */
    public interface OnPortraitItemClick {

        void onPortraitItemClick(View view, UIConversation conversation);

        boolean onPortraitItemLongClick(View view, UIConversation conversation);
    }
}
