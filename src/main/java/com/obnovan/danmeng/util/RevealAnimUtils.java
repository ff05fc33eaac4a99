/*
 * Shows and hides views with a circular reveal on Lollipop and newer. On older versions it uses an
 * optional view animation resource instead. The entry points without an anim argument pass 0,
 * which means no fallback animation. computeRevealArea turns a position constant and the view's
 * current size into the reveal's center and radius. The reveal callbacks set the view's visibility
 * and forward one event to the caller's listener.
 */
package com.obnovan.danmeng.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.obnovan.danmeng.activity.XApplication;

public class RevealAnimUtils {

    /**
     * 展开时
     * 动画从左上角开始
     */
    public static final int POSITION_TOP_LEFT = 1;

    /**
     * 展开时
     * 动画从左下角开始
     */
    public static final int POSITION_BOTTOM_LEFT = 2;

    /**
     * 展开时
     * 动画从右上角开始
     */
    public static final int POSITION_TOP_RIGHT = 3;
    /**
     * 展开时
     * 动画从右下角开始
     */
    public static final int POSITION_BOTTOM_RIGHT = 4;

    /**
     * 展开时
     * 动画从中间开始
     */
    public static final int POSITION_CENTER = 5;

    /**
     * 隐藏时动画
     * 默认位置为左上角
     *
     * @param view     view
     * @param position 位置
     * @param gone     gone or invisible
     */
    public static void hideReveal(final View view, int position, final boolean gone, AnimatorListenerAdapter listenerAdapter) {
        hideRevealWithAnim(view, position, 0, gone, listenerAdapter);
    }

    /**
     * 隐藏时动画
     * 默认位置为左上角
     *
     * @param view              view
     * @param position          位置 top left bottom right center
     * @param anim              除去动画
     * @param gone              gone or invisible
     * @param listenerAdapter   监听
     */
    public static void hideRevealWithAnim(final View view, int position, int anim, final boolean gone, final AnimatorListenerAdapter listenerAdapter) {
        // There is no circular reveal before Lollipop, so hiding falls back to hideWithAnim.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            hideWithAnim(view, anim, gone);
        } else {
            try {
                final int[] loc = computeRevealArea(view, position);
                // Shrinks from the full radius to 0 around the chosen point.
                Animator animator = ViewAnimationUtils.createCircularReveal(view, loc[0], loc[1], loc[2], 0);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Visibility changes only when the reveal ends, so the view stays shown
                        // while it shrinks. Only onAnimationEnd is forwarded to the caller's
                        // listener.
                        view.setVisibility(gone ? View.GONE : View.INVISIBLE);
                        if (null != listenerAdapter) {
                            listenerAdapter.onAnimationEnd(animation);
                        }
                    }
                });
                animator.setDuration(300);
                animator.start();
            } catch (Exception e) {
                // If building or starting the reveal throws, the view is hidden at once and the
                // caller's listener is never called.
                view.setVisibility(gone ? View.GONE : View.INVISIBLE);
            }
        }
    }


    /**
     * 显示动画
     * 默认位置为左上角
     *
     * @param view            view
     * @param position        位置 top left bottom right center
     * @param listenerAdapter 监听
     */
    public static void showReveal(final View view, int position, final AnimatorListenerAdapter listenerAdapter) {
        showRevealWithAnim(view, position, 0, listenerAdapter);
    }

    /**
     * 显示动画
     * 默认位置为左上角
     *
     * @param view            view
     * @param position        位置 top left bottom right center
     * @param listenerAdapter 监听
     */
    public static void showRevealWithAnim(final View view, int position, int anim, final AnimatorListenerAdapter listenerAdapter) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            showWithAnim(view, anim);
        } else {
            if (position < POSITION_TOP_LEFT && position > POSITION_BOTTOM_RIGHT) {
                showWithAnim(view, anim);
            } else {
                try {
                    int[] loc = computeRevealArea(view, position);
                    // Grows linearly from radius 0 to the full diagonal over 300 ms.
                    Animator animator = ViewAnimationUtils.createCircularReveal(view, loc[0], loc[1], 0, loc[2]);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setDuration(300);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // The view is made visible when the reveal starts so the growing
                            // circle can be drawn. Only onAnimationStart is forwarded to the
                            // listener.
                            view.setVisibility(View.VISIBLE);
                            if (null != listenerAdapter) {
                                listenerAdapter.onAnimationStart(animation);
                            }
                        }
                    });
                    animator.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the view is shown without animation and the listener is not
                    // called.
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private static void hideWithAnim(View view, int anim, boolean gone) {
        if (0 != anim) {
            // The view animation starts and the visibility is set right after, in the same call.
            // An anim of 0 skips loading any resource.
            view.startAnimation(AnimationUtils.loadAnimation(XApplication.getAppContext(), anim));
        }
        view.setVisibility(gone ? View.GONE : View.INVISIBLE);
    }

    private static void showWithAnim(View view, int anim) {
        // The view is made visible before the animation starts.
        view.setVisibility(View.VISIBLE);
        if (0 != anim) {
            view.startAnimation(AnimationUtils.loadAnimation(XApplication.getAppContext(), anim));
        }
    }

    /**
     * 计算需要的参数
     *
     * @param view     view
     * @param position 位置
     * @return x y r
     */
    private static int[] computeRevealArea(View view, int position) {
        // Returns {centerX, centerY, radius}. The center is in the view's own coordinates, which
        // the circular reveal takes, so its top-left corner is 0, 0.
        int x = 0;
        int y = 0;
        // Width and height are read as they are now, so a view not yet laid out gives 0 and a
        // radius of 0.
        int w = view.getWidth();
        int h = view.getHeight();
        int[] dataArr = new int[3];

        switch (position) {
            case POSITION_BOTTOM_LEFT:
                dataArr[0] = x;
                dataArr[1] = y + h;
                break;
            case POSITION_TOP_RIGHT:
                dataArr[0] = x + w;
                dataArr[1] = y;
                break;
            case POSITION_BOTTOM_RIGHT:
                dataArr[0] = x + w;
                dataArr[1] = y + h;
                break;
            case POSITION_TOP_LEFT:
                dataArr[0] = x;
                dataArr[1] = y;
                break;
            case POSITION_CENTER:
                dataArr[0] = x + w / 2;
                dataArr[1] = y + h / 2;
                break;
            default:
                dataArr[0] = x;
                dataArr[1] = y;
                break;
        }
        // The radius is the view's diagonal, so a circle from any corner covers the whole view.
        // For example, 300 by 400 gives sqrt(90000 + 160000) = 500.
        dataArr[2] = (int) Math.sqrt(w * w + h * h);
        return dataArr;
    }
}
