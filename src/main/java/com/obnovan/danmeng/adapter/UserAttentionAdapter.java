/*
 * Fills each row of a followed-users list with the user's name, viewer count, location, sex icon
 * and a state icon and label. The same icon URL is drawn twice: as a full picture and as a rounded
 * head. Tapping the info area asks UserManager to fetch that user's details. Each recycled row
 * keeps its looked-up views in an AttentionViewHolder stored in the view's tag.
 */
package com.obnovan.danmeng.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.UserInfo;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.util.AppUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;

/**
 * <p>关注</p>
 */
public class UserAttentionAdapter extends BaseListAdapter<UserInfo> { 
    private Context context;
    private LayoutInflater inflater;
    private final DisplayImageOptions pictureOptions;
    private final DisplayImageOptions headOptions;
    private com.afollestad.materialdialogs.MaterialDialog dialog;

    public UserAttentionAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // RGB_565 uses 2 bytes per pixel with no alpha, half of ARGB_8888, and the same
        // placeholder covers loading, failure and an empty URL.
        pictureOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.loading_icon)
                .showImageOnLoading(R.drawable.loading_icon)
                .showImageForEmptyUri(R.drawable.loading_icon)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();


        // Same as pictureOptions, but the image is drawn with rounded corners of radius
        // dpToPx(35).
        headOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(AppUtils.dpToPx(35.0F)))
                .showImageOnFail(R.drawable.loading_icon)
                .showImageOnLoading(R.drawable.loading_icon)
                .showImageForEmptyUri(R.drawable.loading_icon)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AttentionViewHolder viewHolder = null;
        // The views are looked up only when the row is first inflated; recycled rows get them back
        // from the tag.
        if (convertView == null) {
            viewHolder = new AttentionViewHolder();
            convertView = inflater.inflate(R.layout.item_hot_attention, null);
            viewHolder.nameView = convertView.findViewById(R.id.attention_user_name);
            viewHolder.pictureView = convertView.findViewById(R.id.item_attention_img);
            viewHolder.headView = convertView.findViewById(R.id.attention_icon_head);
            viewHolder.watchView = convertView.findViewById(R.id.tv_attention_watch);
            viewHolder.sexView = convertView.findViewById(R.id.iv_attention_sex);
            viewHolder.startReadyView= convertView.findViewById(R.id.item_hot_start_ready);
            viewHolder.locationView = convertView.findViewById(R.id.tv_attention_location);
            viewHolder.stateView= convertView.findViewById(R.id.attention_lookstate);
            viewHolder.infoLayout = convertView.findViewById(R.id.rl_information);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AttentionViewHolder) convertView.getTag();
        }

        final UserInfo item = getItem(position);
        viewHolder.nameView.setText(item.getNickName());
        viewHolder.watchView.setText(String.valueOf(item.getCurrentUserNum()));
        // A null or empty address falls back to the in_the_alien string.
        if (item.getGpsAddress()==null||item.getGpsAddress().length()==0){
            viewHolder.locationView.setText(context.getString(R.string.in_the_alien));
        }else {
            viewHolder.locationView.setText(item.getGpsAddress());
        }
        AppUtils.setSexIcon(viewHolder.sexView,item.getSex());
        // Only the exact value "1" picks the replay icon; any other value picks the live icon. The
        // value must not be null, because equals is called on it.
        if (item.getLiveOrRecording().equals("1")){
            viewHolder.startReadyView.setImageResource(R.drawable.icon_main_reply);
            viewHolder.stateView.setText("观看");
        }else {
            viewHolder.startReadyView.setImageResource(R.drawable.icon_main_live);
            viewHolder.stateView.setText("正在看");
        }
        // Both views load the same URL; only the display options differ.
        XApplication.getImageLoader().displayImage(item.getIconUrl(), viewHolder.pictureView, pictureOptions);
        XApplication.getImageLoader().displayImage(item.getIconUrl(), viewHolder.headView, headOptions);
        viewHolder.pictureView.setTag(position);
        // A new listener is set on each bind, capturing this row's user, so a recycled row fetches
        // the user it now shows.
        viewHolder.infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManager.getInstance().fetchUserDetail(item.getUserId());
            }
        });
        return convertView;
    }

    
    /**
     * Holds a row's views so getView looks them up only once per inflated row.
     */
    static class AttentionViewHolder {
        TextView  nameView;
        TextView  watchView;
        TextView  locationView;
        TextView  stateView;

        ImageView headView;
        ImageView pictureView;
        ImageView sexView;
        ImageView startReadyView;
        RelativeLayout  infoLayout;
    }
}
