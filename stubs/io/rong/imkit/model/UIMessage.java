/*
 * Stands in for RongCloud IMKit's io.rong.imkit.model.UIMessage: one row of the conversation
 * screen, a received or sent Message.
 */
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.CommandNotificationMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;

public class UIMessage {

    private final Message message;

    public UIMessage(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public MessageContent getContent() {
        return message.getContent();
    }

    public String getSenderUserId() {
        return message.getSenderUserId();
    }

    public Conversation.ConversationType getConversationType() {
        return message.getConversationType();
    }

    /**
     * The text a body is shown as in a row or in the conversation list.
     */
    public static String summaryOf(MessageContent content) {
        if (content instanceof TextMessage) {
            return ((TextMessage) content).getContent();
        }
        if (content instanceof InformationNotificationMessage) {
            return ((InformationNotificationMessage) content).getMessage();
        }
        if (content instanceof CommandNotificationMessage) {
            return ((CommandNotificationMessage) content).getData();
        }
        if (content instanceof LocationMessage) {
            LocationMessage location = (LocationMessage) content;
            return location.getPoi() != null ? "[Location] " + location.getPoi()
                    : "[Location] " + location.getLat() + ", " + location.getLng();
        }
        return content == null ? "" : content.getClass().getSimpleName();
    }
}
