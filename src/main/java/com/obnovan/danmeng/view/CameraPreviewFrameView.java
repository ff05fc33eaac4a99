package com.obnovan.danmeng.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Surface the streaming library draws the camera preview on. It turns a single tap into
 * onSingleTapUp (tap to focus) and a pinch into onScale with the zoom reached so far, a fraction
 * kept between 0 and 1 that grows as the fingers spread and shrinks as they close.
 */
public class CameraPreviewFrameView extends GLSurfaceView {

    public interface GestureListener {
        boolean onSingleTapUp(MotionEvent e);

        boolean onScale(float factor);
    }

    private GestureListener listener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private float zoomFraction = 0f;

    public CameraPreviewFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return listener != null && listener.onSingleTapUp(e);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A spread of the fingers by the whole view height takes the zoom from 0 to 1.
                float span = detector.getCurrentSpan() - detector.getPreviousSpan();
                float range = Math.max(getHeight(), 1);
                zoomFraction = Math.max(0f, Math.min(1f, zoomFraction + span / range));
                if (listener != null) {
                    listener.onScale(zoomFraction);
                }
                return true;
            }
        });
    }

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            handled = gestureDetector.onTouchEvent(event) || handled;
        }
        return handled || super.onTouchEvent(event);
    }
}
