package com.obnovan.danmeng.view.cpb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

/**
 * Button for asking an SMS code. startCountDown shows the seconds left, one less each second,
 * and keeps the button disabled; at zero it is enabled again with its idle text. Setting the
 * progress back to 0 also ends a running count.
 */
public class CountDownButton extends CircularProgressButton {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int secondsLeft;
    private boolean counting;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft > 0) {
                setText(secondsLeft + "s");
                handler.postDelayed(this, 1000);
            } else {
                finishCountDown();
            }
        }
    };

    public CountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCountDown(int seconds) {
        handler.removeCallbacks(tick);
        counting = true;
        secondsLeft = seconds;
        super.setProgress(0);
        setEnabled(false);
        setText(secondsLeft + "s");
        handler.postDelayed(tick, 1000);
    }

    public boolean isCounting() {
        return counting;
    }

    @Override
    public void setProgress(int progress) {
        if (progress == 0 && counting) {
            handler.removeCallbacks(tick);
            counting = false;
            setEnabled(true);
        }
        super.setProgress(progress);
    }

    @Override
    protected boolean isIdle() {
        return super.isIdle() && !counting;
    }

    private void finishCountDown() {
        counting = false;
        setEnabled(true);
        super.setProgress(0);
    }
}
