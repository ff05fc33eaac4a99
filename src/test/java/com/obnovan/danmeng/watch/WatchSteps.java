/*
 * Holds the fixture identities and the steps shared by the watch tests. startApp and openMain log
 * in and wait for the chat connection, with startApp also waiting for the system parameters and
 * openMain for the hot list. tapHot and tapRow tap a row, take the started Intent and build
 * VideoPlayerActivity from it. waitUntilInRoom waits until the player and the chat service both
 * show the user in the room. RoomClient is a separate chat client in the same room that encodes
 * and decodes the room's JSON, URL-encoded and Base64 message format.
 */
package com.obnovan.danmeng.watch;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.ShowAllLiveActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.network.HomeModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imkit.RongIM;
import io.rong.imlib.ChatService;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The steps the watch tests share: the app's start, opening a live from a list, a second chat client in the room. */
final class WatchSteps {

    /** 大熊 (10004) watches: he follows nobody and has 60 diamonds. */
    static final String VIEWER_PHONE = "13800000004";
    /**
     * These ids and the room number must match the users and live that the test server is seeded
     * with.
     */
    static final String VIEWER_ID = "10004";
    /** 小王 (10006) is one of the viewers of 小美's live already, with 路人甲 (10007). */
    static final String REGULAR_PHONE = "13800000006";
    static final String REGULAR_ID = "10006";
    /** 小美 (10001) is on air in live 50004, the first row of the recommended list. */
    static final String ANCHOR_ID = "10001";
    static final String ANCHOR_NAME = "小美";
    static final String ROOM = "50004";

    private WatchSteps() {
    }

    /** What the app's start does for a logged-in user: login, the chat connection, the server's parameters. */
    static void startApp(String phone) {
        // The login comes first so the chat init connects as this user; the two waits are for a
        // CONNECTED status and a non-zero diamondToShowBin, since zero means the parameters have
        // not arrived yet.
        TestSupport.login(phone);
        XApplication.chatClient.init();
        HomeModel.getInstance().loadSystemParams();
        TestSupport.waitFor("the chat connection", () -> RongIM.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        TestSupport.waitFor("the system parameters", () -> XApplication.appConfig.diamondToShowBin != 0);
    }

    /** The main screen as the app opens it after a login; its start connects the chat and loads the hot lives. */
    static MainActivity openMain(String phone) {
        TestSupport.login(phone);
        // setup() runs create, start and resume, and that start is what connects the chat and
        // loads the hot list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        TestSupport.waitFor("the chat connection", () -> RongIM.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        final ListView hot = hotList(main);
        // A count above HOT_HEADERS and a non-null item at that position guarantee at least one
        // real live row after the headers.
        TestSupport.waitFor("the hot lives", () -> hot.getAdapter() != null && hot.getAdapter().getCount() > HOT_HEADERS
                && hot.getAdapter().getItem(HOT_HEADERS) != null);
        return main;
    }

    /** The hot list's rows come after its two header rows (the pull-to-refresh header and the banner). */
    static final int HOT_HEADERS = 2;

    static ListView hotList(MainActivity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.view_main_list)).getRefreshableView();
    }

    /** Taps a live of the hot list and builds the player the tap starts. */
    static ActivityController<VideoPlayerActivity> tapHot(MainActivity main, int live) {
        ListView hot = hotList(main);
        // Converts a live index to an adapter position; live 0 becomes position 2.
        int position = live + HOT_HEADERS;
        // performItemClick calls the list's item-click listener with a freshly built row view,
        // position and id, in the same way as a tap.
        hot.performItemClick(hot.getAdapter().getView(position, null, hot), position, hot.getAdapter().getItemId(position));
        // getNextStartedActivity takes the Intent off the queue, so later checks on the main
        // screen see only newer starts.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
        // Idling after setup lets the player's posted start-up work run before the caller uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** The recommended lives ("see all"), loaded. */
    static ShowAllLiveActivity openList() {
        final ShowAllLiveActivity list = Robolectric.buildActivity(ShowAllLiveActivity.class).setup().get();
        final GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.show_all_list)).getRefreshableView();
        TestSupport.waitFor("the recommended lives", () -> grid.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * The grid's adapter positions are used as given, with no header offset as there is for the
     * hot list.
     */
    static LiveHallListVo row(ShowAllLiveActivity list, int row) {
        GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.show_all_list)).getRefreshableView();
        return (LiveHallListVo) grid.getAdapter().getItem(row);
    }

    /** Taps the row's picture and builds the screen the tap starts, with the Intent the row made. */
    static ActivityController<VideoPlayerActivity> tapRow(ShowAllLiveActivity list, int row) {
        GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.show_all_list)).getRefreshableView();
        View rowView = grid.getAdapter().getView(row, null, grid);
        // The tap goes to the row's icon_head view, because that view's click listener is what
        // starts the player.
        rowView.findViewById(R.id.icon_head).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** The viewer's app started and in 小美's live. */
    static ActivityController<VideoPlayerActivity> watchAnchorsLive() {
        return watchAnchorsLive(VIEWER_PHONE);
    }

    static ActivityController<VideoPlayerActivity> watchAnchorsLive(String phone) {
        startApp(phone);
        return tapRow(openList(), 0);
    }

    /** The room is joined once the online viewers are shown. */
    static void waitUntilInRoom(final VideoPlayerActivity player) {
        final TextView people = (TextView) player.findViewById(R.id.textview_online_people);
        final String unit = player.getString(R.string.people);
        final String me = XApplication.currentUser.getUserId();
        // Both conditions are needed: the unit suffix shows the online count has been drawn, and
        // membership shows the chat service has the user in the room.
        TestSupport.waitFor("the room joined", () -> people.getText().toString().endsWith(unit)
                && ChatService.getChatRoomMembers(ROOM).contains(me));
    }

    /**
     * Another user's chat client in the live's room (the anchor's app or another viewer's), speaking the
     * room's message format: JSON {userid, icon, name, msg, gift, bi}, URL-encoded, then Base64.
     */
    static final class RoomClient {
        final String userId;
        final String name;
        /**
         * This client is separate from the app's own chat client, so the room sees a second user.
         */
        final RongIMClient client = new RongIMClient();
        /** What it received, decoded: userid, name, msg (decoded), gift, bi. */
        final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

        RoomClient(String userId, String name) {
            this.userId = userId;
            this.name = name;
            client.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
                @Override
                public boolean onReceived(Message message, int left) {
                    // Only chat-room messages are decoded and stored; all messages are still
                    // reported as handled by returning true.
                    if (message.getConversationType() == Conversation.ConversationType.CHATROOM) {
                        received.add(decode(((TextMessage) message.getContent()).getContent()));
                    }
                    return true;
                }
            });
            // A one-element array gives the anonymous callback a flag it can set, because captured
            // locals must be effectively final.
            final boolean[] joined = new boolean[1];
            client.connect(ChatService.getToken(userId, name, null), null);
            client.joinChatRoom(ROOM, 0, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    joined[0] = true;
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                }
            });
            TestSupport.waitFor(name + " in the room", () -> joined[0]);
        }

        void say(String text) {
            send(text, "0", "0");
        }

        /** Sends a message of the room; control messages carry one of EncodedStrings' codes as text. */
        void send(String text, String gift, String bi) {
            // msg is URL-encoded on its own inside the JSON, then the whole JSON is URL-encoded
            // again and Base64-encoded; for example, text "a b" first becomes "a+b".
            try {
                String json = String.format("{\"userid\":\"%s\",\"icon\":\"%s\",\"name\":\"%s\",\"msg\":\"%s\",\"gift\":\"%s\",\"bi\":\"%s\"}",
                        userId, "", name, URLEncoder.encode(text, "utf8"), gift, bi);
                String content = Base64.getEncoder().encodeToString(URLEncoder.encode(json, "UTF-8").getBytes(StandardCharsets.UTF_8));
                client.sendMessage(Conversation.ConversationType.CHATROOM, ROOM, new TextMessage(content), null, null, null, null);
            } catch (Exception e) {
                // Checked encoding exceptions are turned into a test failure.
                throw new AssertionError(e);
            }
        }

        /** How many received messages carry this text (a comment, or a control code: compared, never shown). */
        int count(String text) {
            // Compares against the msg field after decode() has already URL-decoded it, so the
            // plain text is matched.
            int n = 0;
            for (JSONObject m : received) {
                if (text.equals(m.getString("msg"))) {
                    n++;
                }
            }
            return n;
        }

        void close() {
            client.disconnect();
        }

        private static JSONObject decode(String content) {
            try {
                // This reverses send(): Base64, then UTF-8 text, then URL-decode the JSON, parse
                // it, and URL-decode msg a second time.
                String json = URLDecoder.decode(new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8), "UTF-8");
                JSONObject m = JSON.parseObject(json);
                m.put("msg", URLDecoder.decode(m.getString("msg"), "UTF-8"));
                return m;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
