// Stand-in for the shizhefei indicator's scroll bar (com.shizhefei.view.indicator.slidebar.ScrollBar):
// the view drawn under (or over) the selected tab, sized from the tab's size.
package com.shizhefei.view.indicator.slidebar;

import android.view.View;

public interface ScrollBar {

    enum Gravity { TOP, BOTTOM }

    View getSlideView();

    int getWidth(int tabWidth);

    int getHeight(int tabHeight);

    Gravity getGravity();
}
