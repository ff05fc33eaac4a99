/*
 * Opens a live from the recommended list, taps its share button and then the iv_share_weixin entry
 * of the popup sheet. The share is checked through the single "ShareAction" log line, whose
 * message is split into title, text, link and picture. The link's suffix is Base64 of the live's
 * HLS address. After Back, the test reads SharePopupWindow's static sInstance by reflection to
 * check that it is cleared, and confirms that a second player's sheet is built on that new
 * activity.
 */
package com.obnovan.danmeng.watch;

import android.widget.PopupWindow;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.ShowAllLiveActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.view.SharePopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: sharing a live from the player's share sheet through the Umeng share stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static final String LINK = "http://share.example/service/user/downloadapp?liveid=";

    @Test
    public void theShareSheetSendsTheLivesLinkAndTitleToThePickedPlatform() throws Exception {
        WatchSteps.startApp(WatchSteps.VIEWER_PHONE);
        ShowAllLiveActivity list = WatchSteps.openList();
        LiveHallListVo live = WatchSteps.row(list, 0);
        VideoPlayerActivity player = WatchSteps.tapRow(list, 0).get();

        player.findViewById(R.id.shareButton).performClick();
        // This is the popup most recently shown anywhere in the application, which is the share
        // sheet just opened.
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        sheet.getContentView().findViewById(R.id.iv_share_weixin).performClick();
        assertFalse(sheet.isShowing());

        List<ShadowLog.LogItem> shares = ShadowLog.getLogsForTag("ShareAction");
        assertEquals(1, shares.size());
        // "share to <platform> from <screen>: <title> / <text> / <link> / <picture>"
        String[] share = shares.get(0).msg.split(": ", 2)[1].split(" / ");
        assertTrue(shares.get(0).msg.startsWith("share to WEIXIN from VideoPlayerActivity"));
        assertEquals("你想知道的，都在示例直播！", share[0]);
        assertEquals(live.getNickName() + "正在示例直播\"" + live.getVideoCnname() + "\", 快来看看吧", share[1]);
        // the link carries the live's HLS address
        assertTrue(share[2].startsWith(LINK));
        // Everything after the fixed prefix is Base64 of UTF-8 text, and decoding it must give
        // back exactly the row's HLS playback address.
        String hls = new String(Base64.getDecoder().decode(share[2].substring(LINK.length())), StandardCharsets.UTF_8);
        assertEquals(live.getHLSPlaybackURLs(), hls);
        TestSupport.idle(100);

        // a later screen's sheet is its own, not the closed player's
        player.onBackPressed();
        // the closed sheet is let go, so nothing static keeps the player alive
        Field kept = SharePopupWindow.class.getDeclaredField("sInstance");
        kept.setAccessible(true);
        assertNull(kept.get(null));
        VideoPlayerActivity next = WatchSteps.tapRow(list, 0).get();
        next.findViewById(R.id.shareButton).performClick();
        PopupWindow nextSheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(nextSheet.isShowing());
        // The sheet's content view must have the new player as its context, which shows the sheet
        // was built for this screen and not reused.
        assertSame(next, nextSheet.getContentView().getContext());
    }
}
