/*
 * Feeds a list widget with one row per LiveHallListVo, showing the user's icon and a start-ready
 * marker that is hidden when the item's live-or-recording flag is "1". Rows are recycled through a
 * ViewHolder stored as the view tag, so the child lookups run only when a row is first inflated.
 * Tapping the icon copies the item's fields into an Intent for VideoPlayerActivity and starts it
 * through AppUtils. The adapter keeps the caller's list reference rather than a copy, so its count
 * and rows follow that list's current contents.
 */
package com.obnovan.danmeng.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.util.AppUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class LiveHallAdapter extends BaseListAdapter {
	private Context context;
	private List<LiveHallListVo> liveHalls;
	private LayoutInflater inflater;
	/**
	 * Caches the two child views of a row so a recycled row can be rebound without searching its
	 * view tree again.
	 */
	private static class ViewHolder {
		SimpleDraweeView iconView;
		ImageView startReadyView;
	};


	/**
	 * Shows the loading icon while loading, on failure and for an empty URI, and caches images
	 * both in memory and on disk.
	 */
	private final DisplayImageOptions displayOptions;

    public LiveHallAdapter(Context context,List<LiveHallListVo> liveHalls) {
    	this.context = context;
        this.liveHalls = liveHalls;
        inflater = LayoutInflater.from(context);
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.loading_icon)
                .showImageOnLoading(R.drawable.loading_icon)
                .showImageForEmptyUri(R.drawable.loading_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getCount() {
        return liveHalls.size();
    }

    /**
     * Typed access by position that getItem delegates to; an index outside the list throws from
     * List.get.
     */
    public LiveHallListVo getLiveItem(int i){
    	return liveHalls.get(i);
    }
    @Override
    public Object getItem(int position) {
        return getLiveItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id names whatever item sits at that index, not a
        // fixed item.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;	
        // A null convertView means no row is available for reuse: inflate one and attach a new
        // holder as its tag; otherwise the tag already holds the holder.
        if (convertView == null) {
        	holder  = new ViewHolder();
        	convertView = inflater.inflate(R.layout.item_all_live, null);
        	holder.iconView = convertView.findViewById(R.id.icon_head);
        	holder.startReadyView = convertView.findViewById(R.id.item_hot_start_ready);
        	convertView.setTag(holder);
		}
        else{
        	holder = (ViewHolder) convertView.getTag();
        }
        final LiveHallListVo item = liveHalls.get(position);
        // Both branches set visibility because a recycled row keeps the state left by its previous
        // item.
        if( item.getLiveOrRecording().equals("1")){
        	holder.startReadyView.setVisibility(View.GONE);
        }
        else{
        	holder.startReadyView.setVisibility(View.VISIBLE);
        }
        // getIconUrl substitutes a default address when the item has none, so this never receives
        // null from a missing icon.
        holder.iconView.setImageURI(item.getIconUrl());
        // A new listener is set on every bind, replacing the previous item's, so a click always
        // opens the item at this position.
        holder.iconView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, VideoPlayerActivity.class);				
				// Flag "1" selects the HLS playback address, any other value the origin address;
				// the "type" extra below follows the same flag.
				if( item.getLiveOrRecording().equals("1")) {
					intent.putExtra("videoPath",item.getHLSPlaybackURLs());
				}else {
					intent.putExtra("videoPath",item.getOriginUrl());
				}
				intent.putExtra("userid",item.getUserId());
				intent.putExtra("usericon",item.getIconUrl());
				intent.putExtra("userNickName",item.getNickName());
				// Seconds since the live began, truncated by long division; for example, a time of
				// 1,000,000 ms and a begin time of 940,000 ms give 60.
				intent.putExtra("timestart",(System.currentTimeMillis() - item.getLiveBeginTime())/1000L);
				intent.putExtra("videoid",item.getVideoId());
				intent.putExtra("type", item.getLiveOrRecording().equals("1") ? "playback" : "live");
				intent.putExtra("ad_bg", item.getAdBG());
				intent.putExtra("ad_click", item.getAdRelationUrl());
				intent.putExtra("video_thumb", item.getSnapShotTargetUrl());
				intent.putExtra("summary", item.getNoticeWord());
				// The four counters and the level are passed as strings, not ints, so the receiver
				// must read them with getStringExtra.
				intent.putExtra("fanNum", String.valueOf(item.getFansNum()));
				intent.putExtra("followNus",String.valueOf(item.getFocusNum()));
				intent.putExtra("sendNum", String.valueOf(item.getSendDiamondsNum()));
				intent.putExtra("xiubiNum", String.valueOf(item.getTotalShowBinNum()));
				intent.putExtra("sex", item.getSex());
				intent.putExtra("enters", item.getEnterManTime());
				intent.putExtra("attention", item.getAttention());
				intent.putExtra("level", String.valueOf(item.getUserLevel()));
				intent.putExtra("videoCnname", item.getVideoCnname());
				AppUtils.startActivity(context, intent);

			}
		});
        
        
        return convertView;
    }

    
	
}
