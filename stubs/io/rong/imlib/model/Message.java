/*
 * Stands in for RongCloud IM's io.rong.imlib.model.Message: one message as the in-process chat
 * service (io.rong.imlib.ChatService) stores and delivers it. targetId is the conversation's other
 * side as seen by the holder of this copy: the room id for a chat room, the other user's id for a
 * private chat.
 */
package io.rong.imlib.model;

public class Message {

    private final int messageId;
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String senderUserId;
    private final MessageContent content;
    private final long sentTime;

    /**
     * The SDK's Message is usually built with Message.obtain and filled through setters; this stub
     * is immutable and is built only through this constructor.
     */
    public Message(int messageId, Conversation.ConversationType conversationType, String targetId,
                   String senderUserId, MessageContent content, long sentTime) {
        this.messageId = messageId;
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.content = content;
        this.sentTime = sentTime;
    }

    public int getMessageId() {
        return messageId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public MessageContent getContent() {
        return content;
    }

    public long getSentTime() {
        return sentTime;
    }
}
