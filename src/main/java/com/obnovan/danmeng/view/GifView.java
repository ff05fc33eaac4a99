package com.obnovan.danmeng.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the GIF named by the layout's android:src (a .gif in res/drawable or res/raw) in a loop,
 * scaled to fit the view and centred. If the resource is not a GIF it shows it as a still image.
 * release() stops the animation and drops the decoded GIF.
 */
public class GifView extends ImageView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Movie movie;
    private long movieStart;

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int resId = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (resId != 0) {
            setGifResource(resId);
        }
    }

    private void setGifResource(int resId) {
        InputStream in = getResources().openRawResource(resId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            out.reset();
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        byte[] data = out.toByteArray();
        movie = data.length == 0 ? null : Movie.decodeByteArray(data, 0, data.length);
        movieStart = 0;
        invalidate();
    }

    public void release() {
        movie = null;
        setImageDrawable(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(availableWidth / movie.width(), availableHeight / movie.height());
        canvas.save();
        canvas.translate(getPaddingLeft() + (availableWidth - movie.width() * scale) / 2,
                getPaddingTop() + (availableHeight - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        postInvalidateOnAnimation();
    }
}
