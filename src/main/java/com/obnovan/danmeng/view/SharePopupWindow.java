/*
 * Share sheet that pops up from the bottom, kept as a single instance for the latest context. Each
 * button click first dismisses the window, which also drops the singleton, then reports either a
 * share target or a cancel to the listener. Each share target is taken from its button's tag, read
 * as the name of a SHARE_MEDIA constant.
 */
package com.obnovan.danmeng.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.obnovan.danmeng.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

/***
 * 底部弹出式分享框
 */
public class SharePopupWindow extends PopupWindow implements
        View.OnClickListener {
    private Context context;
    private ShareActionListener listener;
    /**
     * dismiss() clears this, so the next getInstance builds a new window.
     */
    private static SharePopupWindow sInstance;

    /**
     * One window at a time, for the context last passed: a call with another context gets a new
     * window built on it, and a dismissed window is let go. The listener is shared too, and the
     * last setListener wins.
     */
    public static SharePopupWindow getInstance(Context context) {
        // The instance is rebuilt when the context differs by identity; the check is repeated
        // under the lock so that two threads do not both build one.
        if (sInstance == null || sInstance.context != context) {
            synchronized (SharePopupWindow.class) {
                if (sInstance == null || sInstance.context != context)
                    sInstance = new SharePopupWindow(context);
            }
        }
        return sInstance;
    }

    private SharePopupWindow(Context context) {
        super();
        this.context = context;
        this.initView();
    }

    private void initView() {
        /** 加载分享界面的布局 */
        View view = LayoutInflater.from(context).inflate(
                R.layout.share_style2, null);
        // The five share buttons need tags that name SHARE_MEDIA constants; onClick reads them.
        view.findViewById(R.id.iv_share_weixin).setOnClickListener(this);
        view.findViewById(R.id.iv_share_pyq).setOnClickListener(this);
        view.findViewById(R.id.iv_share_weibo).setOnClickListener(this);
        view.findViewById(R.id.iv_share_qq).setOnClickListener(this);
        view.findViewById(R.id.iv_share_qqkj).setOnClickListener(this);
        view.findViewById(R.id.tvCancle).setOnClickListener(this);

        //设置分享界面布局
        this.setContentView(view);
        //设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        //设置弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.sendgift_style);
        //软件盘冒起时，不覆盖布局的，将布局往上推
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onClick(View v) {
        // Dismissing first clears sInstance, so a listener that calls getInstance gets a new
        // window.
        dismiss();
        switch (v.getId()) {
            case R.id.iv_share_weixin:
            case R.id.iv_share_pyq:
            case R.id.iv_share_weibo:
            case R.id.iv_share_qq:
            case R.id.iv_share_qqkj:
                if (listener != null) {
                    // The tag is trimmed and upper-cased, so a tag " name " matches a NAME
                    // constant; enum valueOf throws IllegalArgumentException when no constant
                    // matches.
                    listener.onShare(SHARE_MEDIA.valueOf(v.getTag().toString().trim().toUpperCase()));
                }
                break;
            case R.id.tvCancle:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The field is cleared only if it still points here, so dismissing an older window does
        // not drop a newer one.
        if (sInstance == this) sInstance = null;
    }

    public void show(View parent) {
        // Shows the sheet at the bottom of the parent's window with zero offsets; its width
        // matches the parent.
        this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public static interface ShareActionListener {
        void onCancel();

        void onShare(SHARE_MEDIA media);
    }

    /**
     * The listener belongs to this instance and is not carried over to the new window that
     * getInstance builds after a dismissal.
     */
    public void setListener(ShareActionListener listener) {
        this.listener = listener;
    }
}
