/*
 * Builds rows for four lists from one raw items list: the user's own videos, a follow list, a fans
 * list and another user's videos. getView dispatches on viewType to a builder that casts the item,
 * inflates or reuses the row, then rebinds text, images and click handlers. Follow and unfollow
 * requests go through UserManager with this adapter passed along, and updateFollowState and
 * removeItem change items in place. Callers add pages with addPage, which also sets hasMore, and
 * must refresh the list themselves. Video rows open VideoPlayerActivity through openPlayer and can
 * share a link built from the video's HLS address.
 */
package com.obnovan.danmeng.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.bean.UserVideoInfo;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.pay.Base64Util;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ImageLoaderManager;
import com.obnovan.danmeng.util.ShareHelper;
import com.obnovan.danmeng.util.TimeUtils;
import com.obnovan.danmeng.view.SharePopupWindow;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One ListView adapter whose row layout and item type depend on viewType. Types 0 and 5 expect
 * UserVideoInfo items, and 1 and 2 expect User items. A mismatch throws ClassCastException when
 * the row is built.
 */
public class UserPageListAdapter extends BaseAdapter {

    private final String logoUrl = "http://api.showapp.example/showService/app/logo/logo.png";
    /**
     * Used for string resources, the share popup and the share call, which casts it to Activity.
     */
    private Context context;

    /**
     * Raw list shared by every view type. Callers must fill it only with the element type that
     * matches viewType.
     */
    ArrayList items = new ArrayList();
    /**
     * Set by addPage from the size of the last page. clear leaves it unchanged.
     */
    public boolean hasMore;
    /**
     * Read on every getView call to choose the row builder and, with it, the item cast.
     */
    public int viewType;

    private String shareContent = "想知道我在星橙直播看什么？点开就知道了！";
    /**
     * Sent as the title of every share from the live list.
     */
    private String shareTitle = "你想知道的，尽在星橙直播！";
    private String shareUrl = "http://liveapp.example";
    private String shareAppName = "星橙-手机视频直播";
    public int page;



    public UserPageListAdapter(Context context) {
        this.context = context;
    }

    /**
     * viewType picks the row builder in getView. The one-argument constructor leaves it 0, the
     * live list.
     */
    public UserPageListAdapter(Context context, int viewType) {
        this.context = context;
        this.viewType = viewType;
    }

    @Override
    public int getCount() {
        // Counts every item whatever its type.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so an id moves to another item once rows are removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // Stays null for an unhandled viewType.
        View row = null;
        // Only 0, 1, 2 and 5 are handled. Any other viewType makes getView return null.
        switch (viewType) {
            case 0://直播列表
                row = buildLiveView(i, view, parent);
                break;
            case 1://关注列表
                row = buildFocusView(i, view, parent);
                break;
            case 2://粉丝列表
                row = buildFansView(i, view, parent);
                break;
            case 5://他人直播列表
                row = buildOthersLiveView(i, view, parent);
                break;
        }
        return row;
    }

    /**
     * Fans row. Rows are recycled through the ViewHolder tag, so each field, listener and button
     * style must be set on every call, or a reused row keeps the previous user's values.
     */
    private View buildFansView(int i, View view, final ViewGroup parent) {
        ViewHolder viewHolder;
        // The cast comes before any view work, so a wrong item type fails here.
        final User user = (User) items.get(i);
        if (view == null) {
            // With a null root, the layout params declared on the row's root element are ignored.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_me_fans, null);
            // Views are looked up once per inflated row and kept in the tag.
            viewHolder = new ViewHolder();
            viewHolder.iconView = view.findViewById(R.id.me_icon_head);
            viewHolder.nameView = view.findViewById(R.id.me_username);
            viewHolder.summaryView = view.findViewById(R.id.me_fans_tv_summary);
            viewHolder.addressView = view.findViewById(R.id.me_fans_tv_address);
            viewHolder.sexView = view.findViewById(R.id.me_fans_iv_sex);
            viewHolder.followButton = view.findViewById(R.id.me_fans_item_btn);
            view.setTag(viewHolder);
        } else {
            // A reused row carries the holder that was set when it was inflated.
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.nameView.setText(user.getNickName());

        // A null or empty signature falls back to the placeholder text.
        if (user.getNoticeWord() == null || user.getNoticeWord().length() == 0) {
            viewHolder.summaryView.setText(context.getString(R.string.this_user_has_not_a_signature));
        } else {
            viewHolder.summaryView.setText(user.getNoticeWord());
        }

        AppUtils.setSexIcon(viewHolder.sexView, user.getSex());
        // GPS
        if (TextUtils.isEmpty(user.getGpsAddress())) {
            // TextUtils.isEmpty covers both null and "", so both show the placeholder address.
            viewHolder.addressView.setText(context.getString(R.string.in_the_alien));
        } else {
            viewHolder.addressView.setText(user.getGpsAddress());
        }

        String avatarUrl = user.getIconUrl();
        // A new options object is built per bind. The avatar gets a 40dp corner radius and is
        // decoded as RGB_565, 2 bytes per pixel instead of 4 for ARGB_8888. It is cached in memory
        // and on disk.
        DisplayImageOptions avatarOption = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(AppUtils.dp2px(40.0F)))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderManager.getInstance().displayImage(avatarUrl, viewHolder.iconView,avatarOption);

        //查看別人粉絲列表可进入个人信息
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row loads that user's detail by id.
                UserManager.getInstance().fetchUserDetail(user.getUserId());
            }
        });

        // The current user's own row hides the button. INVISIBLE keeps its space, so the row does
        // not shift. Both user ids must be non-null here.
        if (user.getUserId().equals(XApplication.currentUser.getUserId())) {
            viewHolder.followButton.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.followButton.setVisibility(View.VISIBLE);
            // Both branches give the same styles and handlers.
            if (UserManager.getInstance().isSelf()){
                // attention true shows the followed style, and a tap opens the unfollow dialog.
                // The dialog gets this adapter so it can update the list.
                if (user.attention){
                    viewHolder.followButton.setBackgroundResource(R.drawable.yiguanzhu_shape);
                    viewHolder.followButton.setText(R.string.attention_yes);
                    // Inside the anonymous listener, this means the listener, so the adapter is
                    // first captured in a final local.
                    final UserPageListAdapter adapter = this;
                    viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is built from the ListView's context, not the adapter's
                            // stored context.
                            UserManager.getInstance().showUnfollowUserDialog(parent.getContext(),user, adapter);
                        }
                    });
                } else {
                    viewHolder.followButton.setBackgroundResource(R.drawable.guanzhu_shape);
                    viewHolder.followButton.setText(R.string.attention_no);
                    // Only the unfollowed style sets a text color.
                    viewHolder.followButton.setTextColor(Color.parseColor("#9f4c1d"));
                    final UserPageListAdapter adapter = this;
                    viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Follow goes through UserManager with this adapter, so any state
                            // change comes back through the adapter rather than this row.
                            UserManager.getInstance().followUserInList(user,adapter);
                        }
                    });
                }
            } else {
                if(user.attention){
                    viewHolder.followButton.setBackgroundResource(R.drawable.yiguanzhu_shape);
                    viewHolder.followButton.setText(R.string.attention_yes);
                    final UserPageListAdapter adapter = this;
                    viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserManager.getInstance().showUnfollowUserDialog(parent.getContext(), user, adapter);
                        }
                    });
                } else {
                    viewHolder.followButton.setBackgroundResource(R.drawable.guanzhu_shape);
                    viewHolder.followButton.setText(R.string.attention_no);
                    viewHolder.followButton.setTextColor(Color.parseColor("#9f4c1d"));
                    final UserPageListAdapter adapter = this;
                    viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserManager.getInstance().followUserInList(user,adapter);
                        }
                    });
                }
            }
        }

        return view;
    }


    //他人列表中关注按钮状态即刻更新
    private View buildFocusView(final int i, View view, final ViewGroup parent) {
        // Binds a follow row the same way as the fans row, using the follow layout's ids. The
        // difference is the follow button: in another user's list it restyles itself on tap.
        ViewHolder viewHolder;
        final User user = (User) items.get(i);

        if (view == null) {
            // Inflated from view_me_focus with no parent, as in the fans row.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_me_focus, null);
            viewHolder = new ViewHolder();
            viewHolder.iconView = view.findViewById(R.id.me_icon_head);
            viewHolder.nameView = view.findViewById(R.id.me_username);
            viewHolder.summaryView = view.findViewById(R.id.me_focus_tv_summary);
            viewHolder.addressView = view.findViewById(R.id.me_focus_tv_address);
            viewHolder.sexView = view.findViewById(R.id.me_focus_iv_sex);
            viewHolder.followButton = view.findViewById(R.id.me_focus_item_btn);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.nameView.setText(user.getNickName());

        if (user.getNoticeWord() == null || user.getNoticeWord().length() == 0) {
            viewHolder.summaryView.setText(context.getString(R.string.this_user_has_not_a_signature));
        } else {
            viewHolder.summaryView.setText(user.getNoticeWord());
        }

        AppUtils.setSexIcon(viewHolder.sexView, user.getSex());
        // GPS
        if (TextUtils.isEmpty(user.getGpsAddress())) {
            viewHolder.addressView.setText(context.getString(R.string.in_the_alien));
        } else {
            viewHolder.addressView.setText(user.getGpsAddress());
        }

        String avatarUrl = user.getIconUrl();
        // Same avatar options as the fans row, built anew on each bind.
        DisplayImageOptions avatarOption = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(AppUtils.dp2px(40.0F)))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderManager.getInstance().displayImage(avatarUrl, viewHolder.iconView,avatarOption);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row asks for that user's detail, as in the fans row.
                UserManager.getInstance().fetchUserDetail(user.getUserId());
            }
        });
        if (user.getUserId().equals(XApplication.currentUser.getUserId())) {
            viewHolder.followButton.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.followButton.setVisibility(View.VISIBLE);
            // In the current user's own follow list the button keeps its layout style and text. It
            // only opens the unfollow dialog.
            if (UserManager.getInstance().isSelf()) {
                //自己进入自己关注列表
                viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the adapter as UserPageListAdapter.this, the same object the fans
                        // row captures in a local.
                        UserManager.getInstance().showUnfollowUserDialog(parent.getContext(),user,UserPageListAdapter.this);
                    }
                });
            } else {
                if(user.attention){
                    viewHolder.followButton.setBackgroundResource(R.drawable.yiguanzhu_shape);
                    viewHolder.followButton.setText(R.string.attention_yes);
                    // The holder is captured so the handler restyles this row's button directly.
                    // The new look is applied as soon as the dialog is requested.
                    final ViewHolder holder = viewHolder;
                    viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserManager.getInstance().showUnfollowUserDialog(parent.getContext(), user, UserPageListAdapter.this);
                            holder.followButton.setBackgroundResource(R.drawable.guanzhu_shape);
                            holder.followButton.setText(R.string.attention_no);
                            holder.followButton.setTextColor(Color.parseColor("#9f4c1d"));
                        }
                    });
                } else {
                    viewHolder.followButton.setBackgroundResource(R.drawable.guanzhu_shape);
                    viewHolder.followButton.setText(R.string.attention_no);
                    viewHolder.followButton.setTextColor(Color.parseColor("#9f4c1d"));
                    final ViewHolder holder = viewHolder;
                    viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As in the branch above, the followed style is applied right after
                            // the follow request is sent, not after its answer.
                            UserManager.getInstance().followUserInList(user, UserPageListAdapter.this);
                            holder.followButton.setBackgroundResource(R.drawable.yiguanzhu_shape);
                            holder.followButton.setText(R.string.attention_yes);
                        }
                    });
                }
            }
        }

        return view;
    }

    /**
     * 我的直播列表
     */
    private View buildLiveView(int i, View view, final ViewGroup parent) {
        // Live rows keep no ViewHolder, so the child views are found again on every bind.
        final UserVideoInfo info = (UserVideoInfo) items.get(i);
        if (view == null) {
            // view_me_live is inflated without a parent, so its root layout params are ignored.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_me_live, null);
        }


        TextView titleView = view.findViewById(R.id.me_video_tv_title);
        TextView watchView = view.findViewById(R.id.me_live_tv_watch);
        TextView timeView = view.findViewById(R.id.me_live_tv_time);
        TextView durationView = view.findViewById(R.id.tvVideoBrodcastTime);

        titleView.setText(info.getVideoCnname());
        // Appending "" turns the number into text. Passing an int to setText would be read as a
        // string resource id.
        watchView.setText(info.getEnterManTime() + "");
        timeView.setText(TimeUtils.formatDate(info.getCreateDate()));
        durationView.setText(TimeUtils.formatDuration(info.getTimeSize()));

        ImageView snapshotView = view.findViewById(R.id.me_icon_bg);
        String imgUrl = info.getSnapShotTargetUrl();
        // No options are passed, so the loader's default display options apply, unlike the rounded
        // avatars.
        ImageLoaderManager.getInstance().displayImage(imgUrl, snapshotView);
        //删除图标
        ImageView deleteIV = view.findViewById(R.id.ivDelete);

        // Tapping the snapshot opens the player for this video.
        snapshotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayer(v.getContext(), info);
            }
        });


        // Each bind sets new listeners on the reused row's buttons, which replaces those of the
        // previous video.
        view.findViewById(R.id.ivShare).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field holds either one URL or a brace-wrapped list such as {"a","b"}. Braces
                // and quotes are stripped and the text is split on commas. The first entry is the
                // share host, so {"a","b"} gives a.
                String url = info.getHLSPlaybackURLs();

                // Starts empty and is always replaced by one of the two branches below.
                String hostStr = "";

                // A plain URL is used whole. Only a value that starts with a brace is treated as a
                // list.
                if (url.startsWith("{")) {
                    ArrayList<String> urlList = new ArrayList<String>();
                    url = url.replace("{", "").replace("}", "").replace("\"", "");
                    String[] urlArray = url.split(",");
                    for (int j = 0; j < urlArray.length; j++) {
                        urlList.add(j, urlArray[j]);
                    }
                    // The first entry becomes the host. Because split always yields at least one
                    // element, "{}" gives an empty host.
                    hostStr = urlList.get(0);
                    urlList.remove(0);
                } else {
                    hostStr = url;
                }

                final String hlsUrl;
                // The raw field, not hostStr, is checked for .m3u8. Otherwise each "player"
                // becomes "hls", each "-rtmp" becomes "-hls", any remaining "rtmp" becomes "http",
                // and ".m3u8" is appended. The order matters: replacing "rtmp" first would turn
                // "-rtmp" into "-http", and the second step would never match.
                if (!info.getHLSPlaybackURLs().contains(".m3u8")) {
                    hlsUrl = hostStr.replace("player", "hls").replace("-rtmp", "-hls").replace("rtmp", "http") + ".m3u8";
                } else {
                    hlsUrl = hostStr;
                }
                final String coverUrl = info.getSurfacePlot(); //封面图
                // The HLS address is Base64-encoded from default-charset bytes and sent as the
                // liveid parameter of the share link.
                String encodedHost = Base64Util.encode(hlsUrl.getBytes());

                final String shareLink = "http://clientsharing.showapp.example/showService/user/downloadapp?liveid=" + encodedHost;
                // Logs the full share link under the tag hostStr.
                Log.i("hostStr", shareLink);

                //分享内容
                shareContent = info.getSummary();
                // A summary containing "在直播" is dropped, so the generic text is used instead.
                // getSummary must not be null here.
                if (shareContent.contains("在直播")) {
                    shareContent = "";
                }
                if (!TextUtils.isEmpty(shareContent)) {
                    // shareContent is a field and is overwritten on each click. The share listener
                    // reads it at share time, so the last click's text wins.
                    shareContent = XApplication.currentUser.getNickName() + "正在星橙直播\"" + shareContent + "\", 快来看看吧";
                } else {
                    shareContent = XApplication.currentUser.getNickName() + "在星橙直播@了你,快来看看吧";
                }
                //弹出分享界面
                SharePopupWindow sharePopupWindow = SharePopupWindow.getInstance(context);
                sharePopupWindow.setListener(new SharePopupWindow.ShareActionListener() {
                    @Override
                    public void onShare(SHARE_MEDIA share_media) {
                        // The image is made from the cover URL only when a platform is picked.
                        UMImage umImage = new UMImage(context, coverUrl);
                        // The cast requires the adapter's context to be an Activity. An
                        // application context throws ClassCastException at share time.
                        ShareHelper.getInstance().share((Activity) context, share_media, shareTitle, shareContent, shareLink, umImage, null);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // parent, the ListView, is the anchor view for the popup. The listener set above
                // runs when a platform is chosen.
                sharePopupWindow.show(parent);

            }
        });

        deleteIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete dialog gets this adapter along with the video info.
                UserManager.getInstance().showDeleteVideoDialog(parent.getContext(),info,UserPageListAdapter.this);
            }
        });

        return view;
    }

    /**
     * The one delete view currently revealed by a swipe, or null. It is shared by all rows that
     * use touchListener.
     */
    private View swipedView;
    /**
     * Swipe-to-reveal for a row's video_delete view. A mostly horizontal move shows it and
     * remembers it. A new touch on another row hides the remembered one, so at most one stays
     * open.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Coordinates of the last ACTION_DOWN. They live in the listener, so every row it is
        // attached to shares them.
        float downX, downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                // A new touch on a row other than the revealed one hides the old delete view. It
                // stays in swipedView until a move replaces or clears it.
                if (swipedView != null && swipedView != v.findViewById(R.id.video_delete)) {
                    swipedView.setVisibility(View.GONE);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float moveX = event.getX();
                float moveY = event.getY();
                // Any move with |dx| > |dy| counts as a swipe, with no minimum distance.
                if (Math.abs(moveX - downX) > Math.abs(moveY - downY)) {
                    // For example, down at (10, 10) and a move to (30, 15) give dx 20 > dy 5, so
                    // this row's delete view shows and is remembered.
                    swipedView = v.findViewById(R.id.video_delete);
                    swipedView.setVisibility(View.VISIBLE);
                } else {
                    // A mostly vertical move hides this row's delete view and forgets any
                    // remembered one, even if it belongs to another row.
                    View delView = v.findViewById(R.id.video_delete);
                    if (delView.getVisibility() == View.VISIBLE) {
                        delView.setVisibility(View.GONE);
                    }
                    swipedView = null;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

            }
            // Every event is consumed, so the row's own click handling gets no touches while this
            // listener is attached.
            return true;
        }
    };


    /**
     * 他人的直播列表
     */
    private View buildOthersLiveView(int i, View view, final ViewGroup parent) {
        // The cast comes first, so a User item fails before anything is inflated.
        final UserVideoInfo info = (UserVideoInfo) items.get(i);
        if (view == null) {
            // view_others_live is inflated without a parent, and no ViewHolder is kept.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_others_live, null);
        }
        ImageView snapshotView = view.findViewById(R.id.others_icon_bg);

        TextView watchView = view.findViewById(R.id.others_live_tv_watch);
        ImageView liveBadge = view.findViewById(R.id.other_live_state);

        String imgUrl = info.getSnapShotTargetUrl();
        ImageLoaderManager.getInstance().displayImage(imgUrl, snapshotView);

        // "1" is the value openPlayer maps to "playback". Those rows show the watch count and hide
        // the state badge. getLiveOrRecording must not be null.
        if (info.getLiveOrRecording().equals("1")) {
            // The count is followed directly by the string resource, so 12 viewers read as 12 plus
            // that text.
            watchView.setText(info.getEnterManTime() + context.getString(R.string.person_have_been_watched));
            watchView.setVisibility(View.VISIBLE);
            liveBadge.setVisibility(View.GONE);
        } else {
            liveBadge.setVisibility(View.VISIBLE);
            // Rows other than "1" show the badge and hide the count. Visibility is set both ways
            // because rows are reused.
            watchView.setVisibility(View.GONE);
        }

        snapshotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayer(v.getContext(), info);
            }
        });

        return view;
    }

    /**
     * Starts VideoPlayerActivity. "1" passes the HLS URL, and anything else passes the origin URL.
     * Icon, nickname and sex come from UserManager.currentUser, while userid, videoid and the
     * counts come from info.
     */
    private void openPlayer(Context context, UserVideoInfo info) {
        // Every extra is put before the start, and the receiver reads them by these keys.
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        if (info.getLiveOrRecording().equals("1")) {
            // For "1" the raw HLS field is sent as is, even when it holds a brace-wrapped list
            // like the one the share code parses.
            intent.putExtra("videoPath", info.getHLSPlaybackURLs());
        } else {
            intent.putExtra("videoPath", info.getOriginUrl());
        }
        // 主播id
        intent.putExtra("userid", info.getUserId());
        // 主播头像
        intent.putExtra("usericon", UserManager.currentUser.getIconUrl());
        // 主播nickName
        intent.putExtra("userNickName", UserManager.currentUser.getNickName());
        // Passed as int 0. The receiver must read it as an int.
        intent.putExtra("timestart", 0);
        // 视频id
        intent.putExtra("videoid", info.getVideoId());
        // 直播还是回放
        intent.putExtra("type", (info.getLiveOrRecording().equals("1")) ? "playback" : "live");
        // 背景图
        intent.putExtra("ad_bg", info.getAdBG());
        // 广告图
        intent.putExtra("ad_click", info.getAdRelationUrl());
        // 直播显示图
        intent.putExtra("video_thumb", info.getSnapShotTargetUrl());
        // 观看人数
        intent.putExtra("enters", info.getEnterManTime());
        // 用户性别
        intent.putExtra("sex", UserManager.currentUser.getSex());
        // 作者权限等级
        Log.i("UserVideoInfo", info.getUserLevel() + "");
        // Level and the counts below are sent as Strings, so the receiver must read them with
        // getStringExtra.
        intent.putExtra("level", String.valueOf(info.getUserLevel()));
        // 简介
        intent.putExtra("summary", info.getNoticeWord());
        // 粉丝数
        intent.putExtra("fanNum", String.valueOf(info.getFansNum()));
        // 关注数
        intent.putExtra("followNus", String.valueOf(info.getFocusNum()));
        // 送出钻石数
        intent.putExtra("sendNum", String.valueOf(info.getSendDiamondsNum()));
        // 虚拟币总数
        intent.putExtra("xiubiNum", String.valueOf(info.getTotalShowBinNum()));

        if (info.getUserId().equals(XApplication.currentUser.getUserId())) {
        }
        // The context passed in is the clicked view's context.
        AppUtils.startActivity(context, intent);
    }

    /**
     * Only the fans and follow rows cache their views here.
     */
    private class ViewHolder {
        /**
         * Filled once when a fans or follow row is inflated. The builders rebind every field on
         * each call but never look the views up again.
         */
        ImageView iconView;
        TextView nameView;
        TextView summaryView;
        Button followButton;
        ImageView sexView;
        TextView addressView;
    }


    /**
     * hasMore is true only when the page is exactly pageSize long, so a last page that happens to
     * be full still reports more. Nothing notifies the list, so the caller must call
     * notifyDataSetChanged.
     */
    public void addPage(List data) {
        // With UserManager.pageSize at N, a page of N items sets hasMore true and a page of N - 1
        // sets it false.
        if (data.size() == UserManager.pageSize) {
            hasMore = true;
        } else {
            hasMore = false;
        }
        // Appended after hasMore is set, so the list keeps all earlier pages.
        items.addAll(data);
    }

    public void clear() {
        // Empties the items only. hasMore and page keep their values, and the list is not
        // notified.
        items.clear();
    }

    /**
     * Sets attention to false on the first item with a matching id and refreshes. It assumes every
     * item is a User, so it throws ClassCastException on video lists.
     */
    public void updateFollowState(User user) {
        // The raw list is iterated as User, so each next() casts its element.
        Iterator<User> it = items.iterator();
        while (it.hasNext()) {
            User u = it.next();

            // Calls equals on the item's id, so an item with a null id throws.
            if (u.getUserId().equals(user.getUserId())) {
                u.attention = false;
                // Refreshes only when a match is found. With no match the list is left unchanged
                // and nothing is notified.
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Removal uses equals and does not notify. The caller must refresh the list.
     */
    public void removeItem(Object videoInfo) {
        // List.remove(Object) takes out only the first element equal to the argument, and leaves
        // the list unchanged if there is none.
        items.remove(videoInfo);
    }

}
