/*
 * Shows a short-lived list of incoming gifts. Each row has the sender's avatar, gift image, name,
 * message and an "X n" count. addGift merges a gift into an existing row when both key and
 * nickName match, raising its count and restarting its expiry; otherwise it appends a new row.
 * scheduleExpiry uses one shared Timer to remove a row 3000 ms after the last gift for it, posting
 * the removal to the UI thread. Every access to gifts is synchronized on that list. The context
 * must be an Activity for the cast in the expiry task to succeed.
 */
package com.obnovan.danmeng.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.danmeng.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GiftListAdapter extends RecyclerView.Adapter
{
  private Context context;
  private RecyclerView recyclerView;
  private List<GiftEntry> gifts = new ArrayList<>();
  /**
   * A single timer thread serves all entries. After stop() cancels it, Timer.schedule throws
   * IllegalStateException, so no new gifts can be added.
   */
  private Timer timer = new Timer();

  // Create new views (invoked by the layout manager)
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return createGiftViewHolder(viewGroup, i);
  }

  // Replace the contents of a view (invoked by the layout manager)
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    bindGiftViewHolder((GiftViewHolder)viewHolder, i);
  }

  public GiftListAdapter(Context context, RecyclerView recyclerView)
  {
    this.context = context;
    this.recyclerView = recyclerView;
  }

  public GiftViewHolder createGiftViewHolder(ViewGroup viewGroup, int i)
  {
    View itemView = LayoutInflater.
        from(viewGroup.getContext()).
        inflate(R.layout.item_list_commentgift, null);
    return new GiftViewHolder(itemView);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void bindGiftViewHolder(final GiftViewHolder holder, int i)
  {
    // This is the same lock used by addGift, scheduleExpiry and getItemCount.
    synchronized(gifts) {
      // If the index is past the current size, for example because the list shrank after layout,
      // the holder is left as it was.
      if (gifts.size() > i) {
        final GiftEntry entry = gifts.get(i);
        if (entry == null) {
          return;
        }
        holder.avatar.setImageDrawable(entry.iconDrawable);
        holder.giftImage.setImageDrawable(entry.giftDrawable);
        holder.nameView.setText(entry.nickName);
        holder.messageView.setText(entry.message);

        // A left edge of 0 is taken to mean a count view that has not been laid out yet, that is,
        // a fresh row. The count is hidden, the whole row slides in over 300 ms from 300 px to the
        // left, and then the count appears with a shrink from 1.2x.
        if (holder.countView.getLeft() == 0) {
          holder.countView.setText("X " + entry.count);
          TranslateAnimation translate = new TranslateAnimation(-300, 0, 0, 0);
          translate.setDuration(300);
          holder.countView.setVisibility(View.INVISIBLE);
          translate.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              holder.countView.setVisibility(View.VISIBLE);
              scaleView(holder.countView, 1.2f, 1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });
          holder.itemView.startAnimation(translate);
        }
        else if (entry.count == 1) {
          holder.countView.setText("X " + entry.count);
        }
        else if (!holder.countView.getText().equals("X " + entry.count)) {
          holder.countView.setText("X " + entry.count);
          scaleView(holder.countView, 1.2f, 1.0f);
        }
        else {
          // The count is unchanged, so the row is rebound without animation.
          holder.countView.setText("X " + entry.count);
        }

      }
    }
  }

  /**
   * Scales from fromScale to toScale on both axes, pivoting at the view's bottom-left corner (x 0, y 1 of its
   * own size). For example, 1.2 to 1.0 shrinks the view back to normal size over 400ms, and
   * fillAfter keeps that final scale.
   */
  public void scaleView(View v, float fromScale, float toScale)
  {
    Animation anim = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
    anim.setFillAfter(true);
    anim.setDuration(400);
    v.startAnimation(anim);
  }

  @Override
  public int getItemCount() {
    synchronized(gifts) {
      if (gifts == null) {
        return 0;
      }
      // When the list is empty, views still animating out are cleared from the RecyclerView.
      if (gifts.size() == 0) {
        recyclerView.clearDisappearingChildren();
      }
      return gifts.size();
    }
  }

  class GiftViewHolder extends RecyclerView.ViewHolder
  {
    private ImageView giftImage;
    private ImageView avatar;
    private TextView nameView;
    private TextView messageView;
    private TextView countView;

    public GiftViewHolder(View view) {
      super(view);
      giftImage = view.findViewById(R.id.imageView_gift);
      avatar = view.findViewById(R.id.item_list_p_icon);
      nameView = view.findViewById(R.id.item_list_p_name);
      messageView = view.findViewById(R.id.item_list_p_msg);
      countView = view.findViewById(R.id.textView_number);
    }
  }

  /**
   * Data for one row. addGift treats key plus nickName as the identity, so both must be non-null
   * on stored entries.
   */
  public class GiftEntry {
    public String nickName;
    public String message;
    public int count;
    public Drawable iconDrawable;
    public Drawable giftDrawable;
    public String key;
    public int index;
    /**
     * The pending removal task; scheduleExpiry replaces it each time it runs.
     */
    public TimerTask expiryTask;
    /**
     * The expiry task reads this flag and posts the removal only while it is false.
     */
    public boolean cancelled;

    GiftEntry() {}
  }

  /**
   * Ends the expiry timer's thread, when the room closes.
   */
  public void stop() {
    timer.cancel();
  }

  public GiftEntry createGiftEntry() {
    return new GiftEntry();
  }

  public void scheduleExpiry(final GiftEntry entry)
  {
    synchronized (gifts) {
      // The check of cancelled and the post to the UI thread run under the gifts lock. The actual
      // removal and notify run later on the UI thread.
      entry.expiryTask = new TimerTask() {
        public void run() {
          synchronized (gifts) {
            if (!entry.cancelled)
              ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                  gifts.remove(entry);
                  GiftListAdapter.this.notifyDataSetChanged();
                }
              });
          }
        }
      };
      entry.cancelled = false;
      // The 3000 ms delay counts from this call, so each repeat gift keeps the row for another 3
      // seconds.
      timer.schedule(entry.expiryTask, 3000L);
    }
  }

  public void addGift(GiftEntry newGift) {
    synchronized(gifts) {
      for (int i = 0; i < gifts.size(); i++) {
        // A linear scan finds the first entry with the same key and nickName. A match updates that
        // entry in place instead of adding a row.
        if ((gifts.get(i).key.equals(newGift.key)) && (gifts.get(i).nickName.equals(newGift.nickName))) {
          GiftEntry entry = gifts.get(i);
          entry.count += 1;
          // The pending removal is cancelled before a new 3-second window starts.
          entry.expiryTask.cancel();
          entry.cancelled = true;
          scheduleExpiry(entry);

          notifyDataSetChanged();
          return;
        }

      }

      scheduleExpiry(newGift);
      // index records where the entry sits at insertion; new entries always go at the end.
      newGift.index = gifts.size();
      gifts.add(gifts.size(), newGift);
      notifyDataSetChanged();
    }
  }
}
