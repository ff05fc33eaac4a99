/*
 * Stands in for RongCloud IM's io.rong.imlib.model.MessageContent: the body of a message
 * (io.rong.message.TextMessage and the others). It is Parcelable so that a body can ride in an
 * Intent extra, and it may carry the sender's UserInfo.
 */
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The SDK's MessageContent also declares an abstract byte[] encode(); this stub has none, so
 * bodies here travel only as Parcelables.
 */
public abstract class MessageContent implements Parcelable {

    private UserInfo userInfo;

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses write their own fields after calling this; their CREATOR reads the UserInfo
     * first with readUserInfo, then their fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(userInfo, flags);
    }

    protected static UserInfo readUserInfo(Parcel in) {
        return in.readParcelable(UserInfo.class.getClassLoader());
    }
}
