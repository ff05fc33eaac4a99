/*
 * Base for the app's fragments: it creates the presenter in onCreate through createPresenter,
 * attaches it to the hosting BaseActivity once the view exists, passes pause and resume on to it,
 * and detaches it in onDestroy. It also reports page start and end to MobclickAgent and, when the
 * host activity implements ResultListener, lets subclasses send result bundles to it through
 * buildResult.
 */
package com.obnovan.danmeng.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obnovan.danmeng.activity.BaseActivity;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment <T extends BasePresenter> extends Fragment {

    public interface ResultListener {
        @Nullable
        Bundle onResult(Bundle result);
    }

    /**
     * The subclass's simple name; buildResult stores it under "fragment" so the listener can tell
     * senders apart.
     */
    public final String tag = getClass().getSimpleName();
    private ResultListener resultListener;
    protected T presenter;

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ResultListener leaves this null, and buildResult then
            // returns null.
            resultListener = (ResultListener) activity;
        } catch (ClassCastException e) {
            // ignored
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createPresenter();
        //友盟
        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Casts the host to BaseActivity, so a fragment with a presenter has to live in one.
        if (presenter != null) presenter.attach((BaseActivity) getActivity());
    }

    @Override public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        if (presenter != null) presenter.onPause((BaseActivity) getActivity());
    }

    @Override public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        if (presenter != null) presenter.onResume((BaseActivity) getActivity());
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (presenter != null) presenter.detach();
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Nullable
    protected Bundle buildResult(int reason, Bundle extras) {
        Bundle result;
        if (null != resultListener) {
            // Example: buildResult(3, null) sends a new bundle holding only this tag and reason 3,
            // and returns whatever the listener returns.
            if (null == extras) extras = new Bundle();
            extras.putString("fragment", tag);
            extras.putInt("reason", reason);
            result = resultListener.onResult(extras);
        } else {
            result = null;
        }
        return result;
    }

    protected abstract T createPresenter();
}
