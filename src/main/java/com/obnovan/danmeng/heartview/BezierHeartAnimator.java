/*
 * Floats a heart view upward along a randomised Bézier path inside its parent, fading it out, and
 * removes it at the end. animate adds the view at the configured size and builds the path from
 * HeartAnimator, using the count of hearts already in flight. It then starts a PathAnimation whose
 * listener raises that count on start and lowers it on end.
 */
package com.obnovan.danmeng.heartview;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import java.util.concurrent.atomic.AtomicInteger;

public class BezierHeartAnimator extends HeartAnimator {

    /**
     * Hearts currently in flight; buildPath adds 15 px of path length for each, so hearts added
     * during a burst rise higher.
     */
    private final AtomicInteger runningCount;
    private Handler handler;

    public BezierHeartAnimator(Config config) {
        super(config);
        this.runningCount = new AtomicInteger(0);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void animate(final View view, final ViewGroup parent) {
        ViewGroup.LayoutParams lp =
                new ViewGroup.LayoutParams(config.width, config.height);
        parent.addView(view, lp);

        // A length factor of 2 doubles config.length in the path's total length.
        final Path path = buildPath(runningCount, parent, 2);
        final PathAnimation anim = new PathAnimation(path, randomRotation(), parent, view);
        anim.setDuration(config.duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                runningCount.incrementAndGet();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // View animations end while the parent is drawing its children, so the child is
                // removed on a later main-thread turn instead of here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(view);
                    }
                });
                runningCount.decrementAndGet();

            }

        });

        anim.setInterpolator(new LinearInterpolator());
        view.startAnimation(anim);
    }

    /**
     * Moves the target by setting the transformation matrix to the point reached at the current
     * fraction of the path, while it also scales, rotates and fades the target.
     */
    static class PathAnimation extends Animation {
        private PathMeasure pathMeasure;
        private View target;
        private float pathLength;
        private float rotation;

        public PathAnimation(Path path, float rotation, View parent, View target) {
            pathMeasure = new PathMeasure(path, false);
            // Length of the measured contour, so a time of 0.5 places the heart halfway along that
            // distance.
            pathLength = pathMeasure.getLength();
            this.target = target;
            this.rotation = rotation;
            // The parent is switched to a hardware layer while hearts animate.
            parent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            final Matrix matrix = t.getMatrix();
            // POSITION_MATRIX_FLAG only translates, so the heart does not turn to follow the
            // path's tangent.
            pathMeasure.getMatrix(pathLength * time, matrix, PathMeasure.POSITION_MATRIX_FLAG);
            // Rotation grows linearly from 0 to the random angle at the end.
            target.setRotation(rotation * time);
            float scale;
            // Scale timing treats the run as 3000 ms whatever config.duration is. It grows from
            // 0.2 to 1.1 over the first 200/3000, falls back to 1 by 300/3000, then holds.
            // Example: time 0.05 gives 150 < 200 and a scale of 0.875.
            if (3000 * time < 200) {
                scale = interpolate(time, 0, 200f / 3000f, 0.2f, 1.1f);
            } else if (3000 * time < 300) {
                scale = interpolate(time, 200f / 3000f, 300f / 3000f, 1.1f, 1f);
            } else {
                scale = 1f;
            }
            target.setScaleX(scale);
            target.setScaleY(scale);
            // Opacity falls linearly to 0 at the end.
            t.setAlpha(1 - time);
        }
    }

    /**
     * Maps input linearly from [min, max] onto [mappedMin, mappedMax]; the result is not clamped.
     */
    private static float interpolate(double input, double min, double max, double mappedMin, double mappedMax) {
        return (float) ((input - min) / (max - min) * (mappedMax - mappedMin) + mappedMin);
    }
}
