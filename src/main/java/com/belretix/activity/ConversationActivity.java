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
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.view.AmayaTitleLayout;
import com.belretix.chat.ChatManager;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.LocationMessage;

import java.util.Locale;

public class ConversationActivity extends FragmentActivity implements RongIM.LocationProvider {

    private Conversation.ConversationType conversationType;
    //对方id
    private String targetId;
    private String targetIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation);
        AmayaTitleLayout titleLayout = findViewById(R.id.base_titile_conversation);
        ImageView backBtn = new ImageView(this);
        backBtn.setImageResource(R.drawable.btn_back_selector);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = AppUtils.dp2px(10.0F);
        // The chained assignment gives top, bottom and left the same 10dp margin; the right margin
        // stays at its default.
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
        Intent intent = getIntent();

        // parseIntent must come before handleIntent, because addConversationFragment reads the
        // conversationType and targetId fields that parseIntent sets.
        parseIntent(intent);

        handleIntent(intent);

        RongIM.setLocationProvider(this);

        //Conversation Settings
        RongIM.setConversationBehaviorListener(new RongIM.ConversationBehaviorListener() {
            @Override
            public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
                // Returning false lets the kit go on with its own handling after the detail fetch
                // has been started.
                UserManager.getInstance().fetchUserDetail(userInfo.getUserId());
                return false;
            }

            @Override
            public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
                return false;
            }

            @Override
            public boolean onMessageClick(Context context, View view, Message message) {
                //when you send a location message,click the picture will open this page to show the location on Map
                if (message.getContent() instanceof LocationMessage) {
                    Intent intent = new Intent(context, SOSOLocationActivity.class);
                    intent.putExtra("location", message.getContent());
                    // NEW_TASK is needed because the context passed in by the kit may not be an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                return false;
            }

            @Override
            public boolean onMessageLinkClick(Context context, String s) {
                return false;
            }

            @Override
            public boolean onMessageLongClick(Context context, View view, Message message) {
                return false;
            }

        });
    }

    @Override
    public void onStartLocation(Context context, RongIM.LocationProvider.LocationCallback locationCallback) {
        // The callback is stored before the location screen starts, so it is already in place when
        // that screen runs.
        ChatManager.getInstance().setLocationCallback(locationCallback);
        Intent intent = new Intent(context, SOSOLocationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    private void parseIntent(Intent intent) {
        targetId = intent.getData().getQueryParameter("targetId");//获取Uri中的targetId
        targetIds = intent.getData().getQueryParameter("targetIds");//获取Uri中的targetIds

        // "private" upper-cased gives "PRIVATE", which valueOf matches to the enum constant; a
        // fixed English locale keeps the case mapping independent of the device language.
        conversationType = Conversation.ConversationType.valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.ENGLISH));//获得当前会话类型
        AmayaTitleLayout titleLayout = findViewById(R.id.base_titile_conversation);
        titleLayout.setTitle(intent.getData().getQueryParameter("title"));
    }

    private void addConversationFragment(Conversation.ConversationType conversationType, String targetId) {

        ConversationFragment conversationFragment = new ConversationFragment();
        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(conversationType.getName().toLowerCase())
                .appendQueryParameter("targetId", targetId).build();
        conversationFragment.setUri(uri);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.conversation, conversationFragment);
        transaction.commit();
    }

    private void handleIntent(Intent intent) {

        String token = null;

        // Token stays null when there is no application context, and becomes "default" when
        // nothing was saved under TOKEN.
        if (XApplication.getAppContext() != null) {
            SharedPreferences sharedPreferences = XApplication.getAppContext().getSharedPreferences("rongyun", Context.MODE_PRIVATE);
            token = sharedPreferences.getString("TOKEN", "default");
        }

        // Only rong Uris go further. push=true or no connection leads to connectRongIM;
        // otherwise the fragment is added directly.
        if (intent == null || intent.getData() == null)
            return;

        //push or other
        if (intent.getData().getScheme().equals("rong")) {

            //push is true.
            if (intent.getData().getQueryParameter("push") != null
                    && intent.getData().getQueryParameter("push").equals("true")) {

                // With push=true a connect is made even when already connected, so the fragment is
                // added only from onSuccess.
                connectRongIM(token);

            } else if (!RongIM.getInstance().getCurrentConnectionStatus().equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED)) {
                connectRongIM(token);
            } else {
                addConversationFragment(conversationType, targetId);//fragement显示对话内容
            }

        }
    }

    private void connectRongIM(String token) {
        // only connect from the main process
        if (getApplicationInfo().packageName.equals(XApplication.getProcessName(getApplicationContext()))) {

            // Both failure callbacks are empty, so after a bad token or an error no fragment is
            // added and only the title bar shows.
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {

                }
                @Override
                public void onSuccess(String userId) {
                    // Adds the same fragment as the already-connected branch, using the fields set
                    // earlier by parseIntent.
                    addConversationFragment(conversationType, targetId);
                }


                @Override
                public void onError(RongIMClient.ErrorCode e) {
                }
            });
        }

    }
}
