/*
 * ProgressDialog that switches to the customprogress layout and shows its message in that layout's
 * id_tv_loadingmsg TextView. showLoading builds, shows and returns one that is indeterminate and
 * cancelable, with a transparent window background.
 */
package com.obnovan.danmeng.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.obnovan.danmeng.R;

public class LoadingDialog extends ProgressDialog {
    private String message;

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setLoadingMessage(CharSequence message) {
        // This only has an effect once a layout with this id is set; before that, or with a null
        // message, nothing changes.
        TextView tv = findViewById(R.id.id_tv_loadingmsg);
        if (tv != null && message != null) {
            tv.setText(message);
        }
    }

    public static ProgressDialog showLoading(Context context, CharSequence title,
                                             CharSequence message) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setIndeterminate(Boolean.TRUE);
        dialog.setCancelable(Boolean.TRUE);
        dialog.show();
        // setContentView runs after show(), and setLoadingMessage after setContentView, because
        // the message view exists only in this layout.
        dialog.setContentView(R.layout.customprogress);
        dialog.setTitle(title);
        dialog.setLoadingMessage(message);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //设置窗口背景透明
        return dialog;
    }
}
