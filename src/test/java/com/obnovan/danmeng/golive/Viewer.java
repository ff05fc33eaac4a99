/*
 * A second chat user joins an anchor's room so tests can exchange room messages with the app. The
 * constructor connects the client and installs a listener that decodes every incoming chat-room
 * text into roomMessages. join must come before say and before any room message can arrive. say
 * and decode are inverse encodings: msg is URL-encoded inside JSON, the JSON is URL-encoded, and
 * then it is Base64-encoded. leave disconnects the client that the other methods share.
 */
package com.obnovan.danmeng.golive;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.ChatService;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another user's app in the anchor's room: its own chat client, sending and reading the room's
 * messages in the form the app's Messager uses (JSON with the URL-encoded text, URL-encoded
 * again, then Base64).
 */
final class Viewer {

    final String userId;
    final String name;
    /**
     * One client per viewer, so its connection, rooms and listener are separate from the app's own
     * client.
     */
    final RongIMClient client = new RongIMClient();
    /** the "msg" of each room message received, decoded */
    final List<String> roomMessages = new CopyOnWriteArrayList<String>();

    Viewer(String userId, String name) {
        this.userId = userId;
        this.name = name;
        // The token is taken for this viewer's own id and name, so the app sees messages as coming
        // from this user.
        client.connect(ChatService.getToken(userId, name, null), null);
        client.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                // Private texts and non-text contents are ignored, so roomMessages only ever holds
                // decoded room messages.
                if (message.getConversationType() == Conversation.ConversationType.CHATROOM
                        && message.getContent() instanceof TextMessage) {
                    // A content that does not decode throws an AssertionError from decode inside
                    // the listener.
                    roomMessages.add(decode(((TextMessage) message.getContent()).getContent()));
                }
                return true;
            }
        });
    }

    void join(String roomId) {
        client.joinChatRoom(roomId, 0, null);
    }

    /** a room message as the viewer's Messager sends it */
    void say(String roomId, String msg, String gift, String bi) throws Exception {
        // Only msg is URL-encoded at this point; a msg of "a b" becomes "a+b" inside the JSON. The
        // icon is always empty.
        String json = String.format("{\"userid\":\"%s\",\"icon\":\"%s\",\"name\":\"%s\",\"msg\":\"%s\",\"gift\":\"%s\",\"bi\":\"%s\"}",
                userId, "", name, URLEncoder.encode(msg, "utf8"), gift, bi);
        // The JSON is URL-encoded again before Base64, so decode needs two URL decodes to get back
        // the original msg.
        String content = Base64.encodeToString(URLEncoder.encode(json, "UTF-8").getBytes(), Base64.NO_WRAP);
        client.sendMessage(Conversation.ConversationType.CHATROOM, roomId, new TextMessage(content), null, null, null, null);
    }

    void sayPrivately(String toUserId, String text) {
        // Sent as plain text, without the room encoding that say applies.
        client.sendMessage(Conversation.ConversationType.PRIVATE, toUserId, new TextMessage(text), null, null, null, null);
    }

    void leave() {
        client.disconnect();
    }

    private static String decode(String content) {
        try {
            // This reverses the outer layers of say. The Base64 bytes are URL-encoded ASCII, so
            // the default charset decodes them unchanged.
            String json = URLDecoder.decode(new String(Base64.decode(content, Base64.NO_WRAP)), "UTF-8");
            // the name is cut out first, as the app does: it may hold characters that break the JSON
            int from = json.indexOf("\",\"msg\"");
            // start points just past the name's opening quote. Joining the text up to start with
            // the text from `","msg"` onward leaves "name":"" followed by the rest. For example,
            // {"userid":"u","icon":"","name":"a\"b","msg":"x"} becomes …"name":"","msg":"x"}.
            int start = json.indexOf("\"name\":\"") + "\"name\":\"".length();
            JSONObject o = JSON.parseObject(json.substring(0, start) + json.substring(from));
            // The second URL decode undoes the encoding that say applied to msg alone.
            return URLDecoder.decode(o.getString("msg"), "UTF-8");
        } catch (Exception e) {
            // Any decoding failure fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
