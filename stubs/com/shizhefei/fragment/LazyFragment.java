// Stand-in for the shizhefei LazyFragment (com.shizhefei.fragment.LazyFragment): a support
// Fragment that builds its view only when first shown to the user. Until then its view is an empty
// frame; onCreateViewLazy fills it through setContentView. The *Lazy hooks follow the built view:
// resumed/paused with the fragment, started/stopped as it becomes shown or hidden to the user, and
// destroyed with the fragment's view.
package com.shizhefei.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LazyFragment extends Fragment {

    private LayoutInflater inflater;
    private FrameLayout root;
    private View contentView;
    private Bundle savedState;
    private boolean lazyCreated;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.savedState = savedInstanceState;
        root = new FrameLayout(inflater.getContext());
        if (getUserVisibleHint()) {
            createLazy();
        }
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean wasVisible = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (root == null || wasVisible == isVisibleToUser) {
            return;
        }
        if (isVisibleToUser && !lazyCreated) {
            createLazy();
            if (isResumed()) {
                onFragmentStartLazy();
                onResumeLazy();
            }
        } else if (lazyCreated) {
            if (isVisibleToUser) {
                onFragmentStartLazy();
            } else {
                onFragmentStopLazy();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (lazyCreated && getUserVisibleHint()) {
            onFragmentStartLazy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lazyCreated) {
            onResumeLazy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (lazyCreated) {
            onPauseLazy();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (lazyCreated && getUserVisibleHint()) {
            onFragmentStopLazy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (lazyCreated) {
            onDestroyViewLazy();
        }
        lazyCreated = false;
        contentView = null;
        root = null;
        inflater = null;
    }

    /** Builds the view, the first time the fragment is shown; call setContentView here. */
    protected void onCreateViewLazy(Bundle savedInstanceState) {
    }

    protected void onResumeLazy() {
    }

    protected void onPauseLazy() {
    }

    protected void onFragmentStartLazy() {
    }

    protected void onFragmentStopLazy() {
    }

    protected void onDestroyViewLazy() {
    }

    /** Inflates the layout as the fragment's content. */
    public void setContentView(int layoutResId) {
        root.removeAllViews();
        contentView = inflater.inflate(layoutResId, root, false);
        root.addView(contentView);
    }

    public View findViewById(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    private void createLazy() {
        lazyCreated = true;
        onCreateViewLazy(savedState);
    }
}
