/*
 * Stands in for RongCloud IM's io.rong.imlib.RongIMClient: one chat client (one connection to
 * the chat service, for one user at a time). It talks to the in-process ChatService instead of
 * RongCloud's servers: connect with a token that ChatService.getToken issued, join and quit chat
 * rooms, send messages, receive them through the receive listener, blacklists, the current user,
 * real-time location sharing. Every callback and every received message is delivered on the main
 * looper, as the SDK's callbacks are on the main thread.
 *
 * The app uses the process's client, getInstance(). A test may make more with the public
 * constructor, one per user, all served by the same ChatService.
 */
package io.rong.imlib;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class RongIMClient {

    private static RongIMClient instance;

    private final ChatService service = ChatService.get();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnReceiveMessageListener> observers = new CopyOnWriteArrayList<OnReceiveMessageListener>();
    private volatile String currentUserId;
    private volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private volatile OnReceiveMessageListener receiveMessageListener;

    public RongIMClient() {
    }

    /**
     * The process's client, made on first use.
     */
    public static synchronized RongIMClient getInstance() {
        if (instance == null) {
            instance = new RongIMClient();
        }
        return instance;
    }

    // ---- connection ----

    /**
     * Connects as the user the token was issued to. A token the service never issued gets
     * onTokenIncorrect and leaves an existing connection as it is. Connecting again as the
     * connected user keeps the connection and its chat rooms; connecting as another user drops
     * the first connection.
     */
    public void connect(String token, final ConnectCallback callback) {
        final String userId = service.userIdForToken(token);
        if (userId == null) {
            if (!isConnected()) {
                setStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onTokenIncorrect();
                    }
                }
            });
            return;
        }
        // This connect never calls callback.onError; the SDK calls it when connecting fails for a
        // reason other than the token, such as the network.
        boolean sameConnection = status == ConnectionStatusListener.ConnectionStatus.CONNECTED
                && userId.equals(currentUserId);
        if (!sameConnection) {
            leaveService();
            currentUserId = userId;
            service.attach(this, userId);
            setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(userId);
                }
            }
        });
    }

    /**
     * Drops the connection: the client leaves its chat rooms and receives nothing more. The
     * current user id stays until logout.
     */
    public void disconnect() {
        leaveService();
        setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    /**
     * Disconnects and forgets the user.
     */
    public void logout() {
        disconnect();
        currentUserId = null;
    }

    private void leaveService() {
        if (currentUserId != null && status == ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            service.detach(this, currentUserId);
        }
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /**
     * The SDK reports every status change to a listener set with setConnectionStatusListener; this
     * stub has no such setter and tells no one, so status can be read only through
     * getCurrentConnectionStatus.
     */
    private void setStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        if (status == newStatus) {
            return;
        }
        status = newStatus;
    }

    private boolean isConnected() {
        return status == ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    /**
     * The connected (or last connected, until logout) user's id, or null.
     */
    public String getCurrentUserId() {
        return currentUserId;
    }

    // ---- receiving ----

    public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    /**
     * For the chat screens of io.rong.imkit: they see every received message too, after the
     * receive listener. Their return value is not used.
     */
    public void addReceiveMessageObserver(OnReceiveMessageListener observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeReceiveMessageObserver(OnReceiveMessageListener observer) {
        observers.remove(observer);
    }

    /**
     * Called by ChatService: hands the message to the listener on the main looper, while this
     * client is still connected.
     */
    void deliver(final Message message, final int left) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    return;
                }
                OnReceiveMessageListener listener = receiveMessageListener;
                if (listener != null) {
                    listener.onReceived(message, left);
                }
                for (OnReceiveMessageListener observer : observers) {
                    observer.onReceived(message, left);
                }
            }
        });
    }

    // ---- chat rooms ----

    /**
     * Joins the room (made if new). After onSuccess the room's latest defMessageCount messages
     * reach the receive listener, oldest first.
     */
    public void joinChatRoom(final String roomId, int defMessageCount, final OperationCallback callback) {
        if (!isConnected()) {
            fail(callback, ErrorCode.NOT_CONNECTED);
            return;
        }
        List<Message> recent = service.joinChatRoom(this, roomId, defMessageCount);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
        for (int i = 0; i < recent.size(); i++) {
            deliver(recent.get(i), recent.size() - 1 - i);
        }
    }

    public void quitChatRoom(String roomId, final OperationCallback callback) {
        service.quitChatRoom(this, roomId);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    // ---- sending ----

    /**
     * Sends a message body to a chat room or a user. resultCallback (may be null) gets the
     * message as stored, then callback gets its id when it was sent, or the id and the reason it
     * was not: NOT_CONNECTED, NOT_IN_CHATROOM (join first), FORBIDDEN_IN_CHATROOM (gagged),
     * REJECTED_BY_BLACKLIST (the target blocked the sender). There is no push service here, so
     * pushContent and pushData go nowhere.
     */
    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, final SendMessageCallback callback,
                            final ResultCallback<Message> resultCallback) {
        if (!isConnected()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (resultCallback != null) {
                        resultCallback.onError(ErrorCode.NOT_CONNECTED);
                    }
                    if (callback != null) {
                        callback.onError(-1, ErrorCode.NOT_CONNECTED);
                    }
                }
            });
            return;
        }
        final Message message = service.newMessage(type, targetId, currentUserId, content);
        final ErrorCode error = service.send(this, message);
        post(new Runnable() {
            @Override
            public void run() {
                if (resultCallback != null) {
                    resultCallback.onSuccess(message);
                }
                if (callback != null) {
                    if (error == null) {
                        callback.onSuccess(message.getMessageId());
                    } else {
                        callback.onError(message.getMessageId(), error);
                    }
                }
            }
        });
    }

    // ---- conversations, for the chat screens ----

    /**
     * The connected user's conversations, the latest first (empty when not connected).
     */
    public List<Conversation> getConversationList() {
        if (currentUserId == null) {
            return new ArrayList<Conversation>();
        }
        return service.conversations(currentUserId);
    }

    /**
     * The connected user's messages in the conversation, oldest first.
     */
    public List<Message> getHistoryMessages(Conversation.ConversationType type, String targetId) {
        if (currentUserId == null) {
            return new ArrayList<Message>();
        }
        return service.messages(currentUserId, type, targetId);
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        if (currentUserId != null) {
            service.clearUnread(currentUserId, type, targetId);
        }
    }

    /**
     * The user's name and portrait as recorded with the service; a user never recorded gets his
     * id as name and no portrait.
     */
    public UserInfo getUserInfo(String userId) {
        String[] info = service.userInfo(userId);
        if (info == null) {
            return new UserInfo(userId, userId, null);
        }
        return new UserInfo(userId, info[0] == null ? userId : info[0], info[1] == null ? null : Uri.parse(info[1]));
    }

    // ---- blacklist ----

    public void addToBlacklist(String userId, OperationCallback callback) {
        setInBlacklist(userId, true, callback);
    }

    public void removeFromBlacklist(String userId, OperationCallback callback) {
        setInBlacklist(userId, false, callback);
    }

    private void setInBlacklist(String userId, boolean blocked, final OperationCallback callback) {
        if (!isConnected()) {
            fail(callback, ErrorCode.NOT_CONNECTED);
            return;
        }
        service.setInBlacklist(currentUserId, userId, blocked);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Whether the connected user has blocked the given one.
     */
    public void getBlacklistStatus(String userId, final ResultCallback<BlacklistStatus> callback) {
        if (!isConnected()) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(ErrorCode.NOT_CONNECTED);
                }
            });
            return;
        }
        final BlacklistStatus status = service.isInBlacklist(currentUserId, userId)
                ? BlacklistStatus.IN_BLACK_LIST : BlacklistStatus.NOT_IN_BLACK_LIST;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(status);
            }
        });
    }

    /**
     * The ids the connected user has blocked, as a String[] (empty when none).
     */
    public void getBlacklist(final GetBlacklistCallback callback) {
        if (!isConnected()) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(ErrorCode.NOT_CONNECTED);
                }
            });
            return;
        }
        final String[] userIds = service.blacklist(currentUserId);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(userIds);
            }
        });
    }

    // ---- real-time location ----

    /**
     * Records this user's position in the conversation's location session, joining it.
     */
    public void updateRealTimeLocationStatus(Conversation.ConversationType type, String targetId,
                                             double latitude, double longitude) {
        if (isConnected()) {
            service.updateLocation(type, targetId, currentUserId, latitude, longitude);
        }
    }

    /**
     * The ids of the users sharing their position in the conversation.
     */
    public List<String> getRealTimeLocationParticipants(Conversation.ConversationType type, String targetId) {
        if (currentUserId == null) {
            return new ArrayList<String>();
        }
        return service.locationParticipants(type, targetId, currentUserId);
    }

    public void quitRealTimeLocation(Conversation.ConversationType type, String targetId) {
        if (currentUserId != null) {
            service.quitLocation(type, targetId, currentUserId);
        }
    }

    // ---- helpers ----

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void fail(final OperationCallback callback, final ErrorCode error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    // ---- callback and listener types ----

    public abstract static class ResultCallback<T> {

        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OperationCallback {

        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class SendMessageCallback {

        public abstract void onSuccess(Integer messageId);

        public abstract void onError(Integer messageId, ErrorCode errorCode);
    }

    /**
     * onSuccess gets the blocked user ids as a String[].
     */
    public abstract static class GetBlacklistCallback {

        public abstract void onSuccess(Object userIds);

        public abstract void onError(ErrorCode errorCode);
    }

    /**
     * On success the connected user's id is handed to onSuccess(String).
     */
    public abstract static class ConnectCallback {

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);

        public abstract void onTokenIncorrect();
    }

    public interface OnReceiveMessageListener {

        /**
         * left: how many more messages of the same batch follow this one.
         */
        boolean onReceived(Message message, int left);
    }

    /**
     * The SDK's interface declares onChanged(ConnectionStatus); this stub's declares no method and
     * only hosts the enum.
     */
    public interface ConnectionStatusListener {

        /**
         * The SDK's enum has further states, such as CONNECTING, NETWORK_UNAVAILABLE and
         * KICKED_OFFLINE_BY_OTHER_CLIENT; this stub reaches only these three.
         */
        enum ConnectionStatus {
            CONNECTED,
            DISCONNECTED,
            TOKEN_INCORRECT
        }
    }

    /**
     * The SDK's ErrorCode has many more codes and a public getValue(); this stub keeps the number
     * in value but exposes only getMessage().
     */
    public enum ErrorCode {
        NOT_CONNECTED(1, "not connected to the chat service"),
        NOT_IN_CHATROOM(2, "not in this chat room"),
        REJECTED_BY_BLACKLIST(4, "blocked by the receiver"),
        INVALID_PARAMETER(5, "no such conversation type");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Whether a user is in the connected user's blacklist: 0 in it, 1 not.
     */
    public enum BlacklistStatus {
        IN_BLACK_LIST(0),
        NOT_IN_BLACK_LIST(1);

        private final int value;

        BlacklistStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
