/*
 * Puts every screen's content inside a shared layout with a title bar over a content frame.
 * Content is pushed down by the title height unless full-screen style is asked for. Title methods
 * delegate to the AmayaTitleLayout found in that layout, so they work only after one of the
 * content-setting calls. The back-button helper adds a left image that runs an optional listener
 * and then finishes the activity.
 */
package com.obnovan.danmeng.activity;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.view.AmayaTitleLayout;

public abstract class BaseTitleActivity extends FragmentActivity {

    /**
     * In setContentLayout this is the inflated child; in setContentLayoutView it is the frame
     * itself. Top padding therefore lands on different views in the two paths.
     */
    private View contentView;
    private AmayaTitleLayout titleLayout;
    private int titleHeight;

    @Override
    public void setContentView(int layoutResID) {
        setContentLayout(layoutResID, false);
    }

    @Override
    public void setContentView(View view) {
        setContentLayoutView(view, false);
    }

    public void setContentLayout(int layoutId, boolean isFullScreenStyle) {
        // The base layout must be set first; the title and frame lookups below depend on it.
        super.setContentView(R.layout.activity_base_layout);
        // Inflating with a null parent means the layout's root layout_ attributes are not applied
        // when it is added to the frame.
        contentView = LayoutInflater.from(this).inflate(layoutId, null);
        contentView.setId(R.id.base_content_id);
        titleHeight = getResources().getDimensionPixelOffset(R.dimen.amaya_base_title_height);
        titleLayout = (AmayaTitleLayout) findViewById(R.id.base_main_title);
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.base_main_content);
        contentFrame.addView(contentView);
        // The title is kept drawn above the content, so with zero padding the content lies beneath
        // the bar.
        contentFrame.getParent().bringChildToFront(titleLayout);
        setContentTopPadding(isFullScreenStyle);
    }

    public void setContentLayoutView(View view, boolean isFullScreenStyle) {
        super.setContentView(R.layout.activity_base_layout);
        view.setId(R.id.base_content_id);
        titleHeight = getResources().getDimensionPixelOffset(R.dimen.amaya_base_title_height);
        titleLayout = (AmayaTitleLayout) findViewById(R.id.base_main_title);
        // Here contentView becomes the frame, not the view that was passed in.
        contentView = findViewById(R.id.base_main_content);
        ((FrameLayout) contentView).addView(view);
        contentView.getParent().bringChildToFront(titleLayout);
        setContentTopPadding(isFullScreenStyle);
    }

    public void setContentTopPadding(boolean isFullScreenStyle) {
        // Example: if the title dimension is 48 px, normal content starts 48 px down, while
        // full-screen content starts at 0 under the bar.
        contentView.setPadding(0, isFullScreenStyle ? 0 : titleHeight, 0, 0);
    }

    public void setTitleText(String title) {
        titleLayout.setTitle(title);
    }

    /**
     * The resource id goes to the custom title bar rather than the window title.
     */
    @Override
    public void setTitle(int resId) {
        titleLayout.setTitle(resId);
    }

    public void setTitleBackgroundColor(int color) {
        titleLayout.setBackgroundColor(color);
    }

    public void setTitleBackgroundRes(int resId) {
        titleLayout.setBackgroundResource(resId);
    }

    public ImageView addTitleImage(boolean isLeft, boolean isClickEnable, int id, View.OnClickListener l) {
        return titleLayout.addImage(isLeft, isClickEnable, id, l);
    }

    public ImageView addTitleImageView(boolean isLeft, boolean isClickEnable, ImageView imageView, View.OnClickListener l) {
        return titleLayout.addImageView(isLeft, isClickEnable, imageView, l);
    }

    public TextView addTitleText(boolean isLeft, boolean isClickEnable, int resId, View.OnClickListener l) {
        return titleLayout.addText(isLeft, isClickEnable, resId, l);
    }

    public TextView addTitleTextView(boolean isLeft, boolean isClickEnable, TextView textView, View.OnClickListener l) {
        return titleLayout.addTextView(isLeft, isClickEnable, textView, l);
    }

    /**
     * The boolean given to showItem and hideItem picks the side: true for left, false for right.
     */
    public void setLeftItemVisible(boolean leftVisible) {
        if (leftVisible) {
            titleLayout.showItem(true);
        } else {
            titleLayout.hideItem(true);
        }
    }

    public void setRightItemVisible(boolean rightVisible) {
        if (rightVisible) {
            titleLayout.showItem(false);
        } else {
            titleLayout.hideItem(false);
        }
    }

    public void setSubTitleRes(int subTitleRes) {
        titleLayout.setSubTitle(subTitleRes);
    }

    public void setSubTitleText(String subTitle) {
        titleLayout.setSubTitle(subTitle);
    }

    public void setItemsVisible(boolean leftVisible, boolean rightVisible){
        if(leftVisible){
            titleLayout.showItem(true);
        }else{
            titleLayout.hideItem(true);
        }
        if (rightVisible){
            titleLayout.showItem(false);
        }else{
            titleLayout.hideItem(false);
        }
    }

    public void showTitle() {
        titleLayout.setVisibility(View.VISIBLE);
    }

    public void hideTitle() {
        titleLayout.setVisibility(View.GONE);
    }

    /**
     * Built only once. A listener passed on a later call is ignored, though each call still adds
     * another back image.
     */
    private View.OnClickListener backClickListener;

    public void initBackButton(final View.OnClickListener listener) {
        if (null == backClickListener) {
            backClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onClick(v);
                    }
                    // finish always runs after the optional listener, so the listener cannot
                    // cancel closing.
                    finish();
                }
            };
        }
        ImageView backView = new ImageView(this);
        backView.setImageResource(R.drawable.btn_back_selector);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The margins are 10 dp converted to pixels, while the padding below is given in raw
        // pixels.
        int padding = AppUtils.dip2px(10.0f);
        layoutParams.bottomMargin = padding;
        layoutParams.topMargin = padding;
        layoutParams.leftMargin = padding;
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER;
        backView.setLayoutParams(layoutParams);
        backView.setPadding(5, 5, 20, 5);
        titleLayout.addImageView(true, true, backView, backClickListener);
    }

    public void initDefaultBackButton() {
        this.initBackButton(null);
    }
}
