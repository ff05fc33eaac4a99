/*
 * Builds a heart image by drawing a border bitmap and then a colour-tinted heart bitmap centred on
 * it, and shows the result as its drawable. The decoded bitmaps, paint and canvas are static and
 * shared by every instance. Each bitmap is therefore decoded once and reused until a view asks for
 * a different resource id.
 */
package com.obnovan.danmeng.heartview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnovan.danmeng.R;

public class HeartView extends ImageView {

    /**
     * Per-view resource ids, compared with the shared ids to decide whether to decode again.
     */
    private int heartRes = R.drawable.heart;
    private int borderRes = R.drawable.heart_border;

    private static Bitmap heartBitmap, borderBitmap;
    /** The ids the shared bitmaps were decoded from. */
    private static int heartBitmapRes, borderBitmapRes;
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    private static final Canvas canvas = new Canvas();

    public HeartView(Context context) {
        super(context);
    }

    public HeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColor(int color) {
        Bitmap bitmap = createColoredBitmap(color);
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    public void setResources(int color, int heartId, int heartBorderId) {
        // The ids are compared with the ids the shared bitmaps were decoded from. Any other id
        // drops the shared bitmap and forces a fresh decode.
        if (heartId != heartBitmapRes) {
            heartBitmap = null;
        }

        if (heartBorderId != borderBitmapRes) {
            borderBitmap = null;
        }
        heartRes = heartId;
        borderRes = heartBorderId;

        setColor(color);
    }

    public Bitmap createColoredBitmap(int color) {
        // Decoded when absent or when this view's id differs from the one the shared bitmap came
        // from; alternating ids between views decodes again on each switch.
        if (heartBitmap == null || heartBitmapRes != heartRes) {
            heartBitmap = BitmapFactory.decodeResource(getResources(), heartRes);
            heartBitmapRes = heartRes;
        }

        if (borderBitmap == null || borderBitmapRes != borderRes) {
            borderBitmap = BitmapFactory.decodeResource(getResources(), borderRes);
            borderBitmapRes = borderRes;
        }
        final Bitmap heart = heartBitmap;
        final Bitmap border = borderBitmap;

        // The output takes the border's size and the heart is centred on it: a 60x60 border with a
        // 50x50 heart draws the heart at (5, 5).
        final Bitmap result = createBitmap(border.getWidth(), border.getHeight());
        if (result == null) {
            // Null is returned when the allocation failed.
            return null;
        }

        canvas.setBitmap(result);
        canvas.drawBitmap(border, 0, 0, paint);
        // SRC_ATOP keeps the heart's alpha and replaces its colour, so only the heart shape takes
        // the tint; the border is drawn before the filter is set.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

        canvas.drawBitmap(heart,
                (border.getWidth() - heart.getWidth()) / 2.0f,
                (border.getHeight() - heart.getHeight()) / 2.0f, paint);
        // The paint and canvas are shared, so the filter and target bitmap are reset for the next
        // call.
        paint.setColorFilter(null);
        canvas.setBitmap(null);
        return result;
    }

    private static Bitmap createBitmap(int width, int height) {
        Bitmap bitmap = null;
        try {
            // ARGB_8888 uses 4 bytes a pixel; an OutOfMemoryError is logged and turned into a null
            // return.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
