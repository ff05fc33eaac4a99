/*
 * Stands in for RongCloud IM's io.rong.message.CommandNotificationMessage: a command (its name)
 * with a data text, shown in a conversation by the app's CommandNotificationProvider.
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class CommandNotificationMessage extends MessageContent {

    /**
     * The SDK's class returns the name through getName(); this stub has no getter, so the name is
     * only written to the Parcel.
     */
    private final String name;
    private final String data;

    private CommandNotificationMessage(String name, String data) {
        this.name = name;
        this.data = data;
    }

    public static CommandNotificationMessage obtain(String name, String data) {
        return new CommandNotificationMessage(name, data);
    }

    public String getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(data);
    }

    public static final Creator<CommandNotificationMessage> CREATOR = new Creator<CommandNotificationMessage>() {
        @Override
        public CommandNotificationMessage createFromParcel(Parcel in) {
            UserInfo userInfo = readUserInfo(in);
            CommandNotificationMessage command = new CommandNotificationMessage(in.readString(), in.readString());
            command.setUserInfo(userInfo);
            return command;
        }

        @Override
        public CommandNotificationMessage[] newArray(int size) {
            return new CommandNotificationMessage[size];
        }
    };
}
