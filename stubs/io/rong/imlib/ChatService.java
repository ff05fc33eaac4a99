/*
 * Stands in for the RongCloud IM server. That service is a remote server that cannot be had
 * here, so this one object does its work inside the process: it issues a token per user id and
 * keeps the users' names and portraits, the connected clients (RongIMClient objects) of each user,
 * the chat rooms with their member clients and recent messages, each user's
 * conversations with their messages and unread counts, each user's blacklist, and the real-time
 * location sessions. One JVM may hold several clients, for several users.
 *
 * The public static calls are for the app's backend stand-in, which gives out the chat tokens
 * (getToken) and answers the chat-room endpoints. They use no Android class.
 */
package io.rong.imlib;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public final class ChatService {

    private static final ChatService INSTANCE = new ChatService();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> userIdsByToken = new HashMap<String, String>();
    /** userId -> {name, portrait uri}. */
    private final Map<String, String[]> userInfos = new HashMap<String, String[]>();
    private final Map<String, Set<RongIMClient>> clientsByUser = new HashMap<String, Set<RongIMClient>>();
    private final Map<String, ChatRoom> chatRooms = new HashMap<String, ChatRoom>();
    /** userId -> conversation key -> conversation. */
    private final Map<String, Map<String, StoredConversation>> conversationsByUser =
            new HashMap<String, Map<String, StoredConversation>>();
    private final Map<String, Set<String>> blacklists = new HashMap<String, Set<String>>();
    /** session key -> userId -> {lat, lng}. */
    private final Map<String, Map<String, double[]>> locationSessions = new HashMap<String, Map<String, double[]>>();
    private int nextMessageId = 1;

    private ChatService() {
    }

    static ChatService get() {
        return INSTANCE;
    }

    // ---- calls for the backend stand-in ----

    /**
     * Issues a new chat token for the user and records his name and portrait (either may be
     * null). Tokens issued before stay valid. RongIMClient.connect takes the token.
     */
    public static String getToken(String userId, String name, String portraitUri) {
        return INSTANCE.issueToken(userId, name, portraitUri);
    }

    /**
     * Records a user's display name and portrait, as shown in conversations.
     */
    public static void putUserInfo(String userId, String name, String portraitUri) {
        INSTANCE.storeUserInfo(userId, name, portraitUri);
    }

    /**
     * The ids of the users with a client in the room, in the order they joined, each once.
     */
    public static List<String> getChatRoomMembers(String roomId) {
        return INSTANCE.roomMembers(roomId);
    }

    // ---- the service's work, for RongIMClient ----

    private synchronized String issueToken(String userId, String name, String portraitUri) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        userIdsByToken.put(token.toString(), userId);
        if (name != null || portraitUri != null) {
            storeUserInfo(userId, name, portraitUri);
        }
        return token.toString();
    }

    private synchronized void storeUserInfo(String userId, String name, String portraitUri) {
        userInfos.put(userId, new String[]{name, portraitUri});
    }

    /** {name, portrait uri} of the user, or null when none was recorded. */
    synchronized String[] userInfo(String userId) {
        return userInfos.get(userId);
    }

    /** The user the token was issued to, or null for a token never issued. */
    synchronized String userIdForToken(String token) {
        return token == null ? null : userIdsByToken.get(token);
    }

    synchronized void attach(RongIMClient client, String userId) {
        Set<RongIMClient> clients = clientsByUser.get(userId);
        if (clients == null) {
            clients = new LinkedHashSet<RongIMClient>();
            clientsByUser.put(userId, clients);
        }
        clients.add(client);
    }

    /**
     * Takes the client off its user and out of every chat room.
     */
    synchronized void detach(RongIMClient client, String userId) {
        Set<RongIMClient> clients = clientsByUser.get(userId);
        if (clients != null) {
            clients.remove(client);
        }
        for (ChatRoom room : chatRooms.values()) {
            room.members.remove(client);
        }
    }

    private synchronized ChatRoom room(String roomId) {
        ChatRoom room = chatRooms.get(roomId);
        if (room == null) {
            room = new ChatRoom();
            chatRooms.put(roomId, room);
        }
        return room;
    }

    /**
     * Adds the client to the room (creating it) and returns up to count of the room's latest
     * messages, oldest first.
     */
    synchronized List<Message> joinChatRoom(RongIMClient client, String roomId, int count) {
        ChatRoom room = room(roomId);
        room.members.add(client);
        int from = Math.max(0, room.messages.size() - Math.max(0, count));
        return new ArrayList<Message>(room.messages.subList(from, room.messages.size()));
    }

    synchronized void quitChatRoom(RongIMClient client, String roomId) {
        ChatRoom room = chatRooms.get(roomId);
        if (room != null) {
            room.members.remove(client);
        }
    }

    private synchronized List<String> roomMembers(String roomId) {
        List<String> userIds = new ArrayList<String>();
        ChatRoom room = chatRooms.get(roomId);
        if (room != null) {
            for (RongIMClient member : room.members) {
                String userId = member.getCurrentUserId();
                if (userId != null && !userIds.contains(userId)) {
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }

    /**
     * A new message with the next id, stamped now. For a private chat it is stored at once in
     * the sender's conversation with the target.
     */
    synchronized Message newMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                                    MessageContent content) {
        Message message = new Message(nextMessageId++, type, targetId, senderUserId, content,
                System.currentTimeMillis());
        if (type == Conversation.ConversationType.PRIVATE) {
            conversation(senderUserId, type, targetId).messages.add(message);
        }
        return message;
    }

    /**
     * Sends a message made by newMessage. A chat-room message goes to every other client in the
     * room; a private one is stored in the target's conversation with the sender (one more
     * unread) and goes to each of the target's connected clients. Returns null when sent, or why
     * it was not.
     */
    synchronized RongIMClient.ErrorCode send(RongIMClient sender, Message message) {
        String senderId = message.getSenderUserId();
        if (message.getConversationType() == Conversation.ConversationType.CHATROOM) {
            ChatRoom room = chatRooms.get(message.getTargetId());
            if (room == null || !room.members.contains(sender)) {
                return RongIMClient.ErrorCode.NOT_IN_CHATROOM;
            }
            room.messages.add(message);
            for (RongIMClient member : room.members) {
                if (member != sender) {
                    member.deliver(message, 0);
                }
            }
            return null;
        }
        if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
            String targetId = message.getTargetId();
            if (isInBlacklist(targetId, senderId)) {
                return RongIMClient.ErrorCode.REJECTED_BY_BLACKLIST;
            }
            Message received = new Message(message.getMessageId(), message.getConversationType(), senderId,
                    senderId, message.getContent(), message.getSentTime());
            StoredConversation conversation = conversation(targetId, message.getConversationType(), senderId);
            conversation.messages.add(received);
            conversation.unread++;
            Set<RongIMClient> clients = clientsByUser.get(targetId);
            if (clients != null) {
                for (RongIMClient client : clients) {
                    client.deliver(received, 0);
                }
            }
            return null;
        }
        return RongIMClient.ErrorCode.INVALID_PARAMETER;
    }

    private StoredConversation conversation(String userId, Conversation.ConversationType type, String targetId) {
        Map<String, StoredConversation> conversations = conversationsByUser.get(userId);
        if (conversations == null) {
            conversations = new LinkedHashMap<String, StoredConversation>();
            conversationsByUser.put(userId, conversations);
        }
        String key = type.getName() + ":" + targetId;
        StoredConversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new StoredConversation(type, targetId);
            conversations.put(key, conversation);
        }
        return conversation;
    }

    /**
     * The user's conversations that hold messages, the latest first.
     */
    synchronized List<Conversation> conversations(String userId) {
        List<Conversation> result = new ArrayList<Conversation>();
        Map<String, StoredConversation> conversations = conversationsByUser.get(userId);
        if (conversations != null) {
            for (StoredConversation stored : conversations.values()) {
                if (!stored.messages.isEmpty()) {
                    Message latest = stored.messages.get(stored.messages.size() - 1);
                    result.add(new Conversation(stored.type, stored.targetId, latest.getContent(),
                            latest.getSenderUserId(), latest.getSentTime(), stored.unread));
                }
            }
        }
        Collections.sort(result, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return Long.compare(b.getSentTime(), a.getSentTime());
            }
        });
        return result;
    }

    /** The conversation's messages, oldest first. */
    synchronized List<Message> messages(String userId, Conversation.ConversationType type, String targetId) {
        return new ArrayList<Message>(conversation(userId, type, targetId).messages);
    }

    synchronized void clearUnread(String userId, Conversation.ConversationType type, String targetId) {
        conversation(userId, type, targetId).unread = 0;
    }

    synchronized void setInBlacklist(String userId, String otherId, boolean blocked) {
        Set<String> blacklist = blacklists.get(userId);
        if (blacklist == null) {
            blacklist = new LinkedHashSet<String>();
            blacklists.put(userId, blacklist);
        }
        if (blocked) {
            blacklist.add(otherId);
        } else {
            blacklist.remove(otherId);
        }
    }

    synchronized boolean isInBlacklist(String userId, String otherId) {
        Set<String> blacklist = blacklists.get(userId);
        return blacklist != null && blacklist.contains(otherId);
    }

    synchronized String[] blacklist(String userId) {
        Set<String> blacklist = blacklists.get(userId);
        return blacklist == null ? new String[0] : blacklist.toArray(new String[blacklist.size()]);
    }

    /**
     * Both sides of a private chat share one session; other conversations are keyed by type and
     * target.
     */
    private static String sessionKey(Conversation.ConversationType type, String targetId, String userId) {
        if (type == Conversation.ConversationType.PRIVATE) {
            return userId.compareTo(targetId) < 0
                    ? type.getName() + ":" + userId + ":" + targetId
                    : type.getName() + ":" + targetId + ":" + userId;
        }
        return type.getName() + ":" + targetId;
    }

    /**
     * Records the user's position in the conversation's location session, joining it.
     */
    synchronized void updateLocation(Conversation.ConversationType type, String targetId, String userId,
                                      double lat, double lng) {
        String key = sessionKey(type, targetId, userId);
        Map<String, double[]> session = locationSessions.get(key);
        if (session == null) {
            session = new LinkedHashMap<String, double[]>();
            locationSessions.put(key, session);
        }
        session.put(userId, new double[]{lat, lng});
    }

    synchronized List<String> locationParticipants(Conversation.ConversationType type, String targetId,
                                                   String userId) {
        Map<String, double[]> session = locationSessions.get(sessionKey(type, targetId, userId));
        return session == null ? new ArrayList<String>() : new ArrayList<String>(session.keySet());
    }

    synchronized void quitLocation(Conversation.ConversationType type, String targetId, String userId) {
        String key = sessionKey(type, targetId, userId);
        Map<String, double[]> session = locationSessions.get(key);
        if (session != null) {
            session.remove(userId);
            if (session.isEmpty()) {
                locationSessions.remove(key);
            }
        }
    }

    private static class ChatRoom {
        final Set<RongIMClient> members = new LinkedHashSet<RongIMClient>();
        final List<Message> messages = new ArrayList<Message>();
    }

    private static class StoredConversation {
        final Conversation.ConversationType type;
        final String targetId;
        final List<Message> messages = new ArrayList<Message>();
        int unread;

        StoredConversation(Conversation.ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }
    }
}
