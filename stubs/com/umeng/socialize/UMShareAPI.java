// Stand-in for the Umeng social SDK's entry point (com.umeng.socialize.UMShareAPI), as a sign-in
// service: no platform app and no network. A sign-in answers the listener on the main thread with
// user data made from the platform's name and an id kept for this install; a sign-in issues a new
// access token, which getPlatformInfo returns with the profile.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    private static final String TAG = "UMShareAPI";
    private static final String PREFS = "umeng_socialize_standin";
    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_GET_PROFILE = 2;
    /** Seconds an issued access token lasts. */
    private static final long TOKEN_LIFETIME = 7200;

    private static UMShareAPI instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<SHARE_MEDIA, String> accessTokens = new EnumMap<SHARE_MEDIA, String>(SHARE_MEDIA.class);

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** Signs in to the platform: answers with uid, access_token and expires_in (WEIXIN: openid, unionid too). */
    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> data = authorize(activity, platform);
        deliver(listener, platform, ACTION_AUTHORIZE, data);
    }

    /**
     * Answers with the signed-in user's profile: the sign-in data plus screen_name,
     * profile_image_url and gender. Signs in first when the platform has no token yet.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        Map<String, String> data;
        synchronized (this) {
            data = accessTokens.containsKey(platform) ? signInData(activity, platform) : authorize(activity, platform);
        }
        if (data != null) {
            String id = userId(activity);
            String name = platform.name().toLowerCase(Locale.US);
            data.put("screen_name", name + "_user_" + id.substring(0, 6));
            data.put("profile_image_url", "https://avatar.example/" + name + "/" + id + ".png");
            // Gender here follows the parity of the id's first hex digit, for example "a" is 10,
            // which is even, so "male". The real SDK passes on the gender the platform reports.
            data.put("gender", (Integer.parseInt(id.substring(0, 1), 16) & 1) == 0 ? "male" : "female");
        }
        deliver(listener, platform, ACTION_GET_PROFILE, data);
    }

    /** Results of other screens pass through: this stand-in opens no platform screen, so none is waited for. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + "/" + resultCode + ": no sign-in screen is waiting");
    }

    private synchronized Map<String, String> authorize(Context context, SHARE_MEDIA platform) {
        if (platform == null) {
            return null;
        }
        accessTokens.put(platform, UUID.randomUUID().toString().replace("-", ""));
        return signInData(context, platform);
    }

    private Map<String, String> signInData(Context context, SHARE_MEDIA platform) {
        String uid = platform.name().toLowerCase(Locale.US) + "_" + userId(context);
        Map<String, String> data = new HashMap<String, String>();
        data.put("uid", uid);
        if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            data.put("openid", uid);
            data.put("unionid", uid);
        }
        data.put("access_token", accessTokens.get(platform));
        // In this stub, expires_in is always 7200 seconds and no code ever drops or expires a
        // token. The real SDK passes on the lifetime the platform grants.
        data.put("expires_in", String.valueOf(TOKEN_LIFETIME));
        return data;
    }

    /** The user id of this install on every platform: made once, then kept in the app's preferences. */
    private static synchronized String userId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("user_id", id).apply();
        }
        return id;
    }

    private void deliver(final UMAuthListener listener, final SHARE_MEDIA platform, final int action,
                         final Map<String, String> data) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (data == null) {
                    listener.onError(platform, action, new IllegalArgumentException("no platform given"));
                } else {
                    listener.onComplete(platform, action, data);
                }
            }
        });
    }
}
