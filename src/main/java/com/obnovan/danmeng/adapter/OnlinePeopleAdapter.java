/*
 * Feeds a RecyclerView of user avatars from a list the adapter owns. setUsers replaces that list
 * and calls notifyDataSetChanged, so the RecyclerView recounts items, inflates item_online_people
 * into PeopleViewHolders and rebinds each one with the user's icon. Row taps go to the listener
 * given to setOnItemClickListener.
 */
package com.obnovan.danmeng.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.bean.User;

import java.util.ArrayList;
import java.util.List;

public class OnlinePeopleAdapter extends RecyclerView.Adapter {

    /**
     * Filled only by setUsers, which copies the caller's entries in, so later edits to the
     * caller's list do not reach the adapter.
     */
    private List<User> users;
    private Context context;
    private OnItemClickListener listener;

    public OnlinePeopleAdapter(Context context) {
        this.context = context;
        this.users = new ArrayList<User>();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new PeopleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_online_people, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        User user = users.get(i);
        final PeopleViewHolder holder = (PeopleViewHolder) viewHolder;
        holder.avatar.setImageURI(user.getIcon());
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the holder at click time, not taken from i, because i
                // can be stale once rows move after binding.
                listener.onItemClick(v,holder.getAdapterPosition(),holder.getItemId());
            }
        });
    }

    public void setUsers(List<User> infos) {
        this.users.clear();
        this.users.addAll(infos);
        // Rebinds every visible row; an empty list leaves zero items.
        this.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public static interface OnItemClickListener{
        void onItemClick(View view,int position,long id);
    }

    private static class PeopleViewHolder extends RecyclerView.ViewHolder{
        public SimpleDraweeView avatar;
        public PeopleViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.img_icon);
        }
    }
}
