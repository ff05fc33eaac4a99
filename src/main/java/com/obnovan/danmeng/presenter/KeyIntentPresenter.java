/*
 * Presenter contract that also receives key presses and new intents from its activity.
 */
package com.obnovan.danmeng.presenter;

import android.content.Intent;
import android.view.KeyEvent;

public interface KeyIntentPresenter extends BasePresenter {

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onNewIntent(Intent intent);
}
