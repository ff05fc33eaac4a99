// Stand-in for the shizhefei indicator's colour bar (com.shizhefei.view.indicator.slidebar.ColorBar):
// a bar of one colour and a fixed height along the bottom of the selected tab, as wide as the tab
// unless a width is set.
package com.shizhefei.view.indicator.slidebar;

import android.content.Context;
import android.view.View;

public class ColorBar implements ScrollBar {

    private final View view;
    private final int height;
    private int width;

    public ColorBar(Context context, int color, int height) {
        this.view = new View(context);
        this.view.setBackgroundColor(color);
        this.height = height;
    }

    /** The bar's width in px; 0 (the default) makes it as wide as the tab. */
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public View getSlideView() {
        return view;
    }

    @Override
    public int getWidth(int tabWidth) {
        return width == 0 ? tabWidth : Math.min(width, tabWidth);
    }

    @Override
    public int getHeight(int tabHeight) {
        return Math.min(height, tabHeight);
    }

    @Override
    public Gravity getGravity() {
        return Gravity.BOTTOM;
    }
}
