/*
 * Plain holder for animation settings: a duration, an X offset, a Y offset and a scale, each with
 * a getter and setter. Nothing converts, checks or clamps the values, and unset fields read as
 * zero.
 */
package com.obnovan.danmeng.view;

public class AnimParams {
    private int duration; //动画时长
    private float offsetX; //X轴变化
    private float offsetY; //Y轴的变化
    private float scale;

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
