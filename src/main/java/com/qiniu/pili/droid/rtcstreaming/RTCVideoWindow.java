/*
 * Binds a GLSurfaceView to a VideoRenderer and records where that video should sit in a mixed
 * output frame, either as a pixel rectangle or as fractions of the frame. The two overlay forms
 * exclude each other: setting one clears the other, so readers check which getter returns
 * non-null. Each successful set notifies the optional OverlayRectListener, which can read the new
 * rectangle back through the getters.
 */
package com.qiniu.pili.droid.rtcstreaming;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import cn.priladex.media.VideoRenderer;

public class RTCVideoWindow {
    private VideoRenderer renderer;
    private View parentView;
    private GLSurfaceView glSurfaceView;
    /**
     * At most one of these two is non-null at a time; both start null, meaning no overlay position
     * has been set yet.
     */
    private Rect absoluteMixOverlayRect = null;
    private RectF relativeMixOverlayRect = null;

    private OverlayRectListener overlayRectListener;

    public void setOverlayRectListener(OverlayRectListener listener) {
        this.overlayRectListener = listener;
    }

    public interface OverlayRectListener {
        void onOverlayRectChanged(RTCVideoWindow videoWindow);
    }

    public RTCVideoWindow(GLSurfaceView surfaceView) {
        this(null, surfaceView);
    }

    /**
     * The parent view may be null and is only used to mirror visibility changes. The renderer
     * scales with Scale_Aspect_Full, and the surface is placed in front of other window content.
     */
    public RTCVideoWindow(View parent, GLSurfaceView surfaceView) {
        parentView = parent;
        glSurfaceView = surfaceView;
        renderer = new VideoRenderer(glSurfaceView);
        renderer.setScaleType(VideoRenderer.ScaleType.Scale_Aspect_Full);
        glSurfaceView.setZOrderOnTop(true);
        glSurfaceView.setZOrderMediaOverlay(true);
    }

    /**
     * Zero values pass the check. Width and height become right and bottom edges, so (10, 20, 100,
     * 50) becomes Rect(10, 20, 110, 70). The listener runs only after the field is updated, never
     * when the check throws.
     */
    public void setAbsolutetMixOverlayRect(int x, int y, int width, int height) {
        if (x >= 0 && y >= 0 && width >= 0 && height >= 0) {
            relativeMixOverlayRect = null;
            absoluteMixOverlayRect = new Rect(x, y, x + width, y + height);
            Log.d("RTCVideoWindow", "setAbsolutetMixOverlayRect "+absoluteMixOverlayRect.left+","+absoluteMixOverlayRect.top+","+absoluteMixOverlayRect.width()+","+absoluteMixOverlayRect.height());
            if (overlayRectListener != null) {
                overlayRectListener.onOverlayRectChanged(this);
            }
        } else {
            throw new IllegalArgumentException("the param must > 0 !");
        }
    }

    /**
     * Each value is checked on its own against 0.0 to 1.0 inclusive and their sums are not
     * checked, so x 0.5 with width 0.5 gives a right edge of exactly 1.0.
     */
    public void setRelativeMixOverlayRect(float x, float y, float width, float height) {
        if (!(x < 0 || x > 1.0f ||
                y < 0 || y > 1.0f ||
                width < 0 || width > 1.0f ||
                height < 0 || height > 1.0f)) {
            absoluteMixOverlayRect = null;
            relativeMixOverlayRect = new RectF(x, y, x + width, y + height);
            Log.d("RTCVideoWindow", "setRelativeMixOverlayRect "+ relativeMixOverlayRect.left+","+ relativeMixOverlayRect.top+","+ relativeMixOverlayRect.width()+","+ relativeMixOverlayRect.height());
            if (overlayRectListener != null) {
                overlayRectListener.onOverlayRectChanged(this);
            }
        } else {
            throw new IllegalArgumentException("the param must between 0.0 ~ 1.0 !");
        }
    }

    public VideoRenderer getRenderer() {
        return renderer;
    }

    public View getParentView() {
        return parentView;
    }

    public GLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }

    /**
     * The parent, when present, changes first; the surface always changes, so a window built
     * without a parent still hides or shows its video.
     */
    public void setVisibility(int visibility) {
        if (parentView != null) {
            parentView.setVisibility(visibility);
        }
        glSurfaceView.setVisibility(visibility);
    }

    public Rect getAbsoluteMixOverlayRect() {
        return absoluteMixOverlayRect;
    }

    public RectF getRelativeMixOverlayRect() {
        return relativeMixOverlayRect;
    }
}
