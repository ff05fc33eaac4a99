/*
 * Base for screens that use a presenter. The presenter is built in onCreate through
 * createPresenter and attached once content is set. Pause, resume, stop and destroy are forwarded
 * to it, and it is detached on destroy. Every setContentView form is routed through the
 * BaseTitleActivity wrappers, so the title bar is always present. Also reports resume and pause to
 * MobclickAgent and offers a load-more footer helper and fragment show/hide helpers.
 */
package com.obnovan.danmeng.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.view.AmayaLoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public abstract class BaseActivity<T extends BasePresenter> extends BaseTitleActivity {

    /**
     * May be null; every use below checks for that first.
     */
    protected T presenter;

    protected abstract T createPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate and before a subclass calls setContentView, so attach in
        // setContentLayout already sees it.
        presenter = createPresenter();
    }

    /**
     * Both setContentView forms are redirected here so that presenter attach happens in one place.
     */
    @Override
    public void setContentView(int layoutResID) {
        setContentLayout(layoutResID, false);
    }

    @Override
    public void setContentView(View view) {
        setContentLayoutView(view, false);
    }

    @Override
    public void setContentLayout(int layoutId, boolean isFullScreenStyle) {
        super.setContentLayout(layoutId, isFullScreenStyle);
        // attach runs every time content is set, so setting content twice attaches twice.
        if (null != presenter) {
            presenter.attach(this);
        }
    }

    @Override
    public void setContentLayoutView(View view, boolean isFullScreenStyle) {
        super.setContentLayoutView(view, isFullScreenStyle);
        if (null != presenter) {
            presenter.attach(this);
        }
    }

    public T getPresenter() {
        return presenter;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != presenter) {
            presenter.onPause(this);
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy is forwarded before detach, so the presenter still holds the view while
        // cleaning up.
        if (null != presenter) {
            presenter.onDestroy(this);
            presenter.detach();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != presenter) {
            presenter.onStop(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != presenter) {
            presenter.onResume(this);
        }
        MobclickAgent.onResume(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A list of exactly 10 items gets a load-more footer, and any other size removes it. Example:
     * 10 items and no footer yet → a new AmayaLoadingView is wired to listener and added. 7 items
     * → an existing footer is removed. The caller must keep the returned view and pass it back
     * next time, or a new footer is made on each call.
     */
    public AmayaLoadingView setupLoadMoreFooter(List list, ListView listView, BaseAdapter adapter,
                                                AmayaLoadingView loadingView, View.OnClickListener listener) {
        if (list.size() == 10) {
            // 显示加载更多
            if (null == loadingView) {
                loadingView = new AmayaLoadingView(this);
                loadingView.setOnClickListener(listener);
                listView.addFooterView(loadingView);
                // The adapter is set again after adding the footer so the list picks up the new
                // footer.
                listView.setAdapter(adapter);
            } else {
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(loadingView);
                }
            }
        } else {
            if (listView.getFooterViewsCount() > 0 && null != loadingView) {
                listView.removeFooterView(loadingView);
            }
        }
        if (null != loadingView) {
            // The status text is reset on every call, whether the footer is shown or not.
            loadingView.setStatusText(R.string.click_load_more);
        }
        return loadingView;
    }

    protected void showFragment(Fragment fragment) {
        showFragmentWithAnim(fragment, 0, 0);
    }

    /**
     * commitAllowingStateLoss does not throw after state has been saved, but the show or hide may
     * be lost if the activity is later restored. An animation id of 0 means no animation.
     */
    protected void showFragmentWithAnim(Fragment fragment, @android.support.annotation.AnimRes int enter, @android.support.annotation.AnimRes int exit) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enter, exit);
        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
    }

    protected void hideFragment(Fragment fragment) {
        hideFragmentWithAnim(fragment, 0, 0);
    }

    protected void hideFragmentWithAnim(Fragment fragment, @android.support.annotation.AnimRes int enter, @android.support.annotation.AnimRes int exit) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enter, exit);
        transaction.hide(fragment);
        transaction.commitAllowingStateLoss();
    }
}
