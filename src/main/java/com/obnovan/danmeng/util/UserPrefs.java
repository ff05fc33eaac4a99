/*
 * Stores the logged-in user's profile and token, plus a few app flags, in the default shared
 * preferences. One static SharedPreferences instance is created lazily: by initPrefs with a given
 * context, or by ensureInit with the application context. Every accessor goes through ensureInit
 * first. saveUser and loadUser map a User to and from the "amaya_user" keys, and clearUser removes
 * them. saveUser and clearUser also replace XApplication.currentUser.
 */
package com.obnovan.danmeng.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.User;

public class UserPrefs {

	/**
	 * clearUser removes all of the "amaya_user" keys below, but saveUser writes only some of them.
	 */
	public static final String KEY_USER_TOKEN = "amaya_user_token";

	public static final String KEY_USER_ID = "amaya_user_id";

	public static final String KEY_SHOW_ID = "amaya_show_id";

	public static final String KEY_USER_IMAGE = "amaya_user_image";

	public static final String KEY_USER_NAME = "amaya_user_name";

	public static final String KEY_USER_PHONE = "amaya_user_phone";

	public static final String KEY_USER_QQ = "amaya_user_qq";

	public static final String KEY_USER_WEIXIN = "amaya_user_weixin";

	public static final String KEY_USER_FRIEND = "amaya_user_friend";

	public static final String KEY_USER_FOLLOW = "amaya_user_follow";

	public static final String KEY_USER_FANS = "amaya_user_fans";

	public static final String KEY_USER_XXID = "amaya_user_xxid";

	public static final String KEY_USER_VIP = "amaya_user_vip";

	public static final String KEY_USER_NOTICE_WORD = "amaya_user_noticeword";

	public static final String KEY_USER_SEX = "amaya_user_sex";

	public static final String KEY_USER_VERIFY_STATE = "amaya_user_verifystate";

	public static final String KEY_USER_LEVEL = "amaya_user_level";

	public static final String KEY_RANDOM_VIDEO_START_TIME = "random_video_start_time";

	public static final String KEY_RANDOM_VIDEO_END_TIME = "random_video_end_time";

	public static final String KEY_RANDOM_VIDEO_SHOW_TEXT = "random_video_show_text";

	public static final String KEY_AVCHAT_GUIDE = "avchat_guide";

	public static final String KEY_AVCHAT_GUIDE_DOWN = "avchat_guide_down";

	/**
	 * Null until the first initPrefs or ensureInit call; this class never replaces it once it is
	 * set.
	 */
	public static SharedPreferences prefs;

	public static void initPrefs(Context context) {
		// Once prefs is set, later calls with a different context are ignored.
		if (null == prefs) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	public static void ensureInit() {
		if (null == prefs) {
			// XApplication.getAppContext() must be available when the first accessor runs.
			initPrefs(XApplication.getAppContext());
		}
	}

	/**
	 * Getters return defaultValue when the key is missing. A key stored with another type makes
	 * the platform throw ClassCastException.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		ensureInit();
		return prefs.getBoolean(key, defaultValue);
	}

	public static int getInt(String key, int defaultValue) {
		ensureInit();
		return prefs.getInt(key, defaultValue);
	}

	public static String getString(String key, String defaultValue) {
		ensureInit();
		return prefs.getString(key, defaultValue);
	}

	public static long getLong(String key, long defaultValue) {
		ensureInit();
		return prefs.getLong(key, defaultValue);
	}

	/**
	 * These setters use commit(), which writes synchronously and returns whether the write
	 * succeeded.
	 */
	public static boolean putBoolean(String key, boolean value) {
		ensureInit();
		return prefs.edit().putBoolean(key, value).commit();
	}

	/** Set an int value. */
	public static boolean putInt(String key, int value) {
		ensureInit();
		return prefs.edit().putInt(key, value).commit();
	}

	public static boolean putLong(String key, long value) {
		ensureInit();
		return prefs.edit().putLong(key, value).commit();
	}

	/** Set a float value. */
	public static boolean putFloat(String key, float value) {
		ensureInit();
		return prefs.edit().putFloat(key, value).commit();
	}

	/** Set a string value. */
	public static boolean putString(String key, String value) {
		ensureInit();
		return prefs.edit().putString(key, value).commit();
	}

	/**
	 * Removes the key with a synchronous commit and returns whether the write worked.
	 */
	public static boolean remove(String key) {
		ensureInit();
		return prefs.edit().remove(key).commit();
	}

	/**
	 * Whether a user id and a token are stored.
	 */
	public static boolean isLoggedIn() {
		ensureInit();
		// True only when both the id and the token that saveUser() writes are non-empty.
		return !TextUtils.isEmpty(prefs.getString(KEY_USER_ID, "")) && hasToken();
	}

	/**
	 * A missing token reads as "" here, while getToken returns null for the same case.
	 */
	public static boolean hasToken() {
		ensureInit();
		return !TextUtils.isEmpty(prefs.getString(KEY_USER_TOKEN, ""));
	}

	/**
	 * Set user login type
	 */
	public static void setLoginType(Integer loginType) {
		ensureInit();
		// The key is a literal rather than one of the constants. loginType is unboxed, so a null
		// value throws NullPointerException.
		prefs.edit().putInt("matrix_user_logintype", loginType).commit();
	}

	public static boolean setTheme(int theme) {
		// The theme is stored as an int, and 0 is the default when it is unset.
		return putInt("amaya_theme", theme);
	}

	public static int getTheme() {
		return getInt("amaya_theme", 0);
	}

	public static void setToken(String token) {
		ensureInit();
		prefs.edit().putString(KEY_USER_TOKEN, token).commit();
	}

	public static String getToken() {
		ensureInit();
		return prefs.getString(KEY_USER_TOKEN, null);
	}
	
	//获取value值
    public static float getFloat(String key) {
        ensureInit();
        // Unlike the other getters this takes no default; a missing key reads as 0.0f.
        return prefs.getFloat(key, 0.0f);
    }
	// ///////////////////user信息操作////////////////////////

	public static void saveUser(User user) {
		ensureInit();
		// Each put is its own synchronous commit, twelve in all, so a failure partway leaves only
		// some fields updated. The qq, weixin, friend, follow and xxid keys are not written.
		UserPrefs.putString(KEY_USER_TOKEN, user.getAccessToken());
		UserPrefs.putString(KEY_USER_ID, user.getUserId());
		UserPrefs.putInt(KEY_SHOW_ID, user.getShowId());
		UserPrefs.putString(KEY_USER_IMAGE, user.getIconUrl());
		UserPrefs.putString(KEY_USER_NAME, user.getNickName());
		UserPrefs.putString(KEY_USER_NOTICE_WORD, user.getNoticeWord());
		UserPrefs.putString(KEY_USER_PHONE, user.getPhoneNum());
		UserPrefs.putInt(KEY_USER_SEX, user.getSex());
		UserPrefs.putInt(KEY_USER_FANS, user.getFansNum());
		UserPrefs.putInt(KEY_USER_VIP, user.getVipLevel());
		UserPrefs.putInt(KEY_USER_VERIFY_STATE, user.getVerifyState());
		UserPrefs.putInt(KEY_USER_LEVEL, user.getUserLevel());
		// The in-memory user becomes the same object that was passed in.
		XApplication.currentUser = user;
	}

	public static User loadUser() {
		// Fields not stored fall back to defaults: null strings, 0 counts, sex 2 and verify state
		// -1. XApplication.currentUser is not changed here.
		User user = new User();
		user.setUserId(UserPrefs.getString(KEY_USER_ID, null));
		user.setShowId(UserPrefs.getInt(KEY_SHOW_ID, 0));
		user.setNickName(UserPrefs.getString(KEY_USER_NAME, null));
		user.setNoticeWord(UserPrefs.getString(KEY_USER_NOTICE_WORD, null));
		user.setSex(UserPrefs.getInt(KEY_USER_SEX, 2));
		user.setAccessToken(UserPrefs.getString(KEY_USER_TOKEN, null));
		user.setIconUrl(UserPrefs.getString(KEY_USER_IMAGE, null));
		user.setFansNum(UserPrefs.getInt(KEY_USER_FANS, 0));
		user.setPhoneNum(UserPrefs.getString(KEY_USER_PHONE, null));
		user.setVipLevel(UserPrefs.getInt(KEY_USER_VIP, 0));
		user.setVerifyState(UserPrefs.getInt(KEY_USER_VERIFY_STATE, -1));
		user.setUserLevel(UserPrefs.getInt(KEY_USER_LEVEL, 0));
		return user;
	}

	public static void clearUser() {
		ensureInit();
		// All removals go into one editor and one commit. This clears every "amaya_user" key,
		// including those saveUser() never writes. The login type, theme, random-video and guide
		// keys are kept.
		prefs.edit().remove(KEY_USER_ID).remove(KEY_SHOW_ID).remove(KEY_USER_PHONE).remove(KEY_USER_QQ)
				.remove(KEY_USER_IMAGE).remove(KEY_USER_NAME).remove(KEY_USER_NOTICE_WORD).remove(KEY_USER_SEX)
				.remove(KEY_USER_TOKEN).remove(KEY_USER_WEIXIN).remove(KEY_USER_FANS).remove(KEY_USER_FOLLOW)
				.remove(KEY_USER_FRIEND).remove(KEY_USER_VIP).remove(KEY_USER_XXID).remove(KEY_USER_VERIFY_STATE)
				.remove(KEY_USER_LEVEL).commit();

		// The in-memory user is reset to an empty User, not to null.
		XApplication.currentUser = new User();
	}

	public static void setRandomVideoStartTime(String startTime) {
        ensureInit();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RANDOM_VIDEO_START_TIME, startTime);
        // The random-video and guide setters use apply, which writes in the background and gives
        // no result, unlike the commit-based setters above.
        editor.apply();
    }

    public static String getRandomVideoStartTime() {
        ensureInit();
        // Unset start, end and show-text values read as empty strings.
        return prefs.getString(KEY_RANDOM_VIDEO_START_TIME, "");
    }

    public static void setRandomVideoEndTime(String endTime) {
        ensureInit();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RANDOM_VIDEO_END_TIME, endTime);
        editor.apply();
    }

    public static String getRandomVideoEndTime() {
        ensureInit();
        return prefs.getString(KEY_RANDOM_VIDEO_END_TIME, "");
    }

    public static void setRandomVideoShowText(String showText) {
        ensureInit();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RANDOM_VIDEO_SHOW_TEXT, showText);
        editor.apply();
    }

    public static String getRandomVideoShowText() {
        ensureInit();
        return prefs.getString(KEY_RANDOM_VIDEO_SHOW_TEXT, "");
    }

    public static void setAvchatGuide(boolean guide) {
        ensureInit();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_AVCHAT_GUIDE, guide);
        editor.apply();
    }

    public static boolean isAvchatGuide() {
        ensureInit();
        // Both guide flags are false until set.
        return prefs.getBoolean(KEY_AVCHAT_GUIDE, false);
    }

    public static void setAvchatGuideDown(boolean guideDown) {
        ensureInit();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_AVCHAT_GUIDE_DOWN, guideDown);
        editor.apply();
    }

    public static boolean isAvchatGuideDown() {
        ensureInit();
        return prefs.getBoolean(KEY_AVCHAT_GUIDE_DOWN, false);
    }
}
