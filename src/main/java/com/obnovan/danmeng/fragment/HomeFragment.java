/*
 * Home screen that holds three child fragments in a ViewPager with a top tab indicator, plus
 * search and message buttons. LazyFragment calls onCreateViewLazy, which sets the layout and then
 * runs initViewPager before initListeners, because the listeners use the views and the tab
 * indicator that initViewPager finds and builds. The pager opens on the middle tab and keeps two
 * offscreen pages, so all three fragments stay alive while swiping.
 */
package com.obnovan.danmeng.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.UserListActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.view.MessageIcon;
import com.shizhefei.fragment.LazyFragment;
import com.shizhefei.view.indicator.Indicator;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import io.rong.imkit.RongIM;

import java.util.ArrayList;

public class HomeFragment extends LazyFragment {

    private IndicatorViewPager tabIndicator;

    private ArrayList<Fragment> fragments;
    private LayoutInflater inflater;

    private ImageView searchButton;
    /**
     * Read from the application context when the field is set; each title's index matches the
     * fragment at the same index in fragments.
     */
    private final String[] tabTitles = {XApplication.getAppContext().getString(R.string.attention),
            XApplication.getAppContext().getString(R.string.hot), XApplication.getAppContext().getString(R.string.recommend)};
    private MessageIcon messageIcon;

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.fragment_home);
        // initListeners uses searchButton, messageIcon and tabIndicator, so it must run after
        // initViewPager sets them.
        initViewPager();
        initListeners();
    }

    private void initViewPager() {
        Resources res = getResources();
        ViewPager viewPager = (ViewPager) findViewById(R.id.holl_main_pager);
        searchButton = (ImageView) findViewById(R.id.main_hot_search);
        messageIcon = (MessageIcon) findViewById(R.id.main_hot_message);
        ColorBar scrollBar = new ColorBar(getApplicationContext(), Color.parseColor("#9f4c1d"), 5);
        // The bar width is 60 dp converted to pixels.
        scrollBar.setWidth(AppUtils.dpToPx(60.0F));
        Indicator indicator = (Indicator) findViewById(R.id.fragment_tabmain_indicator);
        indicator.setScrollBar(scrollBar);

        fragments = new ArrayList<>();
        // Each child is created by class name with no argument bundle.
        Fragment hotFragment = Fragment.instantiate(getActivity(), HollFragment.class.getName());
        Fragment attentionFragment = Fragment.instantiate(getActivity(), AttentionFragment.class.getName());
        Fragment recommendFragment = Fragment.instantiate(getActivity(), WillFragment.class.getName());
        // The list order sets the tab order: 0 is AttentionFragment, 1 is HollFragment, 2 is
        // WillFragment.
        fragments.add(attentionFragment);
        fragments.add(hotFragment);
        fragments.add(recommendFragment);

        // Both colours come from the same resource, so the tab text colour never changes on
        // selection. Only the size changes, from 16 to 16 * 1.2 = 19.2.
        int normalColor = res.getColor(R.color.tab);
        int selectedColor = res.getColor(R.color.tab);
        indicator.setOnTransitionListener(new OnTransitionTextListener().setColor(selectedColor, normalColor).setSize(16 * 1.2f, 16));
        // A limit of 2 keeps both neighbours of the middle tab, so none of the three pages is
        // destroyed while swiping.
        viewPager.setOffscreenPageLimit(2);
        tabIndicator = new IndicatorViewPager(indicator, viewPager);
        // Used by getViewForTab to inflate each tab's view.
        inflater = LayoutInflater.from(getApplicationContext());

        tabIndicator.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        // Opens on position 1, HollFragment, without a scroll animation.
        tabIndicator.setCurrentItem(1, false);
    }

    private void initListeners() {
        // A focused search button has its focus cleared and requested again, and the soft keyboard
        // is hidden.
        if (searchButton.hasFocus()) {
            searchButton.clearFocus();
            searchButton.requestFocus();
            hideKeyboard();
        }
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserListActivity.class);
                AppUtils.startActivity(getActivity(), intent);
            }
        });
        messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RongIM.getInstance().startConversationList(getActivity());
            }
        });

        tabIndicator.setOnIndicatorPageChangeListener(new IndicatorViewPager.OnIndicatorPageChangeListener() {
            @Override
            public void onIndicatorPageChange(int preItem, int currentItem) {

            }
        });
    }

    @Override
    protected void onResumeLazy() {
        super.onResumeLazy();
    }

    @Override
    protected void onPauseLazy() {
        super.onPauseLazy();
    }

    @Override
    protected void onFragmentStartLazy() {
        super.onFragmentStartLazy();
    }

    @Override
    protected void onFragmentStopLazy() {
        super.onFragmentStopLazy();
    }

    @Override
    protected void onDestroyViewLazy() {
        super.onDestroyViewLazy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class TabPagerAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Follows the fragments list, so there are three pages.
            return fragments.size();
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            if (convertView == null) {
                // Reuses a given tab view. The tab_top root is cast to TextView, so it must be
                // one.
                convertView = inflater.inflate(R.layout.tab_top, container, false);
            }
            TextView textView = (TextView) convertView;
            textView.setText(tabTitles[position]);
            return convertView;
        }

        @Override
        public Fragment getFragmentForPage(int position) {
            Fragment fragment = null;
            // A position outside 0 to 2 returns null.
            switch (position) {
                case 0:
                    fragment = fragments.get(0);
                    break;
                case 1:
                    fragment = fragments.get(1);
                    break;
                case 2:
                    fragment = fragments.get(2);
                    break;
            }
            return fragment;
        }
    }

    private void hideKeyboard() {
        // Nothing happens when the window's soft input state is already hidden. Otherwise a
        // focused view is needed to supply the window token.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getActivity().getCurrentFocus() != null)
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
