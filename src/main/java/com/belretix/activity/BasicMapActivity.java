/*
 * Hosts an AMap MapView for subclasses. onCreate hides the title bar, inflates the subclass
 * layout, gets the MapView from the subclass, passes the create call on to it, fetches the map and
 * then lets the subclass set up its views. Later lifecycle callbacks are forwarded to the MapView.
 * Messages posted through getHandler reach the subclass's handleMessage.
 */
package com.belretix.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;

public abstract class BasicMapActivity extends FragmentActivity implements Handler.Callback {

	private Handler handler;
	
	private MapView mapView;
	private AMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(getLayoutId());

		mapView = createMapView(savedInstanceState);
		mapView.onCreate(savedInstanceState);
		
		// Runs after mapView.onCreate and before initViews, so getMap already returns the map
		// inside a subclass's initViews.
		initMap();

		initViews();
		
		// Created after initViews, so getHandler still returns null while initViews runs.
		handler = new Handler(this);
	}
	public Handler getHandler(){
		return handler;
	}
	public MapView getMapView(){
		return mapView;
	}
	public AMap getMap(){
		return map;
	}
	private void initMap(){
		if(map == null){
			map = mapView.getMap();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	protected abstract int getLayoutId();
	
	protected abstract void initViews();
	
	protected abstract MapView createMapView(Bundle savedInstanceState);
	
	
}
