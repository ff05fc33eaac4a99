/*
 * Guide pages that are plain ImageViews filled with one of four background colours. Each fragment
 * takes the next index from a static counter shared by all instances the first time it builds a
 * view, and keeps that index afterwards.
 */
package com.obnovan.danmeng.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class GuideFragment extends Fragment {
    private Integer colorIndex;
    private ImageView imageView;
    public static final String[] BG_COLORS = new String[]{
            "#ddcc77", "#5fdea2", "#ddcc55", "#7788dd"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView imageView = new ImageView(inflater.getContext());
        if (null == colorIndex) {
            // The first fragment to build a view gets index 0, the next 1, and so on.
            colorIndex = nextColorIndex++;
        }
        imageView.setBackgroundColor(Color.parseColor(BG_COLORS[colorIndex]));
        return imageView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying any instance resets the shared counter to 0.
        nextColorIndex = 0;
    }

    public static int nextColorIndex = 0;
}
