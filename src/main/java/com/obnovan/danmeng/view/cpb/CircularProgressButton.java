package com.obnovan.danmeng.view.cpb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that turns into a circular progress indicator. Progress 0 is the idle state and shows
 * the idle text; a progress between 1 and 99 hides the text and draws a ring in the middle of the
 * button: a turning arc in indeterminate mode, otherwise an arc of progress/100 of the circle.
 * Any other value shows the idle text again.
 */
public class CircularProgressButton extends Button {

    private static final long SPIN_PERIOD_MS = 1000;

    private CharSequence idleText;
    private int progress;
    private boolean indeterminateProgressMode;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        idleText = getText();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setIdleText(String text) {
        idleText = text;
        if (isIdle()) {
            setText(idleText);
        }
    }

    public void setIndeterminateProgressMode(boolean indeterminate) {
        indeterminateProgressMode = indeterminate;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (isProgressing()) {
            setText("");
        } else if (isIdle()) {
            setText(idleText);
        }
        invalidate();
    }

    public boolean isProgressing() {
        return progress > 0 && progress < 100;
    }

    /**
     * True when the button shows its idle text.
     */
    protected boolean isIdle() {
        return !isProgressing();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isProgressing()) {
            return;
        }
        float stroke = ringPaint.getStrokeWidth();
        float radius = Math.min(getWidth(), getHeight()) / 2f - getPaddingTop() - stroke;
        if (radius <= 0) {
            radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        ringBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        ringPaint.setColor(getCurrentTextColor());
        if (indeterminateProgressMode) {
            float start = (SystemClock.uptimeMillis() % SPIN_PERIOD_MS) * 360f / SPIN_PERIOD_MS;
            canvas.drawArc(ringBounds, start, 270, false, ringPaint);
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(ringBounds, -90, progress * 360f / 100, false, ringPaint);
        }
    }
}
