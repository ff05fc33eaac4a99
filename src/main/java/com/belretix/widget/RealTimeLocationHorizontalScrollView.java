/*
 * Builds its one child, a horizontal LinearLayout, in code and adds a fixed 44dp round badge
 * showing the user id for each new participant. Badges are tagged with their id, which is how
 * repeats are found and skipped. The strip scrolls because the row is as wide as all its badges
 * together.
 */
package com.belretix.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Strip of the users sharing their location, one round badge per user id, scrolling sideways
 * when they do not fit.
 */
public class RealTimeLocationHorizontalScrollView extends HorizontalScrollView {

    private LinearLayout container;

    /**
     * Only the two-argument constructor exists, which is the one used when the view is inflated
     * from a layout.
     */
    public RealTimeLocationHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        // A WRAP_CONTENT width lets the row grow past the scroll view's own width, which is what
        // makes it scroll.
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds a badge for the user, once per user id.
     */
    public void addParticipant(String userId) {
        // findViewWithTag compares tags with equals, so a second call with the same id adds
        // nothing.
        if (container.findViewWithTag(userId) != null) {
            return;
        }
        int size = dp(44);
        TextView badge = new TextView(getContext());
        badge.setTag(userId);
        badge.setText(userId);
        badge.setSingleLine(true);
        badge.setEllipsize(TextUtils.TruncateAt.END);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setPadding(dp(4), 0, dp(4), 0);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#9f4c1d"));
        badge.setBackground(circle);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = dp(4);
        params.rightMargin = dp(4);
        container.addView(badge, params);
    }

    private int dp(float value) {
        // Converts dp to pixels, rounding to the nearest: at density 2.625, 44dp gives 115.5, plus
        // 0.5 truncates to 116 pixels.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
