/*
 * Hosts the home, live and self fragments in one container and shows one at a time, with the
 * matching bottom tab icon selected. Tab clicks and onSwitchTab both go through showOnlyFragment
 * and selectTabIcon, which walk the fragments and tabIcons lists filled in onCreate. Pager-scroll
 * results from fragments slide the bottom tab bar down in step with the scroll progress, and every
 * tab switch puts it back. New intents and the Back key are handed to a KeyIntentPresenter.
 */
package com.obnovan.danmeng.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.presenter.OnPositionChangeListener;
import com.obnovan.danmeng.fragment.BaseFragment;
import com.obnovan.danmeng.fragment.HomeFragment;
import com.obnovan.danmeng.fragment.LiveFragment;
import com.obnovan.danmeng.fragment.SelfFragment;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.KeyIntentPresenter;
import com.obnovan.danmeng.presenter.impl.MainPresenter;
import com.obnovan.danmeng.util.AppConstants;
import com.obnovan.danmeng.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements OnPositionChangeListener, BaseFragment.ResultListener {

    //底部导航栏
    @BindView(R.id.lyt_bottom_tab)
    FrameLayout mLytBottomTab;
    @BindView(R.id.img_home)
    ImageView mImgHome;
    @BindView(R.id.img_live)
    ImageView mImgLive;
    @BindView(R.id.img_self)
    ImageView mImgSelf;
    @BindView(R.id.lyt_content)
    FrameLayout mLytContent;
    //三个页面
    private HomeFragment homeFragment;
    private LiveFragment liveFragment;
    private SelfFragment selfFragment;
    private List<Fragment> fragments;
    private List<ImageView> tabIcons;

    @Override
    protected BasePresenter createPresenter() {
        return createMainPresenter();

    }

    /**
     * Builds the MainPresenter with this activity; presenter is cast to KeyIntentPresenter in
     * onNewIntent and onKeyDown.
     */
    protected KeyIntentPresenter createMainPresenter() {
        return new MainPresenter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_main, true);
        ButterKnife.bind(this);
        ScreenUtils.init(this);

        fragments = new ArrayList<>();
        tabIcons = new ArrayList<>();
        // Must run before showOnlyFragment, which walks the fragments list; tabIcons is filled before
        // selectTabIcon for the same reason.
        initFragments();
        tabIcons.add(mImgHome);
        tabIcons.add(mImgLive);
        tabIcons.add(mImgSelf);
        showOnlyFragment(homeFragment);
        selectTabIcon(mImgHome);
        // Translation 0 leaves the bottom bar fully on screen.
        mLytBottomTab.setTranslationY(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ((KeyIntentPresenter) presenter).onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //判断是否是返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the presenter, whose return value reports whether the key was consumed;
            // every other key gets the default handling.
            return ((KeyIntentPresenter) presenter).onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @OnClick({R.id.img_home, R.id.img_live, R.id.img_self})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_home:
                showOnlyFragment(homeFragment);
                selectTabIcon(mImgHome);
                break;
            case R.id.img_live:
                showOnlyFragment(liveFragment);
                selectTabIcon(mImgLive);
                // Only a click on the live tab asks it to show the camera preview; onSwitchTab
                // selects a page instead.
                liveFragment.showCameraPreview();
                break;
            case R.id.img_self:
                showOnlyFragment(selfFragment);
                selectTabIcon(mImgSelf);
                break;
            default:
                break;
        }
        // After any click, including an id not listed, the bottom bar returns to its resting
        // place.
        mLytBottomTab.setTranslationY(0);
    }

    @Nullable
    @Override
    public Bundle onResult(Bundle message) {
        // Only pager-scroll results move the bar, and every call returns null. Progress comes from
        // "bottom_tab_height" (default 0) and the page from "current_pager_position" (default 1).
        if (message.getInt("reason") == AppConstants.REASON_PAGER_SCROLL) {
            float progressY = message.getFloat("bottom_tab_height", 0);
            int currentPagerPosition = message.getInt("current_pager_position", 1);
            // Page 0 inverts progress and page 2 treats 0 as 1; the result is then doubled, capped
            // at 1 and multiplied by the bar height. With height 120, page 1 at 0.3 gives 72
            // pixels down and page 1 at 0.7 gives 120, fully hidden. Page 0 at 0.2 becomes 0.8 and
            // gives 120, and page 2 at 0 gives 120.
            if (currentPagerPosition == 0) {
                progressY = 1 - progressY;
            } else if (currentPagerPosition == 2 && progressY == 0) {
                progressY = 1;
            }
            mLytBottomTab.setTranslationY(mLytBottomTab.getHeight() * Math.min(progressY * 2, 1));
        }
        return null;
    }

    @Override
    public void onSwitchTab(int tab, int pagerPosition) {
        // Tabs are numbered from 1: home is 1, live 2 and self 3. Any other number leaves the
        // screen unchanged, the bar included.
        switch (tab) {
            case 1:
                showOnlyFragment(homeFragment);
                selectTabIcon(mImgHome);
                mLytBottomTab.setTranslationY(0);
                break;
            case 2:
                showOnlyFragment(liveFragment);
                selectTabIcon(mImgLive);
                // the second value is the live tab's page ("to_pager", see MainPresenter.onNewIntent)
                liveFragment.selectPage(pagerPosition);
                mLytBottomTab.setTranslationY(0);
                break;
            case 3:
                showOnlyFragment(selfFragment);
                selectTabIcon(mImgSelf);
                mLytBottomTab.setTranslationY(0);
                break;
            default:
                break;
        }
    }

    /**
     * 添加三个fragment
     */
    private void initFragments() {
        // New fragment instances are made on each onCreate and kept in fields, so clicks and
        // onSwitchTab can name them.
        homeFragment = new HomeFragment();
        liveFragment = new LiveFragment();
        selfFragment = new SelfFragment();
        fragments.add(homeFragment);
        fragments.add(liveFragment);
        fragments.add(selfFragment);

        // All three fragments are added to the same container with string tags in one transaction;
        // the first replaces any that a recreated screen restored there. commit only schedules it,
        // so it is not applied when this method returns.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.lyt_content, homeFragment, getString(R.string.activity_main_tab_fragment_tag_home));
        transaction.add(R.id.lyt_content, liveFragment, getString(R.string.activity_main_tab_fragment_tag_live));
        transaction.add(R.id.lyt_content, selfFragment, getString(R.string.activity_main_tab_fragment_tag_self));
        transaction.commit();
    }

    /**
     * show选中的fragment
     */
    private void showOnlyFragment(Fragment fragment) {
        // Matching uses equals; a fragment not in the list gets every listed fragment hidden and
        // none shown.
        for (Fragment f : fragments) {
            if (f.equals(fragment)) {
                showFragment(f);
            } else {
                hideFragment(f);
            }
        }
    }

    /**
     * 选择tab图标
     */
    private void selectTabIcon(ImageView icon) {
        // Same pattern for the icons: the given icon is selected and the rest cleared, so an
        // unknown or null icon clears all three.
        for (ImageView i : tabIcons) {
            if (i.equals(icon)) {
                i.setSelected(true);
            } else {
                i.setSelected(false);
            }
        }
    }

}
