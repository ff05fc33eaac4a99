/*
 * Shows a chat-style comment feed in a RecyclerView, each row holding a sender name and a styled
 * message. Outside code gets a CommentItem from createItem, fills it and passes it to addItem,
 * which appends it and refreshes. From construction onward, a Handler on the creating thread
 * scrolls the list to its last row every 2 seconds. This repeats until stop removes the task, so
 * the owner must call stop when done.
 */
package com.obnovan.danmeng.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.danmeng.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>评论信息适配器</p>
 */
public class CommentAdapter extends RecyclerView.Adapter {

    private List<CommentItem> messages;
    private Context context;
    private RecyclerView recyclerView;
    private int firstIndex = 1;
    private Handler handler;


    public CommentAdapter(Context context, RecyclerView recyclerView){
        messages = new ArrayList<>();
        // new Handler() binds to the Looper of the thread that builds the adapter, so scrollTask
        // runs on that thread.
        handler = new Handler();
        this.context = context;
        this.recyclerView = recyclerView;
        // scrollTask is already set here because field initializers run before the constructor
        // body, even though it is declared further down.
        handler.postDelayed(scrollTask, 2000);
    }

    /** 每2秒滑动到最后一个位置 */
    final private Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            recyclerView.smoothScrollToPosition(messages.size() - 1);
            // Posts itself again, so the scroll keeps repeating every 2 seconds until stop removes
            // it.
            handler.postDelayed(this, 2000L);
        }
    };

    /** Stops the 2 s scroll, when the room closes. */
    public void stop() {
        handler.removeCallbacks(scrollTask);
    }

    private int scrollDelay = 8000;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommentHolder(parent, viewType);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCommentHolder((CommentViewHolder)holder, position);
    }

    public CommentItem createItem(){
        return new CommentItem();
    }

    public CommentViewHolder createCommentHolder(ViewGroup parent, int viewType) {
        // Passing a null root means the layout params of the item layout's root are not applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_comment, null);
        return new CommentViewHolder(view);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bindCommentHolder(CommentViewHolder holder, int position) {
        // Skips positions past the end of the list, and skips null items, leaving the row's
        // earlier text in place.
        if (messages.size() - 1 >= position) {
            CommentItem item = messages.get(position);
            if(item != null) {
                holder.messageView.setText(item.content);
                holder.nameView.setText(item.name);
            }

        }
    }


    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    public void addItem(CommentItem msg){
        // The list grows to at most 501 entries; adding to a list of 501 clears it first, so it
        // then holds just the new item.
        if(messages.size() > 500){
            messages.clear();
            firstIndex = 0;
        }
        messages.add(messages.size(), msg);
        notifyDataSetChanged();
    }


    class CommentViewHolder extends RecyclerView.ViewHolder {

        private TextView messageView;
        private TextView nameView;
        private ImageView avatarView;

        public CommentViewHolder(View view) {
            super(view);
            messageView = view.findViewById(R.id.item_list_tv_msg);
            nameView = view.findViewById(R.id.item_list_tv_name);
            // The name colour is set once when the holder is made, so every row uses it.
            nameView.setTextColor(Color.parseColor("#FF0066"));
        }
    }

    /**
     * An inner, non-static class with a package-private constructor, so code outside this package
     * gets instances through createItem.
     */
    public class CommentItem{
        public SpannableStringBuilder content;
        public Drawable icon;
        public String name;

        CommentItem() {}
    }
}
