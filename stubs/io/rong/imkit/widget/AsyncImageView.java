/*
 * Stands in for RongCloud IMKit's io.rong.imkit.widget.AsyncImageView: an ImageView that loads a
 * picture from a Uri in the background, through Universal Image Loader (the library the kit's
 * io.rong.imageloader copy was taken from), showing a default picture meanwhile.
 */
package io.rong.imkit.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AsyncImageView extends ImageView {

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows defaultResId (0: nothing) until the picture at uri is loaded, and when it fails. The
     * image loader is set up with its defaults if the app has not set it up.
     */
    public void setResource(String uri, int defaultResId) {
        if (defaultResId != 0) {
            setImageResource(defaultResId);
        } else {
            setImageDrawable(null);
        }
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(defaultResId)
                .showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId).cacheInMemory(true).build();
        loader.displayImage(uri, this, options);
    }
}
