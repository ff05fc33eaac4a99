/*
 * Turns a list of User records into ranked rows for a list widget. Each row shows the user's
 * avatar, nickname, signature, level, sex and diamond count. Positions 0 to 2 use their own layout
 * and per-rank styling: background, rank icon, crown and count colours. Later positions use a
 * second layout that shows the rank as a number. getItemViewType picks both the layout that is
 * inflated and the styling branch that runs. Each row's child views are cached in a ViewHolder
 * kept on the row's tag. The constructor keeps the list it is given, and addUsers appends to that
 * same list.
 */
package com.obnovan.danmeng.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ImageLoaderManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ContributionAdapter extends BaseListAdapter {
    private Context context;
    private List<User> users;
    /**
     * Type ids must stay in the range 0 to getViewTypeCount()-1, because the list widget uses them
     * to index its pools of recycled views.
     */
    public static final int VIEW_TYPE_TOP = 0;
    public static final int VIEW_TYPE_NORMAL = 1;

    /**
     * Holds a row's child views so that findViewById runs only once per inflated row. positionText
     * is set only for normal rows; positionIcon and headBgView are set only for top rows.
     */
    private static class ViewHolder {
        ImageView headView;
        TextView nickNameView;
        TextView sendShowbinView;
        TextView noticeView;
        TextView positionText;
        ImageView sexView;
        ImageView levelView;
        ImageView positionIcon;
        ImageView headBgView;
    }

    /**
     * Reads the backing list directly, so a position outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public User getUser(int position) {
        return users.get(position);
    }

    private LayoutInflater inflater;

    public ContributionAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Two types keep top-three rows and normal rows in separate recycle pools. A recycled view
     * therefore always has the holder fields its type needs.
     */
    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        if (position == 0 || position == 1 || position == 2) {
            return VIEW_TYPE_TOP;
        }
        return VIEW_TYPE_NORMAL;
    }

    public int getCount() {
        return users.size();
    }

    public Object getItem(int position) {
        return getUser(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids move whenever items are added or reordered.
        return position;
    }

    /**
     * Changes the list handed to the constructor, then notifies so that getCount and getView see
     * the new size.
     */
    public void addUsers(List<User> newUsers) {
        users.addAll(newUsers);
        this.notifyDataSetChanged();
    }

    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;
        // A null view means nothing can be recycled. The row is inflated by type, its children are
        // looked up, and the holder is stored on the view's tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            if (getItemViewType(position) == VIEW_TYPE_TOP) {
                view = inflater.inflate(R.layout.contribution_list_item1, null);
                viewHolder.positionIcon = view.findViewById(R.id.ivPosition);
                viewHolder.headBgView = view.findViewById(R.id.ivHeadbg);
                viewHolder.headView = view.findViewById(R.id.ivHead);
                viewHolder.nickNameView = view.findViewById(R.id.tvNickName);
                viewHolder.noticeView = view.findViewById(R.id.tvNoticeWord);
                viewHolder.sendShowbinView = view.findViewById(R.id.tvSendShowbin);
                viewHolder.sexView = view.findViewById(R.id.ivSex);
                viewHolder.levelView = view.findViewById(R.id.ivLevel);
            } else {
                view = inflater.inflate(R.layout.contribution_list_item2, null);
                viewHolder.positionText = view.findViewById(R.id.tvPosition);
                viewHolder.headView = view.findViewById(R.id.ivHead);
                viewHolder.nickNameView = view.findViewById(R.id.tvNickName);
                viewHolder.noticeView = view.findViewById(R.id.tvNoticeWord);
                viewHolder.sendShowbinView = view.findViewById(R.id.tvSendShowbin);
                viewHolder.sexView = view.findViewById(R.id.ivSex);
                viewHolder.levelView = view.findViewById(R.id.ivLevel);
            }
            view.setTag(viewHolder);
        } else {
            // A recycled view already carries its holder on the tag. The view-type methods
            // guarantee it is a row of the same type.
            viewHolder = (ViewHolder) view.getTag();
        }

        User user = users.get(position);
        // Built again on every bind. It rounds the avatar with a radius of 50dp converted to
        // pixels and caches the image in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(AppUtils.dpToPx(50.0F)))
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderManager.getInstance().displayImage(user.getIconUrl(), viewHolder.headView, options);
        viewHolder.nickNameView.setText(user.getNickName());
        // A null or empty signature falls back to the localized placeholder string.
        if (user.getNoticeWord() != null && user.getNoticeWord().length() != 0) {
            viewHolder.noticeView.setText(user.getNoticeWord());
        } else {
            viewHolder.noticeView.setText(context.getString(R.string.this_user_has_not_a_signature));
        }

        int level = user.getUserLevel();
        AppUtils.setLevelIcon(viewHolder.levelView, level);
        AppUtils.setSexIcon(viewHolder.sexView, user.getSex());
        // Joining with "" turns the int into its decimal text, so 1500 shows as "1500".
        viewHolder.sendShowbinView.setText(user.getDiamondsNum() + "");

        // Each top rank sets every styled property. A top view recycled from rank 1 to rank 3
        // therefore loses the earlier look completely.
        if (getItemViewType(position) == VIEW_TYPE_TOP) {
            if (position == 0) {
                view.setBackgroundResource(R.drawable.one_bg);
                viewHolder.positionIcon.setImageResource(R.drawable.one);
                viewHolder.headBgView.setImageResource(R.drawable.one_crown);
                viewHolder.sendShowbinView.setBackgroundResource(R.drawable.one_color);
                viewHolder.sendShowbinView.setTextColor(Color.parseColor("#f55610"));
            }

            if (position == 1) {
                view.setBackgroundResource(R.drawable.two_bg);
                viewHolder.positionIcon.setImageResource(R.drawable.two);
                viewHolder.headBgView.setImageResource(R.drawable.two_crown);
                viewHolder.sendShowbinView.setBackgroundResource(R.drawable.two_color);
                viewHolder.sendShowbinView.setTextColor(Color.parseColor("#cecced"));

            }
            if (position == 2) {
                view.setBackgroundResource(R.drawable.three_bg);
                viewHolder.positionIcon.setImageResource(R.drawable.three);
                viewHolder.headBgView.setImageResource(R.drawable.three_crown);
                viewHolder.sendShowbinView.setBackgroundResource(R.drawable.three_color);
                viewHolder.sendShowbinView.setTextColor(Color.parseColor("#118a90"));

            }
        } else {
            // The background is reset to white, and the rank is shown 1-based, so position 3 shows
            // "4".
            view.setBackgroundColor(Color.WHITE);
            viewHolder.positionText.setText((position + 1) + "");
        }

        return view;
    }
}
