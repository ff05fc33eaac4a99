/*
 * Stands in for RongCloud IM's io.rong.imlib.model.Conversation: one conversation of the connected
 * user (its type, the other side's id, the latest message and the unread count), as the in-process
 * chat service (io.rong.imlib.ChatService) keeps it, and the conversation types.
 */
package io.rong.imlib.model;

public class Conversation {

    /**
     * The kinds of conversation. getName() is the lower-case name used in rong:// Uris
     * (rong://<package>/conversation/private?targetId=...), getValue() the number used in Intent
     * extras.
     */
    public enum ConversationType {
        NONE(0, "none"),
        PRIVATE(1, "private"),
        /**
         * In the SDK, CHATROOM has the value 4, with DISCUSSION at 2, GROUP at 3 and further types
         * after it; here it is 2, so a CHATROOM value put in an Intent extra here does not match
         * the SDK's.
         */
        CHATROOM(2, "chatroom");

        private final int value;
        private final String name;

        ConversationType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * The type with the given value, or NONE when no type has it.
         */
        public static ConversationType setValue(int value) {
            for (ConversationType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    private final ConversationType conversationType;
    private final String targetId;
    private final MessageContent latestMessage;
    private final String latestSenderUserId;
    private final long sentTime;
    private final int unreadMessageCount;

    public Conversation(ConversationType conversationType, String targetId, MessageContent latestMessage,
                        String latestSenderUserId, long sentTime, int unreadMessageCount) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.latestMessage = latestMessage;
        this.latestSenderUserId = latestSenderUserId;
        this.sentTime = sentTime;
        this.unreadMessageCount = unreadMessageCount;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public MessageContent getLatestMessage() {
        return latestMessage;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }
}
