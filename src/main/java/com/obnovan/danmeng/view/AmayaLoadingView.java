/*
 * Builds its content in code: a centred horizontal row holding a hidden small spinner and a grey
 * text view. setStatusText is the only way to change the row, and it ties the spinner's visibility
 * to whether the shown resource is the loading string.
 */
package com.obnovan.danmeng.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnovan.danmeng.R;

/**
 * "Load more" footer row for lists: a status text, with a small spinner beside it while the text
 * is the loading one. A click on the row is the caller's request for the next page.
 */
public class AmayaLoadingView extends LinearLayout {

    private ProgressBar progressBar;
    private TextView statusView;

    public AmayaLoadingView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Sizes are given in dp and converted by dp(), so the 12 dp padding is 36 px at density 3.
        int padding = dp(12);
        setPadding(padding, padding, padding, padding);
        setMinimumHeight(dp(48));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        // Before any setStatusText call, the row shows neither a spinner nor text.
        progressBar.setVisibility(View.GONE);
        LayoutParams barParams = new LayoutParams(dp(20), dp(20));
        barParams.rightMargin = dp(8);
        addView(progressBar, barParams);

        statusView = new TextView(context);
        statusView.setTextColor(Color.parseColor("#808080"));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        statusView.setGravity(Gravity.CENTER);
        addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the given text; the spinner turns while the text is R.string.loading.
     */
    public void setStatusText(int resId) {
        statusView.setText(resId);
        // Resource ids are compared, so another string with the same text as loading leaves the
        // spinner hidden.
        progressBar.setVisibility(resId == R.string.loading ? View.VISIBLE : View.GONE);
    }

    private int dp(float value) {
        // Adding 0.5 rounds to the nearest pixel: 12 dp at density 2.625 is 31.5 and becomes 32,
        // where ScreenUtils.dpToPx gives 31.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
