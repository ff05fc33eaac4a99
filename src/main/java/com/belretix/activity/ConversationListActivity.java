package com.belretix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.view.AmayaTitleLayout;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class ConversationListActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversationlist);
		AmayaTitleLayout titleLayout = findViewById(R.id.base_titile_conversation);
		titleLayout.setTitle(getString(R.string.private_message));
		ImageView backBtn = new ImageView(this);
		backBtn.setImageResource(R.drawable.btn_back_selector);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int margin = AppUtils.dp2px(10.0F);
		// Top, bottom and left margins all get 10dp; the right margin keeps its default.
		lp.bottomMargin = lp.topMargin = lp.leftMargin = margin;
		lp.gravity = Gravity.LEFT | Gravity.CENTER;
		backBtn.setLayoutParams(lp);
		backBtn.setPadding(0,0,20,0);

		titleLayout.addImageView(true, true, backBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Reads the saved token, connects if needed and adds the list fragment.
		handleIntent();
	}

	private void addConversationListFragment() {
		ConversationListFragment fragment = new ConversationListFragment();
		Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
				.appendPath("conversationlist")
				.appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false") //设置私聊会话是否聚合显示
				.build();
		fragment.setUri(uri);
		fragment.onAttach(this);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.conversationlist, fragment);
		transaction.commit();


	}

	private void handleIntent() {
		Intent intent = getIntent();
		String token = null;
		if (XApplication.getAppContext() != null) {
			SharedPreferences sharedPreferences = XApplication.getAppContext().getSharedPreferences("rongyun", Context.MODE_PRIVATE);
			// Falls back to "default" when no token was saved, and stays null without an
			// application context.
			token = sharedPreferences.getString("TOKEN", "default");
		}
		// Only rong Uris go further: push=true or no connection connects, and anything
		// else adds the list fragment.
		if (intent == null || intent.getData() == null)
			return;
		//push or other
		if (intent.getData().getScheme().equals("rong")) {
			//push is true.
			if (intent.getData().getQueryParameter("push") != null
					&& intent.getData().getQueryParameter("push").equals("true")) {
				// push=true always connects first, so the list appears only after onSuccess.
				connectRongIM(token);

			} else if (!RongIM.getInstance().getCurrentConnectionStatus()
					.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED)) {
				connectRongIM(token);
			} else {
				addConversationListFragment();
			}

		}
	}

	private void connectRongIM(String token) {
		// only connect from the main process
		if (getApplicationInfo().packageName.equals(XApplication.getProcessName(getApplicationContext()))) {

			// Only the incorrect-token case does anything; this callback does not retry the
			// connect itself, so no list is added on that path or on an error.
			RongIM.connect(token, new RongIMClient.ConnectCallback() {
				@Override
				public void onTokenIncorrect() {
					XApplication.chatClient.refreshToken();
				}
				@Override
				public void onSuccess(String userId) {

					addConversationListFragment();
				}


				@Override
				public void onError(RongIMClient.ErrorCode e) {

				}
			});
		}

	}
}
