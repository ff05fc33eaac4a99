/*
 * Links the logged-in user's session to RongIM. init and register call refreshToken, which asks
 * the app server for a token through UserManager, stores it in SharedPreferences and then
 * connects; logout disconnects and removes it. One lazily created instance is shared, and its
 * pages list records the registered Activities, pruned by unregister and release. The blacklist
 * and private-chat methods forward to RongIM.getInstance(), and changes report their outcome only
 * to the log.
 */
package com.obnovan.danmeng.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.network.ApiRequest;
import com.obnovan.danmeng.network.JsonCallback;
import com.obnovan.danmeng.network.UserManager;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

/**
 * The app's chat client: connects the logged-in user to RongIM, keeps the chat token in the
 * prefs file "rongyun" under "TOKEN" (where the chat screens and Messager read it), and wraps the
 * blacklist and private-chat calls. XApplication.chatClient and XApplication.imManager are this
 * one object.
 */
public class ImHelper {

    private static final String TAG = "ImHelper";

    public static final String PREFS_NAME = "rongyun";

    public static final String KEY_TOKEN = "TOKEN";

    /**
     * Created by the first getInstance call and kept for the life of the process, so every caller
     * shares the same pages list.
     */
    private static ImHelper instance;

    /**
     * Pages that use the chat connection, from register() to unregister().
     */
    private final List<Activity> pages = new ArrayList<Activity>();

    /**
     * The context is not kept: the chat client works with the application's context
     * (XApplication.getAppContext()), so a page may call this before it is attached.
     */
    public static synchronized ImHelper getInstance(Context context) {
        // getInstance is synchronized on the class, so two threads asking at the same time still
        // get one instance.
        if (instance == null) {
            instance = new ImHelper();
        }
        return instance;
    }

    /**
     * Connects the logged-in user. Nothing happens while nobody is logged in.
     */
    public void init() {
        refreshToken();
    }

    /**
     * Asks the app server for a new chat token for the current user, stores it and connects with it.
     */
    public void refreshToken() {
        // The user id and the access token must both be present; with either one missing, no
        // request is sent and no connection is attempted.
        if (TextUtils.isEmpty(XApplication.currentUser.getUserId())
                || TextUtils.isEmpty(XApplication.currentUser.getAccessToken())) {
            return;
        }
        ApiRequest<String> request = new ApiRequest<String>(false, true, false, "rongyun/getToken",
                new JsonCallback<String>() {
                    @Override
                    public String parseResponse(String response) {
                        // The raw response body is passed on unchanged, so the whole body is taken
                        // as the token.
                        return response;
                    }

                    @Override
                    public void onSuccess(String token) {
                        // An empty body is handled like a failure: nothing is stored and no
                        // connection is tried.
                        if (!TextUtils.isEmpty(token)) {
                            // The token is saved before connecting, so it is stored even if RongIM
                            // then refuses it.
                            saveToken(token);
                            connect(token);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Only logged, with no retry; the user stays disconnected until init,
                        // register or refreshToken runs again.
                        Log.e(TAG, "getToken failed: " + code + " " + message);
                    }
                });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("vc", "2.3.2");
        request.addParam("ai", "Android");
        UserManager.getInstance().sendRequest(request);
    }

    private void saveToken(String token) {
        SharedPreferences.Editor editor = XApplication.getAppContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_TOKEN, token);
        // commit writes on the calling thread and returns a success flag, which is not read here.
        editor.commit();
    }

    /**
     * A token the server has just issued and RongIM refuses is not asked for again here, so a
     * refused token cannot start a loop.
     */
    private void connect(String token) {
        // The callbacks only log. This class keeps no connection state, so register asks RongIM
        // for its status instead.
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String userId) {
                Log.i(TAG, "connected as " + userId);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.e(TAG, "connect failed: " + errorCode);
            }

            @Override
            public void onTokenIncorrect() {
                Log.e(TAG, "token refused");
            }
        });
    }

    /**
     * Leaves the chat service and forgets the stored token, so the next user gets a token of his own.
     */
    public void logout() {
        RongIM.getInstance().logout();
        SharedPreferences.Editor editor = XApplication.getAppContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Only the token key is removed; any other entries in the prefs file stay.
        editor.remove(KEY_TOKEN);
        editor.commit();
    }

    /**
     * Checked first for every received message. Messages of private chats and other conversations
     * are left to RongIM's own screens (true); only chat-room messages go on to the live room (false).
     */
    public boolean handleMessage(Message message) {
        // Compares only the type, so a message from any chat room, not just the open live room,
        // returns false; a private or group message returns true.
        return message.getConversationType() != Conversation.ConversationType.CHATROOM;
    }

    public void getBlacklist(RongIMClient.GetBlacklistCallback callback) {
        RongIM.getInstance().getBlacklist(callback);
    }

    public void getBlacklistStatus(String userId, RongIMClient.ResultCallback<RongIMClient.BlacklistStatus> callback) {
        RongIM.getInstance().getBlacklistStatus(userId, callback);
    }

    public void addToBlacklist(String userId) {
        // The caller is not told whether the change succeeded; LoggingCallback writes the outcome
        // to the log.
        RongIM.getInstance().addToBlacklist(userId, new LoggingCallback("addToBlacklist " + userId));
    }

    public void removeFromBlacklist(String userId) {
        RongIM.getInstance().removeFromBlacklist(userId, new LoggingCallback("removeFromBlacklist " + userId));
    }

    /**
     * Opens the private conversation with a user, under his nickname and avatar.
     */
    public void startPrivateChat(Context context, String userId, String nickName, String iconUrl) {
        // The user info cache is refreshed first so the conversation screen shows the given
        // nickname and avatar. A null iconUrl stores no avatar instead of being passed to
        // Uri.parse.
        RongIM.getInstance().refreshUserInfoCache(new UserInfo(userId, nickName,
                iconUrl == null ? null : Uri.parse(iconUrl)));
        RongIM.getInstance().startPrivateChat(context, userId, nickName);
    }

    /**
     * A page that offers chat actions (private message, blacklist). The connection is made if it
     * is not up, so those actions work from the page.
     */
    public void register(Activity page) {
        // A page registered twice is still listed once.
        if (!pages.contains(page)) {
            pages.add(page);
        }
        // Any status other than CONNECTED, including one where connecting is still in progress,
        // calls init, which requests a new token and connects again.
        if (RongIM.getInstance().getCurrentConnectionStatus()
                != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            init();
        }
    }

    public void unregister(Activity page) {
        // Removing a page that was never registered does nothing.
        pages.remove(page);
    }

    /**
     * Drops the pages that are finishing, so no finished page is kept.
     */
    public void release() {
        // The loop runs backwards so that removing index i does not shift entries still to be
        // checked; with [A, B] both finishing, B goes at 1 and then A at 0.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).isFinishing()) {
                pages.remove(i);
            }
        }
    }

    /**
     * Callback for blacklist changes; what is the label put in front of the logged result, for
     * example "addToBlacklist 42 done".
     */
    private static class LoggingCallback extends RongIMClient.OperationCallback {

        private final String what;

        LoggingCallback(String what) {
            this.what = what;
        }

        @Override
        public void onSuccess() {
            Log.i(TAG, what + " done");
        }

        @Override
        public void onError(RongIMClient.ErrorCode errorCode) {
            Log.e(TAG, what + " failed: " + errorCode);
        }
    }
}
