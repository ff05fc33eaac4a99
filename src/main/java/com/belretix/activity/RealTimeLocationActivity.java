/*
 * Screen for a real-time location share in one conversation. It reads the conversation type and
 * target id from the intent, lists the current participants in a horizontal strip and shows how
 * many are sharing in the title. The quit button leaves the share on the IM server and closes the
 * screen, while the close button only closes it.
 */
package com.belretix.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.obnovan.danmeng.R;
import com.belretix.widget.RealTimeLocationHorizontalScrollView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.Iterator;
import java.util.List;

public class RealTimeLocationActivity extends LocationMapActivity implements View.OnClickListener {
	private RelativeLayout rootLayout;
	private TextView titleText;
	private ImageView quitButton;
	private ImageView closeButton;
	private RealTimeLocationHorizontalScrollView scrollView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_share_location;
	}

	@Override
	protected MapView createMapView(Bundle savedInstanceState) {

		// Called by the base onCreate after setContentView, so the views already exist. The intent
		// fields are read here because this runs before initViews needs them.
		MapView mapView = findViewById(R.id.map);
		this.scrollView = findViewById(R.id.scroll_view);
		this.quitButton = findViewById(android.R.id.icon);
		this.closeButton = findViewById(android.R.id.icon1);
		this.quitButton.setOnClickListener(this);
		this.closeButton.setOnClickListener(this);
		this.titleText = findViewById(android.R.id.text1);
		this.rootLayout = findViewById(R.id.layout);
		this.rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;		// onTouchEvent屏蔽对地图的缩放操作，。
			}
		});

		// The type defaults to 0 when the extra is missing; setValue maps the int to the enum.
		int value = getIntent().getIntExtra("conversationType", 0);
		targetId = getIntent().getStringExtra("targetId");

		conversationType = Conversation.ConversationType.setValue(value);
		return mapView;
	}


	@Override
	protected void initViews() {
		// super starts location updates, which rely on conversationType and targetId having been
		// read in createMapView.
		super.initViews();
		List<String> participants = RongIMClient.getInstance().getRealTimeLocationParticipants(conversationType, targetId);
		if(participants != null && participants.size() > 0) {
			Iterator<String> it = participants.iterator();
			while(it.hasNext()) {
				String userId = it.next();
				this.addParticipant(userId);
			}
			//显示多少人正在分享位置
			updateParticipantCount(participants.size());
		}
	}

	private void addParticipant(String userId) {
		this.scrollView.addParticipant(userId);
	}
	private void updateParticipantCount(int count){
		// -1 means the count is read again from the server list; if that list is null or empty,
		// the title shows -1.
		if (count == -1) {
			List<String> participants = RongIMClient.getInstance().getRealTimeLocationParticipants(conversationType, targetId);
			if(participants != null && participants.size()>0){
				count = participants.size();
			}
		}
		this.titleText.setText(String.format(getString(R.string.person_send_location), count));
	}
	@Override
	public void onClick(View view) {
		if(view == this.quitButton){
			RongIMClient.getInstance().quitRealTimeLocation(conversationType, targetId);
			this.finish();
		}else if(view == this.closeButton){
			this.finish();
		}
	}

	@Override
	public boolean handleMessage(Message message) {

		// Returns false for every message, leaving it unhandled.
		return false;
	}
}
