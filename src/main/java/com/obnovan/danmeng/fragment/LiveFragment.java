/*
 * Shows a one-page ViewPager whose only page is the window decor view of ReleaseLiveActivity,
 * which runs inside this fragment through a LocalActivityManager. A CameraPreviewFragment is laid
 * over it as a child fragment in the preview container. Each fragment lifecycle callback is
 * forwarded to the manager, so the hosted activity is created, resumed, paused, stopped and
 * destroyed along with the fragment. Page scrolls and selections are reported outward through
 * buildResult and an EventBus-posted Bundle. Incoming Bundle events switch pages or ask for the
 * preview, and the previewAdded flag keeps adds and removes of the preview paired.
 */
package com.obnovan.danmeng.fragment;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.ReleaseLiveActivity;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.util.AppConstants;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LiveFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Stored in onAttach so that onCreate can build the LocalActivityManager and the
     * ReleaseLiveActivity intent from it.
     */
    private Activity activity;
    @BindView(R.id.lyt_cameraPreview)
    FrameLayout mLytCameraPreview;
    @BindView(R.id.vpg_content)
    ViewPager mVpgContent;
    /**
     * Owns the embedded ReleaseLiveActivity; it is constructed with singleMode false and must
     * receive dispatchCreate before addLiveTab calls startActivity.
     */
    private LocalActivityManager activityManager;
    /**
     * Views backing the pager, indexed by page position; only addLiveTab fills it, once, from
     * onCreate.
     */
    private List<View> pageViews;

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityManager = new LocalActivityManager(activity, false);
        activityManager.dispatchCreate(savedInstanceState);
        pageViews = new ArrayList<>();
        pagerArgs = new Bundle();
        // Needs activityManager created and pageViews allocated, so this call must stay after the
        // lines above.
        addLiveTab();
        cameraFragment = new CameraPreviewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // The guard stops a second onViewCreated on the same instance from registering twice,
        // since unregistering happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        mVpgContent.setAdapter(new LivePagerAdapter());
        mVpgContent.setCurrentItem(0);
        mVpgContent.addOnPageChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        activityManager.dispatchResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        activityManager.dispatchPause(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        activityManager.dispatchStop();
    }

    @Override
    public void onDestroy() {
        // Destroys the hosted activity (finishing true) before the fragment itself goes down, and
        // stops Bundle events from reaching onEventMainThread.
        activityManager.dispatchDestroy(true);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // Hosts ReleaseLiveActivity inside the pager through the LocalActivityManager
    private void addLiveTab() {
        Intent intent = new Intent(activity, ReleaseLiveActivity.class);
        // Starting under the id "live" returns the hosted activity's Window, and its decor view
        // becomes page 0.
        Window window = activityManager.startActivity("live", intent);
        pageViews.add(window.getDecorView());
    }


    /**
     * Serves the prebuilt views directly as page objects, which is why isViewFromObject compares
     * identity; views are attached on instantiate and detached on destroy, never rebuilt.
     */
    private class LivePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    /**
     * One bundle is reused for every scroll and selection report, so keys written by one callback
     * stay for the next; for example, "reason" set in onPageSelected is still present when
     * onPageScrolled hands the same bundle to buildResult.
     */
    private Bundle pagerArgs;
    private CameraPreviewFragment cameraFragment;
    /**
     * True while cameraFragment is added to the child manager; every add checks it first so that
     * the same instance is not added twice.
     */
    private boolean previewAdded;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The offset is the fraction from 0 to 1 scrolled toward the next page, stored under
        // bottom_tab_height.
        pagerArgs.putFloat("bottom_tab_height", positionOffset);
        pagerArgs.putInt("current_pager_position", position);
        buildResult(AppConstants.REQUEST_CODE_PAGE_SCROLLED, pagerArgs);
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting page 2 removes the preview only once the shared initialization flag reads
        // true; any other page adds the preview back if it is absent.
        if (position == 2 && AppConstants.sIsInitialized.get()) {
            removePreviewFragment(cameraFragment);
            previewAdded = false;
        } else if (!previewAdded) {
            showPreviewFragment(cameraFragment);
            previewAdded = true;
        }
        pagerArgs.putInt("reason", AppConstants.REQUEST_CODE_PAGE_SELECTED);
        pagerArgs.putInt("current_pager_position", position);
        // Receivers tell this apart from other Bundle events by "reason"; this fragment's own
        // onEventMainThread also receives it and acts only if the reason matches one of its two
        // codes.
        EventBus.getDefault().post(pagerArgs);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void showCameraPreview() {
        if (!previewAdded) {
            showPreviewFragment(cameraFragment);
            previewAdded = true;
        }
    }

    public void selectPage(int pageIndex) {
        mVpgContent.setCurrentItem(pageIndex);
    }

    /**
     * Handles Bundle events by their "reason": a page switch moves to "to_pager", and a preview
     * request adds the camera preview if it is absent.
     */
    public void onEventMainThread(Bundle pagerArg) {
        int reason = pagerArg.getInt("reason");
        if (reason == AppConstants.REQUEST_CODE_SWITCH_PAGE) {
            // From page 0 the pager is stepped through 1 and 2 before the final target, so each
            // step that changes the page fires onPageSelected in turn.
            if (mVpgContent.getCurrentItem() == 0) {
                mVpgContent.setCurrentItem(1);
                mVpgContent.setCurrentItem(2);
            }
            mVpgContent.setCurrentItem(pagerArg.getInt("to_pager"));
        } else if (reason == AppConstants.REQUEST_CODE_SHOW_PREVIEW) {
            if (!previewAdded) {
                showPreviewFragment(cameraFragment);
                previewAdded = true;
            }
        }
    }

    /**
     * Adds and shows the preview without animation; commitAllowingStateLoss lets this run even
     * after state is saved, but then the change is not part of that saved state.
     */
    private void showPreviewFragment(Fragment previewFragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(0, 0);
        transaction.add(R.id.lyt_cameraPreview, previewFragment);
        transaction.show(previewFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Mirrors showPreviewFragment, with no animation and a commit that is allowed after state has
     * been saved.
     */
    private void removePreviewFragment(Fragment cameraFragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(0, 0);
        transaction.remove(cameraFragment);
        transaction.commitAllowingStateLoss();
    }

}
