/*
 * Fills recommendation cells with the avatar and nickname of LiveHallListVo items. One
 * DisplayImageOptions instance, built in the constructor, shows the loading icon while loading, on
 * failure and for an empty URI, and it caches in memory and on disk. onCreateViewHolder and
 * onBindViewHolder hand off to public create and bind methods. Clicks go to an optional
 * OnItemClickListener along with the bound position. The list is held as given, and a null list
 * counts as empty.
 */
package com.obnovan.danmeng.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.LiveHallListVo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class WillRecommendAdapter extends RecyclerView.Adapter
{

  /**
   * Shared by every row, so changing it affects all avatars.
   */
  private final DisplayImageOptions options;
  private OnItemClickListener listener;
  private List<LiveHallListVo> liveHalls;
  private Context context;

  public WillRecommendAdapter(Context context, List<LiveHallListVo> liveHalls)
  {
    this.context = context;
    this.liveHalls = liveHalls;
    //图片缓存
    options = new DisplayImageOptions.Builder()
        .showImageOnFail(R.drawable.loading_icon)
        .showImageOnLoading(R.drawable.loading_icon)
        .showImageForEmptyUri(R.drawable.loading_icon)
        .cacheInMemory(true).cacheOnDisk(true).build();
  }

  // Create new views (invoked by the layout manager)
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

    return createRecommendViewHolder(viewGroup, i);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
  {
    bindRecommendViewHolder((RecommendViewHolder)viewHolder, i);
  }

  public void setListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  public static class RecommendViewHolder extends RecyclerView.ViewHolder
  {
    private ImageView avatar;
    private TextView nameView;

    public RecommendViewHolder(View view) {
      super(view);
      avatar = view.findViewById(R.id.recommend_head);
      nameView = view.findViewById(R.id.recommend_name);
    }
  }

  /**
   * The layout is inflated without a parent, so its root layout params are not resolved against
   * the RecyclerView.
   */
  public RecommendViewHolder createRecommendViewHolder(ViewGroup viewGroup, int i)
  {
    View itemView = LayoutInflater.
        from(viewGroup.getContext()).
        inflate(R.layout.item_will_recommend, null);
    return new RecommendViewHolder(itemView);
  }

  public void bindRecommendViewHolder(final RecommendViewHolder holder, final int position)
  {
    LiveHallListVo item = liveHalls.get(position);
    XApplication.getImageLoader().displayImage(item.getIconUrl(), holder.avatar, options);
    holder.nameView.setText(item.getNickName());

    // The listener is read at bind time. Rows bound before setListener get no click handler until
    // they are bound again.
    if (listener != null) {
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Reports the position captured at bind time, not the holder's current adapter position.
          listener.onItemClick(holder.itemView, position);
        }
      });
    }
  }

  @Override
  public int getItemCount() {
    // A null list reads as zero items, so nothing is bound.
    return liveHalls != null ? liveHalls.size() : 0;
  }

  /**
   * Receives the clicked row's view and the position it was bound with.
   */
  public static interface OnItemClickListener
  {
    void onItemClick(View view, int position);
  }
}
