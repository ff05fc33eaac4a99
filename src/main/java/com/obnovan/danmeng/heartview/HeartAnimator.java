/*
 * Holds the sizing, timing and randomness settings for heart animations, and builds the two-part
 * cubic Bézier path a heart follows up its parent. Config is filled from HeartLayout attributes,
 * with resource defaults where an attribute is absent. Subclasses implement animate and call
 * buildPath and randomRotation, which share one Random.
 */
package com.obnovan.danmeng.heartview;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

import com.obnovan.danmeng.R;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class HeartAnimator {

    /**
     * Pixel sizes and offsets plus the bezier factor and duration; buildPath reads the path
     * fields, and the animator reads width, height and duration.
     */
    public static class Config {
        public int width, height;
        public int initX, initY;
        public int xPointFactor;
        public int bezierXRand;
        public int lengthRand;
        public int length;
        public int bezierFactor;
        public int duration;

        /**
         * Dimensions are read in pixels and truncated to int; each one falls back to its resource
         * default when the attribute is absent.
         */
        static Config fromAttributes(TypedArray a) {
            Config config = new Config();
            Resources r = a.getResources();
            config.initX = (int) a.getDimension(R.styleable.HeartLayout_initX, r.getDimensionPixelOffset(R.dimen.heart_anim_init_x));
            config.initY = (int) a.getDimension(R.styleable.HeartLayout_initY, r.getDimensionPixelOffset(R.dimen.heart_anim_init_y));
            config.bezierXRand = (int) a.getDimension(R.styleable.HeartLayout_xRand, r.getDimensionPixelOffset(R.dimen.heart_anim_bezier_x_rand));
            config.length = (int) a.getDimension(R.styleable.HeartLayout_animLength, r.getDimensionPixelOffset(R.dimen.heart_anim_length));
            config.lengthRand = (int) a.getDimension(R.styleable.HeartLayout_animLengthRand, r.getDimensionPixelOffset(R.dimen.heart_anim_length_rand));
            config.bezierFactor = a.getInteger(R.styleable.HeartLayout_bezierFactor, r.getInteger(R.integer.heart_anim_bezier_factor));
            config.xPointFactor = (int)a.getDimension(R.styleable.HeartLayout_xPointFactor, r.getDimensionPixelOffset(R.dimen.heart_anim_x_point_factor));
            config.width = (int)a.getDimension(R.styleable.HeartLayout_heart_width, r.getDimensionPixelOffset(R.dimen.heart_size_width));
            config.height = (int)a.getDimension(R.styleable.HeartLayout_heart_height, r.getDimensionPixelOffset(R.dimen.heart_size_height));
            config.duration =a.getInteger(R.styleable.HeartLayout_anim_duration, r.getInteger(R.integer.anim_duration));
            return config;
        }
    }

    protected final Config config;
    private final Random random;

    public HeartAnimator(Config config) {
        this.config = config;
        this.random = new Random();
    }

    public float randomRotation() {
        // Uniform in [-14.3, 14.3) degrees, derived from nextFloat in [0, 1).
        return random.nextFloat() * 28.6F - 14.3F;
    }

    /**
     * bezierXRand and lengthRand must be positive, since Random.nextInt throws on a bound of 0 or
     * less, and bezierFactor must not be 0. Example: height 1000, initY 50, two hearts running,
     * length 200, factor 2, random 40 and bezierFactor 6 give startY 950, totalLength 470 and
     * controlLength 78.
     */
    public Path buildPath(AtomicInteger runningCount, View view, int lengthFactor) {
        final Random r = random;
        final int x1Rand = r.nextInt(config.bezierXRand);
        final int x2Rand = r.nextInt(config.bezierXRand);
        // Y grows downward, so starting initY above the view's bottom and subtracting lengths
        // moves the path up.
        final int startY = view.getHeight() - config.initY;
        final int totalLength = runningCount.intValue() * 15 + config.length * lengthFactor +
                r.nextInt(config.lengthRand);
        final int controlLength = totalLength / config.bezierFactor;

        // Two cubic segments: from (initX, startY) up to the midpoint at x1,
        // then from there on to the end point (x2, endY).
        final int initX = config.initX;
        final int x1 = config.xPointFactor + x1Rand;
        final int x1BezierX = initX;
        final int x1BezierY = startY - controlLength;

        final int x2 = config.xPointFactor + x2Rand;
        final int x2BezierX = x1;
        // With the example numbers this is 950 - 235 + 78 = 793, so the first segment ends at 715,
        // halfway up the total length.
        final int x2BezierY = startY - totalLength / 2 + controlLength;

        final int endX = x2;
        // 480 in the example: the path ends totalLength above its start.
        final int endY = startY - totalLength;

        final Path p = new Path();
        p.moveTo(initX, startY);
        p.cubicTo(x1BezierX, x1BezierY, x1, x2BezierY, x1, x2BezierY - controlLength);
        p.moveTo(x1, x2BezierY - controlLength);

        p.cubicTo(x2BezierX, x2BezierY - 2 * controlLength, endX, endY + controlLength, endX, endY);
        return p;
    }

    public abstract void animate(final View view, final ViewGroup parent);
}
