/*
 * Shows string tags as square cells in a grid, each cell a LinearLayout wrapping one TextView of
 * the configured size. Cells are pushed toward the middle of the grid by their column. Tapping
 * goes through toggleSelect, which records selected positions and redraws so selected cells get
 * the focus background. When maxSelect is 1, the single choice is held in selectedIndex and
 * mirrored in selectedList; otherwise up to maxSelect positions are toggled. columns starts at 0
 * and applyGravity divides by it, so setColumns must be given a positive value before the first
 * getView.
 */
package com.obnovan.danmeng.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovan.danmeng.R;

import java.util.ArrayList;

/**
 * <p> 自定义BaseAdapter</p>
 */
public class SelectableTagAdapter extends BaseListAdapter<String> {
    private Context context;
    private SparseArray<Integer> gravityCache;
    private int columns;
    private LinearLayout.LayoutParams layoutParams;
    private ArrayList<Integer> selectedList = new ArrayList<>();
    private int selectedIndex = -1;
    /** Max select tags */
    private int maxSelect;

    /**
     * columns is not set here; setColumns has to be called separately.
     */
    public SelectableTagAdapter(Context context, int itemSize, int maxSelect) {
        this.context = context;
        gravityCache = new SparseArray<>(3);
        layoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
        this.maxSelect = maxSelect;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout;
        TextView tv;
        // Recycled views always come from this method, so a convertView is a LinearLayout whose
        // first child is the TextView.
        if (convertView == null) {
            layout = new LinearLayout(context);
            tv = new TextView(context);
            tv.setPadding(10, 10, 10, 10);
            tv.setGravity(Gravity.CENTER);
            layout.addView(tv);

            convertView = layout;
        } else {
            layout = (LinearLayout) convertView;
            tv = (TextView) layout.getChildAt(0);
        }
        // The params are applied on every bind, so a new size from setItemSize also reaches
        // recycled cells.
        tv.setLayoutParams(layoutParams);
        applyGravity(position, layout);
        tv.setText(getItem(position));

        if (maxSelect == 1) {
            if (selectedIndex == position) {
                tv.setBackgroundResource(R.drawable.user_info_setting_bg_focus);
            } else {
                tv.setBackgroundResource(R.drawable.user_info_setting_bg_normal);
            }
        } else {
            //selected item background
            if (selectedList.contains(position)) {
                tv.setBackgroundResource(R.drawable.user_info_setting_bg_focus);
            } else {
                tv.setBackgroundResource(R.drawable.user_info_setting_bg_normal);
            }
        }
        return convertView;
    }

    private void applyGravity(int position, LinearLayout view) {
        // With 3 columns, position 4 gives 4 % 3 = 1, so the cell is centred. With 4 or more
        // columns, every remainder of 2 or more is aligned LEFT.
        if (columns == 2) {
            if (position % columns == 0) {
                view.setGravity(Gravity.RIGHT);
            } else {
                view.setGravity(Gravity.LEFT);
            }
        } else if (position % columns == 0) {
            view.setGravity(Gravity.RIGHT);
        } else if (position % columns == 1) {
            view.setGravity(Gravity.CENTER);
        } else {
            view.setGravity(Gravity.LEFT);
        }
    }

    public void toggleSelect(int position) {
        if (maxSelect == 1) {
            // Choosing the same position again keeps it selected; single mode never clears a
            // choice.
            selectedIndex = position;
            // the one choice is also what getSelected returns
            selectedList.clear();
            selectedList.add(position);
        } else {
            if (selectedList.contains(position)) {
                // The cast makes remove(Object) drop the value position, not the element at index
                // position.
                selectedList.remove(((Integer) position));
            } else {
                // Once maxSelect positions are chosen, taps on other cells are ignored until one
                // is removed.
                if (selectedList.size() < maxSelect) {
                    selectedList.add(position);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setItemSize(int itemSize) {
        layoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
    }

    public void setMaxSelect(int maxSelect) {
        // Positions already selected are kept as they are when the limit changes.
        this.maxSelect = maxSelect;
    }

    public ArrayList<Integer> getSelected() {
        // Returns the live list, so the caller sees later toggles and changes here affect the
        // adapter.
        return selectedList;
    }
}
