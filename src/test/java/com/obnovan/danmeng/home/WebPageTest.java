/*
 * Checks the in-app web screen as the about screen opens it for the privacy terms. The row's
 * intent is replayed into AdvertisementActivity, and the test then acts for the WebView by calling
 * the captured WebViewClient directly. Before onPageFinished, a loading dialog must be showing and
 * the WebView invisible; after it, the dialog is gone and the WebView is visible. shows walks the
 * view tree for the visible title text.
 */
package com.obnovan.danmeng.home;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.AboutUsActivity;
import com.obnovan.danmeng.activity.AdvertisementActivity;
import com.obnovan.danmeng.activity.XApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the in-app web page, here opened from a row of the about screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void aRowOpensItsUrlUnderItsTitleWithALoadingDialogUntilThePageHasLoaded() {
        TestSupport.login("13800000006");
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.layout_secret).performClick();
        Intent open = HomeScreens.started(about, AdvertisementActivity.class);
        AdvertisementActivity page = Robolectric.buildActivity(AdvertisementActivity.class, open).setup().get();

        WebView web = (WebView) page.findViewById(R.id.advertisement_webview);
        String url = open.getStringExtra("content_url");
        // The url must carry the logged-in user's id and access token as query parameters; the
        // trailing & requires more parameters to follow.
        assertTrue(url, url.contains("/app/h5Request/privacyTerm?userId=" + TestSupport.server().userIdByPhone("13800000006")
                + "&accessToken=" + XApplication.currentUser.getAccessToken() + "&"));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The title shown is the privacy_policy string, found anywhere in the decor view.
        assertTrue(shows(page.getWindow().getDecorView(), page.getString(R.string.privacy_policy)));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(page.getString(R.string.being_goto_webpage),
                ((TextView) loading.findViewById(R.id.id_tv_loadingmsg)).getText().toString());
        assertEquals(View.INVISIBLE, web.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calling the client's onPageFinished by hand marks the load as complete.
        client.onPageFinished(web, url);
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, web.getVisibility());
        // a link stays in the page's own view
        String link = "http://api.liveapp.example/appService/app/h5Request/serviceTerm";
        // A true return together with the shadow's last loaded url shows that the client loads the
        // link into this same WebView rather than handing it off.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());

        // Only a key-down Back event is sent, and the screen must already be finishing on it.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    private static boolean shows(View view, String text) {
        // A depth-first search that counts a TextView only if it isShown and its text matches
        // exactly, so hidden copies do not count. A tree with no match returns false.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
