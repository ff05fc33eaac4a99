/*
 * Stands in for RongCloud IM's io.rong.message.TextMessage: a message body holding one text.
 * The live room sends its encoded comments and control messages in it.
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class TextMessage extends MessageContent {

    private final String content;

    /**
     * The SDK builds one with TextMessage.obtain(text); this stub offers only this constructor and
     * no obtain.
     */
    public TextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(content);
    }

    public static final Creator<TextMessage> CREATOR = new Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel in) {
            UserInfo userInfo = readUserInfo(in);
            TextMessage message = new TextMessage(in.readString());
            message.setUserInfo(userInfo);
            return message;
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };
}
