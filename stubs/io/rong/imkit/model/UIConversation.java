/*
 * Stands in for RongCloud IMKit's io.rong.imkit.model.UIConversation: one row of the
 * conversation list (type, other side's id, title, portrait, latest message, unread count).
 */
package io.rong.imkit.model;

import android.net.Uri;

import io.rong.imlib.model.Conversation;

public class UIConversation {

    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String title;
    private final Uri portraitUri;
    private final String content;
    private final long time;
    private int unReadMessageCount;

    public UIConversation(Conversation.ConversationType conversationType, String targetId, String title,
                          Uri portraitUri, String content, long time, int unReadMessageCount) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.title = title;
        this.portraitUri = portraitUri;
        this.content = content;
        this.time = time;
        this.unReadMessageCount = unReadMessageCount;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getConversationTargetId() {
        return targetId;
    }

    public String getUIConversationTitle() {
        return title;
    }

    public Uri getIconUrl() {
        return portraitUri;
    }

    public String getConversationContent() {
        return content;
    }

    public int getUnReadMessageCount() {
        return unReadMessageCount;
    }

    public void setUnReadMessageCount(int unReadMessageCount) {
        this.unReadMessageCount = unReadMessageCount;
    }
}
