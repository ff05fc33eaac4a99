/*
 * Animates trailing dots on a TextView. A Timer thread ticks once a second and advances the index
 * under the animator's lock, then posts the text change to a Handler, so the view is only touched
 * on that Handler's thread. The view is held weakly, and once it is collected the ticks change
 * nothing. start while running only refreshes the base text; stop cancels the timer and leaves the
 * last text on the view.
 */
package com.obnovan.danmeng.view;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 原显示的文字后面补几个点的格式，…
 */
public class DotsTextAnimator {

    private TimerTask dotsTask;
    private boolean running; //是否正在显示动画
    /**
     * Handler() binds to the looper of the thread that builds the animator, so that thread must
     * have one, normally the UI thread.
     */
    private Handler handler = new Handler();
    private int dotIndex = -1;
    private Timer timer;
    private WeakReference<TextView> textViewRef;
    private String baseText; //原来显示的文字
    /** The text the last tick set, dots and all. */
    private String shownText;
    private String[] dots = new String[]{".", "..", "..."};

    /**
     * Instantiates a new Dots text animator.
     *
     * @param textView the text view
     * @param start    the start
     */
    public DotsTextAnimator(@NonNull TextView textView, boolean start) {
        textViewRef = new WeakReference<TextView>(textView);

        if(start) {
            start();
        }
    }

    /**
     * Every second appends ".", "..", "..." in turn to the text the view had when start() was
     * called, less the dots a tick of this animator left on it.
     */
    public synchronized void start() {
        if (textViewRef != null && textViewRef.get() != null) {
            String text = textViewRef.get().getText().toString();
            // If the view still shows the text the last tick set, it already carries dots and the
            // old base is kept. Otherwise "Loading..." would become the base and give
            // "Loading......".
            if (!text.equals(shownText)) {
                baseText = text;
            }
            // When already running, only baseText changes, and the next tick picks it up.
            if (!running) {
                // Reset to -1 so the first tick shows a single dot.
                dotIndex = -1;
                if(dotsTask != null) {
                    dotsTask.cancel();
                    dotsTask = null;
                }

                dotsTask = new TimerTask() {
                    public void run() {
                        synchronized (DotsTextAnimator.this) {
                            // Ticks step -1→0 ("."), 0→1 (".."), 1→2 ("...") and 2→0, then repeat.
                            dotIndex = (dotIndex + 1) % dots.length;
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        if (textViewRef != null && textViewRef.get() != null) {
                                            textViewRef.get().setText(baseText);
                                            // dotIndex is -1 before the first tick and after
                                            // stop(); in that case only the base text is shown.
                                            if(dots == null || dotIndex >= dots.length || dotIndex < 0) {
                                                textViewRef.get().setText(baseText);
                                            } else {
                                                shownText = baseText + dots[dotIndex];
                                                textViewRef.get().setText(shownText);
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                        ; //可能textView被销毁
                                    }
                                }
                            });
                        }
                    }
                };

                timer = new Timer();
                // With a delay of 0 the first dot appears at once, then one tick follows every
                // 1000 ms.
                timer.scheduleAtFixedRate(dotsTask, 0, 1000);
                running = true;
            }
        }
    }

    /**
     * The view's text is not restored; it keeps whatever the last tick set.
     */
    public synchronized void stop() {
        if (running) {
            timer.cancel();
            timer = null;
            dotsTask = null;
            dotIndex = -1;
            running = false;
        }
    }
}
