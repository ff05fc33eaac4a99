/*
 * Binds the camera preview view and its aspect-ratio layout from a layout into the target
 * fragment's fields, and clears them again on unbind. The constructor looks both up by id through
 * Finder as required views, so a missing view fails at binding time.
 */
package com.obnovan.danmeng.fragment;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.view.CameraPreviewFrameView;
import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;

public class CameraPreviewBinding<T extends CameraPreviewFragment> implements Unbinder
{
    protected T target;

    public CameraPreviewBinding(T target, Finder finder, Object source)
    {
        this.target = target;

        this.target.mSfvCameraPreview = finder.findRequiredViewAsType(source, R.id.sfv_cameraPreview, "field 'mSfvCameraPreview'", CameraPreviewFrameView.class);
        this.target.mLytCameraPreview = finder.findRequiredViewAsType(source, R.id.lyt_cameraPreview, "field 'mLytCameraPreview'", AspectFrameLayout.class);
    }

    @Override
    public void unbind()
    {
        T target = this.target;
        // A second unbind finds target already null and throws, so each binding can be released
        // only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mSfvCameraPreview = null;
        target.mLytCameraPreview = null;

        this.target = null;
    }
}
