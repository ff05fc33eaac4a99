// Stand-in for the shizhefei tab indicator (com.shizhefei.view.indicator.Indicator): a row of tabs
// from an adapter, one of them selected, with a scroll bar under the selected tab and a
// transition listener told how selected each tab is (0 to 1) as the selection moves.
package com.shizhefei.view.indicator;

import android.view.View;
import android.view.ViewGroup;

import com.shizhefei.view.indicator.slidebar.ScrollBar;

public interface Indicator {

    /** Gives the tabs' views. */
    abstract class IndicatorAdapter {

        public abstract int getCount();

        public abstract View getView(int position, View convertView, ViewGroup parent);
    }

    interface OnItemSelectedListener {
        void onItemSelected(View selectItemView, int select, int preSelect);
    }

    interface OnTransitionListener {
        /** selectPercent: 1 for the selected tab, 0 for the others, in between while moving. */
        void onTransition(View view, int position, float selectPercent);
    }

    void setAdapter(IndicatorAdapter adapter);

    void setOnItemSelectListener(OnItemSelectedListener listener);

    void setCurrentItem(int item, boolean anim);

    void setScrollBar(ScrollBar scrollBar);

    void setOnTransitionListener(OnTransitionListener listener);

    /** Follows a page being dragged: position and the offset (0 to 1) toward position + 1. */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
