/*
 * Static helpers shared by screens; most add no logic and pass straight to one place, so behavior
 * changes belong there. The screen starters go to startActivitySafely, the dp and screen size
 * calls to ScreenUtils, the phone checks to validatePhone and the dialog builders to
 * createLoadingDialog. Duration and bitmap work go to TimeUtils and ThemeFileUtils. The only state
 * is the static skipCoverImage flag.
 */
package com.obnovan.danmeng.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.XApplication;

import java.io.File;

import io.rong.imageloader.core.display.RoundedBitmapDisplayer;

/**
 * App-wide helpers: toasts, starting screens, dp conversion, user badges, phone check, loading
 * dialogs, image options. Jobs that already have a home elsewhere in util are passed on to it.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * When true the player does not load the blurred cover image while the stream starts.
     */
    public static boolean skipCoverImage = false;

    // ---------------------------------------------------------------- messages

    public static void showToast(Context context, String message) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    // ---------------------------------------------------------------- screens

    /**
     * Starts the screen; from a context that is not an Activity it goes in a new task. A screen
     * that no app handles is only logged.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        // Android may refuse a start from a non-Activity context without FLAG_ACTIVITY_NEW_TASK;
        // the flag is added to the caller's own Intent.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Only ActivityNotFoundException is caught; a SecurityException or other failure still
        // reaches the caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for " + intent, e);
        }
    }

    /**
     * Alias of startActivitySafely, as are openActivity, startIntent and openIntent below.
     */
    public static void startActivity(Context context, Intent intent) {
        startActivitySafely(context, intent);
    }

    public static void openActivity(Activity activity, Intent intent) {
        startActivitySafely(activity, intent);
    }

    public static void startIntent(Activity activity, Intent intent) {
        startActivitySafely(activity, intent);
    }

    public static void openIntent(Activity activity, Intent intent) {
        startActivitySafely(activity, intent);
    }

    // ---------------------------------------------------------------- screen metrics

    public static int dpToPx(float dp) {
        // All four dp helpers go through ScreenUtils.dpToPx, so they always agree.
        return ScreenUtils.dpToPx(dp);
    }

    public static int dp2px(float dp) {
        return ScreenUtils.dpToPx(dp);
    }

    public static int dp(float dp) {
        return ScreenUtils.dpToPx(dp);
    }

    public static int dip2px(float dp) {
        return ScreenUtils.dpToPx(dp);
    }

    public static int getScreenWidth(Context context) {
        return ScreenUtils.getScreenWidth();
    }

    public static int getScreenHeight(Context context) {
        return ScreenUtils.getScreenHeight();
    }

    // ---------------------------------------------------------------- user badges

    /**
     * Sex codes: 1 male, 0 female, 2 (or anything else) secret, which shows no sign.
     */
    public static void setSexIcon(ImageView imageView, int sex) {
        // Example: sex 1 shows the male sign and 0 the female one, while 2 or -1 hides the view
        // with GONE, so it also takes no space.
        if (sex == 1) {
            imageView.setImageResource(R.drawable.sex_male);
            imageView.setVisibility(View.VISIBLE);
        } else if (sex == 0) {
            imageView.setImageResource(R.drawable.sex_female);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * The badge is a level-list drawable; the user's level picks its picture.
     */
    public static void setLevelIcon(ImageView imageView, int level) {
        imageView.setImageResource(R.drawable.user_level);
        // The level-list shows the item whose minLevel to maxLevel range holds level.
        imageView.setImageLevel(level);
    }

    // ---------------------------------------------------------------- login and phone

    /**
     * Whether a user is logged in (a user id and token are stored).
     */
    public static boolean isLogin() {
        return UserPrefs.isLoggedIn();
    }

    /**
     * A mobile number: 11 digits starting with 1. With showTip a toast says what is wrong.
     */
    public static boolean validatePhone(String phone, boolean showTip) {
        // Checks run in order and the first failure picks the message: "" is empty, "12345" is a
        // length error, and "23456789012" or "2345678901a" fails the pattern. tip 0 means valid,
        // since no resource id is 0.
        int tip = 0;
        if (TextUtils.isEmpty(phone)) {
            tip = R.string.phone_number_empty;
        } else if (phone.length() != 11) {
            tip = R.string.phone_number_length_error;
        } else if (!phone.matches("1[0-9]{10}")) {
            tip = R.string.sign_up_phone_error;
        }
        // The toast uses the application context, so callers need no Activity, but they must still
        // be on a Looper thread.
        if (tip != 0 && showTip) {
            Context context = XApplication.getAppContext();
            showToast(context, context.getString(tip));
        }
        return tip == 0;
    }

    public static boolean checkPhone(String phone, boolean showTip) {
        return validatePhone(phone, showTip);
    }

    public static boolean isValidPhone(String phone, boolean showTip) {
        return validatePhone(phone, showTip);
    }

    // ---------------------------------------------------------------- loading dialogs

    /**
     * Builds and shows a spinning, not cancelable dialog with the message msgRes.
     */
    public static MaterialDialog createLoadingDialog(Context context, int msgRes) {
        // progress(true, 0) makes the bar indeterminate, and cancelable(false) stops back presses
        // and outside taps from closing it. The caller must keep the returned dialog and dismiss
        // it, and context should be an Activity, since showing a dialog needs its window.
        return new MaterialDialog.Builder(context).content(msgRes).progress(true, 0).cancelable(false).show();
    }

    /**
     * Alias of createLoadingDialog, as are createDialog and showProgressDialog below.
     */
    public static MaterialDialog showLoadingDialog(Context context, int msgRes) {
        return createLoadingDialog(context, msgRes);
    }

    public static MaterialDialog createDialog(Context context, int msgRes) {
        return createLoadingDialog(context, msgRes);
    }

    public static MaterialDialog showProgressDialog(Context context, int msgRes) {
        return createLoadingDialog(context, msgRes);
    }

    // ---------------------------------------------------------------- time, files, images

    /**
     * Elapsed seconds as "HH:mm:ss".
     */
    public static String formatDuration(long seconds) {
        // The long is narrowed to int before TimeUtils formats it.
        return TimeUtils.formatDuration((int) seconds);
    }

    /**
     * Writes the bitmap to path as PNG.
     */
    public static void saveBitmapTo(Bitmap bitmap, String path) {
        // ThemeFileUtils takes the file first and the bitmap second, the reverse of this method's
        // order.
        ThemeFileUtils.saveBitmapToFile(new File(path), bitmap);
    }

    /**
     * Options that show placeholderRes while loading, for no url and on failure, with memory and
     * disk cache.
     */
    public static DisplayImageOptions getDisplayOptions(int placeholderRes) {
        return optionsBuilder(placeholderRes).build();
    }

    /**
     * The same with corners rounded by radius pixels.
     */
    public static DisplayImageOptions roundedOptions(float radius, int placeholderRes) {
        // The float radius is cut to an int, so 4.7 becomes 4 pixels.
        return optionsBuilder(placeholderRes).displayer(new RoundedBitmapDisplayer((int) radius)).build();
    }

    /**
     * Each call makes a fresh builder, so the displayer that roundedOptions adds never reaches
     * getDisplayOptions.
     */
    private static DisplayImageOptions.Builder optionsBuilder(int placeholderRes) {
        return new DisplayImageOptions.Builder().showImageOnLoading(placeholderRes)
                .showImageForEmptyUri(placeholderRes).showImageOnFail(placeholderRes)
                .cacheInMemory(true).cacheOnDisk(true);
    }
}
