/*
 * Resolves the icon drawable once, in the constructor, so the context is not kept; an unknown
 * resource id fails at construction.
 */
package com.obnovan.danmeng.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * One entry of an ItemPopupWindow menu: a title with an icon on its left.
 */
public class MenuItem {

    public String title;

    public Drawable icon;

    public MenuItem(Context context, String title, int drawableRes) {
        this.title = title;
        this.icon = ContextCompat.getDrawable(context, drawableRes);
    }
}
