/*
 * Stands in for RongCloud IM's io.rong.message.LocationMessage: a place (latitude, longitude, its
 * name) with an optional map picture. The location screen builds one and hands it to
 * RongIM.LocationProvider.LocationCallback.onSuccess, which sends it.
 */
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class LocationMessage extends MessageContent {

    private final double lat;
    private final double lng;
    private final String poi;
    /**
     * The SDK's class returns this through getImgUri(); this stub has no getter, so the map
     * picture is only written to the Parcel.
     */
    private final Uri imgUri;

    private LocationMessage(double lat, double lng, String poi, Uri imgUri) {
        this.lat = lat;
        this.lng = lng;
        this.poi = poi;
        this.imgUri = imgUri;
    }

    public static LocationMessage obtain(double lat, double lng, String poi, Uri imgUri) {
        return new LocationMessage(lat, lng, poi, imgUri);
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getPoi() {
        return poi;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(poi);
        dest.writeString(imgUri == null ? null : imgUri.toString());
    }

    public static final Creator<LocationMessage> CREATOR = new Creator<LocationMessage>() {
        @Override
        public LocationMessage createFromParcel(Parcel in) {
            UserInfo userInfo = readUserInfo(in);
            double lat = in.readDouble();
            double lng = in.readDouble();
            String poi = in.readString();
            String img = in.readString();
            LocationMessage location = new LocationMessage(lat, lng, poi, img == null ? null : Uri.parse(img));
            location.setUserInfo(userInfo);
            return location;
        }

        @Override
        public LocationMessage[] newArray(int size) {
            return new LocationMessage[size];
        }
    };
}
