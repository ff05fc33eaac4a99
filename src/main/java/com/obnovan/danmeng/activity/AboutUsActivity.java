/*
 * Shows a fixed version label and four rows. Each row opens AdvertisementActivity with a page
 * address and a title. Every address is built the same way: the current user's id and access token
 * fill the %1$s and %2$s slots of that row's query string, so the web page gets the session in its
 * query parameters.
 */
package com.obnovan.danmeng.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.presenter.BasePresenter;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

	private TextView versionView;

	/**
	 * Returns null, so BaseActivity skips attach and every presenter lifecycle callback for this
	 * screen.
	 */
	@Override
	protected BasePresenter createPresenter() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is wrapped under the shared title bar here. setTitleText and
		// initDefaultBackButton look up that title bar, so they must come after this call.
		setContentView(R.layout.activity_about_us);
		setTitleText(getString(R.string.about_us));
		initDefaultBackButton();
		initViews();
	}

	private void initViews() {
		versionView = (TextView) findViewById(R.id.about_us_version);
		// The version text is fixed in code and repeated in the vc parameter of each address
		// below. Changing one place without the others makes them disagree.
		versionView.setText("2.3.2");
		// All four rows share this activity as their listener, and onClick tells them apart by
		// view id.
		findViewById(R.id.layout_secret).setOnClickListener(this);
		findViewById(R.id.layout_service).setOnClickListener(this);
		findViewById(R.id.layout_contactus).setOnClickListener(this);
		findViewById(R.id.layout_community_policy).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// A click from any view id not listed here falls through and does nothing.
		switch (v.getId()){
			case R.id.layout_secret:
				Intent intent1 =new Intent(AboutUsActivity.this,AdvertisementActivity.class);
				// "content_url" and "title" are the extra keys AdvertisementActivity reads.
				// XApplication.currentUser is read at click time, so the id and token sent are the
				// ones current when the row is tapped.
				intent1.putExtra("content_url","http://api.liveapp.example/appService/"+ String.format("app/h5Request/privacyTerm?userId=%1$s&accessToken=%2$s&vc=2.3.2&ai=Android",
						XApplication.currentUser.getUserId(),XApplication.currentUser.getAccessToken()));
				intent1.putExtra("title",getString(R.string.privacy_policy));
				startActivity(intent1);
				break;
			case R.id.layout_service:
				Intent intent2 =new Intent(AboutUsActivity.this,AdvertisementActivity.class);
				intent2.putExtra("content_url","http://api.liveapp.example/appService/"+ String.format("app/h5Request/serviceTerm?userId=%1$s&accessToken=%2$s&vc=2.3.2&ai=Android",
						XApplication.currentUser.getUserId(),XApplication.currentUser.getAccessToken()));
				intent2.putExtra("title",getString(R.string.service_policy));
				startActivity(intent2);
				break;
			case R.id.layout_contactus:
				Intent intent3 =new Intent(AboutUsActivity.this,AdvertisementActivity.class);
				intent3.putExtra("content_url","http://api.liveapp.example/appService/"+ String.format("app/h5Request/ContactMe?userId=%1$s&accessToken=%2$s&vc=2.3.2&ai=Android",
						XApplication.currentUser.getUserId(),XApplication.currentUser.getAccessToken()));
				intent3.putExtra("title",getString(R.string.Contact_us));
				startActivity(intent3);
				break;
			case R.id.layout_community_policy:
				Intent intent4 =new Intent(AboutUsActivity.this,AdvertisementActivity.class);
				intent4.putExtra("content_url","http://api.liveapp.example/appService/"+ String.format("app/h5Request/communityconvention?userId=%1$s&accessToken=%2$s&vc=2.3.2&ai=Android",
						XApplication.currentUser.getUserId(),XApplication.currentUser.getAccessToken()));
				intent4.putExtra("title",getString(R.string.community_policy));
				startActivity(intent4);
				break;
		}
	}
}
