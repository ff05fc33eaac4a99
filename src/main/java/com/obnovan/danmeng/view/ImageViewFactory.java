package com.obnovan.danmeng.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obnovan.danmeng.util.ImageLoaderManager;

/**
 * Builds the banner's page views: an ImageView filling its page, its picture loaded from the URL.
 */
public class ImageViewFactory {

    public static ImageView create(Context context, String url) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoaderManager.getInstance().displayImage(url, imageView);
        return imageView;
    }
}
