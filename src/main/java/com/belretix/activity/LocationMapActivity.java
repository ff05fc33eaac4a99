/*
 * Adds live location sharing on top of BasicMapActivity. initViews starts a high-accuracy AMap
 * location client, and each successful fix is sent to the IM server as this user's real-time
 * location in the conversation the subclass sets. Users are shown as markers built from an
 * inflated view with their portrait and a self-or-other badge. Each marker is tagged with the user
 * id, so it can be found and replaced. The client is stopped on destroy, and marker taps are
 * consumed.
 */
package com.belretix.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.obnovan.danmeng.R;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.List;

public abstract class LocationMapActivity extends BasicMapActivity implements AMapLocationListener, AMap.OnMarkerClickListener {

	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOptions = null;

	/**
	 * Must be set by the subclass before fixes arrive, since every update is sent with these two
	 * values.
	 */
	protected Conversation.ConversationType conversationType;
	protected String targetId = null;

	@Override
	protected void initViews(){
		locationClient = new AMapLocationClient(getApplicationContext());
		locationOptions = new AMapLocationClientOption();
		locationOptions.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		locationOptions.setNeedAddress(true);
		locationClient.setLocationOption(locationOptions);
		locationClient.setLocationListener(this);
		// Fixes arrive in onLocationChanged, because this activity is registered as the listener
		// just above.
		locationClient.startLocation();
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Fixes that are null or have a nonzero error code are dropped and never sent.
		if(aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS){
			//上传位置给融云服务器
			RongIMClient.getInstance().updateRealTimeLocationStatus(conversationType,targetId,aMapLocation.getLatitude(),aMapLocation.getLongitude());
		}

	}
	public void addUserMarker(final LatLng latLng, final UserInfo userinfo){
		String uri = userinfo.getPortraitUri().toString();
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);

		View view = LayoutInflater.from(this).inflate(R.layout.rc_icon_rt_location_marker, null);
		AsyncImageView imageView = view.findViewById(android.R.id.icon);
		ImageView typeImageView = view.findViewById(android.R.id.icon1);
		if(userinfo.getUserId().equals(RongIMClient.getInstance().getCurrentUserId())) {
			typeImageView.setImageResource(R.drawable.rc_rt_loc_myself);
		} else {
			typeImageView.setImageResource(R.drawable.rc_rt_loc_other);
		}
		imageView.setResource(uri, 0);

		// An anchor of 0.5, 0.5 centres the icon on the position instead of placing its bottom
		// edge there.
		markerOptions.anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromView(view));

		// The user id stored as the marker's object is the key that removeUserMarker matches on.
		getMap().addMarker(markerOptions).setObject(userinfo.getUserId());
	}
	public void removeUserMarker(String userId){
		// Only markers in the visible map area are searched, and the loop stops at the first one
		// whose object equals userId.
		List<Marker> markers = getMap().getMapScreenMarkers();
		for (Marker marker: markers) {
			if (marker.getObject() != null && userId.equals(marker.getObject())) {
				marker.remove();
				break;
			}
		}
	}
	public void updateUserMarker(LatLng latLng, UserInfo userInfo){
		// Removing first leaves the user with a single marker at the new position instead of a
		// trail.
		removeUserMarker(userInfo.getUserId());
		addUserMarker(latLng, userInfo);
	}
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the tap, so the map's default marker click handling does not
		// run.
		return true;
	}

	@Override
	protected void onDestroy() {
		// The location client is stopped before super tears down the MapView.
		locationClient.stopLocation();
		super.onDestroy();
	}

}
