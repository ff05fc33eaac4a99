/*
 * Exercises the live room's chat between the viewer's player and extra room clients that act as
 * the anchor and other viewers. It covers comments both ways, enter notices and the viewer count,
 * resending after a lost connection, failed first queries, a message that crashes voice handling,
 * and cleanup when the screen is left. join registers every client in the clients list, so the
 * @After method closes them all even when an assertion fails. type drives the send bar the way a
 * user would.
 */
package com.obnovan.danmeng.watch;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.ShowAllLiveActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.util.EncodedStrings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imlib.ChatService;
import io.rong.imlib.RongIMClient;

import static com.obnovan.danmeng.watch.WatchSteps.ANCHOR_ID;
import static com.obnovan.danmeng.watch.WatchSteps.ANCHOR_NAME;
import static com.obnovan.danmeng.watch.WatchSteps.REGULAR_ID;
import static com.obnovan.danmeng.watch.WatchSteps.REGULAR_PHONE;
import static com.obnovan.danmeng.watch.WatchSteps.ROOM;
import static com.obnovan.danmeng.watch.WatchSteps.VIEWER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: the live's chat room between the viewer's player and other clients of the room. */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {

    /**
     * Every client made through join goes in here, so cleanup covers them all.
     */
    private final List<WatchSteps.RoomClient> clients = new ArrayList<WatchSteps.RoomClient>();

    @After
    public void closeClients() {
        for (WatchSteps.RoomClient client : clients) {
            client.close();
        }
    }

    private WatchSteps.RoomClient join(String userId, String name) {
        WatchSteps.RoomClient client = new WatchSteps.RoomClient(userId, name);
        clients.add(client);
        return client;
    }

    private static void type(VideoPlayerActivity player, String text) {
        // The talk button opens the send bar; the text is then set and sent.
        player.findViewById(R.id.talkButton).performClick();
        ((EditText) player.findViewById(R.id.editTextMsg)).setText(text);
        player.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void commentsAndTheEnterNoticePassBetweenTheViewerAndTheAnchor() {
        final WatchSteps.RoomClient anchor = join(ANCHOR_ID, ANCHOR_NAME);
        final VideoPlayerActivity player = WatchSteps.watchAnchorsLive(REGULAR_PHONE).get();
        WatchSteps.waitUntilInRoom(player);
        TestSupport.waitFor("the viewer's enter notice", () -> anchor.count(EncodedStrings.enterRoom) == 1);
        // The first message the anchor receives is the enter notice, with the viewer's id and
        // nickname.
        assertEquals(REGULAR_ID, anchor.received.get(0).getString("userid"));
        assertEquals("小王", anchor.received.get(0).getString("name"));

        // the server's viewers of the live: 小王 and 路人甲
        final TextView people = (TextView) player.findViewById(R.id.textview_online_people);
        assertEquals("2" + player.getString(R.string.people), people.getText().toString());

        type(player, "晚上好 everyone");
        // After sending, the bar stays open and the field is cleared, ready for the next comment.
        assertEquals(View.VISIBLE, player.findViewById(R.id.play_layer_sendmsg).getVisibility());
        assertEquals("", ((EditText) player.findViewById(R.id.editTextMsg)).getText().toString());
        TestSupport.waitFor("the comment at the anchor", () -> anchor.count("晚上好 everyone") == 1);
        TestSupport.waitFor("the comment on the viewer's screen",
                () -> TestSupport.comments(player).contains("小王 晚上好 everyone"));

        anchor.say("欢迎小王");
        TestSupport.waitFor("the anchor's comment on the viewer's screen",
                () -> TestSupport.comments(player).contains(ANCHOR_NAME + " 欢迎小王"));

        // another viewer comes in: the notice shows and the viewers are counted again after 5 s
        WatchSteps.RoomClient other = join("10003", "Lily");
        // The server is told of the new viewer, so the next query of viewers returns three.
        TestSupport.server().enterLive("10003", ROOM);
        other.send(EncodedStrings.enterRoom, "0", "0");
        TestSupport.waitFor("the enter notice", () -> TestSupport.comments(player)
                .contains("Lily " + player.getString(R.string.enter_rooom)));
        // The viewers are counted again after 5 s, so idling 5.5 s passes the recount.
        TestSupport.idle(5500);
        TestSupport.waitFor("the new count", () -> ("3" + player.getString(R.string.people)).equals(people.getText().toString()));
        // a later count of the same viewers counts each once
        other.send(EncodedStrings.enterRoom, "0", "0");
        // Idling 6.5 s passes at least one more recount, and the repeated notice must not raise
        // the count to four.
        TestSupport.idle(6500);
        assertEquals("3" + player.getString(R.string.people), people.getText().toString());
    }

    @Test
    public void theSendBarSendsNothingEmptyAndEachOfTwoQuickCommentsOnce() {
        final WatchSteps.RoomClient anchor = join(ANCHOR_ID, ANCHOR_NAME);
        final VideoPlayerActivity player = WatchSteps.watchAnchorsLive().get();
        WatchSteps.waitUntilInRoom(player);
        TestSupport.waitFor("the enter notice", () -> anchor.received.size() == 1);

        type(player, "");
        TestSupport.idle(500);
        // Only the enter notice has reached the anchor: the empty text sent nothing.
        assertEquals(1, anchor.received.size());

        type(player, "one");
        type(player, "two");
        TestSupport.waitFor("both comments at the anchor", () -> anchor.count("one") == 1 && anchor.count("two") == 1);
        TestSupport.waitFor("both comments on the screen", () -> TestSupport.comments(player).contains("大熊 two"));
        // The extra idle lets a late duplicate show before the lines are counted.
        TestSupport.idle(500);
        List<String> shown = TestSupport.comments(player);
        assertEquals(1, Collections.frequency(shown, "大熊 one"));
        assertEquals(1, Collections.frequency(shown, "大熊 two"));
    }

    @Test
    public void aCommentSentWhileTheChatConnectionIsDownArrivesOnceItIsBack() {
        final WatchSteps.RoomClient anchor = join(ANCHOR_ID, ANCHOR_NAME);
        final VideoPlayerActivity player = WatchSteps.watchAnchorsLive().get();
        WatchSteps.waitUntilInRoom(player);
        TestSupport.waitFor("the enter notice", () -> anchor.received.size() == 1);

        // the phone loses the chat service: the client leaves its rooms
        RongIMClient.getInstance().disconnect();
        type(player, "still here");
        TestSupport.waitFor("the comment at the anchor", () -> anchor.count("still here") == 1);
        TestSupport.waitFor("the comment on the viewer's screen", () -> TestSupport.comments(player).contains("大熊 still here"));
        // After the resend the viewer is a member of the room's chat again.
        assertTrue(ChatService.getChatRoomMembers(ROOM).contains(VIEWER_ID));
    }

    @Test
    public void commentsShowWhenTheFirstViewersQueryFailed() throws Exception {
        WatchSteps.startApp(WatchSteps.VIEWER_PHONE);
        ShowAllLiveActivity list = WatchSteps.openList();
        // the network is gone while the room opens: the chat joins, the query of its viewers fails
        int deadPort;
        // Binding port 0 gets a free port and closing it right away leaves that port without a
        // listener, so requests through it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Pointing the HTTP proxy port there makes the app's HTTP requests fail from now on.
        System.setProperty("http.proxyPort", String.valueOf(deadPort));
        final VideoPlayerActivity player;
        try {
            player = WatchSteps.tapRow(list, 0).get();
            TestSupport.waitFor("the viewer in the room", () -> ChatService.getChatRoomMembers(ROOM).contains(VIEWER_ID));
            // Real sleep gives background requests time to fail; idle then runs whatever they
            // posted to the main thread.
            Thread.sleep(500);
            TestSupport.idle(500);
        } finally {
            // The server becomes the proxy again even if opening the room failed, so later
            // requests and tests reach it.
            TestSupport.server().useAsProxy();
        }
        join(ANCHOR_ID, ANCHOR_NAME).say("欢迎");
        TestSupport.waitFor("the anchor's comment", () -> TestSupport.comments(player).contains(ANCHOR_NAME + " 欢迎"));
        // the gift list failed to come too: the gift button opens an empty popup
        player.findViewById(R.id.giftButton).performClick();
        // The popup opens even though the gift list never came.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void aNameThatAlsoOccursInTheMessageKeepsTheMessageWhole() {
        final VideoPlayerActivity player = WatchSteps.watchAnchorsLive().get();
        WatchSteps.waitUntilInRoom(player);
        // a viewer whose nickname is also the text of the message's "msg" key
        WatchSteps.RoomClient other = join("10007", "msg");
        // The expected line is the name followed by the whole message; "msg" in the text must not
        // be cut or replaced.
        other.say("hello msg");
        TestSupport.waitFor("the comment", () -> TestSupport.comments(player).contains("msg hello msg"));
    }

    @Test
    public void aManVoiceMessageDoesNotBreakTheRoom() throws Exception {
        // what goes wrong on the room's threads reaches the process's uncaught-exception handler
        final List<Throwable> voiceFailures = new CopyOnWriteArrayList<Throwable>();
        final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Records a throwable only when a frame in its stack is showManVoice, and still passes it
        // on to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            for (StackTraceElement at : e.getStackTrace()) {
                if (at.getMethodName().equals("showManVoice")) {
                    voiceFailures.add(e);
                }
            }
            if (appHandler != null) {
                appHandler.uncaughtException(thread, e);
            }
        });
        try {
            final VideoPlayerActivity player = WatchSteps.watchAnchorsLive().get();
            WatchSteps.waitUntilInRoom(player);
            WatchSteps.RoomClient other = join("10003", "Lily");
            other.send(EncodedStrings.manVoice, "0", "0");
            // A comment sent after the voice message shows that the room still handles messages.
            other.say("after the voice");
            TestSupport.waitFor("the next comment", () -> TestSupport.comments(player).contains("Lily after the voice"));
            // The short sleep gives a failure on another thread time to reach the handler before
            // the check.
            Thread.sleep(200);
        } finally {
            // The handler is restored even on failure, so later tests get the previous one.
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
        }
        assertTrue(voiceFailures.isEmpty());
    }

    @Test
    public void leavingTheRoomQuitsTheChatAndEndsItsTimers() {
        Set<Thread> before = timerThreads();
        ActivityController<VideoPlayerActivity> controller = WatchSteps.watchAnchorsLive();
        VideoPlayerActivity player = controller.get();
        WatchSteps.waitUntilInRoom(player);
        final Set<Thread> screens = timerThreads();
        // Removing the threads that were already alive leaves only the timers that the room screen
        // started.
        screens.removeAll(before);
        assertFalse(screens.isEmpty());

        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Finishing alone does not destroy the activity under Robolectric, so the controller
        // drives the lifecycle to destroy.
        controller.pause().stop().destroy();
        TestSupport.waitFor("the room left", () -> !ChatService.getChatRoomMembers(ROOM).contains(VIEWER_ID));
        TestSupport.waitFor("the screen's timers ended", () -> {
            for (Thread timer : screens) {
                if (timer.isAlive()) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number by default, so the prefix picks out
     * the live timer threads.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                timers.add(thread);
            }
        }
        return timers;
    }
}
