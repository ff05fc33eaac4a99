/*
 * Builds its three children in code when inflated: left and right item rows pinned to the parent's
 * edges, and a vertical title block centred in the parent. Callers add items through addImage,
 * addText or the variants that take a view, all of which go through addItem, and change the text
 * through setTitle and setSubTitle. showItem and hideItem switch a whole side at once.
 */
package com.obnovan.danmeng.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Title bar: a centred title with an optional subtitle under it, and an item area on each side
 * (a horizontal LinearLayout) that holds the images and texts added to it, such as the back
 * button. The bar's height and background come from the layout that declares it.
 */
public class AmayaTitleLayout extends RelativeLayout {

    private LinearLayout leftItems;
    private LinearLayout rightItems;
    private TextView titleView;
    private TextView subTitleView;

    public AmayaTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs after super, so attributes from the layout are already applied before the
        // children are added.
        init(context);
    }

    private void init(Context context) {
        leftItems = new LinearLayout(context);
        leftItems.setOrientation(LinearLayout.HORIZONTAL);
        leftItems.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Full height lets each item fill the bar vertically, so a tap anywhere in an item's
        // column reaches it.
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        addView(leftItems, leftParams);

        rightItems = new LinearLayout(context);
        rightItems.setOrientation(LinearLayout.HORIZONTAL);
        rightItems.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        // Children are drawn in the order they are added; the title block comes last, so where it
        // overlaps an item row it is drawn on top.
        addView(rightItems, rightParams);

        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setTextColor(Color.parseColor("#1d2a33"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        // Kept to one line with an end ellipsis, so a title wider than the bar is cut short
        // instead of wrapping.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        titles.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        subTitleView = new TextView(context);
        subTitleView.setTextColor(Color.parseColor("#808080"));
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subTitleView.setSingleLine(true);
        subTitleView.setEllipsize(TextUtils.TruncateAt.END);
        subTitleView.setGravity(Gravity.CENTER);
        // Hidden until setSubTitle receives non-empty text, so a bar with only a title keeps it
        // vertically centred.
        subTitleView.setVisibility(View.GONE);
        titles.addView(subTitleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Centred against the whole bar rather than between the item rows, so the title stays in
        // the middle when the two sides have different widths.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titles, titleParams);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * An empty subtitle hides the subtitle line.
     */
    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
        // TextUtils.isEmpty is true for null as well; the hidden line takes no space, so the title
        // moves back to the vertical centre.
        subTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
    }

    public void setSubTitle(int resId) {
        // An unknown id throws Resources.NotFoundException; an empty string resource hides the
        // line like setSubTitle("").
        setSubTitle(getContext().getString(resId));
    }

    public ImageView addImage(boolean isLeft, boolean isClickEnable, int resId, View.OnClickListener l) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(resId);
        // Padding is horizontal only: 10 dp on each side widens the touch area, while the height
        // already fills the bar.
        int padding = dp(10);
        imageView.setPadding(padding, 0, padding, 0);
        // These params are set before addItem, so addItem keeps them instead of applying its
        // default.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // The created view is returned so the caller can change its image or visibility later.
        return addImageView(isLeft, isClickEnable, imageView, l);
    }

    /**
     * Adds the view as it is, keeping the layout params the caller gave it. The listener is set
     * only when isClickEnable is true.
     */
    public ImageView addImageView(boolean isLeft, boolean isClickEnable, ImageView imageView, View.OnClickListener l) {
        addItem(isLeft, isClickEnable, imageView, l);
        return imageView;
    }

    public TextView addText(boolean isLeft, boolean isClickEnable, int resId, View.OnClickListener l) {
        TextView textView = new TextView(getContext());
        textView.setText(resId);
        textView.setTextColor(Color.parseColor("#1d2a33"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setGravity(Gravity.CENTER);
        int padding = dp(10);
        textView.setPadding(padding, 0, padding, 0);
        // As with addImage, params set here stop addItem from replacing them.
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return addTextView(isLeft, isClickEnable, textView, l);
    }

    public TextView addTextView(boolean isLeft, boolean isClickEnable, TextView textView, View.OnClickListener l) {
        addItem(isLeft, isClickEnable, textView, l);
        return textView;
    }

    /**
     * Affects the row as a whole; each item keeps its own visibility and shows again with the row.
     */
    public void showItem(boolean isLeft) {
        (isLeft ? leftItems : rightItems).setVisibility(View.VISIBLE);
    }

    /**
     * GONE frees the side's space, but the title does not move, because it is positioned against
     * the parent.
     */
    public void hideItem(boolean isLeft) {
        (isLeft ? leftItems : rightItems).setVisibility(View.GONE);
    }

    /**
     * Items appear left to right in the order added; the right row's RIGHT gravity packs them
     * against the edge, so there the first item added ends up furthest from it.
     */
    private void addItem(boolean isLeft, boolean isClickEnable, View item, View.OnClickListener l) {
        // When clicks are off, l is dropped and the view is made non-clickable, so a view that
        // arrives with its own listener no longer reacts to taps.
        if (isClickEnable) {
            // setOnClickListener also makes the view clickable, so a null l leaves a clickable
            // item with nothing to run.
            item.setOnClickListener(l);
        } else {
            item.setClickable(false);
        }
        // Views from addImageView or addTextView that came without params get wrap width and full
        // bar height, like the built-in items.
        if (item.getLayoutParams() == null) {
            item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        (isLeft ? leftItems : rightItems).addView(item);
    }

    private int dp(float value) {
        // Rounds like AmayaLoadingView.dp: 10 dp at density 2.625 is 26.25, plus 0.5, truncated to
        // 26.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
