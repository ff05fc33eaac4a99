/*
 * Shows user rows with a rounded avatar, name, notice text, sex icon, location and a follow
 * button. The adapter itself is the click listener for every follow button. It finds the clicked
 * row from the position stored in the button's tag and hands the request to UserManager along with
 * the button. The button is hidden for the signed-in user, and its text, colour and background
 * show whether that user is already followed.
 */
package com.obnovan.danmeng.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.UserInfo;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.util.AppUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;

public class UserListAdapter extends BaseListAdapter<UserInfo> implements View.OnClickListener {
    
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private final int followedColor;
    private final int tabColor;
    
    
    public UserListAdapter(Context context){
        
        inflater = LayoutInflater.from(context);
        followedColor =context.getResources().getColor(R.color.yiguanzhu);
        tabColor = context.getResources().getColor(R.color.tab);
    
    
    
        // Avatars are drawn with corners of radius dpToPx(36), and icon_bg is shown while loading,
        // on failure and for an empty URL.
        imageOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.icon_bg)
            .showImageOnLoading(R.drawable.icon_bg)
            .showImageForEmptyUri(R.drawable.icon_bg)
            .displayer(new RoundedBitmapDisplayer(AppUtils.dpToPx(36.0F)))
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    }
    
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null){
            view = inflater.inflate(R.layout.item_hot_user, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
    
        UserInfo userInfo = getItem(i);
        // INVISIBLE keeps the button's space, so the signed-in user's row keeps the same layout as
        // the others.
        if(userInfo.getUserId().equals(XApplication.currentUser.getUserId()))
        {
            holder.followView.setVisibility(View.INVISIBLE);
        }else {
            holder.followView.setVisibility(View.VISIBLE);
        }
        // The position is stored on the button so the shared onClick can find the row; it is reset
        // on every bind because views are recycled.
        holder.followView.setTag(i);
        holder.followView.setOnClickListener(this);
        // The followed state decides the button's text, text colour and background together.
        if (userInfo.getAttention()){
            holder.followView.setTextColor(tabColor);
            holder.followView.setText(R.string.attention_yes);
            holder.followView.setBackgroundResource(R.drawable.yiguanzhu_shape);
        } else {
            holder.followView.setTextColor(Color.parseColor("#9f4c1d"));
            holder.followView.setText(R.string.attention_no);
            holder.followView.setBackgroundResource(R.drawable.guanzhu_shape);
        }
        holder.titleView.setText(userInfo.getNickName());
        holder.descView.setText(userInfo.getNoticeWord());
       AppUtils.setSexIcon(holder.ivsex,userInfo.getSex());
        // A null or empty address shows the in_the_alien string instead.
        if (userInfo.getGpsAddress()==null||userInfo.getGpsAddress().length()==0){
            holder.tvposition.setText(XApplication.getAppContext().getString(R.string.in_the_alien));
        }else {
            holder.tvposition.setText(userInfo.getGpsAddress());
        }
        XApplication.getImageLoader().displayImage(userInfo.getIconUrl(), holder.imgView, imageOptions);
        return view;
    }
    
    /** 关注按钮点击事件*/
    @Override
    public void onClick(View view) {
        // getItem returns null when the stored position is now past the end of the list, and the
        // null check then skips the request.
        int index = (Integer) view.getTag();
        UserInfo userInfo = getItem(index);
        if (userInfo!=null){
            // The last argument passed before the view is 2 when the user is already followed and
            // 1 when not; the button is passed so UserManager can act on it.
            UserManager.getInstance().followUser(index,userInfo.getUserId(),userInfo.getUserId(),
                    userInfo.getAttention()?2:1,view);
        }
    
    }
    
    /**
     * ButterKnife fills the annotated fields from the row view when the holder is made.
     */
    public static class ViewHolder {
        @BindView(R.id.item_user_img)   ImageView imgView;
        @BindView(R.id.item_user_title) TextView titleView;
        @BindView(R.id.item_user_desc)  TextView descView;
        @BindView(R.id.item_hot_user_follow) TextView followView;
        @BindView(R.id.iv_sex)               ImageView ivsex;
        @BindView(R.id.item_user_position)   TextView  tvposition;

        
        public ViewHolder(View v){
            ButterKnife.bind(this, v);
        }
    }
}
