/*
 * Stands in for io.rong.imageloader.core.display.RoundedBitmapDisplayer, from RongCloud's bundled
 * copy of Universal Image Loader: the served UIL 1.9.5 displayer that shows a bitmap with rounded
 * corners of the given radius in pixels.
 */
package io.rong.imageloader.core.display;

public class RoundedBitmapDisplayer extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {

    public RoundedBitmapDisplayer(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }
}
