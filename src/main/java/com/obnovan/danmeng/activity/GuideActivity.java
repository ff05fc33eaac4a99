/*
 * Shows a four-page swipeable introduction once and then hands off to SplashActivity. A private
 * preference records that the guide has run; on later launches the splash screen is started and
 * this activity finished. initPages builds every page up front into pageViews, and
 * GuidePagerAdapter adds and removes those same views by position. A parallel row of dots in
 * indicators is redrawn by PageChangeListener on each page selection. Tapping the fourth page is
 * wired to skipToSplash.
 */
package com.obnovan.danmeng.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnovan.danmeng.R;

import java.util.ArrayList;

public class GuideActivity extends Activity implements View.OnClickListener {

    /**
     * Built once by initPages; its size fixes both the number of dots and the adapter count, and
     * adapter positions index straight into it.
     */
    private ArrayList<View> pageViews;
    /**
     * One dot per page, in the same order as pageViews; only index 0 starts focused.
     */
    private ImageView[] indicators;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key "true" holding the value "true" marks a completed guide, and the empty default
        // means this is the first launch.
        SharedPreferences p = getSharedPreferences("guid", MODE_PRIVATE);
        String value = p.getString("true", "");
        if("".equals(value))
        {
            SharedPreferences.Editor e = p.edit();
            e.putString("true", "true");
            e.apply();
        }else if("true".equals(value))
        {
            // On a repeat launch the splash screen is opened and this activity is finished.
            Intent intent = new Intent(GuideActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }

        // A window feature must be requested before content is set, which happens further down
        // with setContentView(main).
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();
        initPages(inflater);
        // Sized only after initPages, because it depends on the page count.
        indicators = new ImageView[pageViews.size()];
        ViewGroup main = (ViewGroup)inflater.inflate(R.layout.activity_guide, null);
        ViewPager viewPager = (ViewPager)main.findViewById(R.id.vp_guide_viewpager);
        // ViewPager raises any limit below 1 to its default of 1, so neighbouring pages are still
        // kept attached.
        viewPager.setOffscreenPageLimit(0);
        ViewGroup group = (ViewGroup)main.findViewById(R.id.ll_gide_viewpoints);
        for(int i = 0; i < pageViews.size(); i++)
        {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Horizontal padding keeps the dots spaced 10 px apart.
            imageView.setPadding(5, 0, 5, 0);
            indicators[i] = imageView;
            if(i == 0)
            {
                indicators[i].setImageDrawable(getResources().getDrawable(R.drawable.page_indicator_focused));
            }else
            {
                indicators[i].setImageDrawable(getResources().getDrawable(R.drawable.page_indicator_unfocused));
            }
            group.addView(indicators[i]);
        }
        // Content is set only after the dots have been added to the inflated tree.
        setContentView(main);
        GuidePagerAdapter adapter = new GuidePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }

    private void initPages(LayoutInflater inflater)
    {
        pageViews = new ArrayList<>();
        // A single local is reused for each page's decoded background.
        Bitmap bitmap = null;

        View view1 = inflater.inflate(R.layout.fragment_guide_item, null);
        RelativeLayout viewLL1 = (RelativeLayout)view1.findViewById(R.id.ll_catt_viewpager);
        bitmap = decodeBitmap(R.drawable.start_page_1_top);
        viewLL1.setBackgroundDrawable(new BitmapDrawable(bitmap));
        pageViews.add(view1);

        View view2 = inflater.inflate(R.layout.fragment_guide_item, null);
        RelativeLayout viewLL2 = (RelativeLayout)view2.findViewById(R.id.ll_catt_viewpager);
        bitmap = decodeBitmap(R.drawable.start_page_2_top);
        viewLL2.setBackgroundDrawable(new BitmapDrawable(bitmap));
        pageViews.add(view2);

        View view3 = inflater.inflate(R.layout.fragment_guide_item, null);
        RelativeLayout viewLL3 = (RelativeLayout)view3.findViewById(R.id.ll_catt_viewpager);
        bitmap = decodeBitmap(R.drawable.start_page_3_top);
        viewLL3.setBackgroundDrawable(new BitmapDrawable(bitmap));
        pageViews.add(view3);

        View view4 = inflater.inflate(R.layout.fragment_guide_item, null);
        RelativeLayout viewLL4 = (RelativeLayout)view4.findViewById(R.id.ll_catt_viewpager);
        bitmap = decodeBitmap(R.drawable.start_page_4_top);
        viewLL4.setBackgroundDrawable(new BitmapDrawable(bitmap));
        pageViews.add(view4);
        // Only the last page listens for taps, so the user must reach page four to leave by touch.
        view4.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private Bitmap decodeBitmap(int resId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4. A 1080x1920 background
        // therefore takes about 4 MB instead of about 8 MB.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeStream(getResources().openRawResource(resId), null, options);
    }

    /**
     * The view argument is ignored; any click leads to the same hand-off.
     */
    private void skipToSplash(View v)
    {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        skipToSplash(v);
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Each dot is first set to focused and then reset unless it is the selected one. With
            // position 2, dots 0, 1 and 3 end unfocused and dot 2 focused.
            for(int i = 0; i < indicators.length; i++)
            {
                indicators[i].setImageDrawable(getResources().getDrawable(R.drawable.page_indicator_focused));
                if(position != i)
                {
                    indicators[i].setImageDrawable(getResources().getDrawable(R.drawable.page_indicator_unfocused));
                }
            }
        }
    }

    private class GuidePagerAdapter extends PagerAdapter
    {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page serves as its own key, because instantiateItem returns the view itself.
            return view == object;
        }

        /**
         * No inflation happens here; the prebuilt view for the position is attached to the pager.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            // The returned key is the view, which is what isViewFromObject compares against.
            return pageViews.get(position);
        }

        /**
         * The view is detached but stays in pageViews, so swiping back re-adds the same instance.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }
    }
}
