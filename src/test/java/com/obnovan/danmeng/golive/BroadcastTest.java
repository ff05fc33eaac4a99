/*
 * Robolectric tests of the anchor's broadcast screen, each reaching it through GoLive: the go-live
 * form yields the screen's intent, and broadcast() builds the activity and waits until it pushes
 * and has joined its room. A seeded second user, driven through Viewer, is entered into the live
 * on the test server before the screen opens, so the room already counts one viewer. That viewer
 * then sends room or private messages that the screen must render. Every test that creates a
 * Viewer calls leave() in a finally block, so the viewer is released even when an assertion fails.
 */
package com.obnovan.danmeng.golive;

import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belretix.fragment.MyConversationFragment;
import com.belretix.fragment.MyConversationListFragment;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.CameraStreamingActivity;
import com.obnovan.danmeng.util.EncodedStrings;

import io.rong.imkit.model.UIConversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27: the anchor's broadcast screen. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    @Test
    public void streamsAndShowsTheRoomsViewersCommentsGiftsAndHearts() throws Exception {
        // The live is started by the seeded anchor, and its video id is read from the broadcast
        // intent so the viewer can target the same room.
        Intent intent = GoLive.goLive(GoLive.ANCHOR_PHONE, "火锅直播");
        String videoId = intent.getStringExtra("videoid");
        Viewer viewer = new Viewer(TestSupport.server().userIdByPhone("13800000006"), "小王");
        // The viewer enters on the server before broadcast(), so the screen's first room load
        // already counts one person.
        TestSupport.server().enterLive(viewer.userId, videoId);
        final CameraStreamingActivity live = GoLive.broadcast(intent).get();
        try {
            assertEquals("大熊", ((TextView) live.findViewById(R.id.textViewNickName)).getText().toString());
            // The online count is the number followed by the people string, so one entered viewer
            // reads as "1" plus that suffix.
            assertEquals("1" + live.getString(R.string.people),
                    ((TextView) live.findViewById(R.id.textview_online_people)).getText().toString());
            assertEquals(1, ((RecyclerView) live.findViewById(R.id.ryc_online_people)).getAdapter().getItemCount());
            assertEquals(View.VISIBLE, live.findViewById(R.id.soundButton).getVisibility());
            // For the anchor, the sound button shows and the gift button stays hidden.
            assertEquals(View.GONE, live.findViewById(R.id.giftButton).getVisibility());

            // a heart floats up and is gone again: the layout's children are counted as they come
            final int[] hearts = new int[1];
            ((ViewGroup) live.findViewById(R.id.amaya_heart_layout)).setOnHierarchyChangeListener(
                    new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            // Only additions are counted, so a heart that is removed after
                            // floating up does not lower the count; exactly one added view matches
                            // the one like sent.
                            hearts[0]++;
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {
                        }
                    });
            // the comment list is told of each line (on a device nothing else lays it out again)
            final int[] told = new int[1];
            ((RecyclerView) live.findViewById(R.id.recycler_view)).getAdapter().registerAdapterDataObserver(
                    new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            // Either notification counts, because the wait only needs at least
                            // one, however the adapter announces the new line.
                            told[0]++;
                        }

                        @Override
                        public void onItemRangeInserted(int start, int count) {
                            told[0]++;
                        }
                    });
            // join comes before say so the viewer is in the room the messages go to.
            viewer.join(videoId);
            viewer.say(videoId, "主播好", "0", "0");
            // The two trailing arguments are passed through as given; with "10" here, the screen's
            // zuanshi_num text is expected to read "10" once the gift arrives.
            viewer.say(videoId, EncodedStrings.gift, "2", "10");
            viewer.say(videoId, EncodedStrings.like, "0", "0");
            TestSupport.waitFor("the comment, the gift and a heart", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // All four conditions must hold in the same poll; waitFor keeps calling until
                    // they do.
                    return TestSupport.comments(live).toString().contains("主播好") && told[0] > 0
                            && "10".equals(((TextView) live.findViewById(R.id.zuanshi_num)).getText().toString())
                            && hearts[0] == 1;
                }
            });
        } finally {
            viewer.leave();
        }
    }

    /**
     * The camera popup is opened twice: row 1 switches to the back camera, then row 0 turns on its
     * light, and the push must still be running afterwards.
     */
    @Test
    public void theCameraMenuSwitchesToTheBackCameraAndTurnsOnItsLight() {
        final CameraStreamingActivity live = GoLive.broadcast(GoLive.goLive(GoLive.ANCHOR_PHONE, "火锅直播")).get();
        live.findViewById(R.id.cameraButton).performClick();
        ListView menu = GoLive.popupList();
        assertEquals(2, menu.getAdapter().getCount());
        // Row 1 is the switch; a null view with matching position and id is enough for the list's
        // click listener.
        menu.performItemClick(null, 1, 1);
        // the screen logs the camera it is told of and whether that one has a light
        TestSupport.waitFor("the back camera", () -> logged(live, "current camera id:" + Camera.CameraInfo.CAMERA_FACING_BACK)
                && logged(live, "isSupportedTorch=true"));

        live.findViewById(R.id.cameraButton).performClick();
        GoLive.popupList().performItemClick(null, 0, 0);
        // The private torchOn field is read reflectively and polled until it is true.
        TestSupport.waitFor("the light", () -> ReflectionHelpers.<Boolean>getField(live, "torchOn"));
        assertTrue(GoLive.streaming(live));
    }

    @Test
    public void comingBackToTheBroadcastStreamsAgain() {
        // Pausing and stopping must stop the push; restarting and resuming the same controller
        // must start it again without a new intent.
        ActivityController<CameraStreamingActivity> controller = GoLive.broadcast(GoLive.goLive(GoLive.ANCHOR_PHONE, "火锅直播"));
        final CameraStreamingActivity live = controller.get();
        controller.pause().stop();
        // A short idle lets the stop take effect before the flag is read.
        TestSupport.idle(200);
        assertFalse(GoLive.streaming(live));
        controller.restart().resume();
        // The push restarts asynchronously, so the flag is polled rather than read once.
        TestSupport.waitFor("the push again", () -> GoLive.streaming(live));
    }

    @Test
    public void privateMessagesOpenOverTheBroadcastAndBackClosesThem() {
        // This covers the private-message stack: the list over the broadcast, a chat from the
        // list, a second chat from the viewer's card, then Back three times down to no fragment,
        // with the push still on and no end request sent.
        Intent intent = GoLive.goLive(GoLive.ANCHOR_PHONE, "火锅直播");
        Viewer viewer = new Viewer(TestSupport.server().userIdByPhone("13800000006"), "小王");
        TestSupport.server().enterLive(viewer.userId, intent.getStringExtra("videoid"));
        final CameraStreamingActivity live = GoLive.broadcast(intent).get();
        try {
            // The message is addressed to the anchor's user id, so the anchor's conversation list
            // gets a row for the viewer.
            viewer.sayPrivately(TestSupport.server().userIdByPhone(GoLive.ANCHOR_PHONE), "私信你好");
            TestSupport.idle(200);
            live.findViewById(R.id.privateMsgButton).performClick();
            TestSupport.idle(200);
            assertTrue(live.currentFragment instanceof MyConversationListFragment);
            ListView conversations = (ListView) live.findViewById(R.id.rc_list);
            int row = -1;
            // Every row is scanned and the last match is kept, so the list's order is not relied
            // on.
            for (int i = 0; i < conversations.getAdapter().getCount(); i++) {
                if (viewer.userId.equals(((UIConversation) conversations.getAdapter().getItem(i)).getConversationTargetId())) {
                    row = i;
                }
            }
            assertTrue("the viewer's conversation is listed", row >= 0);

            conversations.performItemClick(null, row, row);
            TestSupport.idle(200);
            // This chat is kept so the test can later check that Back returns to this same
            // instance.
            Fragment chat = live.currentFragment;
            assertTrue(chat instanceof MyConversationFragment);
            assertEquals(viewer.userId, chat.getArguments().getString("targetId"));

            // the viewer's card opens the chat again over this one; Back shows this one again
            RecyclerView online = (RecyclerView) live.findViewById(R.id.ryc_online_people);
            // Position 0 is the only online viewer; clicking it opens a popup card that must
            // contain the chat button.
            online.findViewHolderForAdapterPosition(0).itemView.performClick();
            TestSupport.waitFor("the viewer's card", () -> {
                PopupWindow card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return card != null && card.isShowing() && card.getContentView().findViewById(R.id.btn_chat) != null;
            });
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_chat).performClick();
            TestSupport.idle(200);
            assertTrue(live.currentFragment instanceof MyConversationFragment);
            // The comparison is by reference: the card opens a new chat on top rather than reusing
            // the one below.
            assertFalse(live.currentFragment == chat);
            live.onBackPressed();
            TestSupport.idle(200);
            assertTrue(live.currentFragment == chat);
            // The earlier chat must be visible again, not only set as current.
            assertTrue(chat.getView().isShown());

            live.onBackPressed();
            TestSupport.idle(200);
            assertTrue(live.currentFragment instanceof MyConversationListFragment);
            live.onBackPressed();
            TestSupport.idle(200);
            // After the last Back no fragment covers the broadcast, yet it is still live and the
            // server has counted zero end requests for this video.
            assertNull(live.currentFragment);
            assertTrue(GoLive.streaming(live));
            assertEquals(0, TestSupport.server().endLiveRequests(intent.getStringExtra("videoid")));
        } finally {
            viewer.leave();
        }
    }

    @Test
    public void privateMessagesOpenUnderATurkishLocale() {
        TestSupport.inTurkish(() -> privateMessagesOpenOverTheBroadcastAndBackClosesThem());
    }

    /**
     * Returns true only when a line under the activity's simple class name equals the message
     * exactly; a line with extra text does not match.
     */
    private static boolean logged(CameraStreamingActivity live, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(live.getClass().getSimpleName())) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
