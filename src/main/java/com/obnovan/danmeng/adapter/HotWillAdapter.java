/*
 * Fills list rows from UserFwContent items with a background image, title, subscriber count, time
 * until start and a subscribe button. getView recycles rows through the ViewHolder kept in the tag
 * and rebinds each field. The button's look and action follow content.subscribe: it either calls
 * UserManager to subscribe and shows a toast, or opens UserManager's cancel-subscription dialog.
 * Both paths pass this adapter along with the content and its id.
 */
package com.obnovan.danmeng.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.UserFwContent;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.TimeUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;

/**
 * 预告
 */
public class HotWillAdapter extends BaseListAdapter<UserFwContent> {


    private LayoutInflater inflater;
    private final DisplayImageOptions imageOptions;
    private final DisplayImageOptions roundedImageOptions;
    private final int focusColor;
    /**
     * Kept for string lookups and for the dialog, which needs a Context.
     */
    private Context context;

    public HotWillAdapter(Context context) {
        this.context = context;

        inflater = LayoutInflater.from(context);

        // Background options: the loading icon for loading, failure and an empty URI, RGB_565
        // pixels, and memory and disk caching.
        imageOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.loading_icon)
                .showImageOnLoading(R.drawable.loading_icon).showImageForEmptyUri(R.drawable.loading_icon)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).build();

        // Same settings, with corners rounded at a 25dp radius converted to pixels.
        roundedImageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(AppUtils.dp2px(25.0F)))
                .showImageOnFail(R.drawable.loading_icon).showImageOnLoading(R.drawable.loading_icon)
                .showImageForEmptyUri(R.drawable.loading_icon).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .cacheOnDisk(true).build();

        focusColor = context.getResources().getColor(R.color.text_color_focus);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        ViewHolder holder = null;

        // Inflate only when nothing is recycled; otherwise the ViewHolder comes back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_hot_will, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final UserFwContent content = getItem(i);
        holder.titleView.setText(content.getTitle());
        // The count is followed by a localized suffix, e.g. 12 and then the subscribed-people
        // string.
        holder.tvDingyue.setText(content.getSubscribeNum() + context.getString(R.string.person_have_been_subscribed));
        holder.tvStarttime.setText(TimeUtils.formatTimeUntil(content.getStartTime()));
        holder.btndingyue.setBackgroundResource(content.subscribe ? R.drawable.advance_dingyue_success_shape : R.drawable.advance_dingyue_shape);
        holder.btndingyue.setText(content.subscribe ? context.getString(R.string.subscribed_success) : context.getString(R.string.click_to_subscription));
        holder.btndingyue.setTextColor(content.subscribe? Color.parseColor("#77d8d9"):Color.WHITE);
        holder.btndingyue.setTag(i);
        // Captured in a local because inside the anonymous listeners this refers to the listener.
        final HotWillAdapter adapter = this;
        // This branch sets the background, label and text color the row ends up showing, #ffe72d
        // when subscribed and #9f4c1d otherwise, and binds the matching click action.
        if(content.subscribe){
            holder.btndingyue.setBackgroundResource(R.drawable.advance_dingyue_success_shape);
            holder.btndingyue.setText(context.getString(R.string.subscribed_success));
            holder.btndingyue.setTextColor(Color.parseColor("#ffe72d"));
            // Listeners are replaced on every bind, so a recycled button always acts on the
            // content of its current row.
            holder.btndingyue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserManager.getInstance().showCancelSubscribeDialog(context, content, content.getContentId(), adapter);
                }
            });
        }else {
            holder.btndingyue.setBackgroundResource(R.drawable.advance_dingyue_shape);
            holder.btndingyue.setText(context.getString(R.string.click_to_subscription));
            holder.btndingyue.setTextColor(Color.parseColor("#9f4c1d"));
            holder.btndingyue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserManager.getInstance().subscribeContent(content, content.getContentId(), adapter);
                    // The toast is shown right after subscribeContent is called, not after any
                    // reply from it.
                    AppUtils.showToast(context, context.getString(R.string.subscribed_success));
                }
            });
        }

        XApplication.getImageLoader().displayImage(content.getContentBG(), holder.imgView, imageOptions);
        // Both the button and the image carry the row position as their tag.
        holder.imgView.setTag(i);
        return convertView;
    }

    /**
     * Fields are filled by ButterKnife.bind in the constructor, once per inflated row.
     */
    static class ViewHolder {

        @BindView(R.id.tv_start_time)
        TextView tvStarttime;
        @BindView(R.id.tvTitle)
        TextView titleView;
        @BindView(R.id.item_hot_img)
        ImageView imgView;
        //预告多少人订阅
        @BindView(R.id.tvDingyue)
        TextView tvDingyue;
        @BindView(R.id.btn_dingyue)
        Button btndingyue;

        public ViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }


    }
}
