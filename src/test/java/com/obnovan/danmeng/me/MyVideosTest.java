/*
 * Checks the own replays screen as the me tab opens it, for a seeded account with two replays. It
 * waits for both rows, shares one through the share sheet and reads the share from the log. The
 * expected link is built from the HLS address the server lists. It then deletes the other replay
 * through a confirm dialog and checks both the list and the server's count.
 */
package com.obnovan.danmeng.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.VideoActivity;
import com.obnovan.danmeng.activity.XApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33: the own replays (VideoActivity), as the me tab opens it: share one, delete one. */
@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {

    /**
     * Lays the list out, then looks for a row by its title; unlike a lookup that returns null, it
     * fails the test when no row matches.
     */
    private static View row(ListView list, String title) {
        MeHelpers.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.me_video_tv_title);
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + title);
    }

    @Test
    public void listsTheReplaysSharesOneAndDeletesOne() throws Exception {
        // 大熊 has two replays: 周末火锅 (42 entries, 1.5 h) and the newer 深夜食堂
        MainActivity main = MeHelpers.openMeTab("13800000004").get();
        final VideoActivity videos = MeHelpers.follow(main, R.id.click_video, VideoActivity.class);
        final ListView list = (ListView) videos.findViewById(R.id.video_list);
        TestSupport.waitFor("the replays", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the first load has been set, so it is checked before
                // the count.
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        View hotpot = row(list, "周末火锅");
        assertEquals("42", ((TextView) hotpot.findViewById(R.id.me_live_tv_watch)).getText().toString());
        // The empty view stays hidden while the list has rows.
        assertEquals(View.GONE, videos.findViewById(R.id.video_empty).getVisibility());

        // share: the share sheet, then WeChat
        hotpot.findViewById(R.id.ivShare).performClick();
        // The share sheet is the latest popup window that the application's shadow recorded.
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        // Cleared so that only log entries from this share are counted.
        ShadowLog.clear();
        sheet.getContentView().findViewById(R.id.iv_share_weixin).performClick();
        // The share link carries the replay's HLS address Base64-encoded without line breaks, read
        // from the server so the test holds no fixed address.
        String liveId = Base64.encodeToString(hlsOf("周末火锅").getBytes(), Base64.NO_WRAP);
        List<ShadowLog.LogItem> shares = ShadowLog.getLogsForTag("ShareAction");
        assertEquals(1, shares.size());
        String shared = shares.get(0).msg;
        // The log line's prefix names the share target and the screen it was sent from.
        assertTrue(shared, shared.startsWith("share to WEIXIN from VideoActivity: "));
        assertTrue(shared, shared.contains("大熊正在星橙直播\"周末火锅\", 快来看看吧"));
        assertTrue(shared, shared.contains("http://clientsharing.showapp.example/showService/user/downloadapp?liveid=" + liveId));

        // delete the other one
        row(list, "深夜食堂").findViewById(R.id.ivDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(videos.getString(R.string.me_video_del), shadowOf(dialog).getMessage().toString());
        // Confirming deletes the replay; the wait then needs the adapter to drop to one row.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the row to go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals(videos.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        // The server's replay count must drop from two to one, so the delete reached the server
        // and not only the list.
        assertEquals(1, MeHelpers.me().getInt("liveHistoryCount"));
        row(list, "周末火锅");
    }

    /** The replay's HLS address as the server lists it. */
    private static String hlsOf(String title) throws Exception {
        // The path repeats the own id around the token, as in me(), followed by two fixed
        // segments.
        String me = XApplication.currentUser.getUserId();
        byte[] body = MeHelpers.get("http://api.liveshow.example/appService/live/livehistory/" + me + "/"
                + XApplication.currentUser.getAccessToken() + "/" + me + "/0/8");
        JSONArray items = new JSONObject(new String(body, "UTF-8")).getJSONArray("object");
        for (int i = 0; i < items.length(); i++) {
            // Matches on videoCnname, and the first item with that title wins.
            if (title.equals(items.getJSONObject(i).getString("videoCnname"))) {
                return items.getJSONObject(i).getString("HLSPlaybackURLs");
            }
        }
        throw new AssertionError("no replay " + title);
    }
}
