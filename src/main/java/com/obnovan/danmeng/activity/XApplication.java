/*
 * Starts the app process and keeps app-wide state in static fields that other code reads directly.
 * onCreate stores the context, registers the crash handler with the version name and loads the
 * saved user, then sets up Fresco and the universal image loader. The chat SDK is initialised only
 * when the process name equals the package name. The ImHelper instance is created in every process
 * and stored in both chatClient and imManager. AppConfig holds server values that other code fills
 * in.
 */
package com.obnovan.danmeng.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.util.CommandNotificationProvider;
import com.obnovan.danmeng.util.CrashHandler;
import com.obnovan.danmeng.util.ImHelper;
import com.obnovan.danmeng.util.ImageLoaderManager;
import com.obnovan.danmeng.util.UserPrefs;

import java.util.List;

import io.rong.imkit.RongIM;

/**
 * The application: holds the app-wide state (context, logged-in user, server parameters, chat
 * client) and sets up crash capture, Fresco, the image loader and the chat SDK at start.
 */
public class XApplication extends Application {

    /**
     * Set at the start of onCreate and null before that. getAppContext returns it.
     */
    public static Context appContext;

    /**
     * The logged-in user, or an empty User while nobody is logged in; never null.
     */
    public static User currentUser = new User();

    /**
     * Server parameters, filled by HomeModel.loadSystemParams().
     */
    public static AppConfig appConfig = new AppConfig();

    /**
     * The chat client; imManager is the same object.
     */
    public static ImHelper chatClient;

    /**
     * Assigned in onCreate right after chatClient and always holds the same object.
     */
    public static ImHelper imManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // getVersionName may return null, and that value is passed on as is.
        new CrashHandler().register(getVersionName());
        // Replaces the empty User set at class load with the saved one.
        currentUser = UserPrefs.loadUser();

        Fresco.initialize(this);
        // The default configuration is built from this context.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // The chat SDK runs in the main process only.
        if (getPackageName().equals(getProcessName(this))) {
            RongIM.init(this);
            // The template is registered right after init, in the same process only.
            RongIM.registerMessageTemplate(new CommandNotificationProvider());
        }
        // Built in every process, including those where RongIM.init was skipped.
        chatClient = ImHelper.getInstance(this);
        imManager = chatClient;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The app's image loader (the same one as ImageLoaderManager.getInstance()).
     */
    public static ImageLoader getImageLoader() {
        return ImageLoaderManager.getInstance();
    }

    /**
     * Name of the process this code runs in, or null if the system does not list it.
     */
    public static String getProcessName(Context context) {
        // The pid of the calling process is matched against the running app processes the system
        // reports.
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the package is not found, in which case callers get null.
            return null;
        }
    }

    /**
     * Parameters the server sends in app/commonParameter/all (see HomeModel.loadSystemParams).
     */
    public static class AppConfig {
        /** "announcement": the ad line shown first in the live-room chat (notes: title, value: url). */
        public String announcementNotes;
        public String announcementValue;
        /** "diamond2ShowBin": a gift's price in diamonds divided by it is the count sent to the room. */
        public float diamondToShowBin;
        public float showBinToRmb;
        public float showBinToDiamond;
        public float rmbToDiamonds;
        public int restrictions;
        /** "ActionSwitchTI": withdraw switch. */
        public String actionSwitchTI;
        /** "ActionSwitchCZ": recharge switch; null or "0" means recharge is closed. */
        public String actionSwitchCZ;
    }
}
