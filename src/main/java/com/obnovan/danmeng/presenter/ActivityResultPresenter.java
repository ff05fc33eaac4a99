/*
 * Presenter contract that adds activity results, new intents, a progress toggle and login retry to
 * the base lifecycle.
 */
package com.obnovan.danmeng.presenter;

import android.content.Intent;

public interface ActivityResultPresenter extends BasePresenter {

    void setProgress(boolean b);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void retryLogin();
}
