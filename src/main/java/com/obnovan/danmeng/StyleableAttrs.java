package com.obnovan.danmeng;

/**
 * The styleable attribute arrays under the names the views use.
 */
public class StyleableAttrs {

    public static class Styleable {

        /** The attrs of HeartLayout, in R.styleable.HeartLayout's order (see HeartAnimator). */
        public static final int[] HeartLayout = R.styleable.HeartLayout;
    }
}
