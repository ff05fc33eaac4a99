/*
 * Shows one user's profile page. The page has header details, a follow button, a block button,
 * three top-contributor avatars, and three tabs that swap the video, focus and fans fragments into
 * one container. onCreate builds the views, the back button and the fragments. onStart binds
 * either the user already held or UserManager.currentUser, and refreshUserInfo then fills every
 * view from that User and issues the contributor and blacklist requests. Follow, unfollow,
 * current-user and contributor results arrive as EventBus events, which reach this page only
 * between onResume and onPause. A static field exposes the most recently created page.
 */
package com.obnovan.danmeng.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.network.ApiResponses.CurrentUserHolder;
import com.obnovan.danmeng.network.ApiResponses.UnfollowSuccess;
import com.obnovan.danmeng.network.ApiResponses.FollowSuccess;
import com.obnovan.danmeng.network.ApiResponses.TopContributors;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.fragment.FansFragment;
import com.obnovan.danmeng.fragment.FocusFragment;
import com.obnovan.danmeng.fragment.VideoFragment;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.UserInfoPresenter;
import com.obnovan.danmeng.presenter.impl.AccountPresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ImHelper;
import com.obnovan.danmeng.util.ImageLoaderManager;
import com.obnovan.danmeng.util.TimeUtils;

import io.rong.eventbus.EventBus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;
import io.rong.imlib.RongIMClient;

import java.util.List;

public class UserPageActivity extends BaseActivity implements View.OnClickListener {
    private ImageView headImage;
    private TextView nicknameText;
    private TextView descriptionText;
    private TextView tagText;
    private TextView focusCountText;
    private TextView videoCountText;
    private ImageView sexIcon;
    private ImageView levelIcon;
    private Button attentionButton;
    private TextView fansCountText;
    private TextView showIdText;
    private TextView sendDiamondsText;
    private Button blockButton;
    /**
     * Parallel per-tab arrays indexed 0 video, 1 focus, 2 fans. tabFragments stays null until
     * onCreate fills it in the same order, so an index taken from a tab click also picks the
     * matching fragment.
     */
    private RelativeLayout[] tabLayouts = new RelativeLayout[3];
    private TextView[] tabTexts = new TextView[3];
    private Fragment[] tabFragments = null;
    private ImageView avatarOne;
    private ImageView avatarTwo;
    private ImageView avatarThree;
    private VideoFragment videoFragment;
    private FansFragment fansFragment;
    private FocusFragment focusFragment;
    /**
     * Points at the fragment last passed to switchFragment. It is set as soon as the transaction
     * is committed, not when the replace has actually run.
     */
    public Fragment currentFragment;

    /**
     * selectedTab holds the tab named by the latest click. currentTab is the tab on screen and
     * starts at 0, matching the video fragment shown in onCreate and the highlight set in
     * initViews.
     */
    private int selectedTab;
    private int currentTab = 0;

    private MaterialDialog loadingDialog;

    private RelativeLayout rootView = null;
    /**
     * The profile on display. It is null until onStart binds one, and it is replaced whenever a
     * CurrentUserHolder event arrives.
     */
    private User user;
    /**
     * Obtained while the activity is being constructed. It is registered in onCreate and
     * unregistered and released in both onDestroy and onBackPressed.
     */
    private ImHelper imHelper = ImHelper.getInstance(this);
    private UserManager userManager = UserManager.getInstance();

    @Override
    protected BasePresenter createPresenter() {
        return createPresenterImpl();
    }

    protected UserInfoPresenter createPresenterImpl() {
        return new AccountPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent and kept in rootView, so initViews can find the header views
        // on it before and after it becomes the content view.
        rootView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.others_information, null);
        setContentView(rootView);
        // Must come after setContentView, because the tab views are looked up through the
        // activity's findViewById, which only searches the attached content view.
        initViews();

        setTitleBackgroundColor(Color.parseColor("#676e75"));

        imHelper.register(this);
        instance=this;
        // The back arrow is built in code: wrap-content width, full title height, a margin of
        // AppUtils.dp(10.0F) on top, bottom and left, and pinned to the start edge. The setPadding
        // values below are raw pixels.
        ImageView backButton=new ImageView(UserPageActivity.this);
        backButton.setImageResource(R.drawable.btn_back_selector);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = AppUtils.dp(10.0F);
        layoutParams.bottomMargin = margin;
        layoutParams.topMargin = margin;
        layoutParams.leftMargin = margin;
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        backButton.setLayoutParams(layoutParams); //使设置好的布局参数应用到ImageView
        backButton.setPadding(5, 5, 20, 5);
        addTitleImageView(true, true,backButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // One instance of each tab fragment is created per activity and reused on every tab
        // switch.
        videoFragment = VideoFragment.newInstance();
        fansFragment = FansFragment.newInstance();
        focusFragment = FocusFragment.newInstance();
        // Order must match the tab indexes (video, focus, fans), because TabClickListener indexes
        // this array with the clicked tab's position.
        tabFragments= new Fragment[]{videoFragment,focusFragment,fansFragment};
       // Not added to the back stack, so pressing back leaves the page instead of undoing this
       // first replace and showing an empty container.
       instance.switchFragment(videoFragment,false);
    }
    /**
     * Header views are looked up on rootView; tab containers and labels go through the activity,
     * which works because rootView is already the content view.
     */
    private void initViews() {
        avatarOne=rootView.findViewById(R.id.ivOne);
        avatarTwo=rootView.findViewById(R.id.ivTwo);
        avatarThree=rootView.findViewById(R.id.ivThree);
        sendDiamondsText=rootView.findViewById(R.id.tvSendDiamonds);
        sexIcon=rootView.findViewById(R.id.ivSex);
        blockButton=rootView.findViewById(R.id.ivBlock);
        showIdText=rootView.findViewById(R.id.tvShowId);
        headImage=rootView.findViewById(R.id.me_image_userhead);
        nicknameText=rootView.findViewById(R.id.tvUsername);
        descriptionText=rootView.findViewById(R.id.tvDescription);
        focusCountText=rootView.findViewById(R.id.tvFocus);
        videoCountText=rootView.findViewById(R.id.tvVideo);
        fansCountText=rootView.findViewById(R.id.tvFans);
        attentionButton=rootView.findViewById(R.id.ivAttention);
        levelIcon=rootView.findViewById(R.id.ivLevel);

        tabLayouts[0] = findViewById(R.id.click_video);
        tabLayouts[1] = findViewById(R.id.click_focus);
        tabLayouts[2] = findViewById(R.id.click_fans);

        tabTexts[0] = findViewById(R.id.text1);
        tabTexts[1] = findViewById(R.id.text2);
        tabTexts[2] = findViewById(R.id.text3);
        RelativeLayout rl_Contributionlist=rootView.findViewById(R.id.rl_Contributionlist);
        Button ivSendPrivateMsg=rootView.findViewById(R.id.ivSendPrivateMsg);
        // Both the gongxianbang view and rl_Contributionlist are routed to the same case in
        // onClick and open the contributor list.
        View tvRanking=rootView.findViewById(R.id.gongxianbang);
        ivSendPrivateMsg.setOnClickListener(this);
        tvRanking.setOnClickListener(this);
        blockButton.setOnClickListener(this);
        rl_Contributionlist.setOnClickListener(this);
        TabClickListener tabClickListener = new TabClickListener();
        for (int i = 0; i < tabLayouts.length; i++) {
            tabLayouts[i].setOnClickListener(tabClickListener);
        }
        // Starting state for tab 0, consistent with currentTab being 0. #ae6e4e is the highlight
        // colour and #c1b892 the normal colour set on deselection.
        tabLayouts[0].setSelected(true);
        tabTexts[0].setTextColor(Color.parseColor("#ae6e4e"));
    }

    /**
     * Replaces whatever fragment is in framelayout. commitAllowingStateLoss lets the switch go
     * through even after the activity state has been saved, rather than throwing, though such a
     * change can be lost on restore.
     */
    private void switchFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;
    }


    /**
     * Last page created, set in onCreate; getInstance returns null before any page has been
     * created.
     */
    private static UserPageActivity instance;
    public static UserPageActivity getInstance(){
        return instance;
    }

    /**
     * Example: with currentTab 0, tapping the fans tab sets selectedTab to 2. That swaps in
     * fansFragment, moves the selected state and highlight colour from tab 0 to tab 2, and sets
     * currentTab to 2. Tapping the tab already shown does nothing. An unknown view id leaves
     * selectedTab at its previous value. Any exception is printed and swallowed.
     */
    private class TabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.click_video:
                        selectedTab = 0;
                        break;
                    case R.id.click_focus:
                        selectedTab = 1;
                        break;
                    case R.id.click_fans:
                        selectedTab = 2;
                        break;
                    default:
                        ;
                }
                if (selectedTab != currentTab) {
                    switchFragment(tabFragments[selectedTab], false);
                    // The old tab is cleared before currentTab is overwritten; reversing these
                    // steps would clear the new tab instead.
                    tabLayouts[currentTab].setSelected(false);
                    tabLayouts[selectedTab].setSelected(true);
                    tabTexts[selectedTab].setTextColor(Color.parseColor("#ae6e4e"));
                    tabTexts[currentTab].setTextColor(Color.parseColor("#c1b892"));
                    currentTab = selectedTab;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the contributor list, private message and block buttons. Each case reads user, so it
     * relies on onStart having already bound one.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.gongxianbang:
            case R.id.rl_Contributionlist:
            intent=new Intent(XApplication.getAppContext(),ContributionListActivity.class);
            intent.putExtra("uid",user.getUserId());
            startActivity(intent);
                break;

            case R.id.ivSendPrivateMsg:
            XApplication.imManager.startPrivateChat(UserPageActivity.this, user.getUserId(), user.getNickName(),
                    user.getIconUrl());
                break;
            case R.id.ivBlock:
                // On one's own profile, the first tap swaps in a listener that only shows a toast
                // and returns without one; from the next tap onward the toast appears and no
                // blacklist call is made.
                if (user.getUserId().equals(XApplication.currentUser.getUserId())) {
                    blockButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.showToast(UserPageActivity.this, getString(R.string.can_not_block_yourself));
                        }
                    });
                    return;
                }
                // Disabled while the status query is in flight so repeated taps cannot start
                // overlapping toggles. Both success and error re-enable it.
                blockButton.setEnabled(false);
                XApplication.imManager.getBlacklistStatus(user.getUserId(), new RongIMClient.ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleBlacklistStatus((RongIMClient.BlacklistStatus) o);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        blockButton.setEnabled(true);
                    }

                    public void handleBlacklistStatus(RongIMClient.BlacklistStatus status) {
                        blockButton.setEnabled(true);
                        // Status 1 adds the user to the blacklist and labels the button unblock.
                        // Status 0 removes the user and labels it block. Any other value only
                        // re-enables the button. Label changes are posted to the UI thread.
                        int value = status.getValue();
                        if (value == 1) {
                            XApplication.imManager.addToBlacklist(user.getUserId());
                            UserPageActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    blockButton.setText(getString(R.string.unblock));
                                }
                            });
                        } else if (value == 0) {
                            XApplication.imManager.removeFromBlacklist(user.getUserId());
                            UserPageActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    blockButton.setText(getString(R.string.block));
                                }
                            });
                        }
                    }


                });
                break;
        }
    }



    /**
     * Replaces the shown user and redraws every view from it, including a fresh contributor and
     * blacklist request.
     */
    public void onEventMainThread(CurrentUserHolder userHolder) {
        user = userHolder.user;
        bindUser(user);
    }
    /**
     * Entries 0, 1 and 2 go to avatarOne, avatarTwo and avatarThree in order. With two entries,
     * avatarThree keeps its earlier image; extra entries are ignored; a null list changes nothing.
     * Items are cast to User, because the list is raw.
     */
    public void onEventMainThread(TopContributors userList) {
        List userArrayList =userList.items;
        // Rounded corners with radius AppUtils.dp(28.0F), cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(AppUtils.dp(28.0F)))
            .cacheInMemory(true)
            .cacheOnDisk(true)
                .build();
        if (userArrayList != null) {
            for (int i = 0; i < userArrayList.size(); i++) {
                if(i==0){
                    ImageLoaderManager.getInstance().displayImage(((User) userArrayList.get(i)).getIconUrl(), avatarOne, options);
                }
                if(i==1){
                    ImageLoaderManager.getInstance().displayImage(((User) userArrayList.get(i)).getIconUrl(), avatarTwo, options);
                }
                if(i==2){
                    ImageLoaderManager.getInstance().displayImage(((User) userArrayList.get(i)).getIconUrl(), avatarThree, options);
                }
            }
        }
    }

    /**
     * Puts the button into the not-following state used by refreshUserInfo: red background,
     * attention_no text, tab text colour, and a click that follows again.
     */
    public void onEventMainThread(UnfollowSuccess event) {
        user.attention = false;
        attentionButton.setBackgroundResource(R.drawable.shape_ec2e4a_no_radius);
        attentionButton.setText(R.string.attention_no);
        attentionButton.setTextColor(getResources().getColor(R.color.tab));
        attentionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userManager.followUserById(user.getUserId());
            }
        });
    }

    /**
     * Puts the button into the following state used by refreshUserInfo: grey background,
     * attention_yes text, and a click that opens the unfollow dialog.
     */
    public void onEventMainThread(FollowSuccess event) {
        user.attention = true;
        attentionButton.setBackgroundResource(R.drawable.shape_6d6a6a_no_radius);
        attentionButton.setText(R.string.attention_yes);
        attentionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userManager.showUnfollowDialog(UserPageActivity.this, user.getUserId());
            }
        });
    }

    private void bindUser(User user) {
        this.user = user;
        refreshUserInfo();
    }

    /**
     * Requires non-null user and XApplication.currentUser. It runs on every onStart and every
     * CurrentUserHolder event, so its requests repeat each time.
     */
    private void refreshUserInfo() {
        Log.i("", "initInfos notice:" + user.getNoticeWord());
        userManager.fetchContribution(user.getUserId(),1,1);
        ImageLoaderManager.getInstance().displayImage(user.getIconUrl(), headImage, AppUtils.roundedOptions(150.0F, R.drawable.icon_bg));
       nicknameText.setText(user.getNickName());
        // A null or empty notice word falls back to the default no-signature text.
        if (user.getNoticeWord() != null && user.getNoticeWord().length() != 0) {
            descriptionText.setText(user.getNoticeWord());
        } else {
            descriptionText.setText(getString(R.string.this_user_has_not_a_signature));
        }
        AppUtils.setLevelIcon(levelIcon, user.getUserLevel());
        AppUtils.setSexIcon(sexIcon, user.getSex());

        focusCountText.setText(TimeUtils.formatCount(user.getFocusNum()));
        fansCountText.setText(TimeUtils.formatCount(user.getFansNum()));
        videoCountText.setText(TimeUtils.formatCount(user.getLiveHistoryCount()));
       showIdText.setText(getString(R.string.id)+user.getShowId());

       sendDiamondsText.setText(getString(R.string.send1)+user.getSendDiamondsNum());

        // Three cases. On one's own profile, only the click is replaced with a toast and the style
        // is left as is. If the user is already followed, the button is grey and a click offers to
        // unfollow. Otherwise it is red and a click follows.
        boolean attention = user.getAttention();
        if (user.getUserId().equals(XApplication.currentUser.getUserId())) {
            attentionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showToast(UserPageActivity.this, getString(R.string.can_not_follow_yourself));
                }
            });
        } else if (attention) {
            attentionButton.setBackgroundResource(R.drawable.shape_6d6a6a_no_radius);
            attentionButton.setText(R.string.attention_yes);
            attentionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userManager.showUnfollowDialog(UserPageActivity.this, user.getUserId());
                }
            });
        } else {
            attentionButton.setBackgroundResource(R.drawable.shape_ec2e4a_no_radius);
            attentionButton.setText(R.string.attention_no);
            attentionButton.setTextColor(getResources().getColor(R.color.tab));
            attentionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userManager.followUserById(user.getUserId());
                }
            });
        }

        // Sets only the button label from the status: value 0 labels it unblock and value 1 labels
        // it block. Errors and other values leave the label unchanged.
        XApplication.imManager.getBlacklistStatus(user.getUserId(), new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                handleBlacklistStatus((RongIMClient.BlacklistStatus) o);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }

            public void handleBlacklistStatus(RongIMClient.BlacklistStatus status) {
                int value = status.getValue();
                if (value == 0) {
                    blockButton.setText(R.string.unblock);
                } else if (value == 1) {
                    blockButton.setText(R.string.block);
                }
            }


        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so events posted while the page is paused or
        // stopped are not delivered here.
        EventBus.getDefault().register(this);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start uses UserManager.currentUser; later starts rebind the user already held,
        // which may have come from a CurrentUserHolder event.
        if (user == null) {
            bindUser(UserManager.currentUser);
        } else {
            bindUser(user);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        imHelper.unregister(this);
        imHelper.release();
    }
    /**
     * Back press releases the helper first, and onDestroy then repeats the same unregister and
     * release calls.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        imHelper.unregister(this);
        imHelper.release();
    }



}
