/*
 * Works in two modes, set by whether a LocationMessage extra is present. It either shows a given
 * place with the send button hidden, or picks a place from a single high-accuracy location fix and
 * map taps. Every choice goes through choose, which updates chosenPoint, the address text, one
 * reused marker and the camera. The waiting request callback is taken from ChatManager once: on
 * send with a success, or in onDestroy with a failure. The answered flag keeps both from firing.
 */
package com.belretix.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.belretix.chat.ChatManager;
import com.obnovan.danmeng.R;

import io.rong.imkit.RongIM;
import io.rong.message.LocationMessage;

import java.util.Locale;

/**
 * Location screen of the chat. Started with a LocationMessage in the Parcelable extra "location"
 * it shows that place. Started without one it picks a place to send: the device's position once
 * located, or any point tapped on the map. "Send" answers the conversation's waiting location
 * request (kept in ChatManager) with a LocationMessage of that place; leaving without sending
 * answers it with a failure.
 */
public class SOSOLocationActivity extends BasicMapActivity implements View.OnClickListener,
        AMapLocationListener, AMap.OnMapClickListener {

    private static final float ZOOM = 16f;

    /**
     * Non-null only in display mode; initViews and onDestroy both branch on it.
     */
    private LocationMessage shownLocation;
    private AMapLocationClient locationClient;
    private TextView addressView;
    private TextView sendView;
    private Marker marker;
    private LatLng chosenPoint;
    private String chosenPoi;
    /**
     * Set on send, so onDestroy does not also report a cancellation.
     */
    private boolean answered;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_soso_location;
    }

    @Override
    protected MapView createMapView(Bundle savedInstanceState) {
        // initViews branches on shownLocation, so it has to be read before initViews runs.
        shownLocation = getIntent().getParcelableExtra("location");
        return findViewById(R.id.soso_location_map);
    }

    @Override
    protected void initViews() {
        addressView = findViewById(R.id.soso_location_address);
        sendView = findViewById(R.id.soso_location_send);
        findViewById(R.id.soso_location_back).setOnClickListener(this);
        sendView.setOnClickListener(this);

        if (shownLocation != null) {
            sendView.setVisibility(View.GONE);
            choose(new LatLng(shownLocation.getLat(), shownLocation.getLng()), shownLocation.getPoi());
            return;
        }

        ((TextView) findViewById(R.id.soso_location_title)).setText("发送位置");
        // Only picking mode listens for taps and starts the location client, so display mode never
        // touches the request callback.
        getMap().setOnMapClickListener(this);
        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption options = new AMapLocationClientOption();
        options.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // With once-location on, the client reports a single result; onDestroy releases it.
        options.setOnceLocation(true);
        options.setNeedAddress(true);
        locationClient.setLocationOption(options);
        locationClient.setLocationListener(this);
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // A successful fix always becomes the choice, even after the user tapped a point. A
        // failure shows the hint only while nothing has been chosen, so an earlier tap stays in
        // place.
        if (location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            String poi = location.getAddress();
            if (TextUtils.isEmpty(poi)) {
                poi = location.getPoiName();
            }
            choose(new LatLng(location.getLatitude(), location.getLongitude()), poi);
        } else if (chosenPoint == null) {
            addressView.setText("定位失败，请在地图上点选位置");
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        choose(latLng, null);
    }

    /**
     * Puts the marker on the point, centres the map on it and shows its address, or its
     * coordinates when no address is known.
     */
    private void choose(LatLng point, String poi) {
        chosenPoint = point;
        // Locale.US keeps a dot as the decimal sign: 39.9 and 116.4 show as 39.900000, 116.400000.
        // That text is also what gets sent as the poi.
        chosenPoi = TextUtils.isEmpty(poi)
                ? String.format(Locale.US, "%.6f, %.6f", point.latitude, point.longitude) : poi;
        addressView.setText(chosenPoi);
        // One marker is created on the first choice and moved afterwards, so the map never shows
        // more than one.
        if (marker == null) {
            marker = getMap().addMarker(new MarkerOptions().position(point));
        } else {
            marker.setPosition(point);
        }
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(point, ZOOM));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.soso_location_back) {
            finish();
        } else if (v.getId() == R.id.soso_location_send) {
            // Before any fix or tap there is nothing to send, so the tap only shows the locating
            // text and the screen stays open.
            if (chosenPoint == null) {
                addressView.setText("正在定位…");
                return;
            }
            // The callback may already be null if it was taken earlier; answered is still set, so
            // onDestroy sends nothing.
            RongIM.LocationProvider.LocationCallback callback = ChatManager.getInstance().takeLocationCallback();
            answered = true;
            if (callback != null) {
                callback.onSuccess(LocationMessage.obtain(chosenPoint.latitude, chosenPoint.longitude, chosenPoi, null));
            }
            finish();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // No Handler messages are used by this screen.
        return false;
    }

    @Override
    protected void onDestroy() {
        if (locationClient != null) {
            locationClient.onDestroy();
        }
        // isFinishing is false when the activity is destroyed only to be recreated, so a rotation
        // does not cancel the request. In display mode there is no request to answer.
        if (shownLocation == null && !answered && isFinishing()) {
            RongIM.LocationProvider.LocationCallback callback = ChatManager.getInstance().takeLocationCallback();
            if (callback != null) {
                callback.onFailure("cancelled");
            }
        }
        super.onDestroy();
    }
}
