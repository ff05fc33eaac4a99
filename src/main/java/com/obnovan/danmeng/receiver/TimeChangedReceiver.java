/*
 * A single shared BroadcastReceiver that reports time ticks and changes to the clock, time zone,
 * locale and date to one optional listener. getInstance creates the instance on the first call and
 * keeps that call's Context, ignoring the Context passed later. The filter for the five actions is
 * built once in the constructor. register and unregister toggle the registered flag, so repeated
 * calls are no-ops, and register also fires the listener once immediately. Each matching broadcast
 * calls onTimeChanged with no argument, so the listener cannot tell which action fired.
 */
package com.obnovan.danmeng.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * <br> ClassName:   TimeChangedReceiver
 * <br> Description: 用于获取本机时间、时区、语言或日期变化时发出的广播
 * <p/>
 * 使用方法 : TimeChangedReceiver.getInstance(this);  >> 注意一定要使用应用程序的Context
 * TimeChangedReceiver.getInstance(this).setListener(this);  >> 如果需要处理广播的话,则需要setListener 并实现TimeChangeListener
 * TimeChangedReceiver.getInstance(this).register();  >> 真正开始处理,需要手动调用
 * TimeChangedReceiver.getInstance(this).unregister(); >> 不使用时必须手动关闭unregister()
 */
public class TimeChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "TimeChangedReceiver";
    private static final boolean DEBUG = false;
    /**
     * Lets register and unregister reach the Context only when the state actually changes, so a
     * double register or an unregister before register does nothing.
     */
    private boolean registered;
    private Context context;
    private IntentFilter filter;
    private TimeChangeListener listener;
    private static TimeChangedReceiver instance;

    public static TimeChangedReceiver getInstance(Context mContext) {
        synchronized (TimeChangedReceiver.class) {
            if (instance == null) {
                instance = new TimeChangedReceiver(mContext);
            }
        }
        return instance;
    }

    private TimeChangedReceiver(Context mContext) {
        context = mContext;
        registered = false;
        filter = new IntentFilter();
        // ACTION_TIME_TICK arrives every minute and is delivered only to receivers registered at
        // runtime, as register does here.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
    }

    /**
     * 动态注册广播
     */
    public void register() {
        if (context != null && !registered) {
            context.registerReceiver(this, filter);
            registered = true;

            //调用该方法,意味着当前的时间已经变化
            if (listener != null) listener.onTimeChanged();
        }
    }

    /**
     * 解除广播
     */
    public void unregister() {
        if (context != null && registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // All five branches make the same call; an action outside these five is ignored.
        if (Intent.ACTION_TIME_TICK.equals(action)) {
            if (listener != null) listener.onTimeChanged();
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            if (listener != null) listener.onTimeChanged();
        } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            if (listener != null) listener.onTimeChanged();
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            if (listener != null) listener.onTimeChanged();
        } else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
            if (listener != null) listener.onTimeChanged();
        }
    }

    public void setListener(TimeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 当广播发生的时候需要做逻辑处理,可以自定义监听器
     */
    public interface TimeChangeListener {
        public void onTimeChanged();
    }
}
