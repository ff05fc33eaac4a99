/*
 * Stands in for RongCloud IM's io.rong.message.InformationNotificationMessage: a grey notice line
 * in a conversation (e.g. "your subscribed live has started"), with the UserInfo of whom it is
 * about.
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class InformationNotificationMessage extends MessageContent {

    /**
     * The SDK's class also carries an extra string through getExtra and setExtra; this stub keeps
     * only the message text.
     */
    private final String message;

    private InformationNotificationMessage(String message) {
        this.message = message;
    }

    public static InformationNotificationMessage obtain(String message) {
        return new InformationNotificationMessage(message);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(message);
    }

    public static final Creator<InformationNotificationMessage> CREATOR = new Creator<InformationNotificationMessage>() {
        @Override
        public InformationNotificationMessage createFromParcel(Parcel in) {
            UserInfo userInfo = readUserInfo(in);
            InformationNotificationMessage notification = new InformationNotificationMessage(in.readString());
            notification.setUserInfo(userInfo);
            return notification;
        }

        @Override
        public InformationNotificationMessage[] newArray(int size) {
            return new InformationNotificationMessage[size];
        }
    };
}
