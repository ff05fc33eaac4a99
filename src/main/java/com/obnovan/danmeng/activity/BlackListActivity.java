/*
 * Lists the users on the chat client's blacklist and lets each row's button flip that user's
 * blacklist state. loadBlacklist gets the blocked IDs from XApplication.chatClient and asks
 * UserManager for each user's detail. Rows are built only from ApiResponses.UserHolder events,
 * which onEventMainThread appends to the shared users list before rebuilding the adapter. The
 * EventBus registration made in onCreate, before loading starts, is undone in onDestroy. Tapping a
 * row requests that user's detail through UserManager.
 */
package com.obnovan.danmeng.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ImageLoaderManager;

import io.rong.eventbus.EventBus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

public class BlackListActivity extends BaseActivity {

    private ListView listView;
    /**
     * Grows by one for every UserHolder event and is never cleared or deduplicated, so a user
     * delivered twice shows as two rows. Each new adapter wraps this same list object.
     */
    private List<User> users = new ArrayList<>();

    @Override
    protected BasePresenter createPresenter() {
        // No presenter is used; the screen calls UserManager and the chat client directly.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        setTitleText(getString(R.string.blacklist));
        initDefaultBackButton();
        // Registered before loadBlacklist starts its requests, so events posted in answer to them
        // can reach the handlers below.
        EventBus.getDefault().register(this);
        listView = (ListView) findViewById(R.id.blacklist_pull);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getItemAtPosition goes through the adapter's getItem, so the row position maps
                // straight to an index in users.
                User user = (User) parent.getItemAtPosition(position);
                UserManager.getInstance().fetchUserDetail(user.getUserId());
            }
        });
        loadBlacklist();
    }

    private void loadBlacklist() {
        // The callback hands back an untyped Object, which is cast to a String array of user IDs.
        // A null array fetches nothing, and errors are ignored, leaving the list empty.
        XApplication.chatClient.getBlacklist(new RongIMClient.GetBlacklistCallback() {
            @Override
            public void onSuccess(Object userIds) {
                onBlacklistLoaded((String[]) userIds);
            }
            public void onBlacklistLoaded(String[] arr) {
                if (arr != null) {
                    for (int i = 0; i < arr.length; i++) {
                        String userId = arr[i];
                        // One detail request is made per ID, and rows appear in the order the
                        // answers arrive, not in the order of the array.
                        UserManager.getInstance().fetchOtherUserDetail(userId);
                    }
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {

            }
        });
    }

    public void onEventMainThread(ApiResponses.LoginSuccess success) {
    }
    /**
     * Each event appends one user and installs a fresh adapter over the whole list. For three
     * blocked IDs, three events arrive and the third adapter shows all three rows.
     */
    public void onEventMainThread(ApiResponses.UserHolder userData) {
        User user = userData.user;
        users.add(user);
        BlacklistAdapter adapter = new BlacklistAdapter(this, users);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads from the list it is given, so getCount reflects users.size() at the moment of each
     * call.
     */
    private class BlacklistAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private Context context;
        private List<User> users;

        public BlacklistAdapter(Context context, List<User> users) {
            this.context = context;
            this.users = users;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int i) {
            return users.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its ID; no per-user ID is used.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // Recycled rows keep their looked-up views in a ViewHolder tag, so findViewById runs
            // only when a row is first inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.item_blacklist,null);
                holder = new ViewHolder();
                holder.headIcon = (ImageView) view.findViewById(R.id.icon_head);
                holder.nameView = (TextView) view.findViewById(R.id.username);
                holder.signatureView = (TextView) view.findViewById(R.id.tv_nickname);
                holder.addressView = (TextView) view.findViewById(R.id.tv_address);
                holder.sexIcon = (ImageView) view.findViewById(R.id.iv_sex);
                holder.blockButton = (Button) view.findViewById(R.id.block_btn);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final User user = users.get(i);
            String iconUrl = user.getIconUrl();
            // The avatar is drawn with 40 dp rounded corners and cached in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(AppUtils.dpToPx(40.0F))).cacheInMemory(true)
                    .cacheOnDisk(true).build();
            ImageLoaderManager.getInstance().displayImage(iconUrl, holder.headIcon, options);

            // A null or empty signature shows a placeholder string instead. The address below
            // follows the same rule with its own placeholder.
            if (user.getNoticeWord() == null || user.getNoticeWord().length()==0) {
                holder.signatureView.setText(getString(R.string.this_user_has_not_a_signature));
            } else {
                holder.signatureView.setText(user.getNoticeWord());
            }
            holder.nameView.setText(user.getNickName());
            AppUtils.setSexIcon(holder.sexIcon, user.getSex());
            if (user.getGpsAddress() == null || user.getGpsAddress().length()==0) {
                holder.addressView.setText(getString(R.string.in_the_alien));
            } else {
                holder.addressView.setText(user.getGpsAddress());
            }

            // This final copy lets the callbacks below reach this row's views.
            final ViewHolder viewHolder = holder;
            holder.blockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click first queries the user's current status and decides the action
                    // from the answer. Styling changes are posted with runOnUiThread.
                    XApplication.chatClient.getBlacklistStatus(user.getUserId(), new RongIMClient.ResultCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            onStatusResult((RongIMClient.BlacklistStatus) o);
                        }

                        public void onStatusResult(RongIMClient.BlacklistStatus status) {
                            final int processStatus = status.getValue();
                            // Status value 1 adds the user to the blacklist and restyles the
                            // button as unblock. Value 0 removes the user and restyles the button
                            // as add, with a red outline and red text. Any other value changes
                            // nothing.
                            if (processStatus==1) {
                                XApplication.chatClient.addToBlacklist(user.getUserId());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.blockButton.setBackgroundResource(R.drawable.shape_ec2e4a);
                                        viewHolder.blockButton.setText(context.getString(R.string.unblock_blacklist));
                                        viewHolder.blockButton.setTextColor(Color.WHITE);
                                    }
                                });
                            }  else if(processStatus==0){
                                XApplication.chatClient.removeFromBlacklist(user.getUserId());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.blockButton.setBackgroundResource(R.drawable.shape_white_ec2e4a);
                                        viewHolder.blockButton.setText(context.getString(R.string.add_blacklist));
                                        viewHolder.blockButton.setTextColor(Color.parseColor("#ec2e4a"));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            // On a failed status query, the button is only set enabled and no
                            // blacklist call is made.
                            viewHolder.blockButton.setEnabled(true);
                        }
                    });
                }
            });
            return view;
        }
    }

    /**
     * Holds one row's looked-up views and is stored as the row's tag.
     */
    private class ViewHolder{
        ImageView headIcon;
        TextView signatureView;
        TextView nameView;
        TextView addressView;
        Button blockButton;
        ImageView sexIcon;
    }

}
