/*
 * Renders command notification messages in a Rong IM conversation as one centered line of text,
 * with no portrait or progress, as the ProviderTag sets. newView builds a bare TextView and stores
 * a ViewHolder on it as its tag; bindView later reads that tag back and writes the message's data
 * string into it. Clicks and long clicks do nothing and no content summary is produced.
 */
package com.obnovan.danmeng.util;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.MessageContent;
import io.rong.message.CommandNotificationMessage;

/**
 * 显示命令通知消息的数据文本
 */
@ProviderTag(messageContent = CommandNotificationMessage.class, showPortrait = false, showProgress = false, centerInHorizontal = true)
public class CommandNotificationProvider extends IContainerItemProvider.MessageProvider<CommandNotificationMessage> {


    @Override
    public void bindView(View v, int position, CommandNotificationMessage content, UIMessage message) {

        // The tag is the ViewHolder attached in newView, so v must be a view newView created. Null
        // content or empty data leaves the text unchanged.
        ViewHolder holder = (ViewHolder) v.getTag();
    	if(content!=null && !TextUtils.isEmpty(content.getData())){
    		holder.messageText.setText(content.getData());
    	}
    }

    @Override
    public Spannable getContentSummary(CommandNotificationMessage data) {
        return null;
    }


    @Override
    public void onItemClick(View view, int position, CommandNotificationMessage data, UIMessage message) {
    }

    @Override
    public void onItemLongClick(View view, int position, CommandNotificationMessage data, UIMessage message) {
    }

	@Override
	public View newView(Context context, ViewGroup group) {
		TextView messageText = new TextView(context);
		messageText.setGravity(Gravity.CENTER);
		ViewHolder holder = new ViewHolder();
		holder.messageText = messageText;
		messageText.setTag(holder);
		return messageText;
	}

    class ViewHolder {
        TextView messageText;
    }
}
