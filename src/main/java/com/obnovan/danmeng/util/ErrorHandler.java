/*
 * Every entry point ends in show, which builds the toast on the application context, so no
 * Activity is needed; showError, handleError and showMessage behave exactly alike.
 */
package com.obnovan.danmeng.util;

import android.widget.Toast;

import com.obnovan.danmeng.activity.XApplication;

/**
 * Shows an error or notice message to the user as a toast on the application context.
 */
public class ErrorHandler {

    /**
     * @param message   the text shown
     * @param shortTime true for a short toast (notices such as "no more items"), false for a long
     *                  one (messages from the server)
     */
    public static void show(String message, boolean shortTime) {
        // Toast.makeText needs a thread with a Looper, so this is to be called from the main
        // thread or another Looper thread.
        Toast.makeText(XApplication.getAppContext(), message,
                shortTime ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    public static void showError(String message, boolean shortTime) {
        show(message, shortTime);
    }

    public static void handleError(String message, boolean shortTime) {
        show(message, shortTime);
    }

    public static void showMessage(String message, boolean shortTime) {
        show(message, shortTime);
    }
}
