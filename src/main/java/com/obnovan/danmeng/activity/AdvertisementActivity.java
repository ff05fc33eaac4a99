/*
 * Shows a web page chosen by the caller. The "title" extra goes to the title bar, and the
 * "content_url" extra is loaded into a WebView that stays invisible behind a loading dialog until
 * a page finishes. Links followed inside the page load in the same WebView. The back key walks
 * that history before closing the screen, and the WebView is destroyed with the activity.
 */
package com.obnovan.danmeng.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.view.LoadingDialog;

public class AdvertisementActivity extends BaseTitleActivity {

    private WebView webView;
    /**
     * Created in initWebView and dismissed by AdWebViewClient.onPageFinished.
     */
    private ProgressDialog loadingDialog;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置保持常亮，则手机在这个界面停留时不会锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_advertisement);
        initDefaultBackButton();
        setTitleText(getIntent().getStringExtra("title"));
        initWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void initWebView() {
        loadingDialog = LoadingDialog.showLoading(this, null, getString(R.string.being_goto_webpage));
        webView = (WebView) findViewById(R.id.advertisement_webview);
        // Stays hidden until onPageFinished makes it visible, so the user sees the dialog and not
        // a half-drawn page.
        webView.setVisibility(View.INVISIBLE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);//关键点
        settings.setLoadWithOverviewMode(true);
        String url = getIntent().getStringExtra("content_url");
        webView.loadUrl(url);
        webView.setWebViewClient(new AdWebViewClient());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down events are handled. Back returns true so the default handling does not
        // also finish the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }


    class AdWebViewClient extends WebViewClient {

        /**
         * Loading every requested URL in this view and returning true keeps navigation inside the
         * WebView. Each page then enters the history that onKeyDown walks back through.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished fires for every page, including later ones. The isShowing check turns
            // every call after the first into a no-op.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            webView.setVisibility(View.VISIBLE);
        }
    }
}
