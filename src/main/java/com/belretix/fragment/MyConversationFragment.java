package com.belretix.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.CameraStreamingActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.view.AmayaTitleLayout;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

//用于私信页面第一页的子界面
public class MyConversationFragment extends Fragment {

    private Conversation.ConversationType conversationType;
    private String targetId;
    private TextView titleView;
    private String title;
    private RelativeLayout contentLayout;
    /**
     * Inflated view cached across onCreateView calls, so the layout, back button and conversation
     * URI are set up only on the first call; each later call returns this same instance.
     */
    private View rootView = null;

    public static MyConversationFragment newInstance() {
        return new MyConversationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The first call inflates and wires everything; later calls reuse rootView with whatever
        // state it already holds.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.rong_conversition, container,false);

            AmayaTitleLayout titleLayout = rootView.findViewById(R.id.base_titile_conversation);

            ImageView backView = new ImageView(getActivity());
            backView.setImageResource(R.drawable.btn_back_selector);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The same value is applied to the top, bottom and left margins so the back icon is
            // inset evenly; the 20 in setPadding below is raw pixels and is not converted.
            int backIconMargin = AppUtils.dpToPx(10.0F);
            lp.bottomMargin = backIconMargin;
            lp.topMargin = backIconMargin;
            lp.leftMargin = backIconMargin;
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            backView.setLayoutParams(lp);
            backView.setPadding(0, 0, 20, 0);
            titleLayout.addImageView(true, true, backView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeFragment();
                }
            });

            // Must run after inflation, because it looks up the embedded conversation fragment and
            // the title bar inside rootView.
            initArguments();
        }else {
            // A View can have only one parent, and adding one that already has a parent throws
            // IllegalStateException, so the cached view is detached from the container it was last
            // shown in before it is returned.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    /**
     * Expects the bundle set by MyConversationListFragment.onItemClick, with keys "type",
     * "targetId" and "title"; if no bundle was set, getArguments() returns null and this throws.
     */
    private void initArguments(){

        targetId = getArguments().getString("targetId");
        // valueOf needs the exact enum constant name, which is why the sender uppercases it; an
        // unknown name throws IllegalArgumentException and a missing one throws
        // NullPointerException.
        conversationType = Conversation.ConversationType.valueOf(getArguments().getString("type"));

        // Type and target are kept in fields so that handleIntent and the connect callback can
        // re-apply the same URI later.
        setConversationUri(conversationType,targetId);
        AmayaTitleLayout titleLayout = rootView.findViewById(R.id.base_titile_conversation);
        titleLayout.setTitle(getArguments().getString("title"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers this fragment as the activity's current one each time it comes back to the
        // foreground; closeFragment clears it.
        CameraStreamingActivity.getInstance().currentFragment = this;
    }

    public void closeFragment() {
        // popBackStack only enqueues the pop, so the next line runs before the fragment is
        // actually removed.
        getFragmentManager().popBackStack();
        CameraStreamingActivity.getInstance().currentFragment = null;
    }

    //设置会话页面，重新渲染
    private void setConversationUri(Conversation.ConversationType type, String targetId) {
        //这儿的fragment是指融云封装好的ConversationFragment
        ConversationFragment conversationFragment = (ConversationFragment) getChildFragmentManager().findFragmentById(R.id.conversation);
        Uri uri = Uri.parse("rong://" + XApplication.getAppContext().getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(type.getName().toLowerCase())
                .appendQueryParameter("targetId", targetId).build();
        conversationFragment.setUri(uri);
    }

    private void handleIntent(Intent intent) {
        // The token stays null when there is no application context, and becomes "default" when
        // the "rongyun" preferences hold no "TOKEN" entry; either value is passed to connectIm as
        // it is.
        String token = null;
        if (XApplication.getAppContext() != null) {
            SharedPreferences sharedPreferences = XApplication.getAppContext().getSharedPreferences("rongyun",
                    Context.MODE_PRIVATE);
            token = sharedPreferences.getString("TOKEN", "default");
        }

        // With no intent or no data URI there is nothing to handle.
        if (intent == null || intent.getData() == null) {
            return;
        }

        // Only rong-scheme URIs are acted on; any other scheme falls through and nothing happens.
        if (intent.getData().getScheme().equals("rong")) {

            // A push=true URI goes straight to connectIm; otherwise connectIm is used only when
            // the client is not CONNECTED, and an already connected client just gets the stored
            // conversation URI re-applied.
            if (intent.getData().getQueryParameter("push") != null
                    && intent.getData().getQueryParameter("push").equals("true")) {
                connectIm(token);
            } else if (!RongIM.getInstance().getCurrentConnectionStatus()
                    .equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED)) {
                connectIm(token);
            } else {
                setConversationUri(conversationType, targetId);
            }
        }
    }

    private void connectIm(String token){
        //只在主进程中进行融云kit的连接
        if (XApplication.getAppContext().getApplicationInfo().packageName.equals(XApplication
                .getProcessName(XApplication.getAppContext().getApplicationContext()))) {
            // onSuccess re-points the view at the stored conversation; the error and
            // incorrect-token callbacks do nothing, so after a failure the view stays as it was.
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onSuccess(String s) {
                    //修改界面
                    setConversationUri(conversationType,targetId);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                }

                @Override
                public void onTokenIncorrect() {
                }
            });
        }
    }
}
