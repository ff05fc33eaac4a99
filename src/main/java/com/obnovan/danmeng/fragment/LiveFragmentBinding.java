/*
 * Binds the content ViewPager and the camera preview frame from a layout into a LiveFragment's
 * fields, and clears them on unbind. Both are looked up as required views, so a missing id fails
 * while binding.
 */
package com.obnovan.danmeng.fragment;

import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;

public class LiveFragmentBinding<T extends LiveFragment> implements Unbinder
{
    protected T target;

    public LiveFragmentBinding(T target, Finder finder, Object source)
    {
        this.target = target;

        this.target.mVpgContent = finder.findRequiredViewAsType(source, R.id.vpg_content, "field 'mVpgContent'", ViewPager.class);
        this.target.mLytCameraPreview = finder.findRequiredViewAsType(source, R.id.lyt_cameraPreview, "field 'mLytCameraPreview'", FrameLayout.class);
    }

    @Override
    public void unbind()
    {
        T target = this.target;
        // Unbinding twice throws, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mVpgContent = null;
        target.mLytCameraPreview = null;

        this.target = null;
    }
}
