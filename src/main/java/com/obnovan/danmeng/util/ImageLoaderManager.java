/*
 * Static access to Universal Image Loader's process-wide singleton; holds no state of its own.
 */
package com.obnovan.danmeng.util;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Gives the app's image loader (XApplication.getImageLoader() gives the same one); XApplication
 * configures it at start.
 */
public class ImageLoaderManager {

    public static ImageLoader getInstance() {
        return ImageLoader.getInstance();
    }
}
