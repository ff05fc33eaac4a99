/*
 * Robolectric tests of ending a live. Closing the broadcast screen must finish it, send exactly
 * one end request and one end notice to the room, release the wake lock, and start the summary
 * screen. The summary's intent is then built into a LiveOverActivity and checked for its counts,
 * shares, replay deletion and the way home. Where the room's side effects matter, a viewer joins
 * and always leaves in a finally block.
 */
package com.obnovan.danmeng.golive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.CameraStreamingActivity;
import com.obnovan.danmeng.activity.LiveOverActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.util.EncodedStrings;

import io.rong.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J29: ending the live and its summary. */
@RunWith(RobolectricTestRunner.class)
public class EndLiveTest {

    @Test
    public void closingEndsTheLiveOnceAndShowsViewersCoinsAndDuration() throws Exception {
        // A live with one viewer and a gift of "10" is closed; the summary must show 1 watcher, 10
        // and a duration, and going home must ask Main for tab 1.
        Intent intent = GoLive.goLive(GoLive.ANCHOR_PHONE, "火锅直播");
        String videoId = intent.getStringExtra("videoid");
        final Viewer viewer = new Viewer(TestSupport.server().userIdByPhone("13800000006"), "小王");
        TestSupport.server().enterLive(viewer.userId, videoId);
        ActivityController<CameraStreamingActivity> controller = GoLive.broadcast(intent);
        final CameraStreamingActivity live = controller.get();
        try {
            viewer.join(videoId);
            viewer.say(videoId, EncodedStrings.gift, "2", "10");
            TestSupport.waitFor("the gift", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "10".equals(((TextView) live.findViewById(R.id.zuanshi_num)).getText().toString());
                }
            });

            // Close starts the summary while the broadcast is still alive, so the intent is
            // captured first and the controller is only then driven through pause, stop and
            // destroy.
            live.findViewById(R.id.play_btn_close).performClick();
            Intent over = GoLive.waitForStart(LiveOverActivity.class);
            assertTrue(live.isFinishing());
            // Destroy runs after finish; the counts that follow must still be one each, so no
            // lifecycle step sends the end again.
            controller.pause().stop().destroy();
            TestSupport.waitFor("the end notice", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return viewer.roomMessages.contains(EncodedStrings.liveEnd);
                }
            });
            // A further 500 ms lets any late duplicate notice arrive before the count.
            TestSupport.idle(500);
            assertEquals(1, Collections.frequency(viewer.roomMessages, EncodedStrings.liveEnd));
            assertEquals(1, TestSupport.server().endLiveRequests(videoId));
            // The most recently created wake lock must no longer be held once the broadcast is
            // destroyed.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

            LiveOverActivity summary = Robolectric.buildActivity(LiveOverActivity.class, over).setup().get();
            assertEquals("1", ((TextView) summary.findViewById(R.id.tvWatchNum)).getText().toString());
            assertEquals("10", ((TextView) summary.findViewById(R.id.tvShowBinNum)).getText().toString());
            String time = ((TextView) summary.findViewById(R.id.tvLiveTime)).getText().toString();
            // The duration is the time_size prefix plus hh:mm:ss with hours fixed at 00, since a
            // test live lasts well under an hour.
            assertTrue(time, time.matches(summary.getString(R.string.time_size) + "00:\\d\\d:\\d\\d"));

            summary.findViewById(R.id.btnBackHome).performClick();
            // 0 is only the default when the extra is absent; the app must pass 1.
            assertEquals(1, GoLive.waitForStart(MainActivity.class).getIntExtra("to_tab", 0));
            assertTrue(summary.isFinishing());
        } finally {
            viewer.leave();
        }
    }

    @Test
    public void theSummarySharesTheReplayAndDeletesIt() {
        // Starting from an ended live's summary, shares go to two targets, an unrelated request
        // error must not close the summary, and confirming delete shows a toast and returns home.
        final LiveOverActivity summary = Robolectric.buildActivity(LiveOverActivity.class, endedLive()).setup().get();
        summary.findViewById(R.id.btn_weixin).performClick();
        summary.findViewById(R.id.btn_pyq).performClick();
        TestSupport.idle(100);
        List<String> shares = new ArrayList<String>();
        // Each share is logged under the ShareAction tag, so the two lines appear in click order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShareAction")) {
            shares.add(item.msg);
        }
        assertEquals(2, shares.size());
        assertTrue(shares.get(0), shares.get(0).startsWith("share to WEIXIN from LiveOverActivity: "));
        assertTrue(shares.get(1), shares.get(1).startsWith("share to WEIXIN_CIRCLE from LiveOverActivity: "));
        // The circle share's text is built from the nickname and title between " / " separators.
        assertTrue(shares.get(1), shares.get(1).contains(" / 大熊正在星果直播\"火锅直播\", 快来看看吧 / "));

        // another request's failure is not the summary's business
        final Errors errors = new Errors();
        EventBus.getDefault().register(errors);
        // A balance request for an unknown id makes the app post an error on the event bus; the
        // summary sees that error too and must stay open.
        UserManager.getInstance().fetchBalanceById("99999");
        TestSupport.waitFor("the other request's error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return errors.seen > 0;
            }
        });
        // The counter is unregistered before delete so it does not outlive this check.
        EventBus.getDefault().unregister(errors);
        assertFalse(summary.isFinishing());

        summary.findViewById(R.id.live_over_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("home", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return summary.isFinishing();
            }
        });
        assertEquals(summary.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, GoLive.waitForStart(MainActivity.class).getIntExtra("to_tab", 0));
    }

    @Test
    public void aFailedEndStillClosesTheBroadcast() throws Exception {
        CameraStreamingActivity live = GoLive.broadcast(GoLive.goLive(GoLive.ANCHOR_PHONE, "火锅直播")).get();
        networkDown();
        live.findViewById(R.id.play_btn_close).performClick();
        Intent over = GoLive.waitForStart(LiveOverActivity.class);
        assertTrue(live.isFinishing());
        // The extra is an empty string, not absent, when the end request cannot reach the server.
        assertEquals("", over.getStringExtra("shareUrl"));
    }

    /** Counts the API errors the app posts. */
    public static class Errors {
        /**
         * Volatile so the polling callable reads the latest count written by the event handler.
         */
        volatile int seen;

        /**
         * The event bus finds this handler by its onEventMainThread name and its parameter type,
         * so renaming either stops delivery.
         */
        public void onEventMainThread(ApiResponses.BasicApiError error) {
            seen++;
        }
    }

    /** Goes live, closes the broadcast and returns the intent of the summary the app opens. */
    private static Intent endedLive() {
        CameraStreamingActivity live = GoLive.broadcast(GoLive.goLive(GoLive.ANCHOR_PHONE, "火锅直播")).get();
        live.findViewById(R.id.play_btn_close).performClick();
        return GoLive.waitForStart(LiveOverActivity.class);
    }

    /** The network drops: the app's requests go to a port where nothing listens. */
    private static void networkDown() throws Exception {
        // Port 0 asks for any free port on loopback; closing the socket at once leaves that port
        // with nothing listening.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        // The http.proxyPort system property is pointed at that port with no listener.
        System.setProperty("http.proxyPort", String.valueOf(port));
    }
}
