package com.obnovan.danmeng.viewpager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnovan.danmeng.bean.Announce;
import com.obnovan.danmeng.view.ScrollDurationScroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Banner fragment: a ViewPager over the given image views with a row of dots for the real pages.
 * In cycle mode the views are [last, 1..n, first]; reaching either copy at the ends jumps without
 * animation to the real page it copies, so paging goes round. With auto scroll on it moves one page
 * on every interval, pausing while the user drags. A click reports the page's announce and its
 * position (in cycle mode 1..n, the copies as the pages they copy).
 */
public class CycleViewPager extends Fragment {

    public interface OnPageClickListener {
        void onPageClick(Announce announce, int position, View view);
    }

    private static final int SCROLL_DURATION_MS = 800;

    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private final BannerAdapter adapter = new BannerAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private List<ImageView> views = new ArrayList<>();
    private List<Announce> infos = new ArrayList<>();
    private OnPageClickListener listener;
    private boolean cycle;
    private boolean autoScroll;
    private int interval = 5000;
    private boolean started;
    private boolean dragging;

    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (viewPager != null && adapter.getCount() > 1 && !dragging) {
                int next = viewPager.getCurrentItem() + 1;
                if (next >= adapter.getCount()) {
                    next = 0;
                }
                viewPager.setCurrentItem(next, true);
            }
            scheduleAutoScroll();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);

        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        useScrollDuration(viewPager, context);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                dragging = state == ViewPager.SCROLL_STATE_DRAGGING;
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    wrapAround();
                }
            }
        });
        root.addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        indicatorLayout.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        indicatorParams.bottomMargin = dp(8);
        root.addView(indicatorLayout, indicatorParams);

        showData();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (started) {
            scheduleAutoScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(autoScrollTask);
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(autoScrollTask);
        viewPager = null;
        indicatorLayout = null;
        super.onDestroyView();
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public boolean isCycle() {
        return cycle;
    }

    /**
     * views are the pager's pages (in cycle mode with the two end copies), infos one announce per
     * real page. The lists are used as they are, not copied.
     */
    public void setData(List<ImageView> views, List<Announce> infos, OnPageClickListener listener) {
        this.views = views;
        this.infos = infos;
        this.listener = listener;
        showData();
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Starts the auto scroll (when it is on) from the current page.
     */
    public void start() {
        started = true;
        scheduleAutoScroll();
    }

    private void scheduleAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
        if (autoScroll && started && viewPager != null && adapter.getCount() > 1) {
            handler.postDelayed(autoScrollTask, interval);
        }
    }

    private void showData() {
        if (viewPager == null) {
            return;
        }
        for (int i = 0; i < views.size(); i++) {
            final int position = i;
            views.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int index = realIndex(position);
                        Announce announce = index >= 0 && index < infos.size() ? infos.get(index) : null;
                        listener.onPageClick(announce, cycle && views.size() > 2 ? index + 1 : position, v);
                    }
                }
            });
        }
        adapter.notifyDataSetChanged();
        buildIndicator();
        int first = cycle && views.size() > 2 ? 1 : 0;
        viewPager.setCurrentItem(first, false);
        updateIndicator(first);
    }

    /**
     * Index among the real pages of a pager position.
     */
    private int realIndex(int position) {
        if (!cycle || views.size() <= 2) {
            return position;
        }
        int n = views.size() - 2;
        return ((position - 1) % n + n) % n;
    }

    private void wrapAround() {
        if (viewPager == null || !cycle || views.size() <= 2) {
            return;
        }
        int position = viewPager.getCurrentItem();
        if (position == 0) {
            viewPager.setCurrentItem(views.size() - 2, false);
        } else if (position == views.size() - 1) {
            viewPager.setCurrentItem(1, false);
        }
    }

    private void buildIndicator() {
        indicatorLayout.removeAllViews();
        int count = cycle && views.size() > 2 ? views.size() - 2 : views.size();
        if (count < 2) {
            return;
        }
        for (int i = 0; i < count; i++) {
            View dot = new View(indicatorLayout.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            indicatorLayout.addView(dot, params);
        }
    }

    private void updateIndicator(int position) {
        if (indicatorLayout == null) {
            return;
        }
        int selected = realIndex(position);
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == selected ? Color.WHITE : Color.parseColor("#80ffffff"));
            indicatorLayout.getChildAt(i).setBackground(dot);
        }
    }

    /**
     * Gives the pager a scroller of fixed duration, so page changes are slower than a fling.
     */
    private static void useScrollDuration(ViewPager pager, Context context) {
        ScrollDurationScroller scroller = new ScrollDurationScroller(context, new DecelerateInterpolator());
        scroller.setFixedDuration(SCROLL_DURATION_MS);
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(pager, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // the pager keeps its own scroller
        }
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
