/*
 * Drives the player through a live and a replay. The live test connects a second chat client as
 * the anchor and checks several things: the entry count, room membership, the elapsed-time clock
 * measured from the live's start, and the anchor's end message, which finishes the player and
 * opens WatchOverActivity with the audience count. The broken-stream test points the HTTP proxy at
 * a closed port and then restores it, checking that playback stays stopped for a while and then
 * resumes. The replay test drags the seek bar near the end, idles past the end and accepts the
 * leave dialog.
 */
package com.obnovan.danmeng.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.ShowAllLiveActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.activity.WatchOverActivity;
import com.obnovan.danmeng.util.EncodedStrings;
import com.pili.pldroid.player.widget.PLVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.time.Duration;

import io.rong.imlib.ChatService;

import static com.obnovan.danmeng.watch.WatchSteps.ANCHOR_ID;
import static com.obnovan.danmeng.watch.WatchSteps.ANCHOR_NAME;
import static com.obnovan.danmeng.watch.WatchSteps.ROOM;
import static com.obnovan.danmeng.watch.WatchSteps.VIEWER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: watching a live or a replay through the player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchLiveTest {

    private WatchSteps.RoomClient anchor;

    @After
    public void closeClients() {
        if (anchor != null) {
            anchor.close();
        }
    }

    @Test
    public void aLiveIsReportedCountedAndItsEndOpensWatchOver() {
        // The count is captured first so the check is relative, which still works if earlier tests
        // already entered this room.
        final int entersBefore = TestSupport.server().enters(ROOM);
        anchor = new WatchSteps.RoomClient(ANCHOR_ID, ANCHOR_NAME);
        WatchSteps.startApp(WatchSteps.VIEWER_PHONE);
        ShowAllLiveActivity list = WatchSteps.openList();
        final long began = WatchSteps.row(list, 0).getLiveBeginTime();
        // Taken just before the tap, so every elapsed value the player can show is above opened
        // minus began.
        final long opened = System.currentTimeMillis();
        final VideoPlayerActivity player = WatchSteps.tapRow(list, 0).get();
        final PLVideoView video = (PLVideoView) player.findViewById(R.id.video_view);
        TestSupport.waitFor("the live playing", video::isPlaying);
        TestSupport.waitFor("the entry reported", () -> TestSupport.server().enters(ROOM) == entersBefore + 1);
        WatchSteps.waitUntilInRoom(player);

        // the elapsed time counts on from the live's start (about 40 minutes before)
        final TextView time = (TextView) player.findViewById(R.id.play_time);
        TestSupport.waitFor("the elapsed time", () -> !time.getText().toString().equals("00:00:00"));
        String[] hms = time.getText().toString().split(":");
        // Turns hh:mm:ss into seconds; for example "00:40:05" gives 0 + 2400 + 5 = 2405.
        long shown = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
        // The lower bound is the time from the live's start to the tap, and the upper bound is the
        // time from the start to now plus 2 seconds of slack for rounding and ticks.
        assertTrue(shown > (opened - began) / 1000 && shown <= (System.currentTimeMillis() - began) / 1000 + 2);

        // the anchor ends: her app tells the room, her stream goes; the viewer's player reaches the end
        anchor.send(EncodedStrings.liveEnd, "0", "0");
        TestSupport.idle(1000);
        assertTrue(TestSupport.server().endLive(ANCHOR_ID));
        TestSupport.waitFor("the end of the live", player::isFinishing);
        Intent over = shadowOf(player).getNextStartedActivity();
        assertEquals(WatchOverActivity.class.getName(), over.getComponent().getClassName());
        assertEquals(ANCHOR_ID, over.getStringExtra("userId"));
        String people = ((TextView) player.findViewById(R.id.textview_online_people)).getText().toString();
        // The online-people label is the count followed by the R.string.people unit, so the extra
        // plus that unit must rebuild it exactly; the -1 default would not match.
        assertEquals(people, over.getIntExtra("totalPeople", -1) + player.getString(R.string.people));
        TestSupport.waitFor("the room left", () -> !ChatService.getChatRoomMembers(ROOM).contains(VIEWER_ID));

        WatchOverActivity watchOver = Robolectric.buildActivity(WatchOverActivity.class, over).setup().get();
        // The finished screen shows the bare number, without the unit.
        assertEquals(String.valueOf(over.getIntExtra("totalPeople", -1)),
                ((TextView) watchOver.findViewById(R.id.watch_over_people)).getText().toString());
        watchOver.findViewById(R.id.watch_over_home).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(watchOver).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBrokenStreamIsOpenedAgainAfterAPause() throws Exception {
        final VideoPlayerActivity player = WatchSteps.watchAnchorsLive().get();
        final PLVideoView video = (PLVideoView) player.findViewById(R.id.video_view);
        TestSupport.waitFor("the live playing", video::isPlaying);

        // the network goes: the stream's host no longer answers
        int deadPort;
        // Port 0 lets the system pick a free port, and closing the socket leaves nothing listening
        // there, so proxied HTTP requests to that port fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(deadPort));
        TestSupport.waitFor("the stream broken", () -> !video.isPlaying());
        TestSupport.server().useAsProxy();
        // Two seconds after the proxy works again, playback must still be stopped, which shows the
        // reopen waits for a pause and does not happen at once.
        TestSupport.idle(2000);
        assertFalse(video.isPlaying());
        TestSupport.waitFor("the stream opened again", video::isPlaying);
        assertFalse(player.isFinishing());
    }

    @Test
    public void aReplayPlaysWithItsControlsAndAsksToLeaveAtItsEnd() {
        WatchSteps.startApp(WatchSteps.VIEWER_PHONE);
        ShowAllLiveActivity list = WatchSteps.openList();
        int replay = 0;
        // Rows are scanned in order until the first whose getLiveOrRecording is "1", which marks a
        // replay.
        while (!"1".equals(WatchSteps.row(list, replay).getLiveOrRecording())) {
            replay++;
        }
        ActivityController<VideoPlayerActivity> controller = WatchSteps.tapRow(list, replay);
        final VideoPlayerActivity player = controller.get();
        final PLVideoView video = (PLVideoView) player.findViewById(R.id.video_view);
        TestSupport.waitFor("the replay playing", video::isPlaying);
        assertEquals(View.VISIBLE, player.findViewById(R.id.mediacontorller).getVisibility());
        assertTrue(video.getDuration() > 0);

        // the user drags the seek bar near the end, and the rest plays
        SeekBar seek = findSeekBar((ViewGroup) player.findViewById(R.id.mediacontorller));
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        // The seek goes to 99% of the bar; with a max of 1000 that is 990.
        seek.setProgress(seek.getMax() * 99 / 100);
        drag.onStopTrackingTouch(seek);
        assertTrue(video.getCurrentPosition() >= video.getDuration() * 99 / 100);
        // Idles for the remaining 1% of the duration plus one second; for a 60000 ms replay that
        // is 600 + 1000 = 1600 ms, enough to reach the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(video.getDuration() / 100 + 1000));
        TestSupport.waitFor("the leave question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.is_leave), shadowOf(leave).getMessage().toString());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    /**
     * Depth-first search for the first SeekBar in the view tree; a nested group that holds one is
     * searched again to return it, and null means none was found.
     */
    private static SeekBar findSeekBar(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SeekBar) {
                return (SeekBar) child;
            }
            if (child instanceof ViewGroup && findSeekBar((ViewGroup) child) != null) {
                return findSeekBar((ViewGroup) child);
            }
        }
        return null;
    }
}
