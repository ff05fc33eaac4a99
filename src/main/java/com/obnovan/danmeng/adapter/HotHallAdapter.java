/*
 * Fills list rows from LiveHallListVo items with the host name, viewer count, location, sex icon
 * and live-or-replay state. The same icon URL is drawn twice, once as a cover and once as a
 * rounded avatar. getView recycles rows through the ViewHolder kept in each view's tag and rebinds
 * every field. Tapping a row's information area asks UserManager to fetch that item's user detail.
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ScreenUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;

public class HotHallAdapter extends BaseListAdapter<LiveHallListVo> {

    private LayoutInflater inflater;
    /**
     * Cover options: the loading icon shows while loading, on failure and for an empty URI;
     * RGB_565 uses two bytes per pixel instead of four; images are cached in memory and on disk.
     */
    private final DisplayImageOptions imageOptions;
    private final DisplayImageOptions roundedImageOptions;

    public HotHallAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        imageOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.loading_icon)
                .showImageOnLoading(R.drawable.loading_icon).showImageForEmptyUri(R.drawable.loading_icon)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).build();
        // Same fallbacks and caching, plus corners rounded with a 35dp radius converted to pixels,
        // for the avatar.
        roundedImageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(AppUtils.dp2px(35.0F)))
                .showImageOnFail(R.drawable.loading_icon).showImageOnLoading(R.drawable.loading_icon)
                .showImageForEmptyUri(R.drawable.loading_icon).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .cacheOnDisk(true).build();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        ViewHolder holder = null;

        // A new row is inflated only when there is nothing to recycle; its ViewHolder is stored as
        // the tag so recycled rows skip the view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_hot, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mLytCover.getLayoutParams();
        // The cover's height is set to the screen width on every bind, e.g. 1080 px tall on a 1080
        // px wide screen.
        params.height = ScreenUtils.getScreenWidth();
        holder.mLytCover.setLayoutParams(params);
        final LiveHallListVo item = getItem(i);

        holder.nameView.setText(item.getNickName());

        /**入住直播观看人数*/
        holder.holl_watch.setText(String.valueOf(item.getCurrentUserNum()) + XApplication.getAppContext().getString(R.string.people));
        /**入住直播位置*/
        if (item.getGpsAddress()!= null && item.getGpsAddress().length() != 0){
            holder.holl_position.setText(item.getGpsAddress());
        }else {
        holder.holl_position.setText(XApplication.getAppContext().getString(R.string.in_the_alien));
        }
        XApplication.getImageLoader().displayImage(item.getIconUrl(), holder.imgView, imageOptions);
        XApplication.getImageLoader().displayImage(item.getIconUrl(), holder.imgHeaderView, roundedImageOptions);

        AppUtils.setSexIcon(holder.holl_sex, item.getSex());
        // The string "1" picks the replay icon and the "观看" label; any other value picks the live
        // icon and "正在看".
        if (item.getLiveOrRecording().equals("1")){
            holder.readyView.setImageResource(R.drawable.icon_main_reply);
            holder.tv_hot_lookstate.setText("观看");
        }else {
            holder.readyView.setImageResource(R.drawable.icon_main_live);
            holder.tv_hot_lookstate.setText("正在看");
        }


        // A new listener is set on each bind so a recycled row fetches the user of the item now
        // shown, not the one it last held.
        holder.mLyInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManager.getInstance().fetchUserDetail(item.getUserId());
            }
        });

        return convertView;
    }

    static class ViewHolder {

        public ViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }

        @BindView(R.id.item_hot_img)
        ImageView imgView;
        @BindView(R.id.item_hot_user_header)
        ImageView imgHeaderView;
        @BindView(R.id.item_hot_user_name)
        TextView nameView;
        @BindView(R.id.item_hot_start_ready)
        ImageView readyView;
        @BindView(R.id.lyt_hot_item)
        RelativeLayout mLytCover;
        //点击事件
        @BindView(R.id.rl_information)
        RelativeLayout mLyInformation;
        //入住直播观看人数
        @BindView(R.id.tv_holl_watch)
        TextView holl_watch;
        //入住直播位置
        @BindView(R.id.tv_holl_location)
        TextView holl_position;
        //入住直播性别
        @BindView(R.id.iv_holl_sex)
        ImageView holl_sex;
        //观看状态
        @BindView(R.id.hot_lookstate)
        TextView tv_hot_lookstate;
    }
}
